/*
 * Writes target languages into a real config.yaml in a temporary directory with ConfigFileWriter,
 * then reads it back through AppConfig.load. It checks case folding, deduplication, provider
 * choices for Qwen-only and removed languages, and that invalid lists leave the file unchanged.
 * The last test checks LanguageCatalog's Qwen code mapping and Gemini support directly.
 */
package de.landarix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileWriterTest {

    @TempDir
    Path dir;

    @Test
    void writtenTargetLanguagesAreResolvedThroughTheCatalog() throws Exception {
        Path config = dir.resolve("config.yaml");
        Files.writeString(config, "geminiApiKey: g\nqwenApiKey: q\ntargetLanguages: [en]\n"
                + "translation:\n  providerByLanguage:\n    en: qwen\n");

        // "FR" and "fr" are the same catalog entry and end up once. The expected list keeps the
        // order of first appearance in the catalog's lowercase spelling.
        ConfigFileWriter.writeTargetLanguages(config, List.of("FR", "fr", "YUE", "Uk"));

        AppConfig loaded = AppConfig.load(config);
        assertEquals(List.of("fr", "yue", "uk"), loaded.targetLanguages());
        // yue kann nur Qwen; die Wahl fuer das entfernte en faellt weg
        assertEquals(TranslationProvider.QWEN, loaded.providerFor("yue"));
        assertEquals(TranslationProvider.GEMINI, loaded.providerFor("fr"));
        // The catalog lists uk as text-only for Qwen and fr with audio.
        assertTrue(loaded.qwenTextOnly("uk"));
        assertFalse(loaded.qwenTextOnly("fr"));
    }

    @Test
    void unknownOrNoLanguageIsRefusedAndTheFileStays() throws Exception {
        Path config = dir.resolve("config.yaml");
        String before = "geminiApiKey: g\ntargetLanguages: [en]\n";
        Files.writeString(config, before);

        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> ConfigFileWriter.writeTargetLanguages(config, List.of("en", "xx")));
        assertEquals("Unbekannte Sprache: xx", unknown.getMessage());
        assertThrows(IllegalArgumentException.class, () -> ConfigFileWriter.writeTargetLanguages(config, List.of()));
        // After both refusals the file still holds exactly its old content, so neither refusal
        // wrote anything.
        assertEquals(before, Files.readString(config));
    }

    @Test
    void qwenGetsTheCatalogCodeOfARegionalCode() {
        // de-DE is not in the catalog, so the primary part "de" is used. YUE is found ignoring
        // case and comes back as "yue".
        assertEquals("de", LanguageCatalog.qwenCode("de-DE"));
        assertEquals("yue", LanguageCatalog.qwenCode("YUE"));
        assertFalse(LanguageCatalog.geminiSupports("xx"));
        // yue is in the catalog but marked without Gemini, so it counts as unsupported just like
        // the unknown xx.
        assertFalse(LanguageCatalog.geminiSupports("yue"));
    }
}
