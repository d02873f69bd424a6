/*
 * Keeps the settings changed during a session in one JSON state file and reads them back after a
 * restart. Every public method first rereads the whole file as a string-keyed map through
 * readRootOrNull. The save methods change only their own keys and write the map back through
 * writeRoot, so the fields written by save and by saveTranslationChoices sit side by side in the
 * same object. Loading is lenient. A missing or unreadable file gives no state, and a single
 * stored value that no longer parses is logged and dropped, so only that field falls back to its
 * default.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.config.TranslationProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Haelt die <b>persistenten, waehrend der Sitzung vorgenommenen
 * Zustands-/Einstellungsaenderungen</b> (Untertitel-Layout, Transkript-Stil, Audioquelle,
 * Anbieterwahl je Untertitel-Sprache) in genau einer JSON-Zustandsdatei, damit sie einen
 * Server-Neustart ueberleben.
 *
 * <p><b>robust gegenueber veralteten gespeicherten Werten</b>: ein beim Laden
 * nicht mehr gueltiger Wert (z.B. nach einer Untertitel-Sprache, die inzwischen
 * aus der {@code config.yaml} entfernt wurde) wird <b>ignoriert</b> (nur
 * protokolliert) - er faellt schlicht auf den jeweiligen Default zurueck,
 * allein fuer dieses Feld.
 *
 * <p><b>robust gegenueber einer fehlenden/leeren Datei</b>: das ist kein Fehler -
 * {@link #load(Set)} liefert dann {@code Optional.empty()}.
 */
public final class ControlSettingsStore {

