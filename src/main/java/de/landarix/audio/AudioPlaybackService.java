/*
 * Picks the first 16-bit PCM output format the chosen or default device supports, trying 24, 48,
 * 44.1 and 16 kHz, and mono before stereo at each rate, then opens and starts a line. write() only
 * offers 24 kHz mono blocks to a bounded queue of 200 and counts a drop whenever the queue is
 * full. A daemon writer thread polls the queue, converts each block with convert() to the device
 * rate and channel count by linear interpolation, and writes the result to the line. close() stops
 * the thread first and then stops, flushes and closes the line.
 */
package de.landarix.audio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Spielt 24-kHz-mono-PCM ueber einen gewaehlten Server-Lautsprecher ab
 * (= genau das gewaehlte Geraet, sonst das Systemstandard).
 *
 * <p>Welches Format das Ausgabegeraet annimmt, ist geraeteabhaengig –
 * Rate und Kanaele werden deshalb abgestimmt und der Ton umgerechnet, statt ein fixes Format
 * zu erzwingen.
 *
 * <p>Arbeitet wie {@link AudioCaptureService} asynchron: Aufrufer legen nur Bloecke in eine
 * Warteschlange, die ein eigener Thread ans Ausgabegeraet schreibt. So haelt eine langsame
 * Endstufe den Aufrufer nicht auf, und bei Stau wird ein Block verworfen statt zu blockieren.
 */
