/*
 * Keeps the name of the active capture device and mirrors it to connected SSE clients as an
 * AUDIO_DEVICE JSON message. setDevice first calls the DeviceSwitcher, and only after it succeeds
 * does it store the name and broadcast. resetDevice stores and broadcasts without switching, and
 * sendInitial sends the current value to one client. The name lives in an AtomicReference, so
 * readers on other threads see the last stored value.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.http.sse.SseClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.sound.sampled.LineUnavailableException;

/**
 * Wechselt das Aufnahmegeraet und merkt sich, welches aktiv ist, um den Stand
 * an verbundene Clients zu spiegeln.
 *
 * <p>Unicast fuer den Initialzustand ({@link #sendInitial(SseClient)}), Broadcast
 * nach Aenderung. Der eigentliche Wechsel steckt hinter {@link DeviceSwitcher}.
 */
public final class AudioDeviceController implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(AudioDeviceController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Schaltet die Aufnahme-Seite um. */
    @FunctionalInterface
    public interface DeviceSwitcher {
        /** @throws LineUnavailableException wenn das Geraet nicht geoeffnet werden kann */
        void switchTo(String device) throws LineUnavailableException;
    }

    private final ControlChannel controlChannel;
    private final DeviceSwitcher switcher;
    /**
     * Holds the last successfully applied device. null stands for the system default, and
     * initialDevice may itself be null.
     */
    private final AtomicReference<String> device;

    public AudioDeviceController(ControlChannel controlChannel, DeviceSwitcher switcher,
                                 String initialDevice) {
        this.controlChannel = controlChannel;
        this.switcher = switcher;
        this.device = new AtomicReference<>(initialDevice);
    }

    /**
     * Sends the current state to one client only, so a newly connected client does not wait for
     * the next change.
     */
    public void sendInitial(SseClient client) {
        controlChannel.sendTo(client, toJson(device.get()));
    }

    /** Aktuelles Geraet; {@code null} heisst System-Standard. */
    public String device() {
        return device.get();
    }

    /**
     * Uebernimmt das tatsaechlich aktive Geraet und broadcastet es, ohne
     * umzuschalten.
     */
    public void resetDevice(String actualDevice) {
        device.set(actualDevice);
        controlChannel.broadcast(toJson(actualDevice));
    }

    /**
     * Setzt ein neues Aufnahmegeraet; {@code null} oder leer = System-Standard.
     * Wirft, wenn das Geraet nicht geoeffnet werden kann - dann bleibt der
     * bisherige Stand bestehen und es wird nichts gebroadcastet.
     */
    public void setDevice(String newDevice) throws LineUnavailableException {
        // Switching comes first. If switchTo throws, the lines below do not run, so the stored
        // device and the clients stay on the old value.
        switcher.switchTo(newDevice);
        // Stores the name exactly as passed, so a blank string stays blank and is not turned into
        // null; only the log line shows it as system default.
        device.set(newDevice);
        LOG.info(() -> "Audio-Aufnahmegeraet gewechselt zu: "
            + (newDevice == null || newDevice.isBlank() ? "(System-Standard)" : newDevice));
        controlChannel.broadcast(toJson(newDevice));
    }

    /** {@code {"type":"AUDIO_DEVICE","device":"..."}} - {@code device} ist
     * {@code null} beim System-Standard. */
    static String toJson(String device) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "AUDIO_DEVICE");
        // With a plain ObjectMapper a null device is written as JSON null rather than dropping the
        // key, and LinkedHashMap keeps "type" ahead of "device".
        payload.put("device", device);
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            // Turns a serialisation failure into an unchecked exception, so callers of toJson and
            // of the broadcasting methods need not handle a checked one.
            throw new IllegalStateException("Geraetename konnte nicht serialisiert werden: " + device, e);
        }
    }

    @Override
    public void close() {
        // Kein Hintergrund-Thread: der Wechsel laeuft synchron beim Aufrufer.
    }
}
