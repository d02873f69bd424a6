/*
 * Parses a YAML mapping of language to terms into immutable per-language term pairs and correction
 * maps, and serves them by language code. read opens the file as UTF-8 and passes the SnakeYAML
 * result to parse, which checks every entry and builds one Entries per language; load wraps that
 * result in an instance. The only mutable state is the volatile field, which always holds an
 * immutable map that replaceWith swaps as a whole, so readers on other threads see either the old
 * or the new content, never a mix. content hands that same map to the watcher for comparison.
 */
package de.landarix.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * Die <em>Hotword-Vorgaben</em> pro Sprache: {@code sprache -> {Begriff: Uebersetzung}}, damit Fachbegriffe
 * einheitlich uebersetzt werden.
 *
 * <p><b>Eintrags-Formen:</b> kurz {@code Begriff: Uebersetzung}; lang
 * {@code Begriff: {target: ..., fix: [...] } } mit optionalen Fehlschreibungen unter {@code fix}.
 * Nur {@code target} landet in den Begriffspaaren; die Fehlschreibungen fliessen ausschliesslich in die
 * Korrektur-Karte ({@code falsch -> richtig}).
 *
 * <p>Der Inhalt kann zur Laufzeit ueber {@link #replaceWith(Map)} ersetzt werden, etwa von einem
 * {@link HotwordFileWatcher}.
 *
 * <p>Qwen empfiehlt hoechstens 1000 Eintraege je Sprache; mehr ist kein Fehler, erzeugt aber eine Warnung.
 */
public final class HotwordDictionary
{

    private static final Logger LOG = Logger.getLogger(HotwordDictionary.class.getName());

    /** Ab dieser Anzahl Eintraege je Sprache wird gewarnt. */
    static final int RECOMMENDED_MAX_ENTRIES = 1000;

    /**
     * Ein Sprach-Eintrag: die Begriffspaare und die vollstaendige Korrektur-Karte.
     *
     * @param phrases      Quell- &rarr; Zieltext
     * @param captionFixes falsch &rarr; richtig: der Begriff selbst (wenn er vom Ziel abweicht) und alle
     *                     Fehlschreibungen aus {@code fix}
     */
    public record Entries(Map<String, String> phrases, Map<String, String> captionFixes)
    {
        /**
         * Shared default for a language written with no value and for lookups of unknown
         * languages, so the getters never return null.
         */
        static final Entries EMPTY = new Entries(Map.of(), Map.of());
    }

    /** Die Eintraege aller Sprachen, nach Sprachkuerzel. */
    private volatile Map<String, Entries> byLanguage;

    /**
     * Every caller passes an immutable map (Map.of or the result of parse), which the getters then
     * return without copying.
     */
    private HotwordDictionary(Map<String, Entries> byLanguage)
    {
        this.byLanguage = byLanguage;
    }

    public static HotwordDictionary empty()
    {
        return new HotwordDictionary(Map.of());
    }

    /** Liest die Datei; fehlt sie, ist das Woerterbuch leer - kein Fehler. */
    public static HotwordDictionary load(Path file) throws IOException
    {
        return new HotwordDictionary(read(file));
    }

    /** Liest die Datei in ihre geparste Form, ohne ein Woerterbuch zu bauen. Fehlt die Datei, ist das
     *  Ergebnis leer, kein Fehler. */
    public static Map<String, Entries> read(Path file) throws IOException
    {
        // A null path or absent file gives an empty map instead of an exception, so a deleted file
        // clears the dictionary when the watcher reloads.
        if (file == null || !Files.exists(file))
        {
            return Map.of();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8))
        {
            // Only the file name is passed on, as the prefix of error messages; an empty YAML
            // document loads as null and becomes an empty map in parse.
            return parse(new Yaml().load(reader), file.getFileName().toString());
        }
    }

    /**
     * Any structural error throws IllegalArgumentException, so one bad entry rejects the whole
     * file and nothing is kept from it.
     */
    static Map<String, Entries> parse(Object raw, String where)
    {
        if (raw == null)
        {
            return Map.of();
        }
        if (!(raw instanceof Map<?, ?> top))
        {
            throw new IllegalArgumentException(where + ": erwartet eine Zuordnung Sprache -> Woerterbuch, gefunden: "
                                               + raw.getClass().getSimpleName());
        }
        Map<String, Entries> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> langEntry : top.entrySet())
        {
            // Language keys are trimmed and lower-cased, so " DE " is stored as "de"; two keys
            // that differ only in case end up as one, and the later one in iteration order wins.
            String lang = String.valueOf(langEntry.getKey()).trim().toLowerCase(java.util.Locale.ROOT);
            Object value = langEntry.getValue();
            if (value == null)
            {
                result.put(lang, Entries.EMPTY);
                continue;
            }
            if (!(value instanceof Map<?, ?> phrases))
            {
                throw new IllegalArgumentException(where + ", Sprache \"" + lang
                                                   + "\": erwartet Eintraege der Form 'Begriff: Uebersetzung'.");
            }
            Map<String, String> clean = new LinkedHashMap<>();
            Map<String, String> fixes = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : phrases.entrySet())
            {
                String source = e.getKey() == null ? "" : String.valueOf(e.getKey()).trim();
                String target;
                List<String> wrong = new java.util.ArrayList<>();
                // Long form: the target comes from "target", and "fix" may be a list or a single
                // scalar, which is turned into a one-element list.
                if (e.getValue() instanceof Map<?, ?> longForm)
                {
                    target = longForm.get("target") == null ? "" : String.valueOf(longForm.get("target")).trim();
                    Object fixRaw = longForm.get("fix");
                    if (fixRaw instanceof List<?> list)
                    {
                        list.forEach(v -> wrong.add(String.valueOf(v).trim()));
                    }
                    else if (fixRaw != null)
                    {
                        wrong.add(String.valueOf(fixRaw).trim());
                    }
                }
                else
                {
                    target = e.getValue() == null ? "" : String.valueOf(e.getValue()).trim();
                }
                // A null key becomes "" at the top of the loop and is rejected here too; for
                // example "Foo: {target: Bar, fix: ['']}" fails with the term "Foo" in the
                // message.
                if (source.isEmpty() || target.isEmpty() || wrong.contains(""))
                {
                    throw new IllegalArgumentException(where + ", Sprache \"" + lang
                                                       + "\": leerer Begriff, leere Uebersetzung oder leere Korrektur bei \"" + source + "\".");
                }
                clean.put(source, target);
                // Example: "Kubectl: {target: kubectl, fix: [cube control, kubectl]}" gives phrase
                // Kubectl→kubectl and fixes Kubectl→kubectl and "cube control"→kubectl; the fix
                // equal to the target is skipped, so no word maps to itself.
                if (!source.equals(target))
                {
                    fixes.put(source, target);
                }
                for (String w : wrong)
                {
                    if (!w.equals(target))
                    {
                        // The same misspelling listed under two terms keeps the target of the
                        // later term, because put overwrites.
                        fixes.put(w, target);
                    }
                }
            }
            // Exceeding the limit only logs a warning; all entries are still kept.
            if (clean.size() > RECOMMENDED_MAX_ENTRIES)
            {
                LOG.warning(() -> where + ", Sprache \"" + lang + "\": " + clean.size()
                                  + " Eintraege - Qwen empfiehlt hoechstens " + RECOMMENDED_MAX_ENTRIES
                                  + " (jeder Eintrag kostet bei jeder Antwort mit).");
            }
            // Map.copyOf makes the maps immutable but does not keep the file order that the
            // LinkedHashMaps collected.
            result.put(lang, new Entries(Map.copyOf(clean), Map.copyOf(fixes)));
        }
        return Map.copyOf(result);
    }

    /** Die Vorgaben fuer diese Sprache (leer, wenn keine stehen). */
    public Map<String, String> phrasesFor(String lang)
    {
        // The lookup is exact, so callers must pass the trimmed lower-case code that parse stored;
        // anything else gives an empty map.
        return byLanguage.getOrDefault(lang, Entries.EMPTY).phrases();
    }

    /** Die vollstaendige Korrektur-Karte fuer diese Sprache (leer, wenn keine steht). */
    public Map<String, String> captionFixesFor(String lang)
    {
        return byLanguage.getOrDefault(lang, Entries.EMPTY).captionFixes();
    }

    /** Alle Sprachen mit ihrer Korrektur-Karte (leere Karten entfallen). */
    public Map<String, Map<String, String>> allCaptionFixes()
    {
        // A new map is built on every call; a language whose terms all equal their targets and
        // have no fixes has an empty fix map and is left out.
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        byLanguage.forEach((lang, entries) ->
        {
            if (!entries.captionFixes().isEmpty())
            {
                result.put(lang, entries.captionFixes());
            }
        });
        return result;
    }

    /** Ersetzt den gesamten Inhalt. */
    public void replaceWith(Map<String, Entries> newContent)
    {
        // Map.copyOf rejects null keys or values and makes the map immutable before the single
        // volatile write publishes it.
        byLanguage = Map.copyOf(newContent);
    }

    /** Der aktuelle Inhalt - fuer den Watcher, damit er Alt und Neu gegenueberstellen kann. */
    Map<String, Entries> content()
    {
        // The live map is returned without copying; it is immutable, so the watcher cannot change
        // it.
        return byLanguage;
    }

}
