/*
 * Opens a microphone line in the first PCM format that the chosen or default device supports. A
 * daemon thread reads it in 100 ms chunks, copies each chunk, converts it to 16 kHz mono 16-bit
 * through PcmResampler when the native format differs, and hands it to the sink as a PcmFrame. The
 * constructor resolves the mixer, tests candidate formats via selectCaptureFormat, opens the line
 * and prepares the thread, but start() must then be called to begin reading. close() clears the
 * volatile running flag that ends the loop. The static helpers list devices, look them up by exact
 * name and size buffers from a format's frame size and rate.
 */
package de.landarix.audio;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Nimmt kontinuierlich Mikrofon-Audio auf und liefert es als fortlaufenden PCM-Strom
 * an einen beliebigen {@link Consumer} weiter.
 *
 * <p>Es gibt KEINE Aufnahme-Datei, kein Speichern auf Festplatte, kein Anhaengen an eine
 * WAV. Jeder Audiopuffer wird nur an den Consumer weitergereicht (der Consumer darf das
 * Array nur BEARBEITEN, nicht STEHENLASSEN). Diese Klasse hat keinen Weg, Audio abzulegen.
 *
 * <p>Das Aufnahmeformat wird nicht fest vorausgesetzt. Der Konstruktor testet die
 * gaengigsten PCM-Formate der Reihe nach und nimmt das erste, das das gewaehlte Geraet
 * unterstuetzt. Ist das Geraet nicht im Zielformat, wird der Ton mit
 * {@link PcmResampler} auf das einheitliche 16-kHz-mono-16-bit-Format umgerechnet, das der
 * Rest der Pipeline erwartet. Hat das Geraet dieses Format, laeuft der Pfad verlustfrei durch.
 *
 * <p>Audiogeraet: per Name waehlbar.
 */
