/*
 * Takes a new ordered list of target languages over a POST request, checks it, and applies the
 * difference to the running system through a LanguageActions callback that is set after
 * construction. apply first adds the new languages and then removes the dropped ones. Anything
 * that could not be removed stays active. The resulting list is stored through the Persister and
 * broadcast as a TARGET_LANGUAGES message to every control page client over the ControlChannel.
 * sendInitial sends the same message to each newly connected SSE client. setLanguageActions must
 * be called before apply; until then every request that passes validation ends with 409.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.config.LanguageCatalog;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Laufender Wechsel der Zielsprachen ueber control.html. Das Ergebnis wird
 * ueber den {@link Persister} in der {@code config.yaml} abgespeichert und an
 * alle control.html-Clients verteilt.
 */
public final class TargetLanguagesController implements ControlModule {

    /** Obergrenze der Zielsprachen. */
    public static final int MAX_TARGET_LANGUAGES = 40;

    /** Fuehrt den Wechsel einzelner Sprachen aus. */
    public interface LanguageActions {
        /** Fuegt die Sprache hinzu. */
        void add(String lang) throws IOException;
        /** Entfernt die Sprache. */
        void remove(String lang);
    }

    /** Speichert das Ergebnis eines Wechsels. */
    @FunctionalInterface
    public interface Persister {
        void save(List<String> languages) throws IOException;
    }

    /**
     * Outcome of apply: the list that is now active, the languages whose add or remove threw, and
     * the message of a failed save, which is null when saving worked.
     */
    public record Result(List<String> languages, List<String> failed, String saveError) {}

