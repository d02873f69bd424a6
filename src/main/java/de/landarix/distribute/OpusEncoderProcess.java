/*
 * Runs ffmpeg as a child process that turns 16-bit little-endian PCM written to its stdin into a
 * constant-bitrate MP3 stream. One daemon thread reads that stream from stdout and hands it to the
 * sink in chunks, and a second daemon thread logs stderr. The constructor starts the first
 * instance and then a watchdog thread that blocks until the process exits. Unless close() or
 * abort() has set closed first, the watchdog restarts ffmpeg after a linearly growing pause.
 * write(), the restart and the shutdown in close() all hold the object lock, so a new process, its
 * stdin and its drain threads are swapped in as one step. The restart budget covers the whole
 * lifetime of the object and is never reset by a successful restart.
 */
package de.landarix.distribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Kapselt einen <b>externen</b> {@code ffmpeg}-Prozess, der rohes PCM
 * (16-Bit little-endian) ueber {@code pipe:0} entgegennimmt und einen
 * <b>MP3-Bytestrom mit konstanter Bitrate</b> (libmp3lame, ohne Xing-Header)
 * ueber {@code pipe:1} an eine Senke liefert.
 *
 * <p>Ein Watchdog-Thread erkennt das unerwartete Beenden von ffmpeg und
 * startet den Prozess mit linear wachsender Wartezeit neu — hoechstens
 * {@value #MAX_RESTART_ATTEMPTS}-mal. Danach bleibt der Encoder aus.
 *
 * <p>Threadsicherheit: {@link #write(byte[])} und der Neustart im
 * Watchdog-Thread serialisieren sich am Objektlock. Die Senke wird aus dem
 * Stdout-Drain-Thread gefuettert. {@link #close()} ist idempotent.
 */
public final class OpusEncoderProcess implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(OpusEncoderProcess.class.getName());

    /** Maximale Anzahl an Neustartversuchen, bevor aufgegeben wird. */
    private static final int MAX_RESTART_ATTEMPTS = 5;

    /**
     * Grundwartezeit zwischen Neustartversuchen. Steigt linear mit der
     * Versuchsnummer (2 s, dann 4 s, dann 6 s …).
     */
    private static final Duration RESTART_BACKOFF_STEP = Duration.ofSeconds(2);

    /** Bezeichnung fuer Thread-Namen und Protokolle. */
    private final String label;
    /**
     * The full ffmpeg argument list, reused unchanged for every restart.
     */
    private final List<String> command;
    /**
     * Called only from the stdout drain thread, never from the thread calling write(). It receives
     * a fresh array on each call, so it may keep that array.
     */
    private final Consumer<byte[]> sink;

    /**
     * A daemon thread, so this thread alone never keeps the JVM alive.
     */
    private final Thread watchdogThread;

    /** Gesetzt durch close()/abort(); danach wird nichts mehr gestartet. */
    private volatile boolean closed;

    // Aktuell laufende ffmpeg-Instanz mit ihrem Stdin und den Drain-Threads.
    private volatile Process process;
    /**
     * Replaced on each restart under the object lock. write() reads it under the same lock, so a
     * write always targets the instance started last.
     */
    private OutputStream stdin;
    /**
     * These references exist so close() can join the threads of the current instance. Threads of
     * an instance that exited end on their own once their stream reports end of file or an error.
     */
    private Thread stdoutDrainThread;
    private Thread stderrDrainThread;

    /** Anzahl bisheriger Neustartversuche. */
    private int restartCount;

    /**
     * Startet ffmpeg. Scheitert der Start, wird die {@link IOException}
     * weitergereicht.
     *
     * @param label       Bezeichnung fuer Protokolle
     * @param sampleRate  Eingangsabtastrate in Hz
     * @param channels    Eingangskanalzahl
     * @param bitrateKbps Ziel-Bitrate in kbit/s
     * @param sink        Empfaenger des kodierten MP3-Stroms
     */
    public OpusEncoderProcess(String label, int sampleRate, int channels, int bitrateKbps, Consumer<byte[]> sink)
            throws IOException {
        // Delegates with the command from buildFfmpegCommand. For example, 48000 Hz, 2 channels
        // and 128 kbit/s become -ar 48000 -ac 2 -b:a 128k.
        this(label, buildFfmpegCommand(sampleRate, channels, bitrateKbps), sink);
    }

    /** Interner Konstruktor: nimmt den vollen Befehl mit. */
    OpusEncoderProcess(String label, List<String> command, Consumer<byte[]> sink) throws IOException {
        this.label = label;
        this.command = command;
        this.sink = sink;
        // startProcess() runs before the watchdog exists. If it throws, the constructor fails and
        // no watchdog thread is ever created.
        startProcess();
        this.watchdogThread = new Thread(this::watchProcess, "opus-encoder-watchdog-" + label);
        this.watchdogThread.setDaemon(true);
        this.watchdogThread.start();
    }

    /**
     * Schreibt einen PCM-Chunk in den ffmpeg-Stdin und leert den Puffer.
     *
     * @throws IOException wenn die Instanz schon geschlossen wurde oder beim
     *                     Schreiben ein Fehler auftritt
     */
    public synchronized void write(byte[] pcm) throws IOException {
        // Once closed, every further write fails here instead of reaching a closed stdin.
        if (closed) {
            throw new IOException("OpusEncoderProcess fuer '" + label + "' ist bereits geschlossen.");
        }
        stdin.write(pcm);
        // flush() passes each chunk to ffmpeg at once rather than waiting for a full buffer. An
        // IOException, for example after ffmpeg has already exited, goes to the caller.
        stdin.flush();
    }

    /** Anzahl bisheriger Neustartversuche. */
    public synchronized int restartCount() {
        // Synchronized so callers see the value that the watchdog thread increments under the same
        // lock.
        return restartCount;
    }

    /**
     * Beendet ffmpeg sofort per {@link Process#destroyForcibly()}, ohne auf
     * Threads zu warten. Ein spaeteres {@link #close()} bewirkt nichts mehr.
     */
    public void abort() {
        // Takes no lock, so it does not wait for a write, restart or close in progress. Setting
        // closed first makes the watchdog and any pending restart give up.
        closed = true;
        Process current = process;
        if (current != null) current.destroyForcibly();
        // The interrupt wakes the watchdog from waitFor() or from the backoff sleep.
        watchdogThread.interrupt();
    }

    /**
     * Schliesst den Stdin-Strom, wartet bis zu 5 s auf das Ende von ffmpeg und
     * erzwingt es sonst; wartet danach kurz auf Drain- und Watchdog-Thread.
     * Idempotent.
     */
    @Override
    public void close() {
        Thread watchdog;
        Thread stdoutThread;
        Thread stderrThread;
        // Unter dem Lock, damit kein Neustart parallel zum Herunterfahren laeuft.
        synchronized (this) {
            // A second call, or a call after abort(), returns here at once without waiting.
            if (closed) return;
            closed = true;
            watchdog = watchdogThread;
            stdoutThread = stdoutDrainThread;
            stderrThread = stderrDrainThread;
            try {
                // Closing stdin signals the end of input. ffmpeg can then write its last frames to
                // stdout and exit on its own.
                stdin.close();
            } catch (IOException e) {
                LOG.log(Level.FINE, "Fehler beim Schliessen von ffmpeg-Stdin fuer '" + label + "'.", e);
            }
            try {
                // closed ist bereits gesetzt, daher wertet der Watchdog dieses Ende nicht als Absturz.
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    LOG.warning(() -> "ffmpeg fuer '" + label + "' beendete sich nicht innerhalb 5s, erzwinge Abbruch.");
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and kills ffmpeg rather than leaving
                // it running.
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
        }
        // Interrupting and joining happen after the lock is released, because the watchdog may be
        // blocked on that lock in watchProcess() or restartWithBackoff().
        watchdog.interrupt();
        // Each join waits at most 2 s, so after the up-to-5 s wait for ffmpeg, close() spends at
        // most about 6 s more on the three threads.
        joinQuietly(stdoutThread);
        joinQuietly(stderrThread);
        joinQuietly(watchdog);
    }

    // --- Watchdog / Neustart -------------------------------------------------

    /** Startet eine ffmpeg-Instanz und haengt die Drain-Threads an. */
    private void startProcess() throws IOException {
        // Aufruf aus dem Konstruktor und, unter dem Objektlock, aus restartWithBackoff().
        try {
            // While this runs, closed can only change through abort(), which takes no lock. The
            // check below kills the instance just started so it does not outlive the encoder.
            process = new ProcessBuilder(command).start();
            if (closed) {
                // close()/abort() lief zwischenzeitlich.
                process.destroyForcibly();
                // This exception is caught by the handler just below and rethrown with the
                // start-failure message. During a restart, that counts as a failed attempt.
                throw new IOException("Encoder bereits gestoppt");
            }
        } catch (IOException e) {
            throw new IOException("ffmpeg konnte fuer '" + label + "' nicht gestartet werden"
                    + " - ist es installiert und im PATH? (externe Laufzeitabhaengigkeit, siehe ADR-0002): "
                    + e.getMessage(), e);
        }
        // Set under the lock together with the process, so the next write() goes to the new
        // instance.
        stdin = process.getOutputStream();
        // Die Drain-Threads lesen von der soeben gestarteten Instanz, nicht vom spaeter ggf. ersetzten Feld.
        Process startedProcess = process;
        stdoutDrainThread = new Thread(() -> drainStdout(startedProcess), "opus-encoder-stdout-" + label);
        stderrDrainThread = new Thread(() -> drainStderr(startedProcess), "opus-encoder-stderr-" + label);
        stdoutDrainThread.setDaemon(true);
        stderrDrainThread.setDaemon(true);
        stdoutDrainThread.start();
        stderrDrainThread.start();
        LOG.info(() -> "ffmpeg-Encoder gestartet fuer '" + label + "': " + String.join(" ", command));
    }

    /** Wartet auf das Ende von ffmpeg und stoesst bei unerwartetem Ende den Neustart an. */
    private void watchProcess() {
        // Each pass watches one instance. After a successful restart, the next pass picks up the
        // new instance from the field.
        while (!closed) {
            final Process watched;
            // Reading the field under the lock ensures the watchdog never sees an instance that
            // startProcess() has not finished wiring up.
            synchronized (this) {
                if (closed) return;
                watched = process;
            }
            int exitCode;
            try {
                // Blocks without holding the lock, so write() and close() stay possible in the
                // meantime.
                exitCode = watched.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return; // Unterbrechung durch close()/abort()
            }
            // close() sets closed before letting ffmpeg end, so a normal shutdown is never logged
            // as a crash.
            if (closed) return; // Ende nach close()/abort() ist kein Absturz

            LOG.warning(() -> "ffmpeg fuer '" + label + "' unerwartet beendet (exitCode=" + exitCode + ").");
            // false means the budget is used up, the encoder was closed or the thread was
            // interrupted. In each case the watchdog ends for good.
            if (!restartWithBackoff()) return;
        }
    }

    /**
     * Versucht Neustarts mit wachsender Wartezeit (Versuchsnummer mal
     * {@link #RESTART_BACKOFF_STEP}), bis einer gelingt oder das Budget
     * erschoepft ist.
     *
     * @return {@code true} bei erfolgreichem Neustart; {@code false} bei
     * erschoepftem Budget, nach dem Schliessen oder bei Unterbrechung
     */
    private boolean restartWithBackoff() {
        for (;;) {
            int attempt;
            synchronized (this) {
                if (closed) return false;
                // The budget check and the increment share one lock block, so close() cannot slip
                // in between them.
                if (restartCount >= MAX_RESTART_ATTEMPTS) {
                    LOG.severe(() -> "ffmpeg fuer '" + label + "' nach " + restartCount
                            + " Neustarts weiterhin nicht stabil - gebe auf, Stream fuer diese Sprache bleibt aus, bis die Anwendung neu gestartet wird.");
                    return false;
                }
                // The count grows before the attempt is made, so failed starts use up the budget
                // too. Five failures in a row end with attempt 5 and its 10 s pause.
                restartCount++;
                attempt = restartCount;
            }
            try {
                // Sleeps outside the lock so writes and close() are not blocked during the pause.
                // For example, attempt 3 sleeps 3 × 2 s = 6000 ms.
                Thread.sleep(RESTART_BACKOFF_STEP.multipliedBy(attempt).toMillis());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            synchronized (this) {
                // Checked again after the sleep, because close() may have run during it.
                if (closed) return false;
                try {
                    startProcess();
                    LOG.info(() -> "ffmpeg fuer '" + label + "' neu gestartet (Versuch " + attempt + ").");
                    return true;
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Neustart von ffmpeg fuer '" + label
                            + "' (Versuch " + attempt + ") fehlgeschlagen.", e);
                }
            }
        }
    }

    // --- Stream-Pumpen der aktuellen Instanz ---------------------------------

    /** Liest den MP3-Strom von {@code pipe:1} und reicht ihn chunkweise an die Senke weiter. */
    private void drainStdout(Process forProcess) {
        // The buffer is reused for every read, while each chunk handed to the sink is a separate
        // copy.
        byte[] buffer = new byte[4096];
        try (InputStream stdout = forProcess.getInputStream()) {
            int read;
            // The loop ends when this instance closes its stdout, which happens when it exits.
            while ((read = stdout.read(buffer)) != -1) {
                // A read of 1000 bytes yields a 1000-byte chunk. Copying lets the sink keep the
                // array while the buffer is refilled.
                byte[] chunk = Arrays.copyOf(buffer, read);
                try {
                    sink.accept(chunk);
                } catch (RuntimeException e) {
                    // Ein Senkenfehler wird nur protokolliert und haelt das Lesen nicht an.
                    LOG.log(Level.WARNING, "Fehler im Audio-Sink fuer '" + label + "', Encoding laeuft weiter.", e);
                }
            }
        } catch (IOException e) {
            // After close(), a read error from the torn-down pipe is expected and is not logged.
            if (!closed) {
                LOG.log(Level.WARNING, "ffmpeg-Stdout-Lesefehler fuer '" + label + "'.", e);
            }
        }
    }

    /** Protokolliert die Standardfehlerausgabe von ffmpeg zeilenweise. */
    private void drainStderr(Process forProcess) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(forProcess.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Copied into an effectively final local because the logging lambda needs one.
                String logLine = line;
                // ffmpeg runs with -loglevel warning, so its stderr carries only warnings and
                // errors; they are logged at WARNING.
                LOG.warning(() -> "ffmpeg[" + label + "]: " + logLine);
            }
        } catch (IOException e) {
            if (!closed) {
                LOG.log(Level.FINE, "ffmpeg-Stderr-Lesefehler fuer '" + label + "'.", e);
            }
        }
    }

    private static void joinQuietly(Thread thread) {
        try {
            // Wartet hoechstens 2 s auf das Ende des Threads.
            thread.join(2_000);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller. Any further joins in close() then return
            // immediately.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Baut den ffmpeg-Aufruf: s16le-PCM von {@code pipe:0}, MP3 mit fester
     * Bitrate und ohne Xing-Header nach {@code pipe:1}.
     */
    static List<String> buildFfmpegCommand(int sampleRate, int channels, int bitrateKbps) {
        // The options before -i pipe:0 describe the raw PCM input, which has no header, and the
        // options after it shape the output. -write_xing 0 leaves out the Xing header frame at the
        // start of the MP3 stream.
        return List.of(FfmpegLocator.executable(),
                "-hide_banner", "-loglevel", "warning",
                "-f", "s16le", "-ar", String.valueOf(sampleRate), "-ac", String.valueOf(channels),
                "-i", "pipe:0",
                "-f", "mp3", "-codec:a", "libmp3lame",
                "-b:a", bitrateKbps + "k",
                "-write_xing", "0",
                "pipe:1");
    }
}
