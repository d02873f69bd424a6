/*
 * Stand-in fuer die Dienste, die LandaRix im Betrieb erreicht und die hier nicht erreichbar sind:
 * - Gemini Live: WebSocket BidiGenerateContent (Key in der Query) und die Modell-Liste GET
 *   /v1beta/models, mit der die Einrichtung den Gemini-Key prueft;
 * - Qwen Live-Translate: Realtime-WebSocket /api-ws/v1/realtime (Modell in der Query, Bearer-Key);
 * - die Update-Pruefung: GET /version.json mit {"landarix": "<Version>"}.
 * Es gibt keine vorgefertigten Antworten: das "uebersetzte" Audio ist die empfangene 16-kHz-Sprache,
 * auf 24 kHz umgerechnet; jede empfangene Sekunde ergibt ein Eingangs- und ein Ausgabe-Transkript
 * aus Sprache, Sekundennummer und Pegel (bei Qwen zusaetzlich die Woerterbuch-Begriffe der
 * Sitzung). Eine Runde endet nach jeder Sekunde und bei audioStreamEnd / session.finish. Ein Key,
 * mit dem der Stand-in nicht gestartet wurde, wird wie beim Anbieter abgelehnt.
 *
 * Start (aus dem Projektordner, nach mvn package):
 *   java -cp target/landarix-0.9.0.jar stubs/src/de/landarix/stubs/ProviderStandIn.java \
 *     --port 9090 --keys gemini-test,qwen-test --update-version 9.9.9 [--go-away-after N]
 */
