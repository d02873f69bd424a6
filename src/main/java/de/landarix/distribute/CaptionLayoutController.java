/*
 * Holds the list of language columns that every caption view shows and pushes it as a
 * CAPTION_LAYOUT message over the shared control channel. New clients get the current list through
 * sendInitial, and setLanguages replaces it and broadcasts to all connected clients.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.http.sse.SseClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Geteilter Sprach-Spaltensatz fuer alle Untertitel-Ansichten: Startwert beim
 * Erzeugen, dann live umkonfigurierbar.
 * {@link #setLanguages} sendet das neue Layout ueber den Control-Kanal an jeden
 * verbundenen Client.
 */
public final class CaptionLayoutController implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(CaptionLayoutController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ControlChannel controlChannel;
    private final AtomicReference<List<String>> languages;

    public CaptionLayoutController(ControlChannel controlChannel, List<String> defaultLanguages) {
        this.controlChannel = controlChannel;
        // List.copyOf makes an immutable snapshot, so later changes to the caller's list do not
        // leak in and readers of languages() cannot change shared state.
        this.languages = new AtomicReference<>(List.copyOf(defaultLanguages));
    }

    public void sendInitial(SseClient client) {
        controlChannel.sendTo(client, toJson(languages.get()));
    }

    public List<String> languages() {
        return languages.get();
    }

    /**
     * Neues Sprach-Layout setzen und es an alle verbundenen Clients broadcasten;
     * neu verbundene Clients erhalten es ueber {@link #sendInitial}.
     */
    public void setLanguages(List<String> newLanguages) {
        // The list is stored before the broadcast, so a client joining meanwhile gets the new
        // layout from sendInitial.
        List<String> copy = List.copyOf(newLanguages);
        languages.set(copy);
        LOG.fine(() -> "Captions-Layout geaendert: " + copy);
        controlChannel.broadcast(toJson(copy));
    }

    /** Die Sprachliste als {@code languages}-Array in einem {@code type:"CAPTION_LAYOUT"}-Payload. */
    static String toJson(List<String> langs) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "CAPTION_LAYOUT");
        payload.put("languages", langs);
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            throw new IllegalStateException("Sprachliste konnte nicht serialisiert werden: " + langs, e);
        }
    }

    @Override
    public void close() {
        // nothing owned beyond the shared channel
    }
}