    private static final Logger LOG = Logger.getLogger(TargetLanguagesController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ControlChannel controlChannel;
    private final String sourceLanguage;
    private final boolean qwenAvailable;
    private final Persister persister;

    /** Aktive Zielsprachen in aktueller Reihenfolge. */
    private volatile List<String> languages;
    /** Die Wechsel-Operationen - {@code null}, solange noch nicht gesetzt. */
    private volatile LanguageActions actions;

    public TargetLanguagesController(ControlChannel controlChannel, List<String> initial,
                                    String sourceLanguage, boolean qwenAvailable, Persister persister) {
        this.controlChannel = controlChannel;
        // languages is only ever replaced as a whole by an unmodifiable copy, so languages() and
        // toJson can read it without the lock and still see one consistent list.
        this.languages = List.copyOf(initial);
        this.sourceLanguage = sourceLanguage;
        this.qwenAvailable = qwenAvailable;
        this.persister = persister;
    }

    public void setLanguageActions(LanguageActions actions) {
        this.actions = actions;
    }

    public List<String> languages() {
        return languages;
    }

    /**
     * Uebernimmt die angefragte Reihenfolge. Einzeln scheiternde Sprachen
     * werden gemeldet, die uebrigen greifen trotzdem. Das Ergebnis wird
     * immer abgespeichert.
     */
    public synchronized Result apply(List<String> requested) {
        // Read once: the whole method is synchronized, so two requests cannot interleave their add
        // and remove steps against different snapshots.
        List<String> current = languages;
        // Normalization runs before the actions check, so a bad request gets its 400 even while
        // the actions are not set yet.
        List<String> wanted = normalize(requested, current);
        LanguageActions languageActions = actions;
        if (languageActions == null) {
            throw new IllegalStateException("Sprachwechsel ist noch nicht bereit.");
        }

        List<String> failed = new ArrayList<>();
        List<String> applied = new ArrayList<>();
        // Erst hinzufuegen, dann entfernen: die Menge der aktiven Sprachen
        // darf nie leer werden.
        for (String lang : wanted) {
            // A language that is already active is kept without calling add, at its requested
            // position, so applied follows the requested order: current [en, fr] with requested
            // [fr, es] gives [fr, es] if adding es works.
            if (current.contains(lang)) {
                applied.add(lang);
                continue;
            }
            try {
                languageActions.add(lang);
                applied.add(lang);
                LOG.info(() -> "Zielsprache hinzugefuegt: " + lang);
            } catch (IOException | RuntimeException e) {
                LOG.log(Level.WARNING, "Zielsprache " + lang + " konnte nicht aufgebaut werden", e);
                failed.add(lang);
            }
        }
        for (String lang : current) {
            if (wanted.contains(lang)) continue;
            // applied is empty only when every wanted language failed to add; the first dropped
            // language is then kept so the list never becomes empty. Example: current [en],
            // requested [es], add(es) throws: applied [en], failed [es]. From the second dropped
            // language on, applied is no longer empty, so those are removed.
            if (applied.isEmpty()) {
                // keine Sprache steht - die bisherige bleibt erhalten
                applied.add(lang);
                continue;
            }
            try {
                languageActions.remove(lang);
                LOG.info(() -> "Zielsprache entfernt: " + lang);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Zielsprache " + lang + " konnte nicht entfernt werden", e);
                applied.add(lang);
                failed.add(lang);
            }
        }
        // Order of the new list: successfully added or kept wanted languages first, then dropped
        // languages that had to stay.
        languages = List.copyOf(applied);

        String saveError = null;
        try {
            // Saved even after partial failures, so the stored config matches what actually runs
            // rather than what was requested.
            persister.save(languages);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Zielsprachen konnten nicht in der config.yaml gespeichert werden", e);
            // String.valueOf turns a missing exception message into the text "null", so a non-null
            // saveError always signals a failed save.
            saveError = String.valueOf(e.getMessage());
        }
        // Broadcast in every case, so all control pages show the real state, including kept or
        // failed languages.
        controlChannel.broadcast(toJson());
        return new Result(languages, List.copyOf(failed), saveError);
    }

    /**
     * Reinigt und validiert die Anfrage: bekannte Sprachen, keine doppelte und
     * nicht die Ausgangssprache (sie ist keine Zielsprache), eine Sprache ohne
     * Gemini braucht einen Qwen-Schluessel.
     */
    private List<String> normalize(List<String> requested, List<String> current) {
        if (requested == null || requested.isEmpty()) {
            throw new IllegalArgumentException("Mindestens eine Zielsprache waehlen.");
        }
        List<String> result = new ArrayList<>();
        for (String code : requested) {
            LanguageCatalog.Language language = LanguageCatalog.find(code)
                    .orElseThrow(() -> new IllegalArgumentException("Unbekannte Sprache: " + code));
            // die bisherige Schreibweise der Sprache behalten
            String lang = spellingIn(current, language.code());
            // Duplicates, including ones that only differ in case, are dropped silently and the
            // first occurrence wins.
            if (result.contains(lang)) continue;
            // The source-language and Qwen checks only apply to new languages; an already active
            // language always passes, so the current state can be resubmitted unchanged.
            boolean isNew = !current.contains(lang);
            if (isNew && lang.equalsIgnoreCase(sourceLanguage)) {
                throw new IllegalArgumentException("Die Ausgangssprache " + lang
                        + " kann keine Zielsprache sein.");
            }
            if (isNew && !language.gemini() && !qwenAvailable) {
                throw new IllegalStateException("Sprache " + lang + " geht nur ueber Qwen, "
                        + "aber es ist kein Qwen-Schluessel eingerichtet (Seite /setup).");
            }
            result.add(lang);
        }
        // The limit is checked after duplicates are dropped, so 41 entries containing one
        // duplicate still pass.
        if (result.size() > MAX_TARGET_LANGUAGES) {
            throw new IllegalArgumentException("Hoechstens " + MAX_TARGET_LANGUAGES
                    + " Zielsprachen, gewaehlt: " + result.size());
        }
        return result;
    }

    /**
     * Case-insensitive lookup that returns the spelling already in the list, or the given code
     * unchanged if there is none.
     */
    private static String spellingIn(List<String> languages, String code) {
        for (String existing : languages) {
            if (existing.equalsIgnoreCase(code)) return existing;
        }
        return code;
    }

    /** Nimmt den Request-Body entgegen: ein JSON-Array von Sprachcodes, in Reihenfolge. */
    static List<String> parseBody(String body) {
        if (body == null || body.isBlank()) {
            throw new IllegalArgumentException("Leerer Request-Body - erwartet ein JSON-Array von Sprachcodes.");
        }
        try {
            // Any Jackson parse error becomes an IllegalArgumentException below, so handleApply
            // answers 400.
            List<String> list = MAPPER.readValue(body, new TypeReference<List<String>>() {});
            // The JSON literal null reads as a null list.
            if (list == null) {
                throw new IllegalArgumentException("Erwartet ein JSON-Array von Sprachcodes.");
            }
            // Null elements are rejected here with a readable 400, before normalize or List.copyOf
            // could fail on them.
            if (list.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("Sprachcode darf nicht null sein.");
            }
            return list;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(
                    "Ungueltiges JSON - erwartet ein Array von Sprachcodes: " + e.getOriginalMessage(), e);
        }
    }

    /** Erzeugt die TARGET_LANGUAGES-Nachricht fuer control.html. */
    String toJson() {
        // der Katalog mit Gemini-/Qwen-Deckung, damit control.html ohne zweite
        // Datenquelle auskommt
        List<Map<String, Object>> catalog = new ArrayList<>();
        for (LanguageCatalog.Language l : LanguageCatalog.all()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            // Catalog codes use the spelling of the active list, so the page can match catalog
            // entries against languages by plain string equality.
            entry.put("code", spellingIn(languages, l.code()));
            entry.put("gemini", l.gemini());
            // Locale.ROOT keeps the lower-casing independent of the server's default locale.
            entry.put("qwen", l.qwen().name().toLowerCase(Locale.ROOT));
            catalog.add(entry);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "TARGET_LANGUAGES");
        payload.put("languages", languages);
        payload.put("sourceLanguage", sourceLanguage);
        payload.put("qwenAvailable", qwenAvailable);
        payload.put("max", MAX_TARGET_LANGUAGES);
        payload.put("catalog", catalog);
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Zielsprachen konnten nicht serialisiert werden", e);
        }
    }

