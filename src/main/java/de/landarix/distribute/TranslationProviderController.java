/*
 * Keeps one Choice, a provider plus a Qwen voice, per target language, in the order of the
 * language list, and applies changes live. A POST is parsed by ControlRequestParser into language,
 * provider and voice. apply checks them and stores the new choice, then triggers a session rebuild
 * on a provider change or a renew on a Qwen voice change through SessionActions, when those are
 * set. Every change, and every added or removed language, writes a snapshot to the
 * ControlSettingsStore and broadcasts a TRANSLATION message. Incoming choices pass through
 * sanitize, which fills in the default voice and falls back to Gemini when Qwen is unavailable.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.config.TranslationProvider;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Control-Seite «Übersetzer»: verteilt die Live-Übersetzung pro Ziel-Sprache
 * auf Gemini oder Qwen - live ohne Neustart wechselbar.
 *
 * <p>Diese Schicht haelt den Zustand, speichert ihn im
 * {@link ControlSettingsStore} und bildet ihn auf der Control-Seite ab.
 * Ein Anbieterwechsel baut die Sprach-Sitzung neu auf
 * ({@link SessionActions#rebuild}), ein Stimmenwechsel bei Qwen erneuert
 * sie ({@link SessionActions#renew}).</p>
 */
public final class TranslationProviderController implements ControlModule {

    /** Live-Aktionen fuer laufende Sitzungen. */
    public interface SessionActions {
        /** Sitzungs-Neuaufbau für genau diese Sprache. */
        void rebuild(String lang);

        /** Nur die Live-Stimme dieser Qwen-Sprache erneuern. */
        void renew(String lang);
    }

    /** Anbieter + (optionale) Stimme einer Sprache. */
    public record Choice(TranslationProvider provider, String voice) { }

    /** Vorgeschlagene Qwen-Stimmen. */
    public static final List<String> KNOWN_QWEN_VOICES =
            List.of("Alek", "Raymond", "Lenn", "Tina", "Cindy", "Jennifer");

