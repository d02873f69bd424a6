/*
 * Loads the application's YAML settings into an immutable object. load reads the stream through
 * readYaml, resolves the Gemini key (environment first, then the file) and the optional Qwen key,
 * and hands the raw map to fromMap, which applies defaults and validates each field.
 * readTranslation checks the translation section against the already parsed target languages, so
 * it must run after readTargetLanguages. isComplete runs the same load and reports any failure as
 * false, while readRaw returns the unvalidated map for editing. Every rejection surfaces as an
 * exception, so one missing key or malformed entry makes the whole load fail.
 */
package de.landarix.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Typsichere Konfiguration aus {@code config.yaml}.
 *
 * <p>Beispiel (targetLanguages benötigt mindestens einen Eintrag; Quellsprache
 * ist optional, Default {@code "de"}, beliebiger Live-Translate-Sprachcode,
 * z.B. {@code "en"} oder {@code "fr"}):
 * <pre>
 * sourceLanguage: "de"
 * targetLanguages:
 *   - en
 *   - ru
 * echoTargetLanguage: false
 * </pre>
 *
 * <p>Der Gemini-API-Key kommt aus der Umgebungsvariable {@code GEMINI_API_KEY}
 * oder aus dem Feld {@code geminiApiKey} der YAML; die Umgebungsvariable hat Vorrang.
 */
public final class AppConfig {

    /**
     * Used only when neither translation.gemini.model nor a top-level model entry is present.
     */
    private static final String DEFAULT_MODEL = "models/gemini-3.5-live-translate-preview";
    /** Standard-Endpunkt. Override via {@code translation.gemini.endpoint}. */
    public static final String DEFAULT_GEMINI_ENDPOINT = "wss://generativelanguage.googleapis.com"
        + "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent";
    /**
     * Public so callers can name the language that applies when sourceLanguage is absent;
     * readSourceLanguage returns it for a missing entry.
     */
    public static final String DEFAULT_SOURCE_LANGUAGE = "de";
    /**
     * Checked before the geminiApiKey field; a blank value counts as unset.
     */
    private static final String GEMINI_API_KEY_ENV_VAR = "GEMINI_API_KEY";
    /** Fallback: Gemini-Key direkt in der config.yaml. Env-Variable hat Vorrang. */
    public static final String GEMINI_KEY_FIELD = "geminiApiKey";
    /** Key für den Alternativanbieter Qwen. */
    public static final String QWEN_KEY_FIELD = "qwenApiKey";
    /**
     * Like the Gemini variable, this one outranks the file field when it is non-blank.
     */
    public static final String QWEN_API_KEY_ENV_VAR = "DASHSCOPE_API_KEY";
    /** Standard-Modell. Override via {@code translation.qwen.model}. */
    public static final String DEFAULT_QWEN_MODEL = "qwen3.8-livetranslate-flash-realtime";
    /** Standard-Endpunkt. Override via {@code translation.qwen.endpoint}. */
    public static final String DEFAULT_QWEN_ENDPOINT =
        "wss://maas.qwencloudapi.com/api-ws/v1/realtime";
    /** Standard-Stimme. Override via {@code translation.qwen.voice}. */
    private static final String DEFAULT_QWEN_VOICE = "Alek";
    /** Sprachen, die Qwen nur als Text liefert. Override via
     *  {@code translation.qwen.textOnlyLanguages}. */
    private static final List<String> DEFAULT_QWEN_TEXT_ONLY_LANGUAGES = List.of("uk");
    /** Standard-Datei der Hotword-Liste. Override via {@code hotwordsFile}. */
    private static final String DEFAULT_HOTWORDS_FILE = "hotwords.yaml";
    /**
     * Used when the file has no httpPort entry.
     */
    public static final int DEFAULT_HTTP_PORT = 80;
    /** Standard-Verzeichnis der Aufnahmen. */
    private static final String DEFAULT_RECORDINGS_DIR = "recordings";
    /** Unterordner nur für den ungeschnittenen Quell-Mitschnitt je Aufnahme. */
    private static final String DEFAULT_RECORDING_SOURCE_DIR = "source";