    @Override
    public void registerRoutes(RoutesConfig routes) {
        routes.post("/control/target-languages/apply", this::handleApply);
    }

    @Override
    public void sendInitial(SseClient client) {
        controlChannel.sendTo(client, toJson());
    }

    private void handleApply(Context ctx) {
        try {
            // Failed languages take precedence over a save error in the response; both give 500,
            // and only full success gives 204.
            Result result = apply(parseBody(ctx.body()));
            if (!result.failed().isEmpty()) {
                // die uebrigen Sprachen stehen trotzdem - siehe apply()
                ctx.status(500).result("Nicht uebernommen (Details im Serverfenster): "
                        + String.join(", ", result.failed()));
            } else if (result.saveError() != null) {
                ctx.status(500).result("Uebernommen, aber nicht in der config.yaml gespeichert: "
                        + result.saveError());
            } else {
                ctx.status(204);
            }
        } catch (IllegalArgumentException e) {
            // Validation errors from parseBody and normalize.
            ctx.status(400).result(e.getMessage());
        } catch (IllegalStateException e) {
            // Qwen fehlt / noch nicht bereit - die Voraussetzung liegt woanders,
            // nicht im Request
            ctx.status(409).result(e.getMessage());
        } catch (RuntimeException e) {
            // Everything else, for example an exception from the persister or broadcast, is logged
            // with its stack trace and reported as 500.
            LOG.log(Level.WARNING, "Zielsprachen-Wechsel fehlgeschlagen", e);
            ctx.status(500).result("Zielsprachen-Wechsel fehlgeschlagen: " + e.getMessage());
        }
    }
}
