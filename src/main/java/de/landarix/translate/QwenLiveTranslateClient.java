/*
 * Opens one WebSocket per target language to a realtime translation service. It streams
 * base64-encoded PCM audio up and turns the incoming JSON events into Listener callbacks for audio
 * chunks, transcripts, errors and close notices. The call order is fixed. connect binds the
 * listener and starts the socket. The server's session.created triggers exactly one session.update
 * built from target language, phrases, voice and textOnly. session.updated then completes the
 * future that connect returned. sendAudioChunk needs connect first. sendAudioStreamEnd and close
 * send session.finish at most once, and close then shuts the socket after FINISH_TIMEOUT on a
 * timer shared by all instances. newSession wraps construction in a ResilientTranslationSession.
 */
package de.landarix.translate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.config.LanguageCatalog;

import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Echtzeit-Uebersetzungsverbindung zu Qwen ueber einen WebSocket - eine
 * Verbindung pro Zielsprache. Ueber {@link #newSession} wird sie in eine
 * {@link ResilientTranslationSession} gehuellt.
 */
public final class QwenLiveTranslateClient implements LiveTranslationClient {

    private static final Logger LOG = Logger.getLogger(QwenLiveTranslateClient.class.getName());

    public static final String DEFAULT_ENDPOINT =
            "wss://maas.qwencloudapi.com/api-ws/v1/realtime";
    public static final String DEFAULT_MODEL = "qwen3.8-livetranslate-flash-realtime";
    /** Stimme fuer die uebersetzte Audioausgabe, wenn keine angegeben ist. */
    public static final String DEFAULT_VOICE = "Alek";

    /** Nach dieser Dauer baut {@link ResilientTranslationSession} die Verbindung neu auf. */
    public static final Duration ROTATE_AFTER = Duration.ofMinutes(50);

    /** Wie lange close() nach session.finish wartet, bevor die Verbindung geschlossen wird. */
    static final Duration FINISH_TIMEOUT = Duration.ofSeconds(5);

    /**
     * Static and single-threaded, so every instance's delayed closeNow runs on the same virtual
     * thread; nothing in this class shuts it down.
     */
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory());

    /**
     * One mapper per instance serves both directions: serializing outgoing events in send and
     * parsing incoming frames in handleMessage.
     */
    private final ObjectMapper json = new ObjectMapper();
    private final OkHttpClient httpClient;
    private final String apiKey;
    private final String endpoint;
    private final String model;
    private final String targetLanguageCode;    // Zielsprache, z.B. "de-DE"
    private final String sourceLanguageCode;    // Sprache des Sprechers, fuer die Quell-Transkripte
    private final String voice;                 // nur genutzt, wenn nicht textOnly
    private final boolean textOnly;             // nur Text statt Text und Audio
    private final Map<String, String> phrases;  // -> session.translation.corpus.phrases

    /**
     * These flags make session.update and session.finish one-shot per instance, even when
     * session.created repeats or both close and sendAudioStreamEnd run.
     */
    private final AtomicBoolean sessionUpdateSent = new AtomicBoolean(false);
    private final AtomicBoolean finishSent = new AtomicBoolean(false);

    /** Wird nach {@code session.updated} erfuellt; bei Fehler oder vorzeitigem
     * Schliessen mit einer Ausnahme beendet. */
    private final CompletableFuture<Void> setupAck = new CompletableFuture<>();

    /**
     * Written by connect on the caller's thread and read by the send, close and abort paths on
     * other threads; null means connect has not run yet.
     */
    private volatile WebSocket webSocket;
    private volatile Listener listener;

    /**
     * Konstruiert eine Qwen-Uebersetzungssitzung, ohne sich zu verbinden.
     *
     * @param targetLanguageCode Zielsprache (z.B. "de-DE"), per {@link LanguageCatalog#qwenCode} gemappt
     * @param sourceLanguageCode Sprache des Sprechers
     * @param voice              Stimme fuer die Audioausgabe; leer oder null ergibt {@link #DEFAULT_VOICE}
     * @param textOnly           true, wenn nur Text und kein Audio ausgegeben werden soll
     * @param phrases            Woerterbuch-Paare fuer {@code session.update}
     */
    public QwenLiveTranslateClient(String apiKey, String endpoint, String model,
                                   String targetLanguageCode, String sourceLanguageCode,
                                   String voice, boolean textOnly,
                                   Map<String, String> phrases) {
        this(new OkHttpClient(), apiKey, endpoint, model,
                targetLanguageCode, sourceLanguageCode, voice, textOnly, phrases);
    }

    /** Test-Naht: erlaubt einen eigenen OkHttpClient. */
    QwenLiveTranslateClient(OkHttpClient httpClient, String apiKey, String endpoint, String model,
                            String targetLanguageCode, String sourceLanguageCode,
                            String voice, boolean textOnly,
                            Map<String, String> phrases) {
        this.httpClient = httpClient;
        this.apiKey = apiKey;
        this.endpoint = endpoint;
        this.model = model;
        this.targetLanguageCode = targetLanguageCode;
        this.sourceLanguageCode = sourceLanguageCode;
        // A null, empty or whitespace-only voice such as " " falls back to DEFAULT_VOICE, so the
        // audio payload always carries a voice name.
        this.voice = voice == null || voice.isBlank() ? DEFAULT_VOICE : voice;
        this.textOnly = textOnly;
        // Map.copyOf takes an immutable snapshot, so later changes to the caller's map never reach
        // session.update; a null key or value throws NullPointerException here.
        this.phrases = phrases == null ? Map.of() : Map.copyOf(phrases);
    }

    /** Baut die Resilienz-Huelle fuer diese Sprache; Stimme und Phrasen werden
     * bei jedem Neuaufbau frisch von den Suppliern geholt. */
    public static ResilientTranslationSession newSession(String apiKey, String endpoint, String model,
                                                          String targetLanguageCode,
                                                          String sourceLanguageCode,
                                                          Supplier<String> voice,
                                                          boolean textOnly,
                                                          Supplier<Map<String, String>> phrases) {
        // The lambda runs once per client the wrapper builds, so voice.get() and phrases.get() are
        // read again on every rebuild, while the other arguments stay fixed.
        return new ResilientTranslationSession(targetLanguageCode, () ->
                new QwenLiveTranslateClient(apiKey, endpoint, model, targetLanguageCode,
                        sourceLanguageCode, voice.get(), textOnly, phrases.get()),
                ROTATE_AFTER);
    }

    @Override
    public CompletableFuture<Void> connect(Listener listener) {
        // The listener is bound before the socket is requested, so callbacks arriving on OkHttp
        // threads already find it.
        bindListener(listener);
        // Authentifizierung per Bearer-Header
        Request request = new Request.Builder()
                .url(endpoint + "?model=" + model)
                .header("Authorization", "Bearer " + apiKey)
                .build();
        LOG.info(() -> "Baue Qwen-Verbindung auf fuer " + targetLanguageCode +
                (textOnly ? " (nur Text)" : " (Stimme " + voice + ")") +
                (phrases.isEmpty() ? "" : ", " + phrases.size() + " Woerterbuch-Eintraege") + "...");
        // newWebSocket returns at once and connects in the background, so the returned future is
        // still pending. It completes on session.updated, or exceptionally on an error event, a
        // failure, or a close before setup.
        webSocket = httpClient.newWebSocket(request, new WsListener());
        return setupAck;
    }

    void bindListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Der {@code session.update}-Payload. {@code output_modalities} folgt {@link #textOnly};
     * die Stimme wird nur gesetzt, wenn auch Audio ausgegeben wird.
     */
    Map<String, Object> buildSessionUpdate() {
        // Example with textOnly false and one phrase pair: session gets output_modalities [text,
        // audio], translation with language and corpus.phrases, and audio.output.voice. With
        // textOnly true, only [text] and translation are set. Inner maps are LinkedHashMaps to
        // keep key order; the outer Map.of has none, but send copies it and appends event_id last.
        Map<String, Object> translation = new LinkedHashMap<>();
        // Only the target language is sent, mapped through LanguageCatalog.qwenCode;
        // sourceLanguageCode is used only to tag input transcripts.
        translation.put("language", LanguageCatalog.qwenCode(targetLanguageCode));
        if (!phrases.isEmpty()) {
            translation.put("corpus", Map.of("phrases", phrases));
        }
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("output_modalities", textOnly ? List.of("text") : List.of("text", "audio"));
        session.put("translation", translation);
        if (!textOnly) {
            session.put("audio", Map.of("output", Map.of("voice", voice)));
        }
        return Map.of("type", "session.update", "session", session);
    }

    /**
     * Sendet einen PCM-Block an Qwen.
     *
     * @throws IllegalStateException falls {@link #connect} nie aufgerufen wurde.
     */
    @Override
    public void sendAudioChunk(byte[] pcm16kHz) {
        // Fails with IllegalStateException before any encoding if connect has not run.
        WebSocket ws = requireConnected();
        // Raw bytes are base64-encoded with no framing; a 3200-byte chunk becomes 4268 characters.
        send(ws, Map.of(
                "type", "input_audio_buffer.append",
                "audio", Base64.getEncoder().encodeToString(pcm16kHz)));
    }

    /**
     * Keine Eingabe mehr: sendet einmalig {@code session.finish}.
     */
    @Override
    public void sendAudioStreamEnd() {
        WebSocket ws = webSocket;
        // The null check comes first, so a call before connect leaves finishSent false and a later
        // call can still send session.finish.
        if (ws != null && finishSent.compareAndSet(false, true)) {
            send(ws, Map.of("type", "session.finish"));
        }
    }

    /**
     * Sendet {@code session.finish} und schliesst die Verbindung spaetestens nach
     * {@link #FINISH_TIMEOUT}.
     */
    @Override
    public void close() {
        WebSocket ws = webSocket;
        if (ws == null) return;
        try {
            // Sending finish first gives the server time to flush output. If session.finished
            // arrives earlier, handleMessage closes sooner, and the timed close then meets a
            // closed socket, which closeNow tolerates.
            sendAudioStreamEnd();
            TIMER.schedule(() -> closeNow(ws), FINISH_TIMEOUT.toMillis(),
                    TimeUnit.MILLISECONDS);
        } catch (final Exception e) {
            // Any exception from sending or scheduling is only logged at fine level; the caller
            // never sees it.
            LOG.fine(() -> "Schliessen einer bereits inaktiven Qwen-Verbindung ignoriert: " + e.getMessage());
        }
        // Die Lesethreads des eigenen Clients enden mit der Verbindung, statt die JVM noch 60 s
        // am Leben zu halten.
        httpClient.dispatcher().executorService().shutdown();
    }

    /** Bricht die Verbindung sofort ab. */
    @Override
    public void abort() {
        WebSocket ws = webSocket;
        if (ws != null) {
            try {
                // cancel drops queued messages immediately and sends no session.finish, unlike
                // close.
                ws.cancel();
            } catch (final Exception e) {
                LOG.fine(() -> "Abbruch einer bereits inaktiven Qwen-Verbindung ignoriert: " + e.getMessage());
            }
        }
        httpClient.dispatcher().executorService().shutdown();
    }

    /** Schliesst die Verbindung; sie kann bereits geschlossen sein. */
    private static void closeNow(WebSocket ws) {
        try {
            // 1000 is the WebSocket normal-closure code.
            ws.close(1000, "client-close");
        } catch (final Exception e) {
            LOG.fine(() -> "Qwen-Verbindung war bereits geschlossen: " + e.getMessage());
        }
    }

    private WebSocket requireConnected() {
        WebSocket ws = webSocket;
        if (ws == null) throw new IllegalStateException(
                "QwenLiveTranslateClient ist nicht verbunden - connect() zuerst aufrufen");
        return ws;
    }

    private void send(WebSocket ws, Map<String, Object> event) {
        try {
            // jedes Ereignis bekommt eine event_id; der Payload des Aufrufers bleibt unveraendert
            Map<String, Object> withId = new LinkedHashMap<>(event);
            // The id is "evt_" plus the first 16 hex digits of a random UUID with its dashes
            // removed, 20 characters in all.
            withId.put("event_id", "evt_" + UUID.randomUUID().toString()
                    .replace("-", "").substring(0, 16));
            String text = json.writeValueAsString(withId);
            // A false return means the frame was not queued; this is only logged and the listener
            // is not told.
            if (!ws.send(text)) {
                LOG.warning(() -> "Qwen-Nachricht konnte NICHT eingereiht werden (Verbindung fuer " + targetLanguageCode + " vermutlich bereits geschlossen).");
            }
        } catch (Exception e) {
            // Serialization failures go to the listener if one is bound; before connect they are
            // silently dropped.
            Listener l = listener;
            if (l != null) l.onError(e);
        }
    }

    /**
     * Runs on OkHttp's reader thread for every frame, text or binary, so callbacks are serialized
     * per connection.
     */
    void handleMessage(WebSocket ws, String message) {
        Listener l = listener;
        try {
            JsonNode root = json.readTree(message);
            // A frame without a type yields "" and falls through to the ignored default.
            String type = root.path("type").asText("");
            switch (type) {
                case "session.created" -> {
                    // erst jetzt wird die Sitzung konfiguriert, nur einmal
                    if (ws != null && sessionUpdateSent.compareAndSet(false, true)) {
                        send(ws, buildSessionUpdate());
                    }
                }
                case "session.updated" -> {
                    // complete returns true only the first time, so onSetupComplete fires once
                    // even if session.updated repeats.
                    if (setupAck.complete(null)) l.onSetupComplete();
                }
                case "response.audio.delta" -> {
                    String delta = root.path("delta").asText("");
                    // Empty deltas are skipped rather than delivered as zero-length chunks.
                    if (!delta.isEmpty()) l.onAudioChunk(Base64.getDecoder().decode(delta));
                }
                // Output text is tagged with the target language; the matching done events send
                // empty text with the final flag set, marking the end of a segment.
                case "response.audio_transcript.delta", "response.text.delta" ->
                    l.onTranscript(new TranscriptEvent(targetLanguageCode,
                            root.path("delta").asText(""), false, TranscriptEvent.Source.OUTPUT));
                case "response.audio_transcript.done", "response.text.done" ->
                    l.onTranscript(new TranscriptEvent(targetLanguageCode, "", true,
                            TranscriptEvent.Source.OUTPUT));
                // Recognized speaker text is tagged with sourceLanguageCode and Source.INPUT,
                // keeping it apart from translated output.
                case "conversation.item.input_audio_transcription.delta" -> l.onTranscript(
                        new TranscriptEvent(sourceLanguageCode,
                                root.path("delta").asText(""), false,
                                TranscriptEvent.Source.INPUT));
                case "conversation.item.input_audio_transcription.completed" -> l.onTranscript(
                        new TranscriptEvent(sourceLanguageCode, "", true,
                                TranscriptEvent.Source.INPUT));
                case "error" -> {
                    JsonNode error = root.path("error");
                    // Example: {"error":{"code":"x","message":"y"}} yields "Qwen-Fehler x: y"; a
                    // missing code becomes "?". The socket is not closed here.
                    IllegalStateException failure = new IllegalStateException(
                            "Qwen-Fehler " + error.path("code").asText("?") + ": "
                                    + error.path("message").asText(""));
                    // After setup this has no effect, but the listener is still notified.
                    setupAck.completeExceptionally(failure);
                    l.onError(failure);
                }
                case "session.finished" -> {
                    // The server confirmed the finish, so the socket closes now instead of waiting
                    // for the timer in close.
                    if (ws != null) closeNow(ws);
                }
                default -> LOG.finest(() -> "Qwen-Event ignoriert: " + type);
            }
        } catch (Exception e) {
            // Invalid JSON, invalid base64 (IllegalArgumentException) and exceptions thrown by
            // listener callbacks all end up here.
            if (l != null) l.onError(e);
        }
    }

    private final class WsListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            LOG.info(() -> "Qwen-WebSocket offen fuer " + targetLanguageCode +
                    " - warte auf session.created.");
            // bewusst kein send: session.update folgt erst auf session.created
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleMessage(webSocket, text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are decoded as UTF-8 and parsed exactly like text frames.
            handleMessage(webSocket, bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // 1007 is the standard close code for invalid frame payload data, so it is logged as
            // severe.
            if (code == 1007) {
                LOG.severe(() -> "Qwen hat die Verbindung fuer " + targetLanguageCode +
                        " wegen eines Protokollfehlers geschlossen: " + reason);
            }
            // bestaetigt das Schliessen
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Listener l = listener;
            // geschlossen vor session.updated: wartende Aufrufer nicht haengen lassen
            if (!setupAck.isDone()) {
                // Covers a server close before session.updated, so callers waiting on connect's
                // future do not hang.
                setupAck.completeExceptionally(new IllegalStateException(
                        "Qwen-Verbindung vor session.updated geschlossen: "
                                + code + " " + reason));
            }
            if (l != null) {
                l.onClose(code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            LOG.log(Level.WARNING, "Qwen-WebSocket-Fehler fuer " + targetLanguageCode +
                    (response != null ? " (HTTP " + response.code() + ")" : ""), t);
            // Has no effect when setup already finished; the listener still gets the error.
            setupAck.completeExceptionally(t);
            Listener l = listener;
            if (l != null) {
                l.onError(t);
                // -1 is not a valid WebSocket close code, so it tells the listener that the socket
                // failed rather than closed.
                l.onClose(-1, describeFailure(t, response));
            }
        }
    }

    /** Schliessgrund fuer einen Verbindungsfehler, samt HTTP-Status und bis zu
     * 400 Bytes des Antwortkoerpers, ohne den Puffer zu verbrauchen. */
    static String describeFailure(Throwable t, Response response) {
        // Example: a SocketTimeoutException "timeout" with an HTTP 401 response gives "failure:
        // SocketTimeoutException timeout (HTTP 401)" plus the body text.
        StringBuilder reason = new StringBuilder("failure: ").append(t.getClass().getSimpleName());
        if (t.getMessage() != null) reason.append(" ").append(t.getMessage());
        if (response != null) {
            reason.append(" (HTTP ").append(response.code()).append(")");
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    BufferedSource source = body.source();
                    // request buffers up to 400 bytes without consuming them. The clone is read
                    // instead of the buffer itself, so the body stays intact for other readers.
                    source.request(400);
                    Buffer buffer = source.getBuffer();
                    // min caps the read at what the buffer holds, which can be fewer or more than
                    // 400 bytes.
                    String text = buffer.clone().readUtf8(Math.min(400, buffer.size()));
                    // Whitespace runs collapse to single spaces so that a multi-line body stays on
                    // one line in the close reason.
                    if (!text.isBlank()) reason.append(" ").append(text.replaceAll("\\s+", " "));
                }
            } catch (Exception | Error ignored) {
                // der Koerper ist optional; der Status allein genuegt dann
            }
        }
        return reason.toString();
    }
}
