/*
 * Appends raw PCM to one WAV file per calendar day in a fixed source subfolder. Each appendPcm
 * first runs rotateIfNeeded. It compares the clock's date with currentDate and, on the first write
 * or after a date change, closes the previous WavFileWriter and creates a new one in the new day
 * folder. The audio format given to the constructor is reused for every day's file. close releases
 * the open writer and logs a failure instead of throwing.
 */
package de.landarix.record;

import de.landarix.audio.WavFileWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Schreibt das Rohmikrofon als WAV-Datei je Kalendertag unter
 * {@code baseDir/<yyyyMMdd>/<sourceDirName>/source.wav}. Der Tageswechsel wird
 * wie bei {@link DailyRecordingWriter} transparent behandelt: beim ersten
 * Schreibzugriff eines neuen Tages wird die bisherige Datei geschlossen und
 * ein neuer Ordner angelegt.
 *
 * <p>Die oeffentlichen Methoden sind synchronisiert.
 */
final class DailySourceWavWriter implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(DailySourceWavWriter.class.getName());

    private static final DateTimeFormatter DATE_FOLDER_FORMAT =
            DateTimeFormatter.BASIC_ISO_DATE; // yyyyMMdd

    private static final String WAV_FILE_NAME = "source.wav";

    private final Path baseDir;
    private final String sourceDirName;
    /**
     * Sample rate, sample size and channel count are fixed at construction and passed to every
     * day's WavFileWriter.
     */
    private final int sampleRate;
    private final int bitsPerSample;
    private final int channels;
    /**
     * Zeitquelle fuer den Tagesordner - injizierbar (siehe
     * {@link DailyRecordingWriter#clock}).
     */
    private final Clock clock;

    private LocalDate currentDate;
    private WavFileWriter audioOut;

    DailySourceWavWriter(Path baseDir, String sourceDirName,
            int sampleRate, int bitsPerSample, int channels) {
        this(baseDir, sourceDirName, sampleRate, bitsPerSample, channels, Clock.systemDefaultZone());
    }

    DailySourceWavWriter(Path baseDir, String sourceDirName,
            int sampleRate, int bitsPerSample, int channels, Clock clock) {
        this.baseDir = baseDir;
        this.sourceDirName = sourceDirName;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
        this.clock = clock;
    }

    /** Haengt rohe PCM-Bytes an die WAV-Datei des aktuellen Tages an. */
    synchronized void appendPcm(byte[] pcm) throws IOException {
        rotateIfNeeded();
        // The bytes go to the WavFileWriter unchanged; no conversion happens here.
        audioOut.write(pcm);
    }

    private void rotateIfNeeded() throws IOException {
        LocalDate today = LocalDate.now(clock);
        // The same condition as in DailyRecordingWriter: rotate on the first write, after a date
        // change, or after close has cleared the writer.
        if (today.equals(currentDate) && audioOut != null) {
            return;
        }
        // The old day's writer is closed before the next one is created, so at most one WAV file
        // is open at a time.
        closeCurrent();
        Path dir = baseDir.resolve(today.format(DATE_FOLDER_FORMAT)).resolve(sourceDirName);
        Files.createDirectories(dir);
        // The new writer is created in the day folder made just before, with the stored format.
        audioOut = new WavFileWriter(dir.resolve(WAV_FILE_NAME),
                sampleRate, bitsPerSample, channels);
        // Set last, so an exception while creating the folder or writer leaves the date mismatch
        // in place and the next append retries.
        currentDate = today;
    }

    private void closeCurrent() throws IOException {
        if (audioOut != null) {
            // Nulling the field after closing makes repeated calls harmless.
            audioOut.close();
            audioOut = null;
        }
    }

    @Override
    public synchronized void close() {
        try {
            closeCurrent();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Fehler beim Schliessen der Quell-WAV-Aufzeichnung.", e);
        }
    }
}
