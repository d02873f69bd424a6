/*
 * Keeps the SSE clients subscribed to one language's captions and sends each transcript event to
 * all of them as a JSON event. Clients add themselves through register and remove themselves when
 * their connection closes. publish and sendHeartbeat lock the hub's monitor, so one connection
 * never gets an event and a heartbeat comment interleaved.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.translate.TranscriptEvent;

import io.javalin.http.sse.SseClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fan-out eines Untertitel-Streams fuer eine Sprache: jedes per
 * {@link #publish(TranscriptEvent)} eingehende Ereignis geht als JSON (per SSE)
 * an alle gerade angemeldeten Clients.
 */
public final class CaptionHub {

    private static final Logger LOG = Logger.getLogger(CaptionHub.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String lang;
    /**
     * The copy-on-write list lets register and close callbacks change membership while a send loop
     * iterates its own snapshot.
     */
    private final List<SseClient> clients = new CopyOnWriteArrayList<>();

    public CaptionHub(String lang) {
        this.lang = lang;
    }

    public void register(SseClient client) {
        // keepAlive keeps the SSE connection open after the handler returns, so later publish
        // calls can still reach the client.
        client.keepAlive();
        clients.add(client);
        // A closed client removes itself, so the list holds only live connections plus any that
        // have not yet reported their close.
        client.onClose(() -> {
            clients.remove(client);
            LOG.fine(() -> "Captions-Client getrennt fuer '" + lang + "' (" + clients.size() + " verbleibend).");
        });
        LOG.fine(() -> "Captions-Client verbunden fuer '" + lang + "' (" + clients.size() + " aktiv).");
    }

    /** Einen SSE-Kommentar ({@code hb}) an jeden verbundenen Client senden; Fehler
     *  bei einzelnen Clients werden nur protokolliert. */
    public synchronized void sendHeartbeat() {
        for (SseClient client : clients) {
            try {
                client.sendComment("hb");
            } catch (RuntimeException e) {
                LOG.log(Level.FINE,
                        "Heartbeat an einen Captions-Client fuer '" + lang + "' fehlgeschlagen.", e);
            }
        }
    }

    /** Einen {@link TranscriptEvent} als JSON-Ereignis an jeden verbundenen Client
     *  senden. Synchronisiert, damit gleichzeitige Aufrufe sich nicht verschachteln. */
    public synchronized void publish(TranscriptEvent event) {
        // With no listeners the event is never serialized.
        if (clients.isEmpty()) {
            return;
        }
        // Serialization happens once per event, not once per client. A serialization failure
        // throws out of publish, because only per-client send errors are caught.
        String json = toJson(event);
        for (SseClient client : clients) {
            try {
                client.sendEvent(json);
            } catch (RuntimeException e) {
                LOG.log(Level.FINE,
                        "Fehler beim Senden an einen Captions-Client fuer '" + lang + "'.", e);
            }
        }
    }

    /** Schliesst alle verbundenen Clients und leert die Client-Liste. */
    public void closeAllClients() {
        for (SseClient client : clients) {
            try {
                client.close();
            } catch (RuntimeException e) {
                LOG.log(Level.FINE,
                        "Captions-Client fuer '" + lang + "' liess sich nicht sauber schliessen.", e);
            }
        }
        // Clearing after the loop also drops clients whose close threw.
        clients.clear();
    }

    public int clientCount() {
        return clients.size();
    }

    public String lang() {
        return lang;
    }

    /** Via den eigenen {@link ObjectMapper} zu JSON serialisieren. */
    static String toJson(TranscriptEvent event) {
        try {
            return MAPPER.writeValueAsString(event);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                    "TranscriptEvent konnte nicht zu JSON serialisiert werden: " + event, e);
        }
    }
}
