/*
 * Loads YAML from memory and checks that a provider choice keyed pt-br reaches the target language
 * pt-BR despite the different case, while a language without a choice gets Gemini.
 */
package de.landarix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class AppConfigTest {

    @Test
    void regionalTargetLanguageTakesItsProviderWhateverTheCase() throws Exception {
        String yaml = """
                geminiApiKey: g
                qwenApiKey: q
                targetLanguages: [en, pt-BR]
                translation:
                  providerByLanguage: {pt-br: qwen}
                """;
        AppConfig config = AppConfig.load(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(TranslationProvider.QWEN, config.providerFor("pt-BR"));
        // en has no entry in providerByLanguage and is expected to resolve to GEMINI.
        assertEquals(TranslationProvider.GEMINI, config.providerFor("en"));
    }
}
