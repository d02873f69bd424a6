/*
 * Records a session to disk through one background RecordingWorker. The worker is fed input PCM
 * frames, output audio per language and finished transcript lines. Input PCM goes to an encoder,
 * whose output lands in the input language's audio file, and to a daily WAV file. Each language
 * has its own DailyRecordingWriter in a concurrent map that can grow at runtime. If the switch is
 * off or the start check finds too little free space, all collaborators stay null or empty, so
 * every public method returns early or reports zero. Errors raised in jobs, and write failures
 * that writeOutputAudio reports, stop the recording through the worker's warning, and
 * diskSpaceWarning exposes that warning.
 */
package de.landarix.record;

import de.landarix.audio.AudioCaptureService;
import de.landarix.audio.PcmFrame;
import de.landarix.distribute.OpusEncoderProcess;
import de.landarix.translate.TranscriptEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Optionale, dauerhafte Aufzeichnung unter {@code baseDir}: das Rohmikrofon
 * wird ueber einen Encoder in {@code <yyyyMMdd>/<eingangssprache>/audio.mp3}
 * sowie zusaetzlich als {@code source.wav} im Quellordner gespeichert. Die
 * Ausgabe-Audiodaten und jedes finale Transkript landen je Sprache in
 * {@code <yyyyMMdd>/<sprache>/}.
 *
 * <p>Die Aufzeichnung bleibt fuer den ganzen Lauf deaktiviert, wenn beim Start
 * zu wenig freier Speicherplatz vorhanden ist; spaeter im Betrieb stoppt sie
 * bei Speichermangel oder Schreibfehlern mit einer Warnung. Die
 * Live-Uebersetzung laeuft in beiden Faellen weiter.
 *
 * <p>Alle Schreibarbeiten laufen asynchron in einem {@link RecordingWorker},
 * damit Fehler im Aufzeichnungspfad nicht in den Erfassungs-Thread gelangen.
 */
