/*
 * Checks CaptionFixer.apply for whole-word, case-exact, longest-first replacement without
 * chaining, for regex characters inside a term, and for an empty map.
 */
package de.landarix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import org.junit.jupiter.api.Test;

class CaptionFixerTest {

    @Test
    void replacesWholeTermsWithExactCaseLongestFirstAndOnlyOnce() {
        Map<String, String> fixes = Map.of(
                "cube control", "kubectl",
                "cube", "Wuerfel",
                "Kubectl", "kubectl",
                "kubectl", "Kubectl-Fehler");
        // "cube control" becomes kubectl rather than "Wuerfel control". That kubectl is not fixed
        // again to Kubectl-Fehler. "cubes" and "kubectlx" are not whole words and stay.
        assertEquals("kubectl und Wuerfel, kubectl; cubes und kubectlx",
                CaptionFixer.apply(fixes, "cube control und cube, Kubectl; cubes und kubectlx"));
        // Sonderzeichen im Begriff gelten woertlich
        assertEquals("ab axb", CaptionFixer.apply(Map.of("a.b", "ab"), "a.b axb"));
        assertEquals("unveraendert", CaptionFixer.apply(Map.of(), "unveraendert"));
    }
}
