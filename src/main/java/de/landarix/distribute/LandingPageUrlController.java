package de.landarix.distribute;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.http.sse.SseClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Haelt die Netzwerkadresse der Landing-Page-URL und verteilt die URL ueber den {@link ControlChannel}.
 */
public final class LandingPageUrlController implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(LandingPageUrlController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ControlChannel controlChannel;
    private final int port;
    /** Gewaehlte Netzwerkadresse; {@code null} oder leer bedeutet automatische Bestimmung. */
    private final AtomicReference<String> host;

    /**
     * Der Zustand wird ueber den gemeinsamen {@link ControlChannel} verteilt ({@code type}-Feld im Payload).
     *
     * @param controlChannel Kanal, ueber den der Zustand an verbundene Clients verteilt wird
     * @param port           Port der URL
     * @param defaultHost    anfaenglicher Hostanteil der URL
     */
    public LandingPageUrlController(ControlChannel controlChannel, int port, String defaultHost) {
        this.controlChannel = controlChannel;
        this.port = port;
        this.host = new AtomicReference<>(defaultHost);
    }

    /** Wird aus dem gemeinsamen {@code /control/state}-Handler nach dem Verbinden aufgerufen. */
    public void sendInitial(SseClient client) {
        controlChannel.sendTo(client, toJson(host.get(), currentUrl()));
    }

    /**
     * Gerade gewaehlte Netzwerkadresse.
     */
    public String host() {
        return host.get();
    }

    /**
     * Vollstaendige Landing-Page-URL. Ohne gewaehlte Adresse wird die Adresse des lokalen Rechners verwendet;
     * der Port entfaellt bei 80.
     */
    public String currentUrl() {
        String effectiveHost = host.get();
        if (effectiveHost == null || effectiveHost.isBlank()) {
            effectiveHost = bestGuessHost();
        }
        return "http://" + effectiveHost + (port == 80 ? "" : ":" + port) + "/";
    }

    /**
     * Setzt die Netzwerkadresse und verteilt die neue URL an alle verbundenen Clients.
     */
    public void setHost(String newHost) {
        host.set(newHost);
        LOG.info(() -> "Netzwerkkarte fuer Landing-Page-URL gewechselt zu: "
                + (newHost != null && !newHost.isBlank() ? newHost : "(automatisch)"));
        controlChannel.broadcast(toJson(newHost, currentUrl()));
    }

    private static String bestGuessHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    static String toJson(String host, String url) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "LANDING_URL");
        payload.put("host", host);
        payload.put("url", url);
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception ex) {
            throw new IllegalStateException("Landing-Page-URL konnte nicht serialisiert werden: " + url, ex);
        }
    }

    @Override
    public void close() {
    }
}
