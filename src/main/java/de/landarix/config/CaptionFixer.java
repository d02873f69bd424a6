/*
 * Applies the caption fixes of the hotword dictionary to a finished transcript line: every wrong
 * term, which may span several words, is replaced by its right form. Terms match as whole words
 * and with their exact case; longer terms win over shorter ones that overlap them, and a
 * replacement is never replaced again.
 */
package de.landarix.config;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Korrigiert falsch erkannte Begriffe in Untertitel- und Transkriptzeilen.
 */
public final class CaptionFixer
{

    private CaptionFixer()
    {
    }

    /**
     * Ersetzt jeden falschen Begriff (Schluessel) durch seine richtige Form (Wert).
     *
     * @param fixes falsch -&gt; richtig; leer laesst den Text unveraendert
     * @param text  die fertige Zeile
     * @return die korrigierte Zeile
     */
    public static String apply(Map<String, String> fixes, String text)
    {
        if (fixes == null || fixes.isEmpty() || text == null || text.isEmpty())
        {
            return text;
        }
        // One alternation, longest term first, so "cube control" is taken before "cube".
        String alternation = fixes.keySet().stream()
            .filter(term -> !term.isEmpty())
            .sorted(Comparator.comparingInt(String::length).reversed())
            .map(Pattern::quote)
            .collect(Collectors.joining("|"));
        Matcher matcher = Pattern.compile("(?<![\\p{L}\\p{N}])(?:" + alternation + ")(?![\\p{L}\\p{N}])").matcher(text);
        return matcher.replaceAll(match -> Matcher.quoteReplacement(fixes.get(match.group())));
    }
}
