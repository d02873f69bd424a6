/*
 * The requests control.html sends and the events it shows, against BeamerPocRunner as an operator
 * meets it: one server process with the provider stand-in, a listener on /audio/en for demand, and
 * the /control/state stream as the page reads it. A "remote" operator is a request with a
 * non-loopback Host header (and the matching Origin), as a phone in the LAN sends it. The tests
 * share the process and run in order; the lockout comes last, since it locks the test's address.
 */
package de.landarix.distribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.RunningServer;
import de.landarix.config.AppConfig;
import de.landarix.stubs.ProviderStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Die Steuerseite: PIN, Zielsprachen, Anbieter, Pause, Server-Tonausgabe und ihre Fehlerfaelle. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControlPageTest {

    /**
     * Shared Jackson mapper: it parses the data lines of /control/state and builds the JSON body
     * for the server-output request.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * PIN that config.yaml sets as controlPin. Remote requests must send it in X-Control-Pin, and
     * the local CONTROL_ACCESS event must report it verbatim.
     */
    private static final String PIN = "135790";
    /**
     * Client for ordinary requests. The 30-second read timeout keeps a hanging route from stalling
     * a test indefinitely.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .readTimeout(Duration.ofSeconds(30)).build();
    /**
     * Client for the endless streams /audio/... and /control/state. In OkHttp, Duration.ZERO means
     * no read timeout, so a quiet stream is not cut off; newBuilder keeps every other setting of
     * HTTP.
     */
    private static final OkHttpClient STREAMS = HTTP.newBuilder().readTimeout(Duration.ZERO).build();

    @TempDir
    static Path dir;
    /**
     * Read back with AppConfig.load to prove that applied target languages reached the disk.
     */
    static Path configFile;
    static ProviderStandIn standIn;
    /**
     * One process serves every test. Each test relies on the state the previous one left, e.g.
     * test 3 expects the target languages back at [en].
     */
    static RunningServer server;
    static int port;
    /**
     * Opened with the loopback Host header, so it carries the events a local operator sees.
     */
    static Events events;
    /** Ein Zuhoerer auf /audio/en: Bedarf, damit die en-Sitzung verbunden ist. */
    static Call listener;

    /**
     * Status and full body of a response. The body is read eagerly because the Response is already
     * closed when the assertions run.
     */
    record Reply(int status, String body) {
    }

    /**
     * Order matters here. ProviderStandIn must listen before config.yaml points the endpoints and
     * the update URL at its port. The server must be ready before the event stream and the
     * listener connect.
     */
    @BeforeAll
    static void start() throws IOException {
        // The two keys match geminiApiKey and qwenApiKey below. 9.9.9 is the version the UPDATE
        // check in test 6 expects as latest.
        standIn = ProviderStandIn.start(RunningServer.freePort(), Set.of("gemini-test", "qwen-test"), "9.9.9", 0);
        // freePort closes its probe socket before returning, so the port is only likely, not
        // certainly, still free when the server binds it.
        port = RunningServer.freePort();
        configFile = dir.resolve("config.yaml");
        // Both provider endpoints point at ProviderStandIn over plain ws on localhost.
        String ws = "ws://localhost:" + standIn.port();
        // The trailing empty element makes the file end in a newline. The PIN is quoted so YAML
        // reads it as a string and not as the integer 135790.
        Files.writeString(configFile, String.join("\n",
                "geminiApiKey: gemini-test",
                "qwenApiKey: qwen-test",
                "sourceLanguage: de",
                "targetLanguages: [en]",
                "httpPort: " + port,
                "openBrowser: false",
                "updateCheck: true",
                "updateCheckUrl: http://localhost:" + standIn.port() + "/version.json",
                "recordingEnabled: false",
                "controlPin: \"" + PIN + "\"",
                "translation:",
                "  gemini:",
                "    endpoint: " + ws + "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent",
                "  qwen:",
                "    endpoint: " + ws + "/api-ws/v1/realtime",
                ""));
        // Blocks until READY_LINE appears or 60 seconds pass, so the HTTP port is open afterwards.
        server = RunningServer.start(configFile);
        // Connected before any test runs, so tests can search from index 0 for events sent when
        // the stream opens, such as CONTROL_ACCESS, SERVER_OUTPUT and UPDATE.
        events = new Events(localHost());
        // Without this demand the en session would not connect, and every awaitConnected("en")
        // would time out.
        listener = STREAMS.newCall(new Request.Builder().url(url("/audio/en")).build());
        // execute blocks for as long as the stream lasts, so it runs on its own thread. The MP3
        // bytes are drained into a sink that discards them.
        Thread reader = new Thread(() -> {
            try (Response response = listener.execute(); InputStream in = response.body().byteStream()) {
                in.transferTo(OutputStreamSink.INSTANCE);
            } catch (IOException | RuntimeException ignored) {
                // am Ende abgebrochen
            }
        }, "audio-en-listener");
        // A daemon thread cannot keep the test JVM alive if the stream is never cancelled.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Each step checks for null because start may have failed partway and left later fields unset.
     */
    @AfterAll
    static void stop() {
        if (listener != null) {
            // Cancelling makes execute or transferTo throw in the reader thread, and the catch
            // there swallows it.
            listener.cancel();
        }
        if (events != null) {
            events.close();
        }
        if (server != null) {
            // close presses Enter and waits for the report. If the process hangs for 40 seconds,
            // it is killed.
            server.close();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    @Test
    @Order(1)
    void remoteOperatorNeedsThePinLocalOperatorSeesIt() throws IOException {
        // Searches from index 0 because CONTROL_ACCESS arrives when the stream opens, before any
        // mark.
        JsonNode access = events.await(0, "CONTROL_ACCESS", e -> true);
        assertTrue(access.get("local").asBoolean());
        assertEquals(PIN, access.get("pin").asText());
        // A second stream with the non-loopback Host header. The server must mark it non-local and
        // must not include the PIN.
        try (Events remoteEvents = new Events(remoteHost())) {
            JsonNode remoteAccess = remoteEvents.await(0, "CONTROL_ACCESS", e -> true);
            assertFalse(remoteAccess.get("local").asBoolean());
            assertFalse(remoteAccess.has("pin"), remoteAccess.toString());
        }

        // With pin null no X-Control-Pin header is sent. The Origin matches the remote Host, so
        // the 401 comes from the PIN check and not from the same-origin check.
        Reply noPin = post("/control/pin/check", null, remoteHost(), null);
        assertEquals(401, noPin.status());
        assertTrue(noPin.body().contains("PIN fehlt oder falsch"), noPin.body());
        // A wrong PIN is refused with 401, just like a missing one.
        assertEquals(401, post("/control/pause/apply", "{\"paused\":true}", remoteHost(), "000000").status());
        // With the right PIN a remote request passes, both on the check route and on a real
        // control route.
        assertEquals(204, post("/control/pin/check", null, remoteHost(), PIN).status());
        assertEquals(204, post("/control/qr-carousel/stop", null, remoteHost(), PIN).status());
    }

    @Test
    @Order(2)
    void applyingTargetLanguagesAddsAWorkingStreamAndWritesTheConfig() throws Exception {
        // The 404 before es becomes a target language makes the 404 after removal meaningful.
        assertEquals(404, get("/audio/es").status());
        // The mark is taken before the request, so await only matches events arriving after it,
        // not older ones of the same type.
        int mark = events.mark();
        assertEquals(204, local("/control/target-languages/apply", "[\"en\",\"es\"]").status());
        // languages is compared as JSON text, so the order must match too: ["en","es"] must come
        // back in the order it was sent.
        events.await(mark, "TARGET_LANGUAGES", e -> e.get("languages").toString().equals("[\"en\",\"es\"]"));
        events.await(mark, "TRANSLATION", e -> e.get("languages").has("es"));
        // Reloading config.yaml from disk must yield the new list, which proves the apply was
        // persisted.
        assertEquals(List.of("en", "es"), AppConfig.load(configFile).targetLanguages());
        // The served control.html itself must now embed "es" as a caption language.
        assertTrue(get("/control.html").body().contains("\"es\""), "neue Caption-Sprache in der Seite");

        // Der neue Strom liefert MP3 (Stille, solange nichts uebersetzt wird).
        Call call = STREAMS.newCall(new Request.Builder().url(url("/audio/es")).build());
        // Cancelling in the finally block ends the endless stream even when an assertion fails.
        try (Response response = call.execute()) {
            assertEquals(200, response.code());
            assertEquals("audio/mpeg", response.header("Content-Type"));
            // require waits up to 20 seconds until 2048 bytes are buffered, then exactly that many
            // bytes are returned.
            byte[] head = readAtLeast(response.body().source(), 2048, Duration.ofSeconds(20));
            assertTrue(hasMp3FrameSync(head), "keine MP3-Rahmen auf /audio/es");
        } finally {
            call.cancel();
        }

        mark = events.mark();
        // Removing es again restores the single en target that the later tests rely on.
        assertEquals(204, local("/control/target-languages/apply", "[\"en\"]").status());
        events.await(mark, "TARGET_LANGUAGES", e -> e.get("languages").toString().equals("[\"en\"]"));
        assertEquals(404, get("/audio/es").status());
        assertEquals(List.of("en"), AppConfig.load(configFile).targetLanguages());

        // Fehlerfaelle: der Text der Antwort ist das, was die Seite zeigt.
        assertRefused(400, "Unbekannte Sprache: xx", local("/control/target-languages/apply", "[\"en\",\"xx\"]"));
        // de is the sourceLanguage in config.yaml, so it is refused as a target.
        assertRefused(400, "Ausgangssprache", local("/control/target-languages/apply", "[\"en\",\"de\"]"));
        assertRefused(400, "Mindestens eine Zielsprache", local("/control/target-languages/apply", "[]"));
        // A JSON object where an array is expected counts as invalid JSON.
        assertRefused(400, "Ungueltiges JSON", local("/control/target-languages/apply", "{\"en\":1}"));
        // None of the refused requests may have changed the file on disk.
        assertEquals(List.of("en"), AppConfig.load(configFile).targetLanguages());
    }

    @Test
    @Order(3)
    void providerChangeRebuildsTheSession() throws Exception {
        // Waits for a new CONNECTED status, so the baseline counts read next include the running
        // en connection.
        awaitConnected("en");
        // Baseline counts from ProviderStandIn. awaitCount waits for at least one more connection
        // rather than an exact total, so extra reconnects do not fail the test.
        int gemini = standIn.connections("gemini");
        int qwen = standIn.connections("qwen");
        assertTrue(gemini > 0, "en laeuft zuerst ueber Gemini");

        int mark = events.mark();
        assertEquals(204, local("/control/translation/apply", "{\"lang\":\"en\",\"provider\":\"qwen\",\"voice\":\"Tina\"}").status());
        events.await(mark, "TRANSLATION", e -> e.at("/languages/en/provider").asText().equals("qwen")
                && e.at("/languages/en/voice").asText().equals("Tina"));
        // A new qwen connection proves the session was actually rebuilt against the other
        // provider.
        awaitCount(() -> standIn.connections("qwen"), qwen + 1);
        awaitConnected("en");

        // Switches back without a voice, so the later tests run en over Gemini again.
        assertEquals(204, local("/control/translation/apply", "{\"lang\":\"en\",\"provider\":\"gemini\"}").status());
        awaitCount(() -> standIn.connections("gemini"), gemini + 1);
        awaitConnected("en");

        // fr is not among the configured target languages, so it is refused even for a provider
        // change.
        assertRefused(400, "Unbekannte Sprache: fr", local("/control/translation/apply", "{\"lang\":\"fr\",\"provider\":\"qwen\"}"));
        assertRefused(400, "Unbekannte Stimme", local("/control/translation/apply", "{\"lang\":\"en\",\"provider\":\"qwen\",\"voice\":\"Nemo\"}"));
        // For an unknown provider or a missing lang, only the field name has to appear in the
        // message.
        assertRefused(400, "provider", local("/control/translation/apply", "{\"lang\":\"en\",\"provider\":\"openai\"}"));
        assertRefused(400, "lang", local("/control/translation/apply", "{\"provider\":\"qwen\"}"));
    }

    @Test
    @Order(4)
    void pauseDisconnectsTheSessionsUntilResumed() throws Exception {
        awaitConnected("en");
        int mark = events.mark();
        assertEquals(204, local("/control/pause/apply", "{\"paused\":true}").status());
        events.await(mark, "PAUSE", e -> e.get("paused").asBoolean());
        // Paused and en IDLE must both appear in the same STATUS event.
        events.await(mark, "STATUS", e -> e.get("paused").asBoolean()
                && e.at("/languages/en/connectionState").asText().equals("IDLE"));
        // The public state endpoint reports exactly {"paused":true}.
        assertEquals("{\"paused\":true}", get("/translation-state.json").body());
        // Der Zuhoerer bleibt, aber waehrend der Pause verbindet sich keine Sitzung.
        int connections = standIn.connections("gemini") + standIn.connections("qwen");
        // The en listener stays attached for five seconds. If the pause did not hold, its demand
        // would open a session and the total would grow.
        Thread.sleep(5_000);
        assertEquals(connections, standIn.connections("gemini") + standIn.connections("qwen"));

        mark = events.mark();
        assertEquals(204, local("/control/pause/apply", "{\"paused\":false}").status());
        events.await(mark, "PAUSE", e -> !e.get("paused").asBoolean());
        // Either provider counts, since en may be configured for either one.
        awaitCount(() -> standIn.connections("gemini") + standIn.connections("qwen"), connections + 1);
        awaitConnected("en");

        // paused must be a JSON boolean; the string "ja" is refused, and the message names the
        // field.
        assertRefused(400, "paused", local("/control/pause/apply", "{\"paused\":\"ja\"}"));
        assertRefused(400, "Leerer Request-Body", local("/control/pause/apply", ""));
    }

    @Test
    @Order(5)
    void serverOutputPlaysOrReportsTheDeviceError() throws Exception {
        // The first SERVER_OUTPUT event lists the output devices of the machine running the test,
        // so the test branches on whether any exist.
        JsonNode output = events.await(0, "SERVER_OUTPUT", e -> true);
        int mark = events.mark();
        if (output.get("devices").isEmpty()) {
            // Ohne Soundkarte: der Fehler des Geraets kommt als 409 zurueck, es bleibt keine Route.
            assertRefused(409, "Geraet nicht nutzbar", local("/control/server-output/apply", "{\"lang\":\"en\",\"device\":\"\"}"));
            // The event after the failed apply must show no route for en.
            JsonNode after = events.await(mark, "SERVER_OUTPUT", e -> true);
            assertFalse(after.get("routes").has("en"), after.toString());
        } else {
            // The body is built with MAPPER, so a device name containing quotes or backslashes
            // still yields valid JSON.
            String device = output.get("devices").get(0).asText();
            assertEquals(204, local("/control/server-output/apply",
                    MAPPER.writeValueAsString(java.util.Map.of("lang", "en", "device", device))).status());
            events.await(mark, "SERVER_OUTPUT", e -> e.at("/routes/en").asText().equals(device)
                    && !e.get("errors").has("en"));
            // device null removes the route again.
            assertEquals(204, local("/control/server-output/apply", "{\"lang\":\"en\",\"device\":null}").status());
        }
        // An unknown device name gets 409 on both kinds of machine, and the message quotes the
        // name.
        assertRefused(409, "Kein Ausgabegeraet mit Namen 'Kein Geraet'",
                local("/control/server-output/apply", "{\"lang\":\"en\",\"device\":\"Kein Geraet\"}"));
        assertRefused(400, "Keine Zielsprache: fr", local("/control/server-output/apply", "{\"lang\":\"fr\",\"device\":null}"));
        assertRefused(400, "lang", local("/control/server-output/apply", "{\"device\":null}"));
    }

    @Test
    @Order(6)
    void theOtherControlsAnswerWithEventsOrTheirError() throws Exception {
        // Der Update-Hinweis zeigt die neuere Version der Update-Quelle (hier der Stand-in).
        JsonNode update = events.await(0, "UPDATE", e -> e.get("updateAvailable").asBoolean());
        // ProviderStandIn serves version.json, which is where updateCheckUrl points.
        // updateAvailable being true means 9.9.9 ranks above the running version.
        assertEquals("9.9.9", update.get("latest").asText());

        // A single mark serves the rest of this test; each later await searches every event since
        // this point.
        int mark = events.mark();
        assertEquals(204, local("/control/captions-style/apply", "{\"lines\":3,\"fontKey\":\"serif\",\"fontSizePx\":80,"
                + "\"fontWeight\":400,\"toneKey\":\"soft\",\"letterSpacingEm\":0.02,\"lineHeightRatio\":1.5}").status());
        events.await(mark, "CAPTION_STYLE", e -> e.get("lines").asInt() == 3 && e.get("toneKey").asText().equals("soft"));
        assertRefused(400, "'lines'", local("/control/captions-style/apply", "{\"lines\":7,\"fontKey\":\"sans\",\"fontSizePx\":64}"));
        assertRefused(400, "fontKey", local("/control/captions-style/apply", "{\"lines\":2,\"fontKey\":\"comic\",\"fontSizePx\":64}"));

        assertEquals(204, local("/control/captions-layout/apply", "[\"de\",\"en\"]").status());
        events.await(mark, "CAPTION_LAYOUT", e -> e.get("languages").toString().equals("[\"de\",\"en\"]"));
        // Three entries exceed the maximum of two.
        assertRefused(400, "Hoechstens 2", local("/control/captions-layout/apply", "[\"de\",\"en\",\"en\"]"));
        // es was removed as a target in test 2, so it is no longer a caption language.
        assertRefused(400, "Unbekannte Captions-Sprache", local("/control/captions-layout/apply", "[\"es\"]"));

        assertEquals(204, local("/control/qr-carousel/start?seconds=30", null).status());
        events.await(mark, "MODE", e -> e.get("mode").asText().equals("QR_CAROUSEL"));
        assertEquals(204, local("/control/qr-carousel/stop", null).status());
        events.await(mark, "MODE", e -> e.get("mode").asText().equals("CAPTIONS"));
        // seconds=0 is refused, and the message names the parameter.
        assertRefused(400, "seconds", local("/control/qr-carousel/start?seconds=0", null));

        assertEquals(204, local("/control/balance/apply", "{\"provider\":\"qwen\",\"balance\":50,\"pricePerHour\":2.5,\"currency\":\"EUR\"}").status());
        events.await(mark, "BALANCE", e -> e.at("/providers/qwen/tracked").asBoolean()
                && e.at("/providers/qwen/currency").asText().equals("EUR"));
        assertRefused(400, "Unbekannter Anbieter", local("/control/balance/apply", "{\"provider\":\"openai\",\"balance\":5}"));
        // A negative balance is refused even for a known provider.
        assertRefused(400, "Ungueltiges Guthaben", local("/control/balance/apply", "{\"provider\":\"gemini\",\"balance\":-1}"));

        // An unknown input device gets 400, unlike the 409 for output devices.
        assertRefused(400, "Kein Audiogeraet mit Namen", local("/control/audio-device/apply", "{\"device\":\"Kein Mikrofon\"}"));
        assertRefused(400, "Unbekannte Netzwerkadresse", local("/control/network-interface/apply", "{\"host\":\"203.0.113.77\"}"));
        // host null resets the interface choice, and the LANDING_URL event then carries a null
        // host.
        assertEquals(204, local("/control/network-interface/apply", "{\"host\":null}").status());
        events.await(mark, "LANDING_URL", e -> e.get("host").isNull());
    }

    @Test
    @Order(7)
    void fiveWrongPinsLockTheAddress() throws IOException {
        // Each attempt uses a distinct wrong six-digit PIN, e.g. 999990 and 999991, and each still
        // gets 401.
        for (int i = 0; i < ControlAccessModule.MAX_FAILURES; i++) {
            assertEquals(401, post("/control/pin/check", null, remoteHost(), "99999" + i).status());
        }
        // After the failures even the right PIN gets 429, so the lock is bound to the address and
        // not to the PIN.
        assertRefused(429, "Zu viele Fehlversuche", post("/control/pin/check", null, remoteHost(), PIN));
        // Der lokale Bediener braucht keine PIN und bleibt frei.
        assertEquals(204, post("/control/pin/check", null, localHost(), null).status());
    }

    // ---- Hilfen ----

    static String localHost() {
        // A loopback Host header combined with the loopback peer makes the server see a local
        // operator.
        return "localhost:" + port;
    }

    static String remoteHost() {
        // The request still goes to localhost through url(); only the Host header differs. The
        // server therefore sees a loopback peer with a foreign host, as with a phone in the LAN.
        return "landarix.test:" + port;
    }

    /**
     * Every request is sent to localhost, whatever Host header it carries.
     */
    static String url(String path) {
        return "http://localhost:" + port + path;
    }

    /**
     * A local operator's POST: loopback Host, matching Origin, no PIN.
     */
    static Reply local(String path, String json) throws IOException {
        return post(path, json, localHost(), null);
    }

    /** Ein POST, wie control.html ihn schickt: JSON, Origin der Seite, PIN im Header. */
    static Reply post(String path, String json, String host, String pin) throws IOException {
        // Origin is derived from the same host as the Host header, so the same-origin check
        // passes. A null json still sends an empty body with the JSON content type.
        Request.Builder request = new Request.Builder().url(url(path)).header("Host", host).header("Origin", "http://" + host)
                .post(RequestBody.create(json == null ? "" : json, MediaType.get("application/json")));
        // With pin null the header is left out entirely, not sent empty.
        if (pin != null) {
            request.header("X-Control-Pin", pin);
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return new Reply(response.code(), response.body().string());
        }
    }

    /**
     * A plain GET with OkHttp's own Host header and no Origin.
     */
    static Reply get(String path) throws IOException {
        try (Response response = HTTP.newCall(new Request.Builder().url(url(path)).build()).execute()) {
            return new Reply(response.code(), response.body().string());
        }
    }

    /**
     * On a status mismatch the body becomes the failure message. text is only a substring, so a
     * short word such as "lang" is enough.
     */
    static void assertRefused(int status, String text, Reply reply) {
        assertEquals(status, reply.status(), reply.body());
        assertTrue(reply.body().contains(text), "'" + text + "' fehlt in: " + reply.body());
    }

    /**
     * Takes a fresh mark, so only a STATUS event arriving from now on counts, not an old CONNECTED
     * one.
     */
    static void awaitConnected(String lang) {
        events.await(events.mark(), "STATUS",
                e -> e.at("/languages/" + lang + "/connectionState").asText().equals("CONNECTED"));
    }

    /**
     * Polls every 200 ms for up to 30 seconds. On timeout the failure message includes the
     * server's output.
     */
    static void awaitCount(IntSupplier count, int atLeast) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (count.getAsInt() < atLeast) {
            assertTrue(System.nanoTime() < deadline, "Zaehler blieb bei " + count.getAsInt() + "\n" + server.output());
            Thread.sleep(200);
        }
    }

    /**
     * The okio timeout applies to the blocking require, which fails if the bytes do not arrive in
     * time or the stream ends first.
     */
    static byte[] readAtLeast(BufferedSource source, int bytes, Duration timeout) throws IOException {
        source.timeout().timeout(timeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        source.require(bytes);
        return source.readByteArray(bytes);
    }

    /**
     * Looks for an MPEG audio frame sync: 0xFF followed by a byte whose top three bits are set,
     * e.g. FF FB. Scanning every offset tolerates a stream that starts mid-frame.
     */
    static boolean hasMp3FrameSync(byte[] data) {
        for (int i = 0; i + 1 < data.length; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xE0) == 0xE0) {
                return true;
            }
        }
        return false;
    }

    /** Verwirft gelesene Bytes. */
    private static final class OutputStreamSink extends java.io.OutputStream {
        /**
         * The sink keeps no state, so a single shared instance is enough.
         */
        static final OutputStreamSink INSTANCE = new OutputStreamSink();

        @Override
        public void write(int b) {
        }

        /**
         * Overriding the array form keeps OutputStream's default from looping byte by byte.
         */
        @Override
        public void write(byte[] b, int off, int len) {
        }
    }

    /** Der Ereignisstrom /control/state, wie control.html ihn liest. */
    static final class Events implements AutoCloseable {
        /**
         * The reader thread appends while await scans by index on the test thread. The
         * copy-on-write list allows both at once without locking.
         */
        private final List<JsonNode> received = new CopyOnWriteArrayList<>();
        private final Call call;

        /**
         * The Host header decides whether this stream counts as local or remote.
         */
        Events(String host) {
            call = STREAMS.newCall(new Request.Builder().url(url("/control/state")).header("Host", host)
                    .header("Accept", "text/event-stream").build());
            // Parses only the server-sent-event data: lines, each one as a JSON event. If a line
            // fails to parse, the catch ends the reader silently.
            Thread reader = new Thread(() -> {
                try (Response response = call.execute()) {
                    BufferedSource source = response.body().source();
                    String line;
                    while ((line = source.readUtf8Line()) != null) {
                        if (line.startsWith("data:")) {
                            received.add(MAPPER.readTree(line.substring(5).trim()));
                        }
                    }
                } catch (IOException | RuntimeException ignored) {
                    // geschlossen
                }
            }, "control-state-events");
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * The index the next event will get. Passing it to await skips all older events.
         */
        int mark() {
            return received.size();
        }

        /** Das erste Ereignis ab Index {@code from} mit diesem Typ, das {@code test} erfuellt. */
        JsonNode await(int from, String type, Predicate<JsonNode> test) {
            // Rescans the list from index from every 100 ms until 30 seconds have passed.
            long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
            while (true) {
                for (int i = from; i < received.size(); i++) {
                    JsonNode event = received.get(i);
                    if (type.equals(event.path("type").asText()) && test.test(event)) {
                        return event;
                    }
                }
                if (System.nanoTime() > deadline) {
                    // Math.max keeps the failure listing at no more than the last five events and
                    // never before from.
                    throw new AssertionError("Kein passendes " + type + "-Ereignis; zuletzt: "
                            + received.subList(Math.max(from, received.size() - 5), received.size())
                            + "\n" + server.output());
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(e);
                }
            }
        }

        @Override
        public void close() {
            // Cancelling makes readUtf8Line throw in the reader thread, and the catch there
            // swallows it.
            call.cancel();
        }
    }
}
