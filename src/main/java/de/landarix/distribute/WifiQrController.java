/*
 * Holds the WLAN settings currently in effect in an atomic reference and turns them into a JSON
 * event of type WIFI, which goes out over the shared control channel. When a client connects,
 * sendInitial sends it the current state. Each later update replaces the reference first and then
 * broadcasts the same event to every client. forConfig reads the start network from the config
 * file and falls back to WifiSettings.NONE if reading or validation throws, so a bad entry only
 * turns the QR code off. No HTTP route of its own is registered.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.config.AppConfig;
import de.landarix.config.WifiSettings;

import io.javalin.config.RoutesConfig;
import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Kontroller fuer das WLAN-Ereignis: haelt das aktuell konfigurierte Netzwerk
 * (austauschbar per {@link #update}) und verteilt es ueber den
 * {@link ControlChannel} an alle verbundenen Clients.
 *
 * <p>Es gibt keinen eigenen Endpunkt: die Zustellung laeuft ueber den
 * gemeinsamen Kontrollkanal. Beim Verbinden gibt es eine Startmeldung
 * ({@link #sendInitial}) mit dem aktuellen Zustand, danach schickt jede
 * Aenderung (oder das Abschalten) das Ereignis an alle Clients.
 *
 * <p>Nachrichtenformat:
 * <pre>
 * { "type": "WIFI", "configured": true,
 *   "ssid": "...", "password": "...", "security": "...",
 *   "qr": "..." }
 * </pre>
 *
 * <p><b>Sicherheit:</b> das WLAN-Passwort wird im Klartext im Ereignis
 * mitgeschickt; wer den Kontrollkanal empfaengt, sieht es.
 */
public final class WifiQrController implements ControlModule {

    private static final Logger LOG = Logger.getLogger(WifiQrController.class.getName());

    /**
     * One shared mapper serializes every event built in toJson.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Kanal fuer die Zustellung an die Clients; darf {@code null} sein. */
    private final ControlChannel controlChannel;

    /** Das aktuell wirksame WLAN - ersetzbar per {@link #update}. */
    private final AtomicReference<WifiSettings> wifi;

    public WifiQrController(ControlChannel controlChannel, WifiSettings initial) {
        this.controlChannel = controlChannel;
        // A null start value is stored as WifiSettings.NONE, so current, update and toJson never
        // get null from the reference.
        this.wifi = new AtomicReference<>(initial == null ? WifiSettings.NONE : initial);
    }

    /**
     * Erzeugt den Controller fuer die uebergebene {@code config.yaml} und
     * liest sein WLAN-Startnetz aus. Ein ungueltiger WLAN-Eintrag wird als
     * Warnung gemeldet und startet ohne WLAN - statt den ganzen Start ueber
     * einen optionalen Eintrag zu kippen.
     */
    public static WifiQrController forConfig(ControlChannel controlChannel, Path configPath) {
        WifiSettings initial;
        try {
            // RuntimeException is caught along with IOException, so a failure from fromRaw or
            // validated ends in the same fallback as a file that cannot be read.
            initial = WifiSettings.fromRaw(AppConfig.readRaw(configPath)).validated();
        } catch (IOException | RuntimeException e) {
            LOG.warning(() -> "WLAN-Eintrag in der config.yaml ungueltig, kein WLAN-QR-Code: "
                    + e.getMessage());
            initial = WifiSettings.NONE;
        }
        return new WifiQrController(controlChannel, initial);
    }

    /** Das aktuell wirksame WLAN. */
    public WifiSettings current() {
        return wifi.get();
    }

    /**
     * Setzt das WLAN und verteilt es an alle Kontrollkanal-Clients. Eine
     * {@code null}-Angabe schaltet den QR-Code ab.
     */
    public void update(WifiSettings value) {
        // A null argument becomes NONE, so switching off still broadcasts an event, with
        // configured set to false.
        WifiSettings next = value == null ? WifiSettings.NONE : value;
        // The reference is set before the broadcast, so current and sendInitial already return the
        // new value while the event is being sent.
        wifi.set(next);
        LOG.info(() -> next.configured()
                ? "WLAN fuer den QR-Code: " + next.ssid()
                : "WLAN-QR-Code abgeschaltet.");
        // Without a channel the new value is only stored and logged.
        if (controlChannel != null) {
            controlChannel.broadcast(toJson(next));
        }
    }

    /** Baut das JSON-Ereignis zu einem WLAN-Zustand. */
    static String toJson(WifiSettings w) {
        // A LinkedHashMap keeps insertion order, so the JSON keys appear as type, configured,
        // ssid, password, security, qr, matching the documented format.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "WIFI");
        payload.put("configured", w.configured());
        payload.put("ssid", w.ssid());
        payload.put("password", w.password()); // bewusst Klartext - siehe Klassen-Javadoc
        payload.put("security", w.security());
        payload.put("qr", w.qrPayload());
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            // Any serialization failure is rethrown unchecked, so it reaches whoever called update
            // or sendInitial.
            throw new IllegalStateException("WLAN-Ereignis nicht serialisierbar", e);
        }
    }

    @Override
    public void registerRoutes(RoutesConfig routes) {
        // Kein eigener Endpunkt: das WLAN-Ereignis laeuft komplett ueber den
        // gemeinsamen Kontrollkanal.
    }

    @Override
    public void sendInitial(SseClient client) {
        // The reference is read at send time, so a client that joins later gets whatever update
        // stored last.
        controlChannel.sendTo(client, toJson(wifi.get()));
    }
}
