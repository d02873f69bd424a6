/*
 * Translation sessions against the provider stand-in (stubs/), built the way BeamerPocRunner builds
 * them: AppConfig with the stand-in's endpoints, TranslationSessionFactory, and for the dictionary
 * HotwordDictionary with the HotwordFileWatcher renewing Qwen sessions.
 */
package de.landarix.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landarix.RunningServer;
import de.landarix.audio.PcmFrame;
import de.landarix.config.AppConfig;
import de.landarix.config.HotwordDictionary;
import de.landarix.config.HotwordFileWatcher;
import de.landarix.stubs.ProviderStandIn;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ProviderSessionTest {

    private static final String GEMINI_KEY = "gemini-test-key";
    private static final String QWEN_KEY = "qwen-test-key";

    @TempDir
    Path dir;

    private ProviderStandIn standIn;
    private ResilientTranslationSession session;
    private final AtomicLong audioBytes = new AtomicLong();
    /**
     * Transcript callbacks add to this list while the test thread iterates and streams over it,
     * and a copy-on-write list never throws ConcurrentModificationException during that iteration.
     */
    private final List<TranscriptEvent> events = new CopyOnWriteArrayList<>();

    @AfterEach
    void tearDown() {
        if (session != null) {
            session.close();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    /** 1.5 s input in 100 ms frames: 24 kHz audio back, one turn per second and one at the end. */
    @ParameterizedTest
    @CsvSource({"en, gemini, 'en 1: -9 dB'", "fr, qwen, 'fr 1: -9 dB (1 Begriffe: Dezibel)'"})
    void sessionDeliversAudioAndBothTranscripts(String lang, String provider, String firstOutput)
            throws Exception {
        // Written before open(), which loads the dictionary from this path. Only fr has a phrase,
        // so only the Qwen row expects "(1 Begriffe: Dezibel)".
        Files.writeString(dir.resolve("hotwords.yaml"), "fr:\n  Dezibel: decibels\n");
        open(0, GEMINI_KEY, QWEN_KEY, lang);
        session.start().get(10, TimeUnit.SECONDS);
        submitTone(15);
        session.signalAudioStreamEnd();

        await(() -> finals(TranscriptEvent.Source.OUTPUT) == 2 && finals(TranscriptEvent.Source.INPUT) == 2);
        // 15 frames × 3200 bytes = 48 000 input bytes, resampled to 24 kHz: 48 000 × 3/2 = 72 000
        // bytes.
        await(() -> audioBytes.get() == 15 * 3200 * 3 / 2);
        assertEquals(List.of("Sekunde 1: Pegel -9 dB", "Sekunde 2: Pegel -9 dB"), texts(TranscriptEvent.Source.INPUT));
        // The tone is constant, so the half-second second turn has the same level as the first and
        // only the turn number changes.
        assertEquals(List.of(firstOutput, firstOutput.replace(" 1: ", " 2: ")), texts(TranscriptEvent.Source.OUTPUT));
        // Input transcripts carry the source language de, and output transcripts carry the target
        // language under test.
        assertTrue(events.stream().allMatch(e -> e.lang().equals(
                e.source() == TranscriptEvent.Source.INPUT ? "de" : lang)), events::toString);
        // A single connection shows that no reconnect or renewal happened during the run.
        assertEquals(1, standIn.connections(provider));
    }

    /** goAway: the session opens a successor, switches over and keeps translating. */
    @Test
    void goAwayLeadsToSuccessorWithoutLosingTheSession() throws Exception {
        open(2, GEMINI_KEY, QWEN_KEY, "en");
        session.start().get(10, TimeUnit.SECONDS);
        submitTone(40, 100);
        await(() -> session.stats().preOpenHandoffs() >= 1);
        submitTone(10, 100);

        ResilientTranslationSession.SessionStats stats = session.stats();
        // The goAway must be handled as a planned handoff: a second gemini connection, state still
        // CONNECTED, no dropped frames and no unplanned reconnect counted.
        assertTrue(standIn.connections("gemini") >= 2, "Verbindungen: " + standIn.connections("gemini"));
        assertEquals(ResilientTranslationSession.ConnectionState.CONNECTED, stats.connectionState());
        assertEquals(0, stats.framesDropped());
        assertEquals(0, stats.unplannedReconnects());
        // All 50 frames must come back, 3200 × 3/2 = 4800 bytes each.
        await(() -> audioBytes.get() == 50 * 4800L);
    }

    /** The provider goes away mid-session: the state reports the reconnect, not CONNECTED. */
    @Test
    void lostConnectionIsReportedAsReconnecting() throws Exception {
        open(0, GEMINI_KEY, QWEN_KEY, "en");
        session.start().get(10, TimeUnit.SECONDS);
        standIn.close();
        await(() -> session.stats().connectionState() == ResilientTranslationSession.ConnectionState.RECONNECTING);
    }

    /** A changed hotwords file renews the Qwen session, which then works with the new phrases. */
    @Test
    void changedHotwordsRenewQwenSessionWithNewPhrases() throws Exception {
        Path hotwords = dir.resolve("hotwords.yaml");
        Files.writeString(hotwords, "fr:\n  Dezibel: decibels\n");
        HotwordDictionary dictionary = open(0, GEMINI_KEY, QWEN_KEY, "fr");
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            // The watcher runs on its own executor and renews the session when the file changes.
            // The await below waits for that renewal, counted as a pre-open handoff, before any
            // audio is sent.
            new HotwordFileWatcher(hotwords, dictionary, changed -> session.renewConnection("Woerterbuch geaendert"))
                    .scheduleOn(executor);
            session.start().get(10, TimeUnit.SECONDS);
            Files.writeString(hotwords, "fr:\n  Dezibel: decibels\n  Pegel: niveau\n");
            await(() -> session.stats().preOpenHandoffs() == 1);
            submitTone(10);
            await(() -> finals(TranscriptEvent.Source.OUTPUT) == 1);
        } finally {
            executor.shutdownNow();
        }
        // Two qwen connections: the first comes from start() and the second from the renewal.
        assertEquals(2, standIn.connections("qwen"));
        String output = texts(TranscriptEvent.Source.OUTPUT).get(0);
        assertTrue(output.startsWith("fr 1: -9 dB (2 Begriffe: ") && output.contains("Pegel"), output);
    }

    /** A key the provider does not know fails the connection setup with the provider's message. */
    @ParameterizedTest
    @CsvSource({"en, API key not valid", "fr, Invalid API-key provided"})
    void unknownKeyFailsTheStart(String lang, String message) throws Exception {
        // Both keys are wrong. en goes to Gemini and fr to Qwen through providerByLanguage, so
        // each row expects that provider's own rejection text.
        open(0, "wrong", "wrong", lang);
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> session.start().get(10, TimeUnit.SECONDS));
        // String.valueOf turns a null message into "null", so the check fails and shows the cause
        // instead of throwing a NullPointerException.
        assertTrue(String.valueOf(e.getCause().getMessage()).contains(message), e.getCause().toString());
        assertTrue(session.stats().lastProblem().contains(message), session.stats().lastProblem());
    }

    /** Unreachable endpoint: the start fails instead of waiting forever. */
    @Test
    void unreachableEndpointFailsTheStart() throws Exception {
        open(0, GEMINI_KEY, QWEN_KEY, "en");
        standIn.close();
        assertThrows(ExecutionException.class, () -> session.start().get(10, TimeUnit.SECONDS));
        // After the failed start the state is still CONNECTING.
        assertEquals(ResilientTranslationSession.ConnectionState.CONNECTING, session.stats().connectionState());
    }

    private HotwordDictionary open(int goAwayAfter, String geminiKey, String qwenKey, String lang)
            throws Exception {
        standIn = ProviderStandIn.start(RunningServer.freePort(), Set.of(GEMINI_KEY, QWEN_KEY), "9.9.9", goAwayAfter);
        // %4$d refers to the fourth format argument, which is the same port as the third.
        String yaml = """
                geminiApiKey: %s
                qwenApiKey: %s
                targetLanguages: [en, fr]
                translation:
                  providerByLanguage: {fr: qwen}
                  gemini: {endpoint: "ws://localhost:%d/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"}
                  qwen: {endpoint: "ws://localhost:%4$d/api-ws/v1/realtime"}
                """.formatted(geminiKey, qwenKey, standIn.port(), standIn.port());
        AppConfig config = AppConfig.load(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
        HotwordDictionary dictionary = HotwordDictionary.load(dir.resolve("hotwords.yaml"));
        session = new TranslationSessionFactory(config, dictionary, null).create(lang);
        session.onAudio(pcm -> audioBytes.addAndGet(pcm.length));
        session.onTranscript(events::add);
        return dictionary;
    }

    private void submitTone(int frames) throws InterruptedException {
        // Frames go out back to back with no pause.
        submitTone(frames, 0);
    }

    /** 100 ms frames of a 440 Hz sine at half full scale (RMS -9 dBFS). */
    private void submitTone(int frames, long pauseMillis) throws InterruptedException {
        for (int f = 0; f < frames; f++) {
            // 1600 samples × 2 bytes = 3200 bytes, which is 100 ms at 16 kHz.
            ByteBuffer frame = ByteBuffer.allocate(3200).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 1600; i++) {
                frame.putShort((short) Math.round(16384 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
            }
            session.submit(new PcmFrame(frame.array(), Instant.now()));
            Thread.sleep(pauseMillis);
        }
    }

    /** Texts of one side, joined per turn (pieces up to the final event). */
    private List<String> texts(TranscriptEvent.Source source) {
        // Pieces are joined until a final event, which adds its own text and closes the turn.
        // Pieces after the last final are not returned.
        List<String> turns = new ArrayList<>();
        StringBuilder turn = new StringBuilder();
        for (TranscriptEvent e : events) {
            if (e.source() == source) {
                turn.append(e.text());
                if (e.isFinal()) {
                    turns.add(turn.toString());
                    turn.setLength(0);
                }
            }
        }
        return turns;
    }

    private long finals(TranscriptEvent.Source source) {
        return events.stream().filter(e -> e.source() == source && e.isFinal()).count();
    }

    /**
     * Polls every 50 ms for up to 15 s and throws an AssertionError when the deadline passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Bedingung nicht erfuellt");
            }
            Thread.sleep(50);
        }
    }
}
