/*
 * Turns status snapshots into JSON of type STATUS and sends each one to all clients on the control
 * channel. It keeps the latest snapshot so a client that connects later receives it first through
 * sendInitial(). The AtomicReference lets publishing and initial sends run on different threads
 * without a lock.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.http.sse.SseClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Verteilt Status-Snapshots des Dienstes ueber den Steuerkanal und haelt den
 * letzten fuer neu verbundene Clients vor.
 */
public final class ServiceStatusController implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ControlChannel controlChannel;
    /** Letzter serialisierter Snapshot; {@code null}, bis einer veroeffentlicht wurde. */
    private final AtomicReference<String> lastSnapshotJson = new AtomicReference<>();

    public ServiceStatusController(ControlChannel controlChannel) {
        this.controlChannel = controlChannel;
    }

    /** Sendet den zuletzt veroeffentlichten Snapshot, falls es einen gibt. */
    public void sendInitial(SseClient client) {
        String snapshot = lastSnapshotJson.get();
        // Before the first publish(), a newly connected client receives nothing from here.
        if (snapshot != null) controlChannel.sendTo(client, snapshot);
    }

    /** Serialisiert den Snapshot, merkt ihn sich und sendet ihn an alle Clients. */
    public void publish(Map<String, Object> snapshot) {
        String json = toJson(snapshot);
        // Stored before the broadcast, so sendInitial() already returns this snapshot while the
        // broadcast is still running.
        lastSnapshotJson.set(json);
        controlChannel.broadcast(json);
    }

    /** Haelt keine eigenen Ressourcen. */
    @Override
    public void close() {
    }

    /** Serialisiert {@code {"type":"STATUS", ...snapshot}}. */
    static String toJson(Map<String, Object> snapshot) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "STATUS");
        // Snapshot entries follow "type". A "type" key in the snapshot replaces the value but
        // keeps the first position in the output.
        payload.putAll(snapshot);
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            throw new IllegalStateException("Status-Snapshot konnte nicht serialisiert werden: "
                    + snapshot, e);
        }
    }
}
