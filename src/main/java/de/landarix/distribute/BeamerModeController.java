/*
 * Holds the beamer screen mode, starting in QR_CAROUSEL, and broadcasts a MODE JSON message
 * whenever the mode actually changes. startQrCarousel switches to the carousel and schedules a
 * return to CAPTIONS on a single daemon timer thread. stopQrCarousel cancels that timer and
 * switches back at once, and onFirstAudioFrame switches to CAPTIONS once, on the first audio
 * frame. Every change goes through setMode, whose atomic swap lets only a real change be
 * broadcast.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.http.sse.SseClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Zentraler Zustand des Beamer-Bildschirms: ein Modus ("CAPTIONS" oder
 * "QR_CAROUSEL"), Initialzustand ueber {@link #sendInitial} und Broadcast bei
 * Modus-Wechsel.
 *
 * <p>Umschaltung: manuell ({@link #startQrCarousel} mit Dauer bzw.
 * {@link #stopQrCarousel}), automatisch zurueck zu CAPTIONS nach Ablauf der
 * Dauer, und der erste Audio-Rahmen schaltet vom QR-Karussell zu CAPTIONS.
 */
public final class BeamerModeController implements AutoCloseable {

    public enum Mode { CAPTIONS, QR_CAROUSEL }

    private static final Logger LOG = Logger.getLogger(BeamerModeController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ControlChannel controlChannel;
    /**
     * A single daemon thread runs the revert tasks one at a time and does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "beamer-mode-revert-timer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Starts in QR_CAROUSEL, so clients see the carousel until audio arrives or an admin stops it.
     */
    private final AtomicReference<Mode> mode = new AtomicReference<>(Mode.QR_CAROUSEL);
    private volatile ScheduledFuture<?> revertTask;
    /**
     * Once true, the flag stays true, so later audio frames never switch modes again, even after a
     * later startQrCarousel.
     */
    private volatile boolean firstAudioFrameSeen;

    public BeamerModeController(ControlChannel controlChannel) {
        this.controlChannel = controlChannel;
    }

    public void sendInitial(SseClient client) {
        controlChannel.sendTo(client, toJson(mode.get()));
    }

    /** Beim ersten Audio-Rahmen einmalig vom QR-Karussell auf CAPTIONS schalten. */
    public void onFirstAudioFrame() {
        if (firstAudioFrameSeen) {
            return;
        }
        firstAudioFrameSeen = true;
        // If the mode is already CAPTIONS, the first frame only sets the flag.
        if (mode.get() == Mode.QR_CAROUSEL) {
            setMode(Mode.CAPTIONS);
        }
    }

    /** Schaltet sofort auf QR-Karussell und nach {@code seconds} Sekunden wieder
     * automatisch zurueck auf CAPTIONS. Mehrfach-Aufruf resettet die Uhr. */
    public synchronized void startQrCarousel(int seconds) {
        if (seconds <= 0) {
            throw new IllegalArgumentException("seconds muss positiv sein, war: " + seconds);
        }
        // Cancelling the old timer first makes a repeated call restart the countdown. For example,
        // start(60) followed by start(30) ten seconds later returns to CAPTIONS 30 s after the
        // second call.
        cancelRevertTask();
        setMode(Mode.QR_CAROUSEL);
        // The revert runs on the timer thread and goes through setMode, so it broadcasts nothing
        // if the mode is already CAPTIONS.
        revertTask = scheduler.schedule(() -> setMode(Mode.CAPTIONS), seconds, TimeUnit.SECONDS);
    }

    /** Bricht eine laufende Zeitsteuerung ab UND schaltet sofort auf CAPTIONS. */
    public synchronized void stopQrCarousel() {
        cancelRevertTask();
        setMode(Mode.CAPTIONS);
    }

    public Mode mode() {
        return mode.get();
    }

    private void cancelRevertTask() {
        ScheduledFuture<?> task = revertTask;
        if (task != null) {
            // cancel(false) does not interrupt a revert that is already running, so that revert
            // may still switch to CAPTIONS.
            task.cancel(false);
        }
    }

    /** Broadcast nur bei echter Aenderung - ein doppelter Klick soll kein
     * leeres Ereignis produzieren. */
    private void setMode(Mode newMode) {
        // getAndSet makes compare and update one atomic step, so two threads setting the same mode
        // broadcast it only once.
        Mode previous = mode.getAndSet(newMode);
        if (previous == newMode) {
            return;
        }
        LOG.fine(() -> "Beamer-Modus: " + previous + " -> " + newMode);
        controlChannel.broadcast(toJson(newMode));
    }

    static String toJson(Mode mode) {
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("type", "MODE");
        payload.put("mode", mode.name());
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            throw new IllegalStateException("Modus konnte nicht zu JSON serialisiert werden: "
                + mode, e);
        }
    }

    @Override
    public void close() {
        // shutdownNow drops pending revert tasks, so the mode stays as it is after close.
        scheduler.shutdownNow();
    }
}
