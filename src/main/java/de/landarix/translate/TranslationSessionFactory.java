/*
 * Builds a resilient session for one target language, taking the provider from configuration or
 * from the caller. Gemini sessions take their key, model and languages straight from the
 * configuration. Qwen sessions also get a voice and hotword phrases through suppliers, and they
 * require a Qwen key.
 */
package de.landarix.translate;

import de.landarix.config.AppConfig;
import de.landarix.config.HotwordDictionary;
import de.landarix.config.TranslationProvider;

import java.util.function.Function;

/**
 * Fabrik fuer Uebersetzungssitzungen je Zielsprache. Der Anbieter folgt der Konfiguration oder wird
 * erzwungen, die Qwen-Stimme waehlt der Aufrufer.
 */
public final class TranslationSessionFactory {

    private final AppConfig config;
    private final HotwordDictionary dictionary;
    private final Function<String, String> qwenVoice;

    /**
     * @param qwenVoice Qwen-Stimme je Zielsprache; {@code null} waehlt die
     *                  konfigurierte Default-Stimme
     */
    public TranslationSessionFactory(final AppConfig config, final HotwordDictionary dictionary,
                                     final Function<String, String> qwenVoice) {
        this.config = config;
        this.dictionary = dictionary;
        // A null voice function falls back to one that returns the configured default voice for
        // every language, reading the configuration again on each call.
        this.qwenVoice = qwenVoice != null ? qwenVoice : lang -> config.translation().qwenVoice();
    }

    /** Session mit dem laut Konfiguration gewaehlten Anbieter. */
    public ResilientTranslationSession create(final String lang) {
        return create(lang, this.config.providerFor(lang));
    }

    /** Session unabhaengig von der Konfiguration zu einem erzwungenen Anbieter. */
    public ResilientTranslationSession create(final String lang, final TranslationProvider provider) {
        // The switch expression must cover every provider constant, so adding a provider without a
        // case here fails to compile.
        return switch (provider) {
            case GEMINI -> GeminiLiveClient.newSession(
                    this.config.apiKey(), this.config.translation().geminiEndpoint(), this.config.model(),
                    lang, this.config.sourceLanguage(),
                    this.config.echoTargetLanguage());
            case QWEN -> {
                final AppConfig.Translation t = this.config.translation();
                // Fails before any client is built when the Qwen key is absent.
                if (t.qwenApiKey() == null) {
                    throw new IllegalStateException("Qwen fuer " + lang
                            + " angefordert, aber kein Qwen-Key (qwenApiKey / DASHSCOPE_API_KEY).");
                }
                // Voice and phrases are passed as suppliers, so their values are read when the
                // client calls them rather than once here.
                yield QwenLiveTranslateClient.newSession(
                        t.qwenApiKey(), t.qwenEndpoint(), t.qwenModel(), lang, this.config.sourceLanguage(),
                        () -> this.qwenVoice.apply(lang), this.config.qwenTextOnly(lang),
                        () -> this.dictionary.phrasesFor(lang));
            }
        };
    }
}