    private static final Logger LOG = Logger.getLogger(ControlSettingsStore.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Top-level JSON keys. Their spelling is the on-disk format, so renaming one makes values
     * stored under the old key invisible to load.
     */
    private static final String CAPTION_LAYOUT_KEY = "captionLayout";
    private static final String CAPTION_STYLE_KEY = "captionStyle";
    private static final String AUDIO_DEVICE_KEY = "audioDevice";
    private static final String TRANSLATION_KEY = "translation";

    /**
     * Gesamtes gespeichertes Laufzeit-Setup, gebuendelt lesbar; jedes Feld bereits
     * beim Laden ueber {@link ControlRequestParser} geprueft.
     */
    public record SavedState(List<String> captionLayout, CaptionStyleController.Style captionStyle, String audioDevice) {}

    /**
     * Target path. It may be relative, in which case it is resolved against the working directory
     * when writing.
     */
    private final Path stateFilePath;

    public ControlSettingsStore(Path stateFilePath) {
        this.stateFilePath = stateFilePath;
    }

    /**
     * Liest das gespeicherte Setup. Jedes Feld, das (noch) fehlt oder nicht mehr
     * validiert, bleibt {@code null} (= Default greift, fuer genau dieses Feld).
     * Ohne eine lesbare Datei mit einem JSON-Objekt liefert die Methode
     * {@code Optional.empty()}, kein Fehler.
     */
    public Optional<SavedState> load(Set<String> validCaptionLanguages) {
        // A null root (no file, blank file, read error or non-object JSON) ends here, before any
        // field is looked at, so callers can tell "nothing stored" from "stored but every field
        // invalid".
        Map<String, Object> root = readRootOrNull();
        if (root == null) {
            return Optional.empty();
        }

        List<String> captionLayout = null;
        Object layoutRaw = root.get(CAPTION_LAYOUT_KEY);
        if (layoutRaw != null) {
            try {
                // The raw value has already been parsed into maps and lists. It is turned back
                // into a JSON string because the parser takes text. Validation runs against the
                // current caption languages, so a layout naming a language no longer in that set
                // is rejected here.
                captionLayout = ControlRequestParser.parseCaptionLayout(MAPPER.writeValueAsString(layoutRaw), validCaptionLanguages);
            } catch (IllegalArgumentException | JsonProcessingException e) {
                LOG.warning(() -> "Gespeichertes Untertitel-Layout ist ungueltig oder veraltet (z.B. eine inzwischen aus config.yaml entfernte Sprache) - wird ignoriert, Default greift: " + e.getMessage());
            }
        }

        CaptionStyleController.Style captionStyle = null;
        Object styleRaw = root.get(CAPTION_STYLE_KEY);
        if (styleRaw != null) {
            try {
                // Serialisation and validation failures are both caught, so a corrupt style leaves
                // captionStyle null instead of aborting the whole load.
                captionStyle = ControlRequestParser.parseCaptionStyle(MAPPER.writeValueAsString(styleRaw));
            } catch (IllegalArgumentException | JsonProcessingException e) {
                LOG.warning(() -> "Gespeicherter Transkript-Stil ist ungueltig - wird ignoriert, Default greift: " + e.getMessage());
            }
        }

        Object audioDeviceRaw = root.get(AUDIO_DEVICE_KEY);
        // Only a JSON string is accepted. A number, object or null stored under this key yields
        // null. No further check is made on the device name.
        String audioDevice = audioDeviceRaw instanceof String s ? s : null;

        return Optional.of(new SavedState(captionLayout, captionStyle, audioDevice));
    }

    /**
     * Schreibt/aktualisiert die uebergebenen Felder (null-tolerant: ein
     * {@code null}-Argument bedeutet "Feld unveraendert lassen", d.h. der zuvor
     * gespeicherte Wert bleibt bestehen) ueber eine {@code .tmp}-Datei plus Move.
     * Ein Fehler beim Schreiben ist <b>nicht</b> fatal (nur eine Warnung): die
     * Einstellung gilt dann trotzdem, nur eben nicht ueber einen Neustart hinweg.
     */
    public void save(List<String> captionLayout, CaptionStyleController.Style captionStyle, String audioDevice) {
        // The existing content is reread so that keys not passed in stay as they are. For example,
        // with {"captionLayout":["de"]} on disk, save(null, null, "hw:1") writes
        // {"captionLayout":["de"],"audioDevice":"hw:1"}.
        Map<String, Object> root = readRootOrNull();
        if (root == null) {
            root = new LinkedHashMap<>();
        }

        // There is no way to clear a field through this method, because null means "keep the
        // stored value".
        if (captionLayout != null) {
            root.put(CAPTION_LAYOUT_KEY, captionLayout);
        }
        if (audioDevice != null) {
            root.put(AUDIO_DEVICE_KEY, audioDevice);
        }
        if (captionStyle != null) {
            // Stil als flache Map mit expliziten Feldnamen ablegen
            Map<String, Object> stylePayload = new LinkedHashMap<>();
            // These key names must match what parseCaptionStyle reads back in load. Otherwise a
            // saved style is dropped as invalid on the next start.
            stylePayload.put("lines", captionStyle.lines());
            stylePayload.put("fontKey", captionStyle.fontKey());
            stylePayload.put("fontSizePx", captionStyle.fontSizePx());
            stylePayload.put("fontWeight", captionStyle.fontWeight());
            stylePayload.put("toneKey", captionStyle.toneKey());
            stylePayload.put("letterSpacingEm", captionStyle.letterSpacingEm());
            stylePayload.put("lineHeightRatio", captionStyle.lineHeightRatio());
            root.put(CAPTION_STYLE_KEY, stylePayload);
        }

        writeRoot(root);
    }

    /**
     * Liest die gespeicherte Anbieterwahl je Untertitel-Sprache (siehe
     * {@link TranslationProviderController}). Ein beim Laden nicht mehr gueltiger
     * Anbieter wird <b>einzeln ignoriert</b> (nur protokolliert).
     * Fehlt die Datei oder der gesamte Abschnitt {@code "translation"}, liefert
     * das eine leere Karte.
     */
    public Map<String, TranslationProviderController.Choice> loadTranslationChoices() {
        Map<String, Object> root = readRootOrNull();
        Map<String, TranslationProviderController.Choice> result = new LinkedHashMap<>();
        // If the section is absent or not a JSON object (for example an array), the result is an
        // empty map without any warning. Only invalid providers are logged.
        if (root == null || !(root.get(TRANSLATION_KEY) instanceof Map<?, ?> saved)) {
            return result;
        }
        for (Map.Entry<?, ?> e : saved.entrySet()) {
            // Entries whose value is not an object are skipped silently. A failing provider parse
            // drops only that language, and the loop continues with the rest.
            if (e.getValue() instanceof Map<?, ?> entry) {
                try {
                    TranslationProvider provider =
                            TranslationProvider.parse(entry.get("provider"), "translation");
                    Object voice = entry.get("voice");
                    // Keys are turned into strings with String.valueOf. A missing, non-string or
                    // blank voice is stored as null in the Choice.
                    result.put(String.valueOf(e.getKey()),
                            new TranslationProviderController.Choice(provider, voice instanceof String v && !v.isBlank() ? v : null));
                } catch (IllegalArgumentException ex) {
                    LOG.warning(() -> "Gespeicherte Anbieterwahl fuer " + e.getKey() + " ungueltig - ignoriert: " + ex.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Ersetzt den gesamten Anbieter-Abschnitt in derselben Zustandsdatei
     * ({@code sprache -> {provider: wert, voice: wert}}), uebrige Felder bleiben erhalten.
     */
    public void saveTranslationChoices(Map<String, Map<String, String>> choices) {
        Map<String, Object> root = readRootOrNull();
        if (root == null) {
            root = new LinkedHashMap<>();
        }
        // The whole section is replaced, so any language missing from choices loses its stored
        // provider. A null argument stores a JSON null, which loadTranslationChoices then reads as
        // an empty map.
        root.put(TRANSLATION_KEY, choices);
        writeRoot(root);
    }

    /** Liest die vorhandene Zustandsdatei als JSON-Objekt; eine fehlende, leere,
     * unlesbare oder ungueltige Datei ergibt {@code null}. */
    private Map<String, Object> readRootOrNull() {
        if (!Files.exists(stateFilePath)) {
            return null;
        }
        final String raw;
        try {
            raw = Files.readString(stateFilePath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Konnte Zustandsdatei nicht lesen: " + stateFilePath, e);
            return null;
        }
        // Blank content counts as "no state" rather than a parse error, so an empty file produces
        // no warning.
        if (raw.isBlank()) {
            return null;
        }
        try {
            // Jackson reports JSON that is valid but not an object, such as an array, as a
            // JsonProcessingException too, so that case also ends in null.
            return MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            LOG.log(Level.WARNING, "Zustandsdatei enthaelt kein gueltiges JSON-Objekt, wird ignoriert: " + stateFilePath, e);
            return null;
        }
    }

    private void writeRoot(Map<String, Object> root) {
        try {
            // Making the path absolute first gives a bare name a parent. For example, "state.json"
            // alone has no parent, but its absolute form has the working directory as parent.
            // Parent is still null only for a filesystem root.
            Path absolute = stateFilePath.toAbsolutePath();
            Path parent = absolute.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The temporary file sits beside the target, for example "state.json.tmp". If writing
            // it fails, the previous state file is left untouched.
            Path tmpFile = absolute.resolveSibling(absolute.getFileName().toString() + ".tmp");
            String json = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root);
            Files.writeString(tmpFile, json, StandardCharsets.UTF_8);
            // Any leftover temporary file from an earlier failed attempt is simply overwritten by
            // the next writeString.
            Files.move(tmpFile, absolute, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Nur protokollieren, nicht abbrechen
            LOG.log(Level.WARNING, "Konnte Zustandsdatei nicht schreiben (Einstellung bleibt sofort aktiv, nur nicht ueber einen Neustart hinweg): " + stateFilePath, e);
        }
    }
}
