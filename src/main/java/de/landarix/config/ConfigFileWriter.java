/*
 * Turns setup answers or a new choice of target languages into an updated config.yaml while
 * keeping unrelated entries. Both write paths read the existing file with AppConfig.readRaw, copy
 * it into a mutable map, change it through apply or applyTargetLanguages, render it with toYaml
 * and replace the file through writeAtomically. appendStringField is the exception: it only adds
 * one line at the end and leaves the rest of the text untouched. Nothing here runs AppConfig
 * validation, so a saved file can still fail AppConfig.load, e.g. when a language routed to Qwen
 * has no key.
 */
package de.landarix.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Schreibt {@code config.yaml} aus den Antworten des Setup-Assistenten bzw. nur
 * die Zielsprachen neu; übrige vorhandene Werte bleiben erhalten.
 *
 * <p>Das Schreiben erfolgt über {@code .tmp} + {@code Files.move}; die vorherige Datei
 * bleibt als {@code .bak} liegen.
 */
public final class ConfigFileWriter {

    /**
     * Antworten des Setup-Assistenten.
     *
     * @param wifi optionale WLAN-Einstellungen; {@code null} = keine Änderung.
     */
    public record SetupAnswers(
            List<String> targetLanguages,
            String audioDevice,
            int httpPort,
            boolean recordingEnabled,
            String geminiApiKey,
            String qwenApiKey,
            boolean removeQwenKey,
            WifiSettings wifi
    ) {

        /** Kurzform ohne WLAN-Einstellungen. */
        public SetupAnswers(
                List<String> targetLanguages,
                String audioDevice,
                int httpPort,
                boolean recordingEnabled,
                String geminiApiKey,
                String qwenApiKey,
                boolean removeQwenKey
        ) {
            // A null wifi makes apply skip the WLAN step, leaving any existing WLAN entries as
            // they are.
            this(
                    targetLanguages,
                    audioDevice,
                    httpPort,
                    recordingEnabled,
                    geminiApiKey,
                    qwenApiKey,
                    removeQwenKey,
                    null
            );
        }

    }

    private ConfigFileWriter() {
    }

    /** Übernimmt die Setup-Antworten in die bestehende Konfiguration und schreibt sie. */
    public static void write(final Path configPath, final SetupAnswers answers) throws IOException {
        // readRaw does not require a key, so a file without one can still be completed; the copy
        // is needed because readRaw may return an immutable empty map.
        final Map<String, Object> raw = new LinkedHashMap<>(AppConfig.readRaw(configPath));
        // If apply throws, nothing has been written yet and the file stays as it was.
        writeAtomically(configPath, toYaml(apply(raw, answers)));
    }

    /**
     * Speichert NUR die Zielsprachen. Alles andere bleibt unangetastet; nur die
     * {@code providerByLanguage}-Einträge werden mitgeführt
     * ({@link #applyTargetLanguages}).
     */
    public static void writeTargetLanguages(final Path configPath, final List<String> targetLanguages) throws IOException {
        final Map<String, Object> raw = new LinkedHashMap<>(AppConfig.readRaw(configPath));
        // Keys, port, recording and source language stay exactly as read; only targetLanguages and
        // the translation section change.
        applyTargetLanguages(raw, targetLanguages);
        writeAtomically(configPath, toYaml(raw));
    }