    private static final Logger LOG = Logger.getLogger(TranslationProviderController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ControlChannel controlChannel;
    private final ControlSettingsStore store;
    /**
     * CopyOnWriteArrayList lets toJson and snapshotForStore iterate a stable snapshot while
     * languages are added or removed.
     */
    private final List<String> languages = new CopyOnWriteArrayList<>();
    /** Qwen-Sprachen ohne Live-Stimmen-Renew. */
    private final Set<String> qwenTextOnly = ConcurrentHashMap.newKeySet();
    /** Startstimme für Sprachen ohne gespeicherte Wahl. */
    private final String defaultVoice;
    private final boolean qwenAvailable;
    /**
     * Angebotene Qwen-Stimmen: {@link #KNOWN_QWEN_VOICES}, davor die
     * Default-Stimme, falls sie dort fehlt.
     */
    private final List<String> voices;
    /**
     * Every language in the list is expected to have an entry here; toJson and snapshotForStore
     * dereference it without a null check.
     */
    private final Map<String, Choice> choices = new ConcurrentHashMap<>();
    private volatile SessionActions actions;

    /**
     * @param languages Sprachen der Session in der Uebersetzungsreihenfolge
     * @param initial   Startwahl je Sprache (persistiert, Gemini-Default)
     * @param defaultVoice Startstimme fuer Sprachen ohne gespeicherte Wahl
     * @param qwenAvailable {@code true}, wenn {@code DASHSCOPE_API_KEY}
     *        beim Start gesetzt war
     */
    public TranslationProviderController(ControlChannel controlChannel, ControlSettingsStore store,
                                         List<String> languages, Map<String, Choice> initial,
                                         Set<String> qwenTextOnly, boolean qwenAvailable, String defaultVoice) {
        this.controlChannel = controlChannel;
        this.store = store;
        this.languages.addAll(languages);
        this.qwenTextOnly.addAll(qwenTextOnly);
        this.defaultVoice = defaultVoice;
        this.qwenAvailable = qwenAvailable;
        // die Default-Stimme muss waehlbar sein, auch wenn sie nicht zu den
        // bekannten Stimmen gehoert
        List<String> offeredVoices = new ArrayList<>(KNOWN_QWEN_VOICES);
        if (defaultVoice != null && !offeredVoices.contains(defaultVoice)) {
            // A default voice outside the known list is put first, for example "Foo" gives [Foo,
            // Alek, Raymond, ...]; a null default adds nothing.
            offeredVoices.add(0, defaultVoice);
        }
        this.voices = List.copyOf(offeredVoices);
        for (String lang : this.languages) {
            // A language without a stored choice starts on Gemini with the default voice, so every
            // listed language has an entry in choices.
            this.choices.put(lang, sanitize(lang,
                    initial.getOrDefault(lang, new Choice(TranslationProvider.GEMINI, defaultVoice))));
        }
    }

    /** Korrigiert eine gespeicherte Wahl an die aktuelle Fähigkeitslage. */
    private Choice sanitize(String lang, Choice c) {
        // Eine gespeicherte Wahl ohne Stimme bekommt den Default.
        if (c.voice() == null) {
            // Example: a stored (QWEN, null) without Qwen available becomes (QWEN, default) here
            // and then (GEMINI, default) below.
            c = new Choice(c.provider(), defaultVoice);
        }
        if (c.provider() == TranslationProvider.QWEN && !qwenAvailable) {
            // ohne Schluessel faellt die Wahl auf Gemini zurueck
            LOG.warning(() -> "Gespeicherte Wahl Qwen fuer " + lang + " ignoriert - DASHSCOPE_API_KEY fehlt.");
            // The voice is kept on the Gemini choice, so a later switch back to Qwen without a
            // voice reuses it.
            c = new Choice(TranslationProvider.GEMINI, c.voice());
        }
        return c;
    }

    /**
     * Nimmt eine hinzugefuegte Zielsprache in den Zustand auf, speichert ihn
     * und verteilt ihn. Bereits bekannte Sprachen bleiben unberuehrt.
     *
     * @param textOnly {@code true} = die Sprache wird als qwen-textonly gefuehrt
     */
    public void addLanguage(String lang, Choice initial, boolean textOnly) {
        // A known language is left untouched, including its choice and text-only mark.
        if (languages.contains(lang)) {
            return;
        }
        // vor der Aufnahme markieren, damit kein Zwischenstand ohne Markierung entsteht
        if (textOnly) {
            qwenTextOnly.add(lang);
        }
        // The choice is stored before the language joins the list, so a concurrent toJson never
        // meets a listed language without a choice.
        choices.put(lang, sanitize(lang, initial));
        languages.add(lang);
        store.saveTranslationChoices(snapshotForStore());
        controlChannel.broadcast(toJson());
    }

    /**
     * Nimmt eine entfernte Zielsprache wieder aus dem Zustand heraus, speichert
     * ihn und verteilt ihn. Eine unbekannte Sprache aendert nichts.
     */
    public void removeLanguage(String lang) {
        // An unknown language returns here, and nothing is saved or broadcast.
        if (!languages.remove(lang)) {
            return;
        }
        // Removed from the list first and from choices second, the reverse of addLanguage, so
        // iterations never hit a listed language without a choice; the text-only mark goes too,
        // so a later addLanguage sets it afresh.
        choices.remove(lang);
        qwenTextOnly.remove(lang);
        store.saveTranslationChoices(snapshotForStore());
        controlChannel.broadcast(toJson());
    }

    /** Registriert die Live-Aktionen. */
    public void setSessionActions(SessionActions actions) {
        this.actions = actions;
    }

    public TranslationProvider providerFor(String lang) {
        Choice c = choices.get(lang);
        // Languages without a choice report Gemini; voiceFor reports null for them.
        return c == null ? TranslationProvider.GEMINI : c.provider();
    }

    /** Live gewaehlte Qwen-Stimme; bei Gemini irrelevant. */
    public String voiceFor(String lang) {
        Choice c = choices.get(lang);
        return c == null ? null : c.voice();
    }

    /**
     * Wendet die Wahl live an.
     *
     * <p>Ein Anbieterwechsel baut die Sprach-Sitzung neu auf; ein
     * Stimmenwechsel bei Qwen erneuert die Sitzung, ausser die Sprache ist
     * qwen-textonly. Die Wahl wird in jedem Fall gespeichert und verteilt.</p>
     */
    public void apply(String lang, TranslationProvider provider, String voice) {
        if (!languages.contains(lang)) {
            throw new IllegalArgumentException("Unbekannte Sprache: " + lang);
        }
        if (provider == TranslationProvider.QWEN && !qwenAvailable) {
            throw new IllegalStateException(
                    "Qwen ist nicht verfuegbar: Umgebungsvariable DASHSCOPE_API_KEY war "
                            + "beim Start nicht gesetzt.");
        }
        Choice old = choices.get(lang);
        // A null or blank voice keeps the previous one: old (GEMINI, Tina) with the request (QWEN,
        // "") gives (QWEN, Tina), and because the provider changed the session is rebuilt.
        String newVoice = (voice == null || voice.isBlank()) ? old.voice() : voice;
        // A null voice (no default voice configured) is kept as it is, as sanitize does.
        if (newVoice != null && !voices.contains(newVoice)) {
            throw new IllegalArgumentException("Unbekannte Stimme: " + newVoice + " (erlaubt: " + voices + ")");
        }
        Choice updated = new Choice(provider, newVoice);
        // Record equality: the same provider and voice is a no-op, with no session action, save or
        // broadcast.
        if (updated.equals(old)) {
            return;
        }
        // Stored before the session action, so a rebuild or renew that asks providerFor or
        // voiceFor already gets the new values.
        choices.put(lang, updated);
        // Read once into a local so a concurrent setSessionActions cannot swap it between the null
        // check and the call; while it is null, the change is only stored and broadcast.
        SessionActions a = actions;
        if (a != null) {
            // A provider change takes precedence over a voice change. A voice change on Gemini or
            // on a qwen-text-only language triggers no live action. If the action fails, the old
            // choice is put back, so the state matches the sessions and a retry runs again.
            try {
                if (old.provider() != provider) {
                    LOG.info(() -> "Anbieter fuer " + lang + ": " + old.provider().configName()
                            + " -> " + provider.configName() + " (Session wird neu aufgebaut)");
                    a.rebuild(lang);
                } else if (provider == TranslationProvider.QWEN
                        && !qwenTextOnly.contains(lang)) {
                    LOG.info(() -> "Qwen-Stimme fuer " + lang + ": " + old.voice() + " -> " + newVoice);
                    a.renew(lang);
                }
            } catch (RuntimeException e) {
                choices.put(lang, old);
                throw e;
            }
        }
        // Saved and broadcast whether or not a live action ran.
        store.saveTranslationChoices(snapshotForStore());
        controlChannel.broadcast(toJson());
    }

    /** Eintrag je Sprache fuer den {@link ControlSettingsStore}. */
    private Map<String, Map<String, String>> snapshotForStore() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (String lang : languages) {
            Choice c = choices.get(lang);
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("provider", c.provider().configName());
            // A null voice is left out of the stored entry, while toJson writes it as null.
            if (c.voice() != null) entry.put("voice", c.voice());
            result.put(lang, entry);
        }
        return result;
    }

