/*
 * Coordinates an orderly stop between the main thread and a JVM shutdown hook through two one-shot
 * latches. requested is released by Enter on the console, by request() or by the hook; completed
 * is released by close() once the caller has finished its own shutdown. The hook gives the caller
 * a grace period to reach close() and then runs the emergency abort. The expected order is
 * construct, await, shut down, close; close also unregisters the hook so a normal exit does not
 * run it.
 */
package de.landarix.translate;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Beendet die Verarbeitung auf Enter oder ein SIGTERM der Umgebung. */
final class ShutdownSignal implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(ShutdownSignal.class.getName());

    /**
     * Released at most once; later countDown calls do nothing, so Enter, request() and the hook
     * may all fire.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch completed = new CountDownLatch(1);
    private final Thread hook;

    ShutdownSignal(final Runnable emergencyAbort) {
        this(emergencyAbort, Duration.ofSeconds(20));
    }

    ShutdownSignal(final Runnable emergencyAbort, final Duration gracePeriod) {
        this.hook = new Thread(() -> {
            requested.countDown();
            try {
                // If close() does not arrive within the grace period, the abort runs and the hook
                // waits up to five more seconds for close() before the JVM may finish exiting.
                if (!completed.await(gracePeriod.toMillis(), TimeUnit.MILLISECONDS)) {
                    LOG.warning("Beenden dauert zu lange; ffmpeg wird abgebrochen. Archiv eventuell unvollstaendig.");
                    emergencyAbort.run();
                    completed.await(5, TimeUnit.SECONDS);
                }
            } catch (final InterruptedException e) {
                emergencyAbort.run();
                Thread.currentThread().interrupt();
            }
        }, "landarix-shutdown");
        Runtime.getRuntime().addShutdownHook(this.hook);
    }

    /**
     * Blockiert, bis Enter gelesen wird oder die JVM ein Beendigungssignal erhaelt.
     * Geschlossenes stdin beendet nur die Konsolenueberwachung, nicht den Dienst.
     */
    void await(final InputStream input) throws InterruptedException {
        final Thread console = new Thread(() -> {
            try {
                int value;
                while ((value = input.read()) != -1) {
                    // Either line ending counts, so with CRLF the carriage return alone releases
                    // the latch.
                    if (value == '\n' || value == '\r') {
                        requested.countDown();
                        return;
                    }
                }
                // End of input leaves requested untouched; only request() or the hook can end the
                // wait after this.
                LOG.info("stdin geschlossen: Dienstbetrieb, warte auf SIGTERM oder Ctrl+C.");
            } catch (final IOException e) {
                LOG.log(Level.INFO, "stdin nicht lesbar: Dienstbetrieb, warte auf Beendigungssignal.", e);
            }
        }, "landarix-console");
        // Daemon so that a read still blocked on stdin does not keep the JVM alive.
        console.setDaemon(true);
        console.start();
        requested.await();
    }

    void request() {
        requested.countDown();
    }

    @Override
    public void close() {
        // Released before unregistering so that a hook which is already waiting sees completion
        // and returns.
        completed.countDown();
        try {
            Runtime.getRuntime().removeShutdownHook(this.hook);
        } catch (final IllegalStateException ignore) {
            // Die JVM ist bereits im geordneten Shutdown.
        }
    }
}
