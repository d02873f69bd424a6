/*
 * The whole chain as a user runs it: the audio stand-in (stubs/audio/start.sh, PulseAudio null
 * sinks) plays a WAV file into the capture input, BeamerPocRunner runs in its own JVM against the
 * provider stand-in, and the test listens like phones and the beamer do. Needs PulseAudio, ALSA's
 * pulse plugin and ffmpeg (.ci/run installs them); without PulseAudio the test is skipped.
 */
package de.landarix.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.landarix.RunningServer;
import de.landarix.stubs.ProviderStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranslationChainTest {

    @TempDir
    Path dir;

    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Every response body opened by receive(). They are kept so the test can close them all and
     * stop the background readers.
     */
    private final List<InputStream> streams = new CopyOnWriteArrayList<>();

    @Test
    void capturedInputBecomesMp3CaptionsAndTheDaysRecording() throws Exception {
        // The test is skipped unless a pulseaudio executable lies in a PATH directory.
        assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(p -> Files.isExecutable(Path.of(p, "pulseaudio"))), "PulseAudio fehlt (.ci/run installiert es)");
        Path wav = dir.resolve("tone.wav");
        writeTone(wav);
        // start.sh gets a working folder and the WAV file. Its merged stdout and stderr are read
        // below to wait until it is ready.
        Process audio = new ProcessBuilder("bash", "stubs/audio/start.sh", dir.resolve("audio").toString(),
                wav.toString()).redirectErrorStream(true).start();
        try (ProviderStandIn standIn = ProviderStandIn.start(RunningServer.freePort(),
                Set.of("gemini-key", "qwen-key"), "9.9.9", 0)) {
            // Blocks on the script's first 22 bytes, so the server starts only after the script
            // reports ready.
            assertTrue(new String(audio.getInputStream().readNBytes(22)).startsWith("Audio-Stand-in bereit"));
            int port = RunningServer.freePort();
            // en maps the caption "dB" to "decibels", which is checked in the day's transcript at
            // the end. fr has one phrase, expected as "(1 Begriffe: Pegel)" in the fr captions.
            Files.writeString(dir.resolve("hotwords.yaml"), "en:\n  Dezibel: {target: decibels, fix: [dB]}\nfr:\n  Pegel: niveau\n");
            Files.writeString(dir.resolve("config.yaml"), """
                    geminiApiKey: gemini-key
                    qwenApiKey: qwen-key
                    sourceLanguage: de
                    targetLanguages: [en, fr]
                    httpPort: %d
                    recordingMinFreeSpaceMb: 1
                    controlPin: "123456"
                    updateCheckUrl: "http://localhost:%d/version.json"
                    translation:
                      providerByLanguage: {fr: qwen}
                      gemini: {endpoint: "ws://localhost:%2$d/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"}
                      qwen: {endpoint: "ws://localhost:%2$d/api-ws/v1/realtime"}
                    """.formatted(port, standIn.port()));
            // The server runs in its own JVM with HOME set to audio/home in the folder given to
            // start.sh. awaitOutput waits up to 60 s for the ready line before any request is
            // made.
            RunningServer server = RunningServer.launch(Map.of("HOME", dir.resolve("audio/home").toString()),
                    dir.resolve("config.yaml").toString()).awaitOutput(RunningServer.READY_LINE, Duration.ofSeconds(60));
            try {
                String base = "http://localhost:" + port;
                // Each receive() starts reading at once, so all six streams are open while the
                // checks below poll.
                ByteArrayOutputStream en = receive(base + "/audio/en");
                ByteArrayOutputStream fr = receive(base + "/audio/fr");
                ByteArrayOutputStream captionsEn = receive(base + "/captions/en");
                ByteArrayOutputStream captionsFr = receive(base + "/captions/fr");
                ByteArrayOutputStream captionsDe = receive(base + "/captions/de");
                ByteArrayOutputStream control = receive(base + "/control/state");
                // The server sends MP3 in 32 KiB pieces (4 s); the first piece may hold only silence.
                Map<String, BooleanSupplier> checks = Map.of(
                        "MP3 en", () -> en.size() > 65_000,
                        "MP3 fr", () -> fr.size() > 65_000,
                        "OUTPUT en", () -> has(captionsEn, "\"text\":\"en [^\"]+\",\"isFinal\":false,\"source\":\"OUTPUT\""),
                        "OUTPUT fr", () -> has(captionsFr, "\\(1 Begriffe: Pegel\\)\",\"isFinal\":false,\"source\":\"OUTPUT\""),
                        "INPUT de", () -> has(captionsDe, "\"text\":\"Sekunde [^\"]+\",\"isFinal\":false,\"source\":\"INPUT\""),
                        "UPDATE", () -> has(control, "\"latest\":\"9.9.9\",\"updateAvailable\":true"));
                // Polls every 200 ms for up to 30 s until all checks hold. More than 65 000 bytes
                // needs at least two 32 KiB pieces (65 536 bytes), so at least one piece after a
                // possibly silent first one.
                long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
                while (!checks.values().stream().allMatch(BooleanSupplier::getAsBoolean) && System.nanoTime() < deadline) {
                    Thread.sleep(200);
                }
                // Closing the bodies ends the readers' transferTo, so the buffers stop growing
                // before they are asserted on. The checks then run again as assertions, and a
                // failure names the failing check.
                for (InputStream stream : streams) {
                    stream.close();
                }
                checks.forEach((name, check) -> assertTrue(check.getAsBoolean(), name));
                // The tone's level (-9 dBFS) comes back in the loudest half second of each stream.
                assertEquals(-9, loudestLevelDb(en.toByteArray()), 2);
                assertEquals(-9, loudestLevelDb(fr.toByteArray()), 2);
            } finally {
                // Closed in finally, and only after the close is the server's full output and the
                // day's recording examined.
                server.close();
            }
            // The output must hold a line for en and later one for fr, each with a frame count
            // starting with a non-zero digit.
            assertTrue(server.output().matches("(?s).*\\nen +frames=[1-9].*\\nfr +frames=[1-9].*"), server::output);
            // The day folder is named yyyyMMdd (BASIC_ISO_DATE) after today's date.
            Path day = dir.resolve("recordings").resolve(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
            String transcript = Files.readString(day.resolve("en/transcript.txt"));
            // The caption fix must also reach the recording: "decibels" appears and no " dB" is
            // left.
            assertTrue(transcript.contains(" decibels") && !transcript.contains(" dB"), transcript);
            assertTrue(Files.size(day.resolve("en/audio.mp3")) > 0 && Files.size(day.resolve("fr/audio.mp3")) > 0);
            // More than 16 000 bytes means over 8000 samples, which is more than half a second of
            // 16 kHz 16-bit source audio.
            assertTrue(Files.size(day.resolve("source/source.wav")) > 16_000);
        } finally {
            // The audio script is stopped even when an assertion fails, and waitFor lets it exit
            // before the temporary folder is removed.
            audio.destroy();
            audio.waitFor();
        }
    }

    /** Reads the response body in the background; SSE streams get their Accept header. */
    private ByteArrayOutputStream receive(String url) {
        // Audio streams ask for any type, and the others ask for text/event-stream. Any
        // IOException, including the one from closing the body, just ends the reader and keeps
        // what was received. ByteArrayOutputStream's methods are synchronized, so the test thread
        // can call size() and toString() while this thread writes.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread.ofVirtual().start(() -> {
            try {
                InputStream body = http.send(HttpRequest.newBuilder(URI.create(url)).header("Accept",
                        url.contains("/audio/") ? "*/*" : "text/event-stream").build(),
                        HttpResponse.BodyHandlers.ofInputStream()).body();
                streams.add(body);
                body.transferTo(received);
            } catch (IOException | InterruptedException e) {
                // Strom beendet
            }
        });
        return received;
    }

    private static boolean has(ByteArrayOutputStream received, String regex) {
        // toString() decodes with the platform default charset, and find() matches anywhere in
        // what has arrived so far.
        return Pattern.compile(regex).matcher(received.toString()).find();
    }

    /** RMS level of the loudest half second of the MP3 as ffmpeg decodes it (24 kHz), in dBFS. */
    private static double loudestLevelDb(byte[] mp3) throws Exception {
        // Decodes MP3 from stdin to mono s16le on stdout. The MP3 is written from another thread
        // so that ffmpeg's full output pipe cannot stall both sides while this thread is still
        // writing.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "quiet", "-i", "pipe:0", "-f", "s16le", "-ac", "1",
                "pipe:1").start();
        Thread.ofVirtual().start(() -> {
            try (var in = ffmpeg.getOutputStream()) {
                in.write(mp3);
            } catch (IOException ignored) {
                // ffmpeg hat genug gelesen
            }
        });
        ByteBuffer pcm = ByteBuffer.wrap(ffmpeg.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        ffmpeg.waitFor();
        double loudest = 0;
        // Windows of 24 000 bytes are 12 000 samples, half a second at 24 kHz, and a trailing
        // partial window is ignored. For a sine with peak 16384 the mean square is 16384²/2, and
        // 10·log10(16384²/2 / 32768²) = 10·log10(0.125) ≈ -9.03 dB.
        for (int start = 0; start + 24_000 <= pcm.capacity(); start += 24_000) {
            double sum = 0;
            for (int i = start; i < start + 24_000; i += 2) {
                sum += Math.pow(pcm.getShort(i), 2);
            }
            loudest = Math.max(loudest, sum / 12_000);
        }
        return 10 * Math.log10(loudest / (32768.0 * 32768.0));
    }

    /** One second of 440 Hz at half full scale, 16 kHz mono; start.sh plays it in a loop. */
    private static void writeTone(Path wav) throws IOException {
        // 16 000 samples of 2 bytes are exactly one second at 16 kHz and hold 440 whole cycles, so
        // looping the file plays a seamless tone.
        ByteBuffer pcm = ByteBuffer.allocate(32_000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16_000; i++) {
            pcm.putShort((short) Math.round(16384 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
        }
        // 16 kHz, 16-bit, mono, signed and little-endian, which matches the buffer's byte order.
        // The frame length of 16 000 covers the whole buffer.
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, 16_000),
                AudioFileFormat.Type.WAVE, wav.toFile());
    }
}