public final class AudioPlaybackService implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(AudioPlaybackService.class.getName());

    /** Quellformat der Bloecke (24 kHz mono 16-bit). */
    public static final int SOURCE_SAMPLE_RATE = 24_000;

    /** Bevorzugte Ausgabefrequenzen: erst die Quellrate, dann die haeufigen Alternativen. */
    private static final float[] CANDIDATE_RATES = {SOURCE_SAMPLE_RATE, 48_000f, 44_100f, 16_000f};
    private static final int[] CANDIDATE_CHANNELS = {1, 2};
    /** Max. anstehende Bloecke, bevor bei Stau verworfen wird. */
    private static final int QUEUE_CAPACITY = 200;

    private final String deviceLabel;
    private final SourceDataLine line;
    private final AudioFormat format;
    private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final Thread writer;
    /**
     * Atomic so callers of write() can increment the count while droppedChunks() reads it from
     * other threads.
     */
    private final AtomicLong droppedChunks = new AtomicLong();
    /**
     * Starts true because the writer thread runs from the constructor on. It is volatile so that
     * close() is seen by both write() and writeLoop().
     */
    private volatile boolean running = true;

    /**
     * @param deviceName Name des Ausgabegeraets, oder {@code null}/leer fuer das Standardgeraet
     * @throws LineUnavailableException wenn die Ausgabeleitung nicht geoeffnet werden kann
     */
    public AudioPlaybackService(String deviceName, String threadName) throws LineUnavailableException {
        Mixer mixer = null;
        // An unknown name throws IllegalArgumentException, listing the output devices found.
        if (deviceName != null && !deviceName.isBlank()) mixer = AudioSystem.getMixer(findMixerInfo(deviceName));
        this.deviceLabel = (mixer == null) ? "(System-Standard)" : deviceName;

        // Rates form the outer loop. A device offering 24 kHz stereo and 48 kHz mono therefore
        // gets 24 kHz stereo.
        AudioFormat chosen = null;
        for (float rate : CANDIDATE_RATES) {
            for (int channels : CANDIDATE_CHANNELS) {
                AudioFormat candidate = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, channels * 2, rate, false);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, candidate);
                boolean supported = (mixer == null) ? AudioSystem.isLineSupported(info) : mixer.isLineSupported(info);
                if (supported) { chosen = candidate; break; }
            }
            if (chosen != null) break;
        }
        if (chosen == null) {
            throw new IllegalStateException("Ausgabegeraet '" + deviceLabel + "' unterstuetzt kein 16-bit-PCM-Format.");
        }
        this.format = chosen;

        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        this.line = (mixer == null) ? (SourceDataLine) AudioSystem.getLine(info) : (SourceDataLine) mixer.getLine(info);
        // For example, 24000 * 2 * 0.3 = 14400 bytes at 24 kHz mono.
        int bufferBytes = (int) (format.getSampleRate() * format.getFrameSize() * 0.3); // ~300 ms
        line.open(format, bufferBytes);
        line.start();

        // The line is already started, so the thread can write as soon as it runs.
        this.writer = new Thread(this::writeLoop, threadName);
        writer.setDaemon(true);
        writer.start();
        LOG.info(() -> "Server-Tonausgabe bereit: Geraet='" + deviceLabel + "', Format=" + format);
    }

    /** Legt einen Block (24-kHz mono 16-bit) zur Wiedergabe in die Warteschlange. */
    public void write(byte[] pcm24kMono) {
        // Null, empty or one-byte blocks are ignored, as is anything after close(). This also
        // guarantees that convert() sees at least one sample. The array itself is queued, not a
        // copy.
        if (!running || pcm24kMono == null || pcm24kMono.length < 2) return;
        if (!queue.offer(pcm24kMono)) {
            long dropped = droppedChunks.incrementAndGet();
            // Logs on the 1st, 51st, 101st and later drops, so a lasting backlog is reported
            // without one warning per block.
            if (dropped % 50 == 1) {
                LOG.warning(() -> "Server-Tonausgabe '" + deviceLabel + "' kommt nicht nach - " + dropped + " Bloecke verworfen.");
            }
        }
    }

    private void writeLoop() {
        while (running) {
            try {
                // The timed poll makes the loop recheck running at least every 500 ms, even when
                // no block arrives.
                byte[] chunk = queue.poll(500, TimeUnit.MILLISECONDS);
                if (chunk == null) continue;
                byte[] out = convert(chunk, SOURCE_SAMPLE_RATE, (int) format.getSampleRate(), format.getChannels());
                line.write(out, 0, out.length);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Fehler bei der Server-Tonausgabe '" + deviceLabel + "'", e);
            }
        }
    }

    /**
     * Rechnet einen Mono-16-bit-Block von {@code fromRate} Hz auf {@code toRate} Hz um und
     * vervielfacht auf {@code channels} Kanaele (lineare Interpolation; bei passendem Format
     * unveraendert durch).
     */
    static byte[] convert(byte[] mono, int fromRate, int toRate, int channels) {
        // A trailing odd byte belongs to no sample and is dropped.
        int inSamples = mono.length / 2;
        // At the same rate and mono there is nothing to convert, so the input itself is returned,
        // or a copy trimmed to whole samples.
        if (fromRate == toRate && channels == 1) return inSamples * 2 == mono.length ? mono : Arrays.copyOf(mono, inSamples * 2);
        // For example, 480 samples going from 24 kHz to 48 kHz give 480 * 48000 / 24000 = 960
        // samples. The long product keeps large blocks from overflowing int.
        int outSamples = (int) ((long) inSamples * toRate / fromRate);
        byte[] out = new byte[outSamples * 2 * channels];
        for (int i = 0; i < outSamples; i++) {
            // Input position of output sample i. From 24 kHz to 48 kHz, i = 1 maps to 0.5, halfway
            // between samples 0 and 1.
            double pos = (double) i * fromRate / toRate;
            int idx = (int) pos;
            double frac = pos - idx;
            // Both indices are clamped to the last sample, so the tail repeats it instead of
            // reading past the end.
            int a = sample(mono, Math.min(idx, inSamples - 1));
            int b = sample(mono, Math.min(idx + 1, inSamples - 1));
            // The interpolated value lies between a and b, so it fits 16 bits. Every channel
            // receives the same value, low byte first.
            int value = (int) Math.round(a + (b - a) * frac);
            for (int c = 0; c < channels; c++) {
                int o = (i * channels + c) * 2;
                out[o] = (byte) value;
                out[o + 1] = (byte) (value >> 8);
            }
        }
        return out;
    }

    private static int sample(byte[] pcm, int index) {
        // Little-endian: the low byte is masked to 0..255, the high byte keeps its sign, and the
        // short cast yields -32768..32767.
        return (short) (pcm[index * 2] & 0xFF | (pcm[index * 2 + 1] << 8));
    }

    /** Gewaehlter Geraetename (oder den Standardgeraet-Hinweis). */
    public String deviceLabel() { return deviceLabel; }

    /** Anzahl wegen Stau verworfener Bloecke (fuer Diagnose). */
    public long droppedChunks() { return droppedChunks.get(); }

    @Override
    public void close() {
        // The writer is stopped and awaited for up to 1 second before the line is touched. flush()
        // then discards audio still in the line buffer, and blocks left in the queue are not
        // played.
        running = false;
        writer.interrupt();
        try { writer.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        line.stop();
        line.flush();
        line.close();
    }

    /** Listet alle verfuegbaren Ausgabegeraete. */
    public static List<String> listOutputDevices() {
        List<String> names = new ArrayList<>();
        Line.Info lineInfo = new Line.Info(SourceDataLine.class);
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            try {
                // An info without a format accepts any playback line, whatever formats the mixer
                // supports.
                if (AudioSystem.getMixer(info).isLineSupported(lineInfo)) names.add(info.getName());
            } catch (RuntimeException ignored) {
                // defektes Geraet – nicht anbieten.
            }
        }
        return names;
    }

    /**
     * Matches the exact, case-sensitive name. When names repeat, the first mixer with that name
     * wins.
     */
    private static Mixer.Info findMixerInfo(String deviceName) {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equals(deviceName)) return info;
        }
        throw new IllegalArgumentException("Kein Ausgabegeraet mit Namen '" + deviceName
            + "' gefunden. Verfuegbar: " + listOutputDevices());
    }
}
