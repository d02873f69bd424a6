/*
 * Holds one global pause flag for the translation, together with the time of its last change. A
 * POST body {"paused": ...} goes through parseBody into setPaused. Only an actual change updates
 * the timestamp, logs, and broadcasts a PAUSE message over the ControlChannel. New SSE clients get
 * the current state through sendInitial, and a separate GET route returns just the flag as JSON
 * for polling.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Pausen-Schalter der Uebersetzung (control.html). Der Zustand wird per SSE
 * an control.html verteilt und ist zusaetzlich ueber
 * {@code /translation-state.json} abrufbar.
 */
public final class TranslationPauseController implements ControlModule {

    private static final Logger LOG = Logger.getLogger(TranslationPauseController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ControlChannel controlChannel;
    private volatile boolean paused;
    /**
     * Starts at construction time, so before the first change the timestamp reports when the
     * controller was created.
     */
    private volatile long changedAtMillis = System.currentTimeMillis();

    /**
     * @param controlChannel der Live-Kanal der control.html-Seite; bei
     *        {@code null} wird eine Aenderung nicht verteilt.
     */
    public TranslationPauseController(ControlChannel controlChannel) {
        this.controlChannel = controlChannel;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * synchronized so the flag and the timestamp change together and broadcasts go out in the
     * order of the changes; isPaused reads the volatile flag without the lock.
     */
    public synchronized void setPaused(boolean value) {
        // Setting the current value again is a no-op: no new timestamp, no log, no broadcast.
        if (paused == value) return;
        paused = value;
        changedAtMillis = System.currentTimeMillis();
        LOG.info(() -> value
                ? "Uebersetzung PAUSIERT (control.html) - alle Sitzungen werden getrennt."
                : "Uebersetzung FORTGESETZT (control.html) - Sitzungen verbinden sich bei Bedarf.");
        if (controlChannel != null) controlChannel.broadcast(toJson());
    }

    /** {@code {"type":"PAUSE","paused":true,"changedAtEpochMillis":...}} */
    String toJson() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "PAUSE");
        payload.put("paused", paused);
        payload.put("changedAtEpochMillis", changedAtMillis);
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@code {"paused": true | false}} */
    static boolean parseBody(String body) {
        if (body == null || body.isBlank()) {
            throw new IllegalArgumentException("Leerer Request-Body - erwartet {\"paused\":true|false}.");
        }
        try {
            JsonNode node = MAPPER.readTree(body);
            JsonNode field = node.get("paused");
            // Only a real JSON boolean counts: "true" as a string, 1, or a body that is not an
            // object all end in a 400.
            if (field == null || !field.isBoolean()) {
                throw new IllegalArgumentException("Feld \"paused\" (true/false) fehlt.");
            }
            return field.asBoolean();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Ungueltiges JSON: " + e.getMessage(), e);
        }
    }

    @Override
    public void registerRoutes(RoutesConfig routes) {
        routes.post("/control/pause/apply", this::handleApply);
        // direkter Abruf des Pausenzustands neben dem SSE-Push;
        // no-store, damit kein Browser-Cache einen alten Zustand liefert
        routes.get("/translation-state.json", ctx -> {
            ctx.header("Cache-Control", "no-store");
            ctx.contentType("application/json; charset=utf-8");
            // Built by concatenation: a boolean prints as true or false, so the result is valid
            // JSON without a serializer.
            ctx.result("{\"paused\":" + paused + "}");
        });
    }

    @Override
    public void sendInitial(SseClient client) {
        controlChannel.sendTo(client, toJson());
    }

    private void handleApply(Context ctx) {
        try {
            setPaused(parseBody(ctx.body()));
            ctx.status(204);
        } catch (IllegalArgumentException e) {
            ctx.status(400).result(e.getMessage());
        }
    }
}
