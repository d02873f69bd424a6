/*
 * The fixed table of languages LandaRix offers as target languages, with what each provider can
 * do for them. Codes are looked up ignoring case and always returned in the catalog's spelling.
 */
package de.landarix.config;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Sprachkatalog: welche Zielsprachen es gibt, ob Gemini sie uebersetzt und wie weit Qwen sie kann.
 */
public final class LanguageCatalog
{

    /** Was Qwen fuer eine Sprache liefert. */
    public enum QwenSupport
    {
        /** Text und Sprache. */
        AUDIO,
        /** nur Text (Untertitel), kein Audio. */
        TEXT,
        /** gar nicht. */
        NONE
    }

    /** Eine Sprache des Katalogs. */
    public record Language(String code, boolean gemini, QwenSupport qwen)
    {
    }

    private static final List<Language> LANGUAGES = List.of(
        new Language("bg", true, QwenSupport.NONE),
        new Language("cs", true, QwenSupport.TEXT),
        new Language("da", true, QwenSupport.TEXT),
        new Language("de", true, QwenSupport.AUDIO),
        new Language("el", true, QwenSupport.TEXT),
        new Language("en", true, QwenSupport.AUDIO),
        new Language("es", true, QwenSupport.AUDIO),
        new Language("et", true, QwenSupport.NONE),
        new Language("fi", true, QwenSupport.TEXT),
        new Language("fr", true, QwenSupport.AUDIO),
        new Language("ga", true, QwenSupport.NONE),
        new Language("hr", true, QwenSupport.NONE),
        new Language("hu", true, QwenSupport.TEXT),
        new Language("it", true, QwenSupport.AUDIO),
        new Language("lt", true, QwenSupport.NONE),
        new Language("lv", true, QwenSupport.NONE),
        new Language("mt", true, QwenSupport.NONE),
        new Language("nl", true, QwenSupport.TEXT),
        new Language("pl", true, QwenSupport.TEXT),
        new Language("pt", true, QwenSupport.AUDIO),
        new Language("ro", true, QwenSupport.TEXT),
        new Language("ru", true, QwenSupport.AUDIO),
        new Language("sk", true, QwenSupport.NONE),
        new Language("sl", true, QwenSupport.NONE),
        new Language("sv", true, QwenSupport.TEXT),
        new Language("uk", true, QwenSupport.TEXT),
        new Language("yue", false, QwenSupport.AUDIO));

    private LanguageCatalog()
    {
    }

    /** Alle Sprachen in der Reihenfolge, in der Setup und Steuerung sie zeigen. */
    public static List<Language> all()
    {
        return LANGUAGES;
    }

    /** Sucht eine Sprache ohne Beachtung der Gross-/Kleinschreibung; leer, wenn sie fehlt. */
    public static Optional<Language> find(String code)
    {
        if (code == null)
        {
            return Optional.empty();
        }
        String wanted = code.trim();
        return LANGUAGES.stream().filter(l -> l.code().equalsIgnoreCase(wanted)).findFirst();
    }

    /** True, wenn Gemini die Sprache uebersetzt; unbekannte Codes gelten als nicht unterstuetzt. */
    public static boolean geminiSupports(String code)
    {
        return find(code).map(Language::gemini).orElse(false);
    }

    /** True, wenn Qwen die Sprache laut Katalog nur als Text liefert. */
    public static boolean qwenTextOnly(String code)
    {
        return find(code).map(l -> l.qwen() == QwenSupport.TEXT).orElse(false);
    }

    /**
     * Der Code, den Qwen als Zielsprache bekommt: der Katalog-Code, bei Regionalcodes wie
     * {@code de-DE} der der Hauptsprache; Unbekanntes geht klein geschrieben unveraendert durch.
     */
    public static String qwenCode(String code)
    {
        String primary = code.trim().split("-", 2)[0];
        return find(code).or(() -> find(primary)).map(Language::code)
            .orElse(code.trim().toLowerCase(Locale.ROOT));
    }
}
