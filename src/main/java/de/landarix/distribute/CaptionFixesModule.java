/*
 * Serves the hotword dictionary's caption fixes as JSON on one GET route. It has no live state to
 * push over the control channel.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.config.HotwordDictionary;

import io.javalin.config.RoutesConfig;
import io.javalin.http.sse.SseClient;

/**
 * Liefert {@link HotwordDictionary#allCaptionFixes()} als JSON unter
 * {@code /captions-fixes.json}.
 */
public final class CaptionFixesModule implements ControlModule {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HotwordDictionary dictionary;

    public CaptionFixesModule(HotwordDictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public void registerRoutes(RoutesConfig routes) {
        // no-store keeps browsers from caching the response, and the dictionary is serialized
        // again on every request, so each fetch sees its current fixes.
        routes.get("/captions-fixes.json", ctx -> {
            ctx.header("Cache-Control", "no-store");
            ctx.contentType("application/json; charset=utf-8");
            ctx.result(MAPPER.writeValueAsString(dictionary.allCaptionFixes()));
        });
    }

    @Override
    public void sendInitial(SseClient client) {
        // static REST resource over /captions-fixes.json, no control-channel state
    }
}