package de.landarix.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.Javalin;
import io.javalin.websocket.WsConfig;
import io.javalin.websocket.WsContext;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/** Gemini-, Qwen- und Update-Stand-in auf einem Port. */
public final class ProviderStandIn implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(ProviderStandIn.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String GEMINI_PATH =
            "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent";
    /** Eine Sekunde Eingang: 16 kHz, mono, 16 bit. */
    private static final int BYTES_PER_SECOND = 32_000;
    /** Restzeit, die goAway ankuendigt; danach schliesst der Stand-in die Verbindung. */
    private static final int GO_AWAY_TIME_LEFT_SECONDS = 5;

    private final Set<String> keys;
    private final String updateVersion;
    private final int goAwayAfterSeconds;
    private final Map<String, AtomicInteger> connections = new ConcurrentHashMap<>();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "standin-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final Javalin app;

    private ProviderStandIn(int port, Set<String> keys, String updateVersion, int goAwayAfterSeconds) {
        this.keys = Set.copyOf(keys);
        this.updateVersion = updateVersion;
        this.goAwayAfterSeconds = goAwayAfterSeconds;
        this.app = Javalin.create(config -> {
            config.startup.showJavalinBanner = false;
            // Sitzungen ohne Audio (kein Zuhoerer, Pause) sollen nicht nach 30 s wegbrechen.
            config.jetty.modifyWebSocketServletFactory(f -> f.setIdleTimeout(java.time.Duration.ofHours(1)));
            config.routes.get("/version.json", ctx -> ctx.json(Map.of("landarix", this.updateVersion)));
            config.routes.get("/v1beta/models", ctx -> {
                if (this.keys.contains(ctx.queryParam("key"))) {
                    // Lists one model with only a name, unlike the Gemini API's models list, which
                    // holds many models with further fields such as displayName and
                    // supportedGenerationMethods.
                    ctx.json(Map.of("models", List.of(Map.of("name", "models/landarix-standin-live"))));
                } else {
                    ctx.status(400).json(Map.of("error", Map.of("code", 400, "status", "INVALID_ARGUMENT",
                            "message", "API key not valid. Please pass a valid API key.")));
                }
            });
            config.routes.ws(GEMINI_PATH, ws -> socket(ws, "gemini", this::onGemini));
            config.routes.ws("/api-ws/v1/realtime", ws -> socket(ws, "qwen", this::onQwen));
        }).start(port);
        LOG.info(() -> "Stand-in laeuft auf Port " + app.port() + " (Keys: " + this.keys.size()
                + ", Update-Version " + updateVersion + ", goAway nach "
                + (goAwayAfterSeconds > 0 ? goAwayAfterSeconds + " s" : "nie") + ")");
    }

    /** Startet den Stand-in; {@code goAwayAfterSeconds} 0 = nie goAway senden. */
    public static ProviderStandIn start(int port, Set<String> keys, String updateVersion,
                                        int goAwayAfterSeconds) {
        return new ProviderStandIn(port, keys, updateVersion, goAwayAfterSeconds);
    }

    /** Start von der Kommandozeile (siehe Kopfkommentar); laeuft bis Strg+C. */
    public static void main(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        ProviderStandIn standIn = start(Integer.parseInt(options.getOrDefault("--port", "9090")),
                Set.copyOf(Arrays.asList(options.getOrDefault("--keys", "").split(","))),
                options.getOrDefault("--update-version", "9.9.9"),
                Integer.parseInt(options.getOrDefault("--go-away-after", "0")));
        System.out.println("Stand-in bereit auf Port " + standIn.port() + " - Strg+C beendet.");
    }

    public int port() {
        return app.port();
    }

    /** Bisher geoeffnete WebSocket-Verbindungen eines Anbieters ("gemini" oder "qwen"). */
    public int connections(String provider) {
        AtomicInteger count = connections.get(provider);
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() {
        timer.shutdownNow();
        app.stop();
    }

    /** Gemeinsamer Rahmen beider WebSockets: Zaehlen, Zustand je Verbindung, Nachrichten. */
    private void socket(WsConfig ws, String provider, BiConsumer<Stream, JsonNode> onMessage) {
        ws.onConnect(ctx -> {
            connections.computeIfAbsent(provider, p -> new AtomicInteger()).incrementAndGet();
            Stream stream = new Stream(ctx, provider.equals("gemini"));
            streams.put(ctx.sessionId(), stream);
            LOG.info(() -> provider + "-Verbindung " + ctx.sessionId() + " geoeffnet");
            if (!stream.gemini) {
                qwenOpened(stream);
            }
        });
        ws.onMessage(ctx -> onMessage.accept(streams.get(ctx.sessionId()), JSON.readTree(ctx.message())));
        ws.onClose(ctx -> {
            streams.remove(ctx.sessionId());
            LOG.info(() -> provider + "-Verbindung " + ctx.sessionId() + " geschlossen: "
                    + ctx.status() + " " + ctx.reason());
        });
    }

    private void onGemini(Stream s, JsonNode m) {
        if (m.has("setup")) {
            if (!keys.contains(s.ctx.queryParam("key"))) {
                LOG.info("Gemini: unbekannter Key - Verbindung wird abgelehnt");
                s.ctx.closeSession(1007, "API key not valid. Please pass a valid API key.");
                return;
            }
            // The model named in the setup is never checked here. Gemini Live, by contrast, ends
            // the connection with an error when the model does not exist or does not support the
            // Live API.
            s.lang = m.at("/setup/generationConfig/translationConfig/targetLanguageCode").asText("?");
            s.send(Map.of("setupComplete", Map.of()));
            if (goAwayAfterSeconds > 0) {
                timer.schedule(() -> goAway(s), goAwayAfterSeconds, TimeUnit.SECONDS);
            }
        } else if (m.at("/realtimeInput/audio/data").isTextual()) {
            byte[] pcm = Base64.getDecoder().decode(m.at("/realtimeInput/audio/data").asText());
            s.send(Map.of("serverContent", Map.of("modelTurn", Map.of("parts", List.of(Map.of("inlineData",
                    Map.of("mimeType", "audio/pcm;rate=24000", "data", base64To24kHz(pcm))))))));
            s.receive(pcm);
        } else if (m.at("/realtimeInput/audioStreamEnd").asBoolean(false)) {
            s.endTurn();
        }
    }

    private void goAway(Stream s) {
        if (!s.ctx.session.isOpen()) {
            return;
        }
        LOG.info(() -> "Gemini: goAway an " + s.ctx.sessionId());
        s.send(Map.of("goAway", Map.of("timeLeft", GO_AWAY_TIME_LEFT_SECONDS + "s")));
        timer.schedule(() -> {
            if (s.ctx.session.isOpen()) {
                s.ctx.closeSession(1000, "goAway-Frist abgelaufen");
            }
        }, GO_AWAY_TIME_LEFT_SECONDS, TimeUnit.SECONDS);
    }

    private void qwenOpened(Stream s) {
        String auth = String.valueOf(s.ctx.header("Authorization"));
        if (!auth.startsWith("Bearer ") || !keys.contains(auth.substring(7))) {
            LOG.info("Qwen: unbekannter Key - error-Ereignis");
            s.send(Map.of("type", "error", "error",
                    Map.of("code", "InvalidApiKey", "message", "Invalid API-key provided.")));
            s.ctx.closeSession(1008, "Invalid API-key provided.");
            return;
        }
        s.send(Map.of("type", "session.created", "session",
                Map.of("id", "sess_" + s.ctx.sessionId(), "model", String.valueOf(s.ctx.queryParam("model")))));
    }

    private void onQwen(Stream s, JsonNode m) {
        switch (m.path("type").asText("")) {
            case "session.update" -> {
                JsonNode session = m.path("session");
                s.lang = session.at("/translation/language").asText("?");
                s.terms = new ArrayList<>();
                session.at("/translation/corpus/phrases").fieldNames().forEachRemaining(s.terms::add);
                s.audioOut = session.path("output_modalities").toString().contains("\"audio\"");
                s.send(Map.of("type", "session.updated", "session", session));
            }
            case "input_audio_buffer.append" -> {
                byte[] pcm = Base64.getDecoder().decode(m.path("audio").asText(""));
                if (s.audioOut) {
                    s.send(Map.of("type", "response.audio.delta", "delta", base64To24kHz(pcm)));
                }
                s.receive(pcm);
            }
            case "session.finish" -> {
                s.endTurn();
                s.send(Map.of("type", "session.finished"));
            }
            default -> LOG.fine(() -> "Qwen: Ereignis ignoriert: " + m.path("type"));
        }
    }

    /** Eine Verbindung: Zielsprache, Woerterbuch und die angefangene Sekunde Eingang. */
    private static final class Stream {
        final WsContext ctx;
        final boolean gemini;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        String lang = "?";
        List<String> terms = List.of();
        boolean audioOut = true;
        int seconds;

        Stream(WsContext ctx, boolean gemini) {
            this.ctx = ctx;
            this.gemini = gemini;
        }

        synchronized void send(Object message) {
            try {
                ctx.send(JSON.writeValueAsString(message));
            } catch (Exception e) {
                LOG.fine(() -> "Senden nicht moeglich: " + e);
            }
        }

        /** Sammelt Eingang; jede volle Sekunde wird zu einer Runde mit beiden Transkripten. */
        void receive(byte[] pcm) {
            pending.writeBytes(pcm);
            while (pending.size() >= BYTES_PER_SECOND) {
                byte[] all = pending.toByteArray();
                pending.reset();
                pending.write(all, BYTES_PER_SECOND, all.length - BYTES_PER_SECOND);
                turn(Arrays.copyOf(all, BYTES_PER_SECOND));
            }
        }

        /** Ende des Audiostroms: angefangene Sekunde auswerten, Runde schliessen. */
        void endTurn() {
            byte[] rest = pending.toByteArray();
            pending.reset();
            if (rest.length >= 2) {
                turn(rest);
            } else if (gemini) {
                send(Map.of("serverContent", Map.of("turnComplete", true)));
            }
        }

        private void turn(byte[] pcm) {
            seconds++;
            long level = levelDb(pcm);
            String input = "Sekunde " + seconds + ": Pegel " + level + " dB";
            String output = lang + " " + seconds + ": " + level + " dB"
                    + (terms.isEmpty() ? "" : " (" + terms.size() + " Begriffe: " + String.join(", ", terms) + ")");
            if (gemini) {
                send(Map.of("serverContent", Map.of("inputTranscription", Map.of("text", input))));
                send(Map.of("serverContent", Map.of("outputTranscription", Map.of("text", output))));
                send(Map.of("serverContent", Map.of("turnComplete", true)));
            } else {
                send(Map.of("type", "conversation.item.input_audio_transcription.delta", "delta", input));
                send(Map.of("type", "conversation.item.input_audio_transcription.completed", "transcript", input));
                String kind = audioOut ? "response.audio_transcript" : "response.text";
                send(Map.of("type", kind + ".delta", "delta", output));
                send(Map.of("type", kind + ".done", "text", output));
            }
        }
    }

    /** RMS-Pegel in dBFS, ganzzahlig (Stille: -90). */
    private static long levelDb(byte[] pcm) {
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int samples = pcm.length / 2;
        for (int i = 0; i < samples; i++) {
            double v = in.getShort(i * 2);
            sum += v * v;
        }
        return Math.round(20 * Math.log10(Math.max(Math.sqrt(sum / samples), 1) / 32768));
    }

    /** 16 kHz -> 24 kHz (s16le, mono, linear interpoliert), als Base64. */
    private static String base64To24kHz(byte[] pcm) {
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int n = pcm.length / 2;
        int m = n * 3 / 2;
        ByteBuffer out = ByteBuffer.allocate(m * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int j = 0; j < m; j++) {
            double pos = j * 2 / 3.0;
            int i = (int) pos;
            int a = in.getShort(i * 2);
            int b = in.getShort(Math.min(i + 1, n - 1) * 2);
            out.putShort((short) Math.round(a + (pos - i) * (b - a)));
        }
        return Base64.getEncoder().encodeToString(out.array());
    }
}