    /** Default-Mindestwert an freiem Speicher (MiB) für Aufnahmen. */
    private static final long DEFAULT_RECORDING_MIN_FREE_SPACE_MB = 2048L;

    /**
     * Never null for a loaded instance, because geminiKey throws before fromMap runs.
     */
    private final String apiKey;
    private final String model;
    private final String sourceLanguage;
    private final boolean echoTargetLanguage;
    /**
     * Null when the file has no audioDevice entry.
     */
    private final String audioDevice;
    private final int httpPort;
    private final boolean recordingEnabled;
    private final String recordingsDir;
    private final String recordingSourceDirName;
    private final long recordingMinFreeSpaceMb;
    /**
     * Kept in file order; the constructor stores an unmodifiable copy.
     */
    private final List<String> targetLanguages;
    private final Translation translation;

    /**
     * Anbieter-Wahl je Zielsprache: {@code providerByLanguage} überschreibt den
     * {@code defaultProvider} pro Sprache. {@code qwenApiKey} ist {@code null},
     * wenn kein Qwen-Key gesetzt ist.
     */
    public record Translation(
        TranslationProvider defaultProvider,
        Map<String, TranslationProvider> providerByLanguage,
        String qwenApiKey,
        String qwenModel,
        String qwenEndpoint,
        String qwenVoice,
        List<String> qwenTextOnlyLanguages,
        String hotwordsFile,
        String geminiEndpoint) {}

    /**
     * Only reachable through fromMap, so every instance has passed its validation.
     */
    private AppConfig(
            String apiKey,
            String model,
            String sourceLanguage,
            boolean echoTargetLanguage,
            String audioDevice,
            int httpPort,
            boolean recordingEnabled,
            String recordingsDir,
            String recordingSourceDirName,
            long recordingMinFreeSpaceMb,
            List<String> targetLanguages,
            Translation translation) {
        this.apiKey = apiKey;
        this.model = model;
        this.sourceLanguage = sourceLanguage;
        this.echoTargetLanguage = echoTargetLanguage;
        this.audioDevice = audioDevice;
        this.httpPort = httpPort;
        this.recordingEnabled = recordingEnabled;
        this.recordingsDir = recordingsDir;
        this.recordingSourceDirName = recordingSourceDirName;
        this.recordingMinFreeSpaceMb = recordingMinFreeSpaceMb;
        // List.copyOf yields an unmodifiable list, so the getter can hand it out without callers
        // being able to change it.
        this.targetLanguages = List.copyOf(targetLanguages);
        this.translation = translation;
    }

    /** Liest und validiert die Konfigurationsdatei vom angegebenen Pfad. */
    public static AppConfig load(Path yamlPath) throws IOException {
        // try-with-resources closes the stream even when parsing or validation throws.
        try (InputStream in = Files.newInputStream(yamlPath)) {
            return load(in);
        }
    }

    /** Wie {@link #load(Path)}, aber aus einem beliebigen YAML-Stream. */
    public static AppConfig load(InputStream yamlStream) {
        Map<String, Object> raw = readYaml(yamlStream);
        // The Gemini key is resolved before fromMap, so a missing key is reported ahead of any
        // language or field error.
        String key = geminiKey(raw);
        return fromMap(raw, key, qwenKey(raw));
    }

    /** Der Gemini-Key ist Pflicht; die Umgebungsvariable hat Vorrang vor der config.yaml. */
    private static String geminiKey(Map<String, Object> raw) {
        // Example: GEMINI_API_KEY set to ' abc ' with geminiApiKey: xyz in the file gives 'abc',
        // trimmed; if the variable is unset or blank the file value wins; if both are blank the
        // exception below is thrown.
        String key = firstNonBlank(readOptionalEnv(GEMINI_API_KEY_ENV_VAR),
                                   stringValue(raw.get(GEMINI_KEY_FIELD)));
        if (key == null) {
            throw new IllegalStateException("Kein Gemini-API-Key: weder "
                + GEMINI_KEY_FIELD + " in der config.yaml noch Umgebungsvariable "
                + GEMINI_API_KEY_ENV_VAR + " - Einrichtung im Browser unter /setup.");
        }
        return key;
    }