    /** Kopie als .bak -> .tmp schreiben -> Rename über das Ziel. Ohne bestehende Datei entfällt die Kopie. */
    private static void writeAtomically(final Path configPath, final String yaml) throws IOException {
        // The backup is overwritten on each save, so it only holds the state before the latest
        // write.
        if (Files.exists(configPath)) {
            Files.copy(configPath, configPath.resolveSibling(configPath.getFileName() + ".bak"),
                StandardCopyOption.REPLACE_EXISTING);
        }
        // The temporary file sits next to the target, so the move stays in the same directory; if
        // writing fails, the original is untouched and a .tmp file may remain.
        final Path tmp = configPath.resolveSibling(configPath.getFileName() + ".tmp");
        Files.writeString(tmp, yaml, StandardCharsets.UTF_8);
        Files.move(tmp, configPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Hängt ein String-Feld ganz ans Ende an, ohne die übrige Datei
     * anzufassen. Nur einfache Feldnamen und alphanumerische Werte.
     */
    public static void appendStringField(final Path configPath, final String field, final String value)
            throws IOException {
        // The value pattern allows an empty string and excludes quotes and backslashes, so
        // wrapping it in double quotes keeps the line valid YAML.
        if (!field.matches("[A-Za-z][A-Za-z0-9]*") || !value.matches("[A-Za-z0-9]*")) {
            throw new IllegalArgumentException("Nur einfache Feldnamen und Werte erlaubt: " + field);
        }
        // The file is parsed first, so a malformed file throws here and an existing field is never
        // appended a second time.
        if (AppConfig.readRaw(configPath).containsKey(field)) {
            throw new IllegalStateException(field + " steht bereits in " + configPath);
        }
        final String existing = Files.isRegularFile(configPath)
            ? Files.readString(configPath, StandardCharsets.UTF_8) : "";
        // Example: a file ending in 'httpPort: 80' without a newline gets a newline first, then
        // the new line and a trailing newline; an empty or missing file gets no leading newline.
        final String separator = existing.isEmpty() || existing.endsWith("\n") ? "" : "\n";
        // Appends in place without the .bak and .tmp steps, so comments and formatting already in
        // the file survive; CREATE makes the file when it is missing.
        Files.writeString(configPath, separator + field + ": \"" + value + "\"\n",
            StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Wendet alle Setup-Antworten auf die vorhandene Roh-Map an. */
    static Map<String, Object> apply(final Map<String, Object> raw, final SetupAnswers answers) {

        // Runs first, so an empty list or an unknown language throws before any other answer is
        // applied.
        applyTargetLanguages(raw, answers.targetLanguages());

        if (answers.audioDevice() == null || answers.audioDevice().isBlank()) {
            raw.remove("audioDevice");
        } else {
            raw.put("audioDevice", answers.audioDevice());
        }

        // Example: 0 or 70000 aborts the whole save, while 8080 is stored.
        if (answers.httpPort() < 1 || answers.httpPort() > 65535) {
            throw new IllegalArgumentException("Port muss zwischen 1 und 65535 liegen.");
        }
        raw.put("httpPort", answers.httpPort());
        raw.put("recordingEnabled", answers.recordingEnabled());

        // Leere Key-Felder ändern nichts; der bestehende Wert bleibt.
        if (answers.geminiApiKey() != null && !answers.geminiApiKey().isBlank()) {
            raw.put(AppConfig.GEMINI_KEY_FIELD, answers.geminiApiKey().trim());
        }
        // Removal wins over a newly typed Qwen key when both are given.
        if (answers.removeQwenKey()) {
            raw.remove(AppConfig.QWEN_KEY_FIELD);
        } else if (answers.qwenApiKey() != null && !answers.qwenApiKey().isBlank()) {
            raw.put(AppConfig.QWEN_KEY_FIELD, answers.qwenApiKey().trim());
        }

        if (answers.wifi() != null) {
            // Runs only when WLAN answers were supplied, and validated is called before anything
            // is written into the map.
            answers.wifi().validated().applyTo(raw);
        }

        // Gespeicherte Konfigurationen führen keine eigene Quellsprache mehr.
        raw.remove("sourceLanguage");
        return raw;
    }

    /**
     * Zielsprachen normalisieren (Katalog-Code, ohne Duplikate) und
     * {@code providerByLanguage} bereinigen: Einträge nicht mehr gewählter Sprachen
     * fallen weg, Sprachen, die Gemini nicht unterstützt, bekommen Qwen eingetragen.
     * Keys werden hier nicht geprüft.
     */
    @SuppressWarnings("unchecked")
    static void applyTargetLanguages(final Map<String, Object> raw, final List<String> targetLanguages) {
        // Null and empty both throw; codes are resolved through LanguageCatalog rather than
        // checked by pattern as in AppConfig.
        if (targetLanguages == null || targetLanguages.isEmpty()) {
            throw new IllegalArgumentException("Mindestens eine Zielsprache waehlen.");
        }
        final List<String> langs = new ArrayList<>();
        for (final String code : targetLanguages) {
            final String langCode = LanguageCatalog.find(code)
                .map(LanguageCatalog.Language::code)
                .orElseThrow(() -> new IllegalArgumentException("Unbekannte Sprache: " + code));
            // Two inputs that resolve to the same catalog code keep only the first, preserving the
            // chosen order.
            if (!langs.contains(langCode)) {
                langs.add(langCode);
            }
        }
        raw.put("targetLanguages", langs);

        // The existing translation and providerByLanguage sections are copied, not edited in
        // place; a value that is not a mapping is replaced by an empty section.
        final Map<String, Object> translation = raw.get("translation") instanceof Map<?, ?> map
            ? new LinkedHashMap<>((Map<String, Object>) map) : new LinkedHashMap<>();
        final Map<String, Object> byLang = translation.get("providerByLanguage") instanceof Map<?, ?> map
            ? new LinkedHashMap<>((Map<String, Object>) map) : new LinkedHashMap<>();
        // Entries whose language is no longer chosen are dropped, compared ignoring case;
        // AppConfig rejects providerByLanguage keys that are not in targetLanguages.
        byLang.keySet().removeIf(lang -> langs.stream().noneMatch(l -> l.equalsIgnoreCase(lang)));
        for (final String lang : langs) {
            if (!LanguageCatalog.geminiSupports(lang)) {
                // Overrides any existing entry for that language, including an explicit Gemini
                // choice.
                byLang.put(lang, TranslationProvider.QWEN.configName());
            }
        }
        // Empty sections are removed instead of being saved as empty mappings.
        if (byLang.isEmpty()) {
            translation.remove("providerByLanguage");
        } else {
            translation.put("providerByLanguage", byLang);
        }
        if (translation.isEmpty()) {
            raw.remove("translation");
        } else {
            raw.put("translation", translation);
        }
    }

    /** Dumpt die Map als YAML und stellt einen Kopfkommentar voran. */
    static String toYaml(final Map<String, Object> raw) {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setIndicatorIndent(0);
        options.setPrettyFlow(true);
        options.setWidth(120);
        // Only the map is dumped, so comments in the previous file are lost; the header below is
        // regenerated on every save with the current date.
        final String body = new Yaml(options).dump(raw);
        return "# LandaRix-Konfiguration, zuletzt gespeichert von LandaRix am "
            + LocalDate.now() + ".\n"
            + "# Aendern: im Browser die Seite /setup oeffnen (nur am PC, auf dem das Programm laeuft).\n"
            + "# Enthaelt die API-Keys - diese Datei nicht weitergeben.\n" + "\n" + body;
    }

}