    /** {@code {"type":"TRANSLATION","qwenAvailable":true,"voices":["Alek",...],
     *   "languages":{"de":{"provider":"gemini","voice":"...","qwenTextOnly":false},...}}} */
    String toJson() {
        Map<String, Object> langs = new LinkedHashMap<>();
        for (String lang : languages) {
            Choice c = choices.get(lang);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("provider", c.provider().configName());
            entry.put("voice", c.voice());
            entry.put("qwenTextOnly", qwenTextOnly.contains(lang));
            langs.put(lang, entry);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "TRANSLATION");
        payload.put("qwenAvailable", qwenAvailable);
        payload.put("voices", voices);
        payload.put("languages", langs);
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            throw new IllegalStateException("Anbieter-Zustand konnte nicht serialisiert werden", e);
        }
    }

    @Override
    public void registerRoutes(RoutesConfig routes) {
        routes.post("/control/translation/apply", this::handleApply);
    }

    @Override
    public void sendInitial(SseClient client) {
        controlChannel.sendTo(client, toJson());
    }

    private void handleApply(Context ctx) {
        try {
            // The parser's errors are IllegalArgumentExceptions and land in the 400 branch, like
            // unknown languages or voices from apply.
            ControlRequestParser.TranslationChoice req = ControlRequestParser.parseTranslationChoice(ctx.body());
            apply(req.lang(), req.provider(), req.voice());
            ctx.status(204);
        } catch (IllegalArgumentException e) {
            ctx.status(400).result(e.getMessage());
        } catch (IllegalStateException e) {
            // Qwen fehlt - die Voraussetzung liegt woanders, nicht im Request
            ctx.status(409).result(e.getMessage());
        } catch (RuntimeException e) {
            // Any other runtime failure, for example from rebuild or renew after the choice was
            // already stored, is logged and answered with 500.
            LOG.log(Level.WARNING, "Anbieterwechsel fehlgeschlagen", e);
            ctx.status(500).result("Anbieterwechsel fehlgeschlagen: " + e.getMessage());
        }
    }
}