    /** Qwen-Key: Umgebungsvariable vor config.yaml; {@code null}, wenn keiner gesetzt ist. */
    private static String qwenKey(Map<String, Object> raw) {
        // Unlike the Gemini key, absence is not an error here; readTranslation rejects a missing
        // key only when some target language resolves to Qwen.
        return firstNonBlank(readOptionalEnv(QWEN_API_KEY_ENV_VAR),
                             stringValue(raw.get(QWEN_KEY_FIELD)));
    }

    /**
     * True, wenn die {@code config.yaml} VOLLSTAENDIG ist: parst Sprachen UND loest
     * den Gemini-API-Key auf (config.yaml-Key oder Umgebungsvariable).
     */
    public static boolean isComplete(Path yamlPath) {
        // A missing file or a directory counts as incomplete without any attempt to open it.
        if (!Files.isRegularFile(yamlPath)) {
            return false;
        }
        try {
            load(yamlPath);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Liest die rohe YAML als Map - auch wenn die Datei NICHT valide ist
     * (fehlender Key). Für den Setup-Assistenten, der bestehende Werte
     * VORAUSFÜLLT statt mit Defaults startet. Fehlende Datei -> leere Map;
     * erwartet ein Mapping auf oberster Ebene.
     */
    public static Map<String, Object> readRaw(Path yamlPath) throws IOException {
        if (!Files.isRegularFile(yamlPath)) {
            // Map.of() is immutable, so callers that edit the result copy it first, as
            // ConfigFileWriter does.
            return Map.of();
        }
        try (InputStream in = Files.newInputStream(yamlPath)) {
            return readYaml(in);
        }
    }

    private static String stringValue(Object value) {
        // Non-string YAML values such as numbers are turned into their text form before trimming.
        return value == null ? null : String.valueOf(value).trim();
    }

    /**
     * Returns the first argument that has non-whitespace content, trimmed; null when both are null
     * or blank.
     */
    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first.trim();
        }
        if (second != null && !second.isBlank()) {
            return second.trim();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readYaml(InputStream yamlStream) {
        Yaml yaml = new Yaml();
        // An empty document loads as null and becomes an empty map; a top-level list or scalar is
        // rejected below.
        Object loaded = yaml.load(yamlStream);
        if (loaded == null) {
            return Map.of();
        }
        if (!(loaded instanceof Map<?, ?>)) {
            throw new IllegalArgumentException(
                "Konfigurationsdatei muss ein YAML-Mapping auf oberster Ebene sein, gefunden: "
                + loaded.getClass().getSimpleName());
        }
        // Only the top-level container is checked; keys and values are taken as they come.
        return (Map<String, Object>) loaded;
    }

    /**
     * Passes no Qwen key, so any configuration that routes a target language to Qwen fails in
     * readTranslation.
     */
    static AppConfig fromMap(Map<String, Object> raw, String apiKey) {
        return fromMap(raw, apiKey, null);
    }

    static AppConfig fromMap(Map<String, Object> raw, String apiKey, String qwenApiKey) {
        // translation.gemini.model hat Vorrang, die Top-Level-`model`
        // bleibt für bestehende Konfigurationen gültig (migrationsfrei).
        Map<String, Object> translationRaw = section(raw.get("translation"), "translation");
        // A missing translation or gemini section yields an empty map, so the containsKey checks
        // below fall through to the defaults.
        Map<String, Object> geminiRaw = section(translationRaw.get("gemini"), "translation.gemini");
        // Precedence: translation.gemini.model, then the top-level model, then DEFAULT_MODEL.
        String model = geminiRaw.containsKey("model")
            ? String.valueOf(geminiRaw.get("model"))
            : (raw.containsKey("model") ? String.valueOf(raw.get("model")) : DEFAULT_MODEL);
        String sourceLanguage = readSourceLanguage(raw.get("sourceLanguage"));
        // Off unless the entry is present and its text equals true ignoring case; e.g.
        // echoTargetLanguage: "yes" gives false.
        boolean echo = raw.containsKey("echoTargetLanguage")
            && Boolean.parseBoolean(String.valueOf(raw.get("echoTargetLanguage")));
        String audioDevice = raw.containsKey("audioDevice") ? String.valueOf(raw.get("audioDevice")) : null;
        // Parsed from the text form, so a non-numeric value throws NumberFormatException and
        // aborts the load; the range is not checked here.
        int httpPort = raw.containsKey("httpPort") ? Integer.parseInt(String.valueOf(raw.get("httpPort"))) : DEFAULT_HTTP_PORT;
        // Opposite default to echo: recording is on when the entry is missing and off only for a
        // present value that is not true.
        boolean recordingEnabled = !raw.containsKey("recordingEnabled")
            || Boolean.parseBoolean(String.valueOf(raw.get("recordingEnabled")));
        String recordingsDir = raw.containsKey("recordingsDir")
            ? String.valueOf(raw.get("recordingsDir")) : DEFAULT_RECORDINGS_DIR;
        String recordingSourceDirName = raw.containsKey("recordingSourceDirName")
            ? String.valueOf(raw.get("recordingSourceDirName")) : DEFAULT_RECORDING_SOURCE_DIR;
        // Same parsing as httpPort; without an entry the minimum is 2048 MiB.
        long recordingMinFreeSpaceMb = raw.containsKey("recordingMinFreeSpaceMb")
            ? Long.parseLong(String.valueOf(raw.get("recordingMinFreeSpaceMb"))) : DEFAULT_RECORDING_MIN_FREE_SPACE_MB;
        // Parsed before readTranslation because providerByLanguage and the Qwen key check are
        // validated against this list.
        List<String> targetLanguages = readTargetLanguages(raw.get("targetLanguages"));
        Translation translation = readTranslation(translationRaw, targetLanguages, qwenApiKey,
            raw.containsKey("hotwordsFile") ? String.valueOf(raw.get("hotwordsFile"))
                                            : DEFAULT_HOTWORDS_FILE);
        return new AppConfig(apiKey, model, sourceLanguage, echo, audioDevice, httpPort,
            recordingEnabled, recordingsDir, recordingSourceDirName, recordingMinFreeSpaceMb,
            targetLanguages, translation);
    }

    /**
     * Übersetzungs-Block ({@code translation:}) — fehlt er, gilt
     * {@code defaultProvider: gemini}. Anbieter und Sprachen werden gemeinsam
     * validiert: fehlt der Key für eine Qwen-Sprache, kommt die Fehlermeldung
     * hier und nicht mitten im Lauf.
     */
    private static Translation readTranslation(Map<String, Object> raw, List<String> targetLanguages,
                                               String qwenApiKey, String hotwordsFile) {
        // TranslationProvider.parse receives the YAML path for its messages; without
        // defaultProvider every language not listed under providerByLanguage goes to Gemini.
        TranslationProvider defaultProvider = raw.containsKey("defaultProvider")
            ? TranslationProvider.parse(raw.get("defaultProvider"), "translation.defaultProvider")
            : TranslationProvider.GEMINI;
        Map<String, Object> qwenRaw = section(raw.get("qwen"), "translation.qwen");
        Map<String, Object> byLangRaw = section(raw.get("providerByLanguage"), "translation.providerByLanguage");
        Map<String, TranslationProvider> byLanguage = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : byLangRaw.entrySet()) {
            // Keys are trimmed and matched against targetLanguages ignoring case, and kept in the
            // target's spelling, so 'RU' matches a target entry 'ru' and 'pt-br' matches 'pt-BR';
            // a key missing from targetLanguages, e.g. fr with targets [en, ru], aborts the load.
            String key = entry.getKey().trim();
            String lang = targetLanguages.stream().filter(key::equalsIgnoreCase).findFirst()
                .orElse(key.toLowerCase(Locale.ROOT));
            if (!targetLanguages.contains(lang)) {
                throw new IllegalArgumentException("translation.providerByLanguage: \"" + lang
                    + "\" steht nicht in targetLanguages " + targetLanguages + ".");
            }
            // The LinkedHashMap keeps file order until Map.copyOf below makes the result
            // immutable.
            byLanguage.put(lang, TranslationProvider.parse(entry.getValue(), "translation.providerByLanguage." + lang));
        }
        // A configured list replaces the default list entirely; qwenTextOnly still consults
        // LanguageCatalog as well.
        List<String> textOnly = qwenRaw.containsKey("textOnlyLanguages")
            ? readLanguageList(qwenRaw.get("textOnlyLanguages"), "translation.qwen.textOnlyLanguages")
            : DEFAULT_QWEN_TEXT_ONLY_LANGUAGES;
        // A missing or blank qwen model, endpoint or voice falls back to its default through
        // stringOr.
        Translation result = new Translation(defaultProvider, Map.copyOf(byLanguage), qwenApiKey,
            stringOr(qwenRaw, "model", DEFAULT_QWEN_MODEL),
            stringOr(qwenRaw, "endpoint", DEFAULT_QWEN_ENDPOINT),
            stringOr(qwenRaw, "voice", DEFAULT_QWEN_VOICE),
            textOnly, hotwordsFile,
            stringOr(section(raw.get("gemini"), "translation.gemini"), "endpoint", DEFAULT_GEMINI_ENDPOINT));
        // Computed from the finished record, so the same lookup used at runtime decides which
        // languages need a Qwen key. Example: defaultProvider gemini, providerByLanguage {ru:
        // qwen}, targets [en, ru] gives [ru]; with no key the exception below names [ru].
        List<String> needQwen = targetLanguages.stream()
            .filter(lang -> providerFor(result, lang) == TranslationProvider.QWEN).toList();
        if (!needQwen.isEmpty() && (qwenApiKey == null || qwenApiKey.isBlank())) {
            throw new IllegalStateException("Sprachen " + needQwen + " sollen ueber Qwen starten, aber "
                + "die Qwen-Key fehlt (" + QWEN_KEY_FIELD + " in der config.yaml oder "
                + QWEN_API_KEY_ENV_VAR + ").");
        }
        return result;
    }

    /** Anbieter einer Zielsprache laut Translation-Block. */
    private static TranslationProvider providerFor(Translation translation, String lang) {
        // The lookup is exact and stored keys are spelled as in targetLanguages, so a language
        // absent from the map gets the default provider.
        return translation.providerByLanguage().getOrDefault(lang, translation.defaultProvider());
    }

    /**
     * Returns an editable copy whose keys are turned into strings, so numeric YAML keys can be
     * looked up as text; null becomes an empty immutable map, and any non-mapping value is
     * rejected with its path in the message.
     */
    private static Map<String, Object> section(Object raw, String where) {
        if (raw == null) {
            return Map.of();
        }
        if (raw instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, value) -> result.put(String.valueOf(key), value));
            return result;
        }
        throw new IllegalArgumentException(where + " muss ein YAML-Abschnitt (Mapping) sein, gefunden: " + raw);
    }

    /**
     * A missing, null or whitespace-only entry gives the fallback; otherwise the trimmed text form
     * is used.
     */
    private static String stringOr(Map<String, Object> raw, String key, String fallback) {
        Object value = raw.get(key);
        return (value == null || String.valueOf(value).isBlank())
            ? fallback : String.valueOf(value).trim();
    }

    private static List<String> readLanguageList(Object raw, String where) {
        if (raw instanceof List<?> list) {
            // Each item is trimmed and lowercased; a value that is not a list is rejected with its
            // path.
            return list.stream().map(item -> String.valueOf(item).trim().toLowerCase(Locale.ROOT)).toList();
        }
        throw new IllegalArgumentException(where + " muss eine YAML-Liste sein, gefunden: " + raw);
    }

    /** Lockere Gestalt-Prüfung für BCP-47-artige Sprachcodes (z.B. "en", "fr", "pt-BR"). */
    public static boolean isWellFormedLanguageCode(String code) {
        // Two or three letters, then any number of hyphen-separated alphanumeric subtags of 2 to 8
        // characters: 'pt-BR' and 'zh-Hant' pass, while 'e', 'en_US' and 'en-' fail. Null returns
        // false instead of throwing.
        return code != null && code.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*");
    }

    /** Liest optional eine Umgebungsvariable; leer oder nicht gesetzt = {@code null}. */
    private static String readOptionalEnv(String name) {
        String value = System.getenv(name);
        // Whitespace-only values count as unset, so an exported but empty variable does not shadow
        // the key in the file.
        return (value == null || value.isBlank()) ? null : value;
    }

    /**
     * A missing entry gives the default; a present value is trimmed and lowercased, and an empty
     * result is rejected instead of silently defaulting.
     */
    private static String readSourceLanguage(Object raw) {
        if (raw == null) {
            return DEFAULT_SOURCE_LANGUAGE;
        }
        String value = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            throw new IllegalArgumentException(
                "sourceLanguage darf nicht leer sein - Eintrag weglassen fuer den Default \""
                + DEFAULT_SOURCE_LANGUAGE + "\".");
        }
        return value;
    }

    private static List<String> readTargetLanguages(Object rawLangs) {
        List<String> targetLanguages;
        if (rawLangs instanceof List<?> list) {
            // Elements are converted with String.valueOf but kept as written, without trimming or
            // lowercasing.
            targetLanguages = list.stream().map(String::valueOf).toList();
        } else if (rawLangs == null) {
            targetLanguages = List.of();
        } else {
            throw new IllegalArgumentException(
                "targetLanguages muss eine YAML-Liste sein (z.B. '- en' / '- ru'), gefunden: " + rawLangs);
        }
        // A missing entry and an empty list both end here, so at least one language is always
        // required.
        if (targetLanguages.isEmpty()) {
            throw new IllegalArgumentException("Konfiguration muss mindestens einen targetLanguages-Eintrag enthalten.");
        }
        for (String code : targetLanguages) {
            // Example: '- pt-BR' passes, while '- pt_BR' aborts the load with the offending code
            // in the message.
            if (!isWellFormedLanguageCode(code)) {
                throw new IllegalArgumentException("Ungueltiger Sprachcode in targetLanguages: '"
                    + code + "' (erwartet z.B. 'en', 'pt-BR').");
            }
        }
        return targetLanguages;
    }

    public String apiKey() {
        return apiKey;
    }

    public String model() {
        return model;
    }

    /** Übersetzungs-Block. */
    public Translation translation() {
        return translation;
    }

    /** Anbieter einer Zielsprache. */
    public TranslationProvider providerFor(String lang) {
        // Delegates to the static lookup, so the runtime choice matches the Qwen key check done
        // while loading.
        return providerFor(translation, lang);
    }

    /** True, wenn Qwen diese Sprache nur als Text liefert (laut Konfiguration
     *  oder eingebautem Satz {@link LanguageCatalog#qwenTextOnly}). */
    public boolean qwenTextOnly(String lang) {
        // The configured list and the catalog are combined with OR, so an empty textOnlyLanguages
        // list cannot remove a language the catalog marks as text-only.
        return translation.qwenTextOnlyLanguages().contains(lang)
            || LanguageCatalog.qwenTextOnly(lang);
    }

    public String sourceLanguage() {
        return sourceLanguage;
    }

    public boolean echoTargetLanguage() {
        return echoTargetLanguage;
    }

    public String audioDevice() {
        return audioDevice;
    }

    public int httpPort() {
        return httpPort;
    }

    /**
     * Unmodifiable; see the constructor.
     */
    public List<String> targetLanguages() {
        return targetLanguages;
    }

    /** Aufnahme-Funktion überhaupt freigeben. */
    public boolean recordingEnabled() {
        return recordingEnabled;
    }

    /** Verzeichnis der Aufnahmen. */
    public String recordingsDir() {
        return recordingsDir;
    }

    /** Unterordner für den ungeschnittenen Quell-Mitschnitt je Aufnahme. */
    public String recordingSourceDirName() {
        return recordingSourceDirName;
    }

    /** Mindestwert an freiem Speicher in MiB. */
    public long recordingMinFreeSpaceMb() {
        return recordingMinFreeSpaceMb;
    }

}