public final class RecordingService implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(RecordingService.class.getName());

    /** Ziel-Bitrate des Quell-Encoders; bewusst niedrig - reine Sprachaufzeichnung. */
    private static final int INPUT_RECORDING_BITRATE_KBPS = 64;

    private final String inputLang;
    /** Basisordner der Aufzeichnung. */
    private final Path baseDir;
    private final boolean enabled;
    /** Je Ordnersprache gepufferter, noch nicht geschriebener Transkripttext. */
    private final Map<String, StringBuilder> pendingTranscripts = new ConcurrentHashMap<>();
    private final Map<String, DailyRecordingWriter> writersByLang;
    private final SourceEncoder inputEncoder;
    private final DailySourceWavWriter sourceWriter;
    private final String diskSpaceWarning;
    private final RecordingWorker worker;
    /**
     * Starts as identity, and is volatile, so a fixer set from another thread is seen by the next
     * recordTranscript call.
     */
    private volatile BinaryOperator<String> transcriptFixer = (lang, text) -> text;

    /** Encoder fuer die Quellaufzeichnung, injizierbar ueber {@link EncoderFactory}. */
    interface SourceEncoder {
        void write(byte[] pcm) throws IOException;

        void close();

        void abort();
    }

    /**
     * The sink is the callback that receives the encoder's output bytes; the public constructor
     * passes createEncoder here.
     */
    interface EncoderFactory {
        SourceEncoder create(String label, Consumer<byte[]> sink) throws IOException;
    }

    private static SourceEncoder createEncoder(String label, Consumer<byte[]> sink)
            throws IOException {
        // The encoder takes the capture format's sample rate and channel count and the fixed
        // bitrate, and hands its output to the sink.
        OpusEncoderProcess encoder = new OpusEncoderProcess(label,
                (int) AudioCaptureService.CAPTURE_FORMAT.getSampleRate(),
                AudioCaptureService.CAPTURE_FORMAT.getChannels(),
                INPUT_RECORDING_BITRATE_KBPS, sink);
        // Forwards write, close and abort unchanged to the encoder process.
        return new SourceEncoder() {
            @Override
            public void write(byte[] pcm) throws IOException {
                encoder.write(pcm);
            }

            @Override
            public void close() {
                encoder.close();
            }

            @Override
            public void abort() {
                encoder.abort();
            }
        };
    }

    /**
     * @param baseDir Basisordner der Aufzeichnung
     * @param enabled Hauptschalter - ist er aus, entfaellt auch die Pruefung
     *                des freien Speicherplatzes
     * @param targetLanguages alle Zielsprachen der aktiven Sprachliste
     * @param inputLang Eingangssprache (eigener Ordner)
     * @param sourceDirName Unterordnername fuer das Rohmikrofon-WAV
     * @param minFreeSpaceMB Mindestfreiraum auf dem Zielspeicher in MB -
     *                       unterschritten: Aufzeichnung bleibt fuer diesen
     *                       Lauf deaktiviert
     * @throws IOException wenn der Encoder nicht startet
     */
    public RecordingService(Path baseDir, boolean enabled,
            List<String> targetLanguages, String inputLang, String sourceDirName,
            long minFreeSpaceMB) throws IOException {
        this(baseDir, enabled, targetLanguages, inputLang, sourceDirName, minFreeSpaceMB,
                RecordingService::createEncoder);
    }

    RecordingService(Path baseDir, boolean enabled,
            List<String> targetLanguages, String inputLang, String sourceDirName,
            long minFreeSpaceMB, EncoderFactory encoderFactory) throws IOException {
        this.inputLang = inputLang;
        this.baseDir = baseDir;
        // The free-space check runs only when the switch is on; a non-null message disables
        // recording for the whole run.
        this.diskSpaceWarning = enabled ? checkFreeSpace(baseDir, minFreeSpaceMB) : null;
        // Bei zu wenig Speicherplatz bleibt die Aufzeichnung bis zum Neustart aus,
        // auch wenn der Hauptschalter an ist.
        boolean effectivelyEnabled = enabled && diskSpaceWarning == null;
        this.enabled = effectivelyEnabled;
        // In the disabled state worker is null, which is the flag the public methods test before
        // doing anything.
        if (!effectivelyEnabled) {
            this.writersByLang = Map.of();
            this.inputEncoder = null;
            this.sourceWriter = null;
            this.worker = null;
            if (diskSpaceWarning != null) {
                LOG.warning(diskSpaceWarning);
            } else {
                LOG.info("Aufzeichnung deaktiviert (recordingEnabled: false).");
            }
            return;
        }
        // The input language goes in first; putIfAbsent keeps a target equal to the input language
        // from getting a second writer. For example, input de with targets en and de yields
        // writers de and en.
        Map<String, DailyRecordingWriter> writers = new LinkedHashMap<>();
        writers.put(inputLang, new DailyRecordingWriter(baseDir, inputLang));
        for (String lang : targetLanguages) {
            writers.putIfAbsent(lang, new DailyRecordingWriter(baseDir, lang));
        }
        // A concurrent map, because addLanguage may insert while the worker thread reads writers.
        this.writersByLang = new ConcurrentHashMap<>(writers);
        this.sourceWriter = new DailySourceWavWriter(
                baseDir,
                sourceDirName,
                (int) AudioCaptureService.CAPTURE_FORMAT.getSampleRate(),
                AudioCaptureService.CAPTURE_FORMAT.getSampleSizeInBits(),
                AudioCaptureService.CAPTURE_FORMAT.getChannels());
        // The queue holds 200 jobs, and free space is checked every two minutes. cleanup closes
        // files when the worker thread ends, and abortEncoder runs when close times out.
        this.worker = new RecordingWorker(200, Duration.ofMinutes(2),
                () -> checkFreeSpace(baseDir, minFreeSpaceMB),
                this::closeResources, this::abortEncoder);
        // If the encoder cannot be created, the writers already built are closed (the encoder
        // field is still null) and the exception propagates, so no half-started service is
        // returned.
        try {
            this.inputEncoder = encoderFactory.create(inputLang + "-recording",
                    mp3 -> writeOutputAudio(inputLang, mp3));
        } catch (IOException | RuntimeException e) {
            closeResources();
            throw e;
        }
        // The thread starts last, after every field it uses is set.
        worker.start();
        LOG.info(() -> "Aufzeichnung aktiv unter " + baseDir.toAbsolutePath()
                + " fuer Sprachen " + writersByLang.keySet()
                + " (Quelle zusaetzlich in '" + sourceDirName + "')");
    }

    /** @return Warnmeldung fuer die UI-Anzeige, oder {@code null} wenn alles OK ist */
    private static String checkFreeSpace(Path baseDir, long minFreeSpaceMB) {
        try {
            // baseDir may not exist yet, and getFileStore needs an existing path, so the loop
            // walks up to the nearest existing ancestor; a missing /data/rec/new is checked
            // through /data/rec.
            Path existing = baseDir.toAbsolutePath();
            while (!Files.exists(existing) && existing.getParent() != null) {
                existing = existing.getParent();
            }
            FileStore store = Files.getFileStore(existing);
            long usableBytes = store.getUsableSpace();
            // Converts MB to bytes: 500 becomes 524,288,000.
            long minBytes = minFreeSpaceMB * 1024 * 1024;
            if (usableBytes < minBytes) {
                // For the message, free space is shown rounded to whole MB.
                double usableMB = usableBytes / (1024.0 * 1024.0);
                return String.format(
                        "Zu wenig freier Speicherplatz fuer die Aufzeichnung "
                        + "(%.0f MB frei, mindestens %d MB erforderlich) - "
                        + "Aufzeichnung bleibt fuer diesen Lauf deaktiviert.",
                        usableMB, minFreeSpaceMB);
            }
        } catch (IOException e) {
            // Im Zweifel weiterlaufen lassen statt die Aufzeichnung an einer
            // nicht ermittelbaren Größe verlorenzugeben.
            LOG.log(Level.WARNING, "Freier Speicherplatz konnte nicht ermittelt werden - "
                    + "Aufzeichnung wird trotzdem gestartet.", e);
        }
        return null;
    }

    /**
     * Legt fuer eine zur Laufzeit hinzugefuegte Zielsprache einen eigenen
     * Aufzeichnungs-Writer an; ohne aktive Aufzeichnung passiert nichts.
     *
     * @param lang Sprachkode, z. B. {@code "en"}
     */
    public void addLanguage(String lang) {
        if (!enabled) {
            return;
        }
        // An already known language keeps its existing writer and files.
        writersByLang.computeIfAbsent(lang, k -> new DailyRecordingWriter(baseDir, k));
    }

    /** Eingangssprache der Aufzeichnung. */
    public String inputLang() {
        return inputLang;
    }

    /** Warnung zum Start- oder Laufzeitstopp der Aufzeichnung, sonst {@code null}. */
    public String diskSpaceWarning() {
        // A warning from the start check takes precedence; otherwise the worker's runtime warning
        // is returned (disk, write failure or close timeout), or null.
        return diskSpaceWarning != null ? diskSpaceWarning
                : worker == null ? null : worker.warning();
    }

    /** Verworfene Eingangs-Audioframes; ohne aktive Aufzeichnung 0. */
    public long droppedFrames() {
        return worker == null ? 0 : worker.droppedFrames();
    }

    /** Frames, die der Quell-Encoder nicht annehmen konnte; ohne aktive Aufzeichnung 0. */
    public long mp3FramesSkipped() {
        return worker == null ? 0 : worker.mp3FramesSkipped();
    }

    /** Verworfene Aufzeichnungsauftraege; ohne aktive Aufzeichnung 0. */
    public long droppedJobs() {
        return worker == null ? 0 : worker.droppedJobs();
    }

    /**
     * Liefert die Stoppwarnung der Aufzeichnung oder, falls keine vorliegt,
     * eine Warnung zu anhaltenden Ausfaellen des Quell-Encoders.
     */
    public String recordingWarning() {
        String stopped = diskSpaceWarning();
        // Encoder health is reported only while recording has not stopped.
        return stopped != null ? stopped : encoderHealth.warning();
    }

    /**
     * Nimmt ein Eingangs-PCM-Paket entgegen. Kopiert nur und reiht den
     * Schreibauftrag ein; Codieren und Schreiben laufen im Worker-Thread.
     *
     * @param frame das eingehende Roh-PCM-Paket
     */
    public void recordInputAudio(PcmFrame frame) {
        if (worker == null) {
            return;
        }
        // The copy keeps later changes to the caller's array out of the queued job.
        final byte[] copy = frame.data().clone();
        // Marked as an input frame, so a drop also counts toward droppedFrames.
        worker.offer(() -> writeInputAudio(new PcmFrame(copy, frame.capturedAt())), true);
    }

    /**
     * Wird im Worker-Thread ausgefuehrt: reicht das PCM an den Quell-Encoder
     * und an die WAV-Aufzeichnung weiter.
     */
    private void writeInputAudio(PcmFrame frame) {
        if (!enabled) {
            return;
        }
        try {
            // An encoder failure is only logged at FINE, counted and fed to encoderHealth; the
            // frame still reaches the WAV file below.
            inputEncoder.write(frame.data());
            encoderHealth.succeeded();
        } catch (IOException e) {
            LOG.log(Level.FINE, "Quell-Encoder voruebergehend nicht schreibbereit.", e);
            worker.encoderFrameSkipped();
            encoderHealth.failed();
        }
        try {
            sourceWriter.appendPcm(frame.data());
        } catch (IOException e) {
            // Rethrown unchecked, so the worker's catch records a write error and stops the
            // recording.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Field initializers run before the constructor body, so this is ready even though it is
     * declared after the methods that use it.
     */
    private final SourceEncoderHealth encoderHealth =
            new SourceEncoderHealth(System::nanoTime);

    /**
     * Nimmt fertige MP3-Bytes einer Ausgabesprache entgegen. Geschrieben wird
     * asynchron im Worker-Thread.
     *
     * @param lang ausgehende Sprache, entspricht dem Ordnernamen
     * @param mp3Bytes fertige MP3-Bytes (konkatenierbar)
     */
    public void recordOutputAudio(String lang, byte[] mp3Bytes) {
        if (worker == null) {
            return;
        }
        final byte[] copy = mp3Bytes.clone();
        // Not an input frame, so a drop counts only as a dropped job.
        worker.offer(() -> writeOutputAudio(lang, copy), false);
    }

    private void writeOutputAudio(String lang, byte[] mp3Bytes) {
        if (!enabled) {
            return;
        }
        // Needed because encoder output reaches this method without going through the worker
        // queue, and must also stop once recording has stopped.
        if (diskSpaceWarning() != null) {
            return; // Aufzeichnung gestoppt
        }
        // A language that was neither in the start list nor added through addLanguage is skipped
        // silently.
        DailyRecordingWriter writer = writersByLang.get(lang);
        if (writer == null) {
            // Sprache ohne eigenen Writer wird nicht aufgezeichnet.
            return;
        }
        try {
            writer.appendAudio(mp3Bytes);
        } catch (IOException e) {
            // This method is also reached from the encoder sink, outside any worker job, so
            // failure is reported through writeFailed instead of being thrown.
            worker.writeFailed(new UncheckedIOException(e));
        }
    }

    /**
     * Optionale Nacharbeit auf dem fertigen, zusammengesetzten Transkripttext
     * vor dem Schreiben. {@code null} schaltet sie ab.
     */
    public void setTranscriptFixer(BinaryOperator<String> fixer) {
        this.transcriptFixer = fixer == null ? (lang, text) -> text : fixer;
    }

    /**
     * Sammelt die inkrementellen Transkriptausgaben bis zum finalen Event und
     * schreibt den zusammengesetzten, nachbearbeiteten Text als eine Zeile mit
     * Zeit-Praefix.
     *
     * @param folderLang Sprachordner
     * @param event Transkriptevent
     */
    public void recordTranscript(String folderLang, TranscriptEvent event) {
        if (worker == null) {
            return;
        }
        // One builder per language, created once; locking on it keeps appends for the same
        // language in order when events arrive from several threads.
        StringBuilder pending = pendingTranscripts.computeIfAbsent(
                folderLang, k -> new StringBuilder());
        String text;
        synchronized (pending) {
            // Non-final events accumulate verbatim; a final event closes the line. For example,
            // "Hello " and then a final "world." give "Hello world.".
            pending.append(event.text());
            if (!event.isFinal()) {
                return;
            }
            // Only leading and trailing whitespace is stripped; the builder is cleared for the
            // next line.
            text = pending.toString().strip();
            pending.setLength(0);
        }
        // A line that is empty or only whitespace queues nothing.
        if (text.isEmpty()) {
            return;
        }
        // The fixer runs on the caller's thread before the job is queued.
        String fixed = transcriptFixer.apply(folderLang, text);
        worker.offer(() -> writeTranscript(folderLang, fixed), false);
    }

    private void writeTranscript(String folderLang, String text) {
        if (!enabled) {
            return;
        }
        DailyRecordingWriter writer = writersByLang.get(folderLang);
        if (writer == null) {
            return;
        }
        try {
            writer.appendTranscript(text);
        } catch (IOException e) {
            // Rethrown unchecked, so the worker stops the recording.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        // The worker's close waits for the thread, and the thread's final cleanup closes encoder
        // and files.
        if (worker != null) {
            worker.close();
        }
    }

    /** Notpfad: bricht den Quell-Encoder ab, ohne auf den Worker zu warten. */
    public void abort() {
        // Kills only the encoder; the worker and the open files are left alone.
        abortEncoder();
    }

    private void abortEncoder() {
        if (inputEncoder != null) {
            inputEncoder.abort();
        }
    }

    /**
     * Runs in the worker thread's finally block and on the constructor's failure path.
     */
    private void closeResources() {
        if (!enabled) {
            return;
        }
        // The encoder is closed before the writers, so output it still hands to the sink while
        // closing finds the input language writer open.
        if (inputEncoder != null) {
            inputEncoder.close();
        }
        if (sourceWriter != null) {
            sourceWriter.close();
        }
        for (DailyRecordingWriter w : writersByLang.values()) {
            w.close();
        }
    }
}
