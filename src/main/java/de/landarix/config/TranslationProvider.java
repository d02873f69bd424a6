/*
 * Names the two translation providers and maps the configuration text, compared in lower case, to
 * a constant.
 */
package de.landarix.config;

/**
 * Welcher Anbieter die Uebersetzung macht.
 */
public enum TranslationProvider
{

    GEMINI,
    QWEN;

    /** Der Wert, wie er in der Konfiguration stehen muss. */
    public String configName()
    {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Liest den Anbieter aus der Konfiguration.
     *
     * @throws IllegalArgumentException bei fehlendem oder unbekanntem Wert, mit {@code where} als Ortsangabe
     */
    public static TranslationProvider parse(Object raw, String where)
    {
        // Input is trimmed and lower-cased, so upper-case or padded values still match; null
        // becomes "" and fails, and the message quotes the raw value.
        String value = raw == null ? "" : String.valueOf(raw).trim().toLowerCase(java.util.Locale.ROOT);
        for (TranslationProvider p : values())
        {
            if (p.configName().equals(value))
            {
                return p;
            }
        }
        throw new IllegalArgumentException(where + ": unbekannter Anbieter \"" + raw
                                           + "\" - erlaubt sind \"gemini\" und \"qwen\".");
    }

}
