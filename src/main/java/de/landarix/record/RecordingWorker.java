/*
 * Runs recording jobs on one daemon thread that takes them from a bounded queue. Producers call
 * offer, which drops a job when the queue is full or the worker is stopping, and counts the drop.
 * Between jobs the loop runs the disk check at a fixed interval. A disk warning, an exception from
 * a job, or writeFailed sets the shared warning. From then on, new offers are ignored and queued
 * jobs are discarded. When the loop ends, the thread drains the queue and runs cleanup. close sets
 * the closing flag, waits for the thread, and uses abort and interrupt if it does not finish in
 * time.
 */
package de.landarix.record;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hintergrund-Thread der Aufzeichnung: arbeitet eine begrenzte Warteschlange
 * von Schreibauftraegen ab, prueft periodisch den freien Speicherplatz und
 * stoppt die Aufzeichnung mit einer Warnung bei Fehlern. Bei voller
 * Warteschlange werden Auftraege verworfen und gezaehlt.
 */
final class RecordingWorker implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(RecordingWorker.class.getName());

    /**
     * inputFrame marks jobs whose drop also counts as a dropped input frame.
     */
    private record Job(Runnable action, boolean inputFrame) {
    }

    private final ArrayBlockingQueue<Job> queue;
    private final AtomicLong mp3FramesSkipped = new AtomicLong();
    private final AtomicLong droppedFrames = new AtomicLong();
    private final AtomicLong droppedJobs = new AtomicLong();
    private final Supplier<String> diskCheck;
    private final long checkIntervalNanos;
    private final Runnable cleanup;
    private final Runnable abort;
    private final Thread thread;
    private volatile boolean closing;
    private volatile String warning;

    RecordingWorker(int capacity, Duration checkInterval, Supplier<String> diskCheck,
            Runnable cleanup, Runnable abort) {
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.diskCheck = diskCheck;
        this.checkIntervalNanos = checkInterval.toNanos();
        this.cleanup = cleanup;
        this.abort = abort;
        this.thread = new Thread(this::run, "recording-writer");
        this.thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    /** Reiht einen Auftrag ein; nach Stopp oder bei voller Warteschlange wird er verworfen. */
    synchronized void offer(Runnable action, boolean inputFrame) {
        // Checked under the same lock that close and run's finally use to set closing, so no job
        // is accepted after the final drain has started.
        if (closing || warning != null) {
            return;
        }
        Job job = new Job(action, inputFrame);
        // A non-blocking offer, so a full queue drops the job instead of stalling the calling
        // thread.
        if (!queue.offer(job)) {
            dropped(job);
        }
    }

    private void dropped(Job job) {
        droppedJobs.incrementAndGet();
        if (job.inputFrame()) {
            droppedFrames.incrementAndGet();
        }
    }

    void encoderFrameSkipped() {
        mp3FramesSkipped.incrementAndGet();
    }

    long mp3FramesSkipped() {
        return mp3FramesSkipped.get();
    }

    void writeFailed(RuntimeException e) {
        // Setting the warning makes offer ignore new jobs and run discard queued ones, which stops
        // the recording.
        warning = "Aufzeichnung gestoppt: Schreibfehler. Live-Uebersetzung laeuft weiter.";
        droppedJobs.incrementAndGet();
        LOG.log(Level.WARNING, warning, e);
    }

    long droppedFrames() {
        return droppedFrames.get();
    }

    long droppedJobs() {
        return droppedJobs.get();
    }

    String warning() {
        return warning;
    }

    private void run() {
        // Starting at now makes the first disk check run at once.
        long nextCheck = System.nanoTime();
        try {
            // After close the loop keeps going until the queue is empty, so jobs offered before
            // close are still run.
            while (!closing || !queue.isEmpty()) {
                // The difference form stays correct if nanoTime wraps around; once a warning is
                // set, no more checks run.
                if (warning == null && System.nanoTime() - nextCheck >= 0) {
                    String diskWarning = diskCheck.get();
                    if (diskWarning != null) {
                        warning = diskWarning;
                        LOG.warning(diskWarning);
                    }
                    // The next check is scheduled from the end of this one, so checks are at least
                    // one interval apart.
                    nextCheck = System.nanoTime() + checkIntervalNanos;
                }
                // The 200 ms bound lets the loop notice closing and the due disk check even when
                // no jobs arrive.
                Job job = queue.poll(200, TimeUnit.MILLISECONDS);
                // With a warning set, polled jobs are discarded without running and without being
                // counted.
                if (job == null || warning != null) {
                    continue;
                }
                try {
                    job.action().run();
                } catch (RuntimeException e) {
                    // Ein fehlgeschlagener Auftrag stoppt die Aufzeichnung, nicht den Thread.
                    dropped(job);
                    warning = "Aufzeichnung gestoppt: Schreibfehler. Live-Uebersetzung laeuft weiter.";
                    LOG.log(Level.WARNING, warning, e);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller of the thread can still see it.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // Fehler ausserhalb der Auftraege, etwa aus der Speicherplatzpruefung.
            warning = "Aufzeichnung gestoppt: Speicherplatzpruefung fehlgeschlagen.";
            LOG.log(Level.WARNING, warning, e);
        } finally {
            // Set under the lock, so offer cannot add a job after the drain below.
            synchronized (this) {
                closing = true;
            }
            Job remaining;
            while ((remaining = queue.poll()) != null) {
                // Leftover jobs count as dropped only if recording had not already stopped.
                if (warning == null) {
                    dropped(remaining);
                }
            }
            // Always runs on the worker thread, after the last job, so files are not closed while
            // a job still writes.
            cleanup.run();
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            closing = true;
        }
        try {
            // Waits up to 3 s; if the thread is still alive, the warning makes the loop skip the
            // remaining jobs, the encoder is aborted, the thread is interrupted and given 1 s
            // more.
            thread.join(3000);
            if (thread.isAlive()) {
                warning = "Aufzeichnung konnte nicht vollstaendig beendet werden; "
                        + "Archiv eventuell unvollstaendig.";
                LOG.warning(warning);
                abort.run();
                thread.interrupt();
                thread.join(1000);
            }
        } catch (InterruptedException e) {
            // If the closing thread is itself interrupted, the same emergency path runs and its
            // interrupt flag is restored.
            abort.run();
            thread.interrupt();
            Thread.currentThread().interrupt();
        }
    }
}
