/*
 * Appends one language's MP3 bytes and timestamped transcript lines to files kept per calendar
 * day. Every append first calls rotateIfNeeded. It compares the clock's date with currentDate and,
 * on the first write or after a date change, closes both streams and opens append-mode files in
 * the new day folder. The two streams share currentDate and are always opened and closed together
 * while the object's lock is held. close releases both and logs a failure instead of throwing.
 */
package de.landarix.record;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Schreibt fuer <em>eine</em> Sprache je Kalendertag zwei Dateien unter
 * {@code baseDir/<yyyyMMdd>/<lang>/}: {@code audio.mp3} (konkatenierte
 * MP3-Frames) und {@code transcript.txt} (eine Zeile {@code HH:mm:ss Text}
 * je Transkript). Beim Tageswechsel werden die Streams transparent
 * in den neuen Ordner umgeleitet.
 *
 * <p>Die oeffentlichen Methoden sind synchronisiert, der Tageswechsel kann
 * daher nicht mit parallelen Schreibzugriffen kollidieren.
 */
final class DailyRecordingWriter implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(DailyRecordingWriter.class.getName());

    /**
     * BASIC_ISO_DATE yields an eight-digit folder name with no separators.
     */
    private static final DateTimeFormatter DATE_FOLDER_FORMAT =
            DateTimeFormatter.BASIC_ISO_DATE; // yyyyMMdd
    private static final DateTimeFormatter TIME_PREFIX_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Path baseDir;
    private final String lang;
    /**
     * Zeitquelle fuer Tagesordner UND die {@code HH:mm:ss}-Praefixe im
     * Transkript. Injizierbar, damit ein Tageswechsel ohne echte
     * Systemzeit nachstellbar ist.
     */
    private final Clock clock;

    /**
     * Stays null until the first write; together with the null streams it forces the first call to
     * open files.
     */
    private LocalDate currentDate;
    private OutputStream audioOut;
    private BufferedWriter transcriptOut;

    DailyRecordingWriter(Path baseDir, String lang) {
        this(baseDir, lang, Clock.systemDefaultZone());
    }

    DailyRecordingWriter(Path baseDir, String lang, Clock clock) {
        this.baseDir = baseDir;
        this.lang = lang;
        this.clock = clock;
    }

    /** Haengt eine MP3-Frame-Folge an die Audio-Datei des aktuellen Tages an. */
    synchronized void appendAudio(byte[] mp3Bytes) throws IOException {
        rotateIfNeeded();
        audioOut.write(mp3Bytes);
        // Each chunk is flushed at once, so the file on disk holds everything written so far even
        // without a later close.
        audioOut.flush();
    }

    /** Haengt ein Transkript mit Uhrzeit-Praefix an die Textdatei an. */
    synchronized void appendTranscript(String text) throws IOException {
        rotateIfNeeded();
        // The time comes from the injected clock, so a line reads like 14:05:09 followed by a
        // space and the text.
        transcriptOut.write(TIME_PREFIX_FORMAT.format(LocalTime.now(clock)));
        transcriptOut.write(' ');
        transcriptOut.write(text);
        transcriptOut.newLine();
        transcriptOut.flush();
    }

    private void rotateIfNeeded() throws IOException {
        LocalDate today = LocalDate.now(clock);
        // Rotation happens only when the date differs or no stream is open; the null check also
        // reopens the files if a write comes after close.
        if (today.equals(currentDate) && audioOut != null) {
            return;
        }
        // The previous day's streams are closed first. For example, if the last write was on day D
        // and the next arrives on D+1, D's files are finished and D+1's folder is opened.
        closeCurrent();
        Path dir = baseDir.resolve(today.format(DATE_FOLDER_FORMAT)).resolve(lang);
        // createDirectories does not fail on an existing folder, so reopening on the same day
        // reuses it.
        Files.createDirectories(dir);
        // CREATE with APPEND keeps bytes already written that day, e.g. from an earlier run,
        // instead of truncating them.
        audioOut = Files.newOutputStream(dir.resolve("audio.mp3"),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        transcriptOut = Files.newBufferedWriter(dir.resolve("transcript.txt"),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // currentDate is set only after both streams are open; if opening throws, the next call
        // still sees a mismatch and tries again.
        currentDate = today;
    }

    /**
     * Each field is nulled after closing, so calling this again does nothing.
     */
    private void closeCurrent() throws IOException {
        if (audioOut != null) {
            audioOut.close();
            audioOut = null;
        }
        if (transcriptOut != null) {
            transcriptOut.close();
            transcriptOut = null;
        }
    }

    @Override
    public synchronized void close() {
        try {
            closeCurrent();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Fehler beim Schliessen der Aufzeichnungsdateien fuer '"
                    + lang + "'.", e);
        }
    }
}