public final class AudioCaptureService implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(AudioCaptureService.class.getName());

    /** Das einheitliche Aufnahmeformat, in dem der Rest der Pipeline arbeitet. */
    public static final AudioFormat CAPTURE_FORMAT = new AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED, 16_000f, 16, 1, 2, 16_000f, false);

    /** Chunkgroesse (in Millisekunden Anteil) → Latenz vs. Rechenaufwand. */
    private static final int CHUNK_MILLIS = 100;

    /** Gaengige PCM-Aufnahmeformate in Wunsch-Reihenfolge (16 kHz bevorzugt). */
    private static final List<AudioFormat> CANDIDATE_FORMATS = List.of(
        CAPTURE_FORMAT,                 // 16 kHz mono
        pcm(16_000f, 2),                // 16 kHz stereo
        pcm(48_000f, 1),                // 48 kHz mono
        pcm(48_000f, 2),                // 48 kHz stereo
        pcm(44_100f, 1),                // 44,1 kHz mono
        pcm(44_100f, 2)                 // 44,1 kHz stereo
    );

    private final TargetDataLine line;
    private final AudioFormat nativeFormat;
    /**
     * Null exactly when the native format matches CAPTURE_FORMAT, so captureLoop then passes
     * chunks through unchanged.
     */
    private final PcmResampler resampler;
    private final Consumer<PcmFrame> sink;
    private final Thread captureThread;
    /**
     * Volatile so that a close() on another thread is seen by captureLoop, which checks the flag
     * once per read.
     */
    private volatile boolean running;

    /**
     * @param deviceName exakter Mixer-Name (wie von {@link #listInputDevices()} geliefert)
     *                   oder {@code null}/leer fuer das Systemstandard-Mikrofon
     * @param sink       bekommt jeden 16-kHz-mono-16-bit-Audiochunk – Objekt nicht behalten!
     * @throws LineUnavailableException wenn die Aufnahmeleitung nicht geoeffnet werden kann
     */
    public AudioCaptureService(String deviceName, Consumer<PcmFrame> sink) throws LineUnavailableException {
        // A null or blank name selects the system default, represented by an empty Optional. An
        // unknown name makes findMixerInfo throw IllegalArgumentException listing the available
        // devices.
        Optional<Mixer> mixer = (deviceName == null || deviceName.isBlank())
            ? Optional.empty()
            : Optional.of(AudioSystem.getMixer(findMixerInfo(deviceName)));

        // Asks the chosen mixer, or AudioSystem when none is set, whether a capture line exists in
        // the given format. selectCaptureFormat calls this once per candidate, in list order.
        Predicate<AudioFormat> deviceSupports = format -> {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            return mixer.map(m -> m.isLineSupported(info)).orElseGet(() -> AudioSystem.isLineSupported(info));
        };

        // Throws IllegalStateException when no candidate fits, before any line is opened.
        this.nativeFormat = selectCaptureFormat(deviceSupports, CANDIDATE_FORMATS);

        DataLine.Info info = new DataLine.Info(TargetDataLine.class, nativeFormat);
        this.line = mixer.isPresent()
            ? (TargetDataLine) mixer.get().getLine(info)
            : (TargetDataLine) AudioSystem.getLine(info);
        // The line is opened here but not started, so reading begins only in start(). Its buffer
        // holds about 500 ms, e.g. 16000 bytes at 16 kHz mono or 96000 bytes at 48 kHz stereo.
        line.open(nativeFormat, bufferSizeFor(nativeFormat));

        this.resampler = nativeFormat.matches(CAPTURE_FORMAT)
                ? null
                : new PcmResampler((int) nativeFormat.getSampleRate(),
                                   nativeFormat.getChannels(),
                                   (int) CAPTURE_FORMAT.getSampleRate());

        this.sink = sink;
        // Created here but started only in start(). As a daemon thread it does not keep the JVM
        // alive.
        this.captureThread = new Thread(this::captureLoop, "audio-capture");
        this.captureThread.setDaemon(true);

        String deviceLabel = mixer.map(m -> m.getMixerInfo().getName()).orElse("(System-Standard)");
        LOG.info(() -> "Audio-Aufnahme bereit: Geraet='" + deviceLabel + "', natives Format=" + nativeFormat
                + (resampler == null
                   ? " (keine Konvertierung notwendig)."
                   : " (wird zu " + CAPTURE_FORMAT + " konvertiert)."));
    }

    /**
     * Call once after construction. A second call makes captureThread.start() throw
     * IllegalThreadStateException.
     */
    public void start() {
        running = true;
        line.start();
        captureThread.start();
    }

    private void captureLoop() {
        // At 48 kHz stereo this is 4 * 48000 * 100 / 1000 = 19200 bytes per read.
        int nativeChunkBytes = bytesFor(nativeFormat, CHUNK_MILLIS);
        byte[] buffer = new byte[nativeChunkBytes];
        while (running) {
            int read = line.read(buffer, 0, buffer.length);
            // A read that yields no bytes is skipped, and the loop checks running again.
            if (read <= 0) continue;
            // Kopie an den Consumer geben: der darf das Array bearbeiten, behalten darf er es nicht.
            byte[] nativeChunk = (read == buffer.length) ? buffer.clone() : Arrays.copyOf(buffer, read);
            // Auf das einheitliche 16-kHz-mono-Format bringen (bei Bedarf), dann weiterreichen.
            byte[] pcm16kMono = (resampler == null) ? nativeChunk : resampler.convert(nativeChunk);
            // Each frame is stamped with the time it is handed on after the read, not with the
            // time of its first sample.
            try {
                sink.accept(new PcmFrame(pcm16kMono, Instant.now()));
            } catch (RuntimeException e) {
                // Ein Fehler im Verarbeiter darf die Aufnahme nicht stillschweigend toeten.
                LOG.log(Level.WARNING, "Fehler im Audio-Sink, Aufnahme laeuft weiter.", e);
            }
        }
    }

    @Override
    public void close() {
        // The flag is cleared first so the loop exits after its current read. The line is then
        // stopped and closed, and the thread is interrupted and awaited for at most 2 seconds, so
        // close() returns even if the loop is still busy.
        running = false;
        line.stop();
        line.close();
        captureThread.interrupt();
        try { captureThread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Listet alle verfuegbaren Aufnahmegeraete. */
    public static List<String> listInputDevices() {
        // Keeps only mixers offering at least one target (capture) line, so pure output devices
        // are left out.
        List<String> names = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            if (mixer.getTargetLineInfo().length > 0) names.add(info.getName());
        }
        return names;
    }

    /**
     * Waehlt aus einer geordneten Formatliste das erste, das {@code deviceSupports} akzeptiert.
     *
     * @param deviceSupports prueft, ob das Geraet ein Format aufnehmen kann
     * @param candidates     Formate in Wunsch-Reihenfolge
     * @return das erste passende Format
     * @throws IllegalStateException wenn KEINES passt – mit Liste der probierten Formate
     *                               und der verfuegbaren Geraete
     */
    static AudioFormat selectCaptureFormat(Predicate<AudioFormat> deviceSupports, List<AudioFormat> candidates) {
        // Order decides the result. With CANDIDATE_FORMATS, 16 kHz mono wins whenever the device
        // supports it, which lets captureLoop skip conversion.
        for (AudioFormat candidate : candidates) {
            if (deviceSupports.test(candidate)) return candidate;
        }
        throw new IllegalStateException("Kein unterstuetztes Aufnahmeformat gefunden. Probiert: "
            + candidates + ". Verfuegbare Geraete: " + listInputDevices());
    }

    /**
     * Matches the exact, case-sensitive name. When names repeat, the first mixer with that name
     * wins.
     */
    private static Mixer.Info findMixerInfo(String deviceName) {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equals(deviceName)) return info;
        }
        throw new IllegalArgumentException("Kein Audiogeraet mit Namen '" + deviceName
            + "' gefunden. Verfuegbare Geraete: " + listInputDevices());
    }

    private static AudioFormat pcm(float sampleRate, int channels) {
        // 16-bit, signed, little-endian, channels * 2 Byte pro Rahmen.
        int frameSize = channels * 2;
        // Frame rate equals sample rate, as for all uncompressed PCM. For example, pcm(48000, 2)
        // gives 4-byte frames.
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, 16, channels, frameSize, sampleRate, false);
    }

    private static int bytesFor(AudioFormat format, int millis) {
        // Computes frame size * sample rate * millis / 1000, truncated to int. For example, 2 *
        // 16000 * 100 / 1000 = 3200 bytes.
        return (int) (format.getFrameSize() * format.getSampleRate() * millis / 1000f);
    }

    private static int bufferSizeFor(AudioFormat format) {
        // Leitungspuffer fuer ~500 ms Audio.
        return bytesFor(format, 500);
    }
}
