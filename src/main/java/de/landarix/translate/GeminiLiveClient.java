/*
 * Streams 16 kHz PCM audio over one WebSocket to a bidirectional live translation endpoint and
 * relays the server's replies to a single Listener. connect stores the listener, opens the socket
 * and returns a future; the socket listener sends the setup message in onOpen and completes that
 * future when the setupComplete reply arrives. Audio and end-of-stream messages are then
 * serialized to JSON and queued on the same socket. Incoming frames are parsed and fanned out as
 * transcripts, decoded audio, goAway notices, errors or closes. The socket and listener fields are
 * shared between caller threads and OkHttp callback threads, which is why they are volatile.
 */
package de.landarix.translate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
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
 * Implementierung von {@link LiveTranslationClient} ueber die Gemini Live API
 * (WebSocket, {@code BidiGenerateContent}) auf Basis von OkHttp.
 */
public final class GeminiLiveClient implements LiveTranslationClient {

    private static final Logger LOG = Logger.getLogger(GeminiLiveClient.class.getName());

    /**
     * Declares the format of every chunk sent by sendAudioChunk, so callers must supply 16 kHz PCM
     * or the server will misread the bytes.
     */
    private static final String AUDIO_MIME_TYPE = "audio/pcm;rate=16000";

    private final ObjectMapper json = new ObjectMapper();
    private final OkHttpClient httpClient = new OkHttpClient();
    private final String apiKey;
    /**
     * connect appends the API key as the only query parameter ({@code ?key=...}).
     */
    private final String endpoint;
    private final String model;
    private final String targetLanguageCode;
    private final String sourceLanguageCode;
    private final boolean echoTargetLanguage;

    /**
     * Assigned only in connect and never cleared, so after close or abort the methods still see
     * the old socket and sends fail through sendJson rather than requireConnected.
     */
    private volatile WebSocket webSocket;
    private volatile Listener listener;

    // Quellsprachen- und Zielsprachen-Transkript werden im Setup immer angefordert.
    private static final boolean REQUEST_TRANSCRIPTS = true;

    public GeminiLiveClient(String apiKey, String endpoint, String model, String targetLanguageCode,
                            String sourceLanguageCode, boolean echoTargetLanguage) {
        this.apiKey = apiKey;
        this.endpoint = endpoint;
        this.model = model;
        this.targetLanguageCode = targetLanguageCode;
        this.sourceLanguageCode = sourceLanguageCode;
        this.echoTargetLanguage = echoTargetLanguage;
    }

    /**
     * Baut eine {@link ResilientTranslationSession}, die bei Bedarf neue
     * {@link GeminiLiveClient}-Instanzen mit denselben Parametern erzeugt.
     */
    public static ResilientTranslationSession newSession(String apiKey, String endpoint, String model,
                                                         String targetLanguageCode,
                                                         String sourceLanguageCode,
                                                         boolean echoTargetLanguage) {
        // The supplier captures the constructor arguments, so every instance it yields is
        // configured identically but owns a fresh HTTP client, socket and listener.
        return new ResilientTranslationSession(
                targetLanguageCode,
                () -> new GeminiLiveClient(apiKey, endpoint, model, targetLanguageCode,
                        sourceLanguageCode, echoTargetLanguage));
    }

    /**
     * Oeffnet den WebSocket und sendet die Setup-Nachricht. Der zurueckgegebene
     * {@link CompletableFuture} wird erst abgeschlossen, wenn der darauffolgende
     * {@code setupComplete}-Ack des Servers eingegangen ist (wird ueber
     * {@link Listener#onSetupComplete()} gemeldet) - oder exzeptionell, wenn der WebSocket vorher
     * fehlschlaegt oder geschlossen wird.
     */
    @Override
    public CompletableFuture<Void> connect(Listener listener) {
        // The listener must be stored before newWebSocket starts, because OkHttp may deliver
        // callbacks on its own thread before this method returns.
        this.listener = listener;
        CompletableFuture<Void> setupAckFuture = new CompletableFuture<>();
        String url = endpoint + "?key=" + apiKey;
        Request request = new Request.Builder().url(url).build();
        LOG.info(() -> "Baue WebSocket-Verbindung auf (OkHttp) fuer " + targetLanguageCode + "...");
        // The setup message is not sent here but from WsListener.onOpen, so nothing is queued
        // before the handshake succeeds; the returned future stays pending until setupComplete or
        // onFailure.
        webSocket = httpClient.newWebSocket(request,
                new WsListener(setupAckFuture, model, echoTargetLanguage));
        return setupAckFuture;
    }

    private void sendSetup(WebSocket ws, String model, String targetLanguageCode,
                           boolean echoTargetLanguage) {
        // Map.of rejects null values, so model and targetLanguageCode must be non-null or building
        // the setup throws a NullPointerException.
        Map<String, Object> generationConfig = Map.of(
                "responseModalities", List.of("AUDIO"),
                "translationConfig", Map.of(
                        "targetLanguageCode", targetLanguageCode,
                        "echoTargetLanguage", echoTargetLanguage));
        // REQUEST_TRANSCRIPTS==true - Quellsprachen- und Zielsprachen-Transkript anfordern.
        Map<String, Object> setupFields = Map.of(
                "model", model,
                "generationConfig", generationConfig,
                "inputAudioTranscription", Map.of(),
                "outputAudioTranscription", Map.of());
        sendJson(ws, Map.of("setup", setupFields));
    }

    @Override
    public void sendAudioChunk(byte[] pcm16kHz) {
        WebSocket ws = requireConnected();
        // Each chunk is Base64-encoded in full into one JSON text frame, so a chunk of n bytes
        // costs about 4n/3 characters on the wire.
        String base64 = Base64.getEncoder().encodeToString(pcm16kHz);
        Map<String, Object> message = Map.of("realtimeInput", Map.of(
                "audio", Map.of("data", base64, "mimeType", AUDIO_MIME_TYPE)));
        sendJson(ws, message);
    }

    @Override
    public void sendAudioStreamEnd() {
        WebSocket ws = requireConnected();
        // Tells the server no more audio follows for now; it needs an open connection just like
        // sendAudioChunk.
        sendJson(ws, Map.of("realtimeInput", Map.of("audioStreamEnd", true)));
    }

    @Override
    public void close() {
        WebSocket ws = webSocket;
        if (ws != null) {
            try {
                // Code 1000 is the normal-closure status, so the server sees an orderly shutdown
                // and the onClosing/onClosed callbacks follow.
                ws.close(1000, "client-close");
            } catch (Exception e) {
                LOG.fine(() -> "Schliessen einer bereits inaktiven Verbindung ignoriert: " + e.getMessage());
            }
        }
        // Die Lesethreads des eigenen Clients enden mit der Verbindung, statt die JVM noch 60 s
        // am Leben zu halten.
        httpClient.dispatcher().executorService().shutdown();
    }

    @Override
    public void abort() {
        WebSocket ws = webSocket;
        if (ws != null) {
            try {
                // cancel drops the connection without a close frame; OkHttp then reports it
                // through onFailure, which in turn gives the listener onError and a synthetic
                // onClose.
                ws.cancel();
            } catch (Exception e) {
                LOG.fine(() -> "Abbruch einer bereits inaktiven Verbindung ignoriert: " + e.getMessage());
            }
        }
        httpClient.dispatcher().executorService().shutdown();
    }

    /**
     * Only guards against sending before connect was ever called; it does not detect a socket that
     * has since closed.
     */
    private WebSocket requireConnected() {
        WebSocket ws = webSocket;
        if (ws == null) {
            throw new IllegalStateException("GeminiLiveClient ist nicht verbunden - connect() zuerst aufrufen");
        }
        return ws;
    }

    /**
     * Serialization errors go to the listener as onError, while a rejected send is only logged, so
     * the caller never sees an exception from here.
     */
    private void sendJson(WebSocket ws, Object payload) {
        try {
            String text = json.writeValueAsString(payload);
            // send returns as soon as the text is queued; true says nothing about delivery to the
            // server.
            boolean queued = ws.send(text);
            if (queued) {
                LOG.fine(() -> "Nachricht (" + text.length() + " Zeichen) erfolgreich eingereiht fuer "
                        + targetLanguageCode + ".");
            } else {
                // WebSocket.send() liefert false, wenn die Nachricht nicht eingereiht wurde -
                // typischerweise, weil die Verbindung bereits geschlossen ist und ein spaeterer
                // Fehler-Callback (onFailure/onClosing) noch nicht ausgeloest wurde. Dann geht die
                // Nachricht still verloren - genau der Fehlerfall, den wir sichtbar machen muessen.
                LOG.warning(() -> "Nachricht konnte NICHT eingereiht werden (Verbindung fuer "
                        + targetLanguageCode + " vermutlich bereits geschlossen).");
            }
        } catch (Exception e) {
            Listener l = listener;
            if (l != null) {
                l.onError(e);
            }
        }
    }

    /**
     * Parst einen {@code google.protobuf.Duration}-JSON-String wie {@code "7.000000500s"} in eine
     * {@link Duration} (nur Sekunden-Suffix {@code s}, dezimal erlaubt).
     */
    static Duration parseProtoDuration(String text) {
        // Only the seconds form is accepted: "7.5s" parses to 7.5 and becomes 7_500_000_000 ns. A
        // null or suffix-less text throws IllegalArgumentException, and "s" alone fails in
        // parseDouble with NumberFormatException.
        if (text != null && text.endsWith("s")) {
            double seconds = Double.parseDouble(text.substring(0, text.length() - 1));
            // The cast truncates any fraction of a nanosecond left after the multiplication.
            return Duration.ofNanos((long) (seconds * 1_000_000_000L));
        }
        throw new IllegalArgumentException("Unerwartetes Duration-Format: " + text);
    }

    /**
     * Holds the setup future and setup parameters for one connection attempt; the other state it
     * reads comes from the enclosing client.
     */
    private final class WsListener extends WebSocketListener {
        private final CompletableFuture<Void> setupAckFuture;
        private final String model;
        private final boolean echoTargetLanguage;

        WsListener(CompletableFuture<Void> setupAckFuture, String model, boolean echoTargetLanguage) {
            this.setupAckFuture = setupAckFuture;
            this.model = model;
            this.echoTargetLanguage = echoTargetLanguage;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            LOG.info(() -> "WebSocket-Handshake abgeschlossen (OkHttp) fuer " + targetLanguageCode
                    + " - sende Setup-Nachricht...");
            // Uses the socket passed to the callback rather than the field, because the field may
            // not be assigned yet when onOpen fires.
            sendSetup(webSocket, model, targetLanguageCode, echoTargetLanguage);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleMessage(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binaer zugestellte Nachrichten werden genauso als UTF-8-JSON behandelt.
            handleMessage(bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Echoing the server's close completes the closing handshake, after which OkHttp calls
            // onClosed and the listener receives onClose.
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // Geschlossen vor setupComplete (z.B. Key abgelehnt): wartende Aufrufer nicht haengen lassen.
            setupAckFuture.completeExceptionally(new IllegalStateException(
                    "Verbindung vor setupComplete geschlossen: " + code + " " + reason));
            Listener l = listener;
            if (l != null) {
                l.onClose(code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            LOG.log(Level.WARNING, "WebSocket-Fehler (OkHttp) fuer " + targetLanguageCode, t);
            // Once setupComplete has arrived the future is already done, so later failures reach
            // the caller only through the listener.
            if (!setupAckFuture.isDone()) {
                setupAckFuture.completeExceptionally(t);
            }
            Listener l = listener;
            if (l != null) {
                l.onError(t);
                // Transport-Fehler trennen die Session - daher zusaetzlich ein synthetisches onClose
                // mit Code -1 und einer Beschreibung des Fehlers (inkl. HTTP-Status, falls vorhanden).
                l.onClose(-1, describeFailure(t, response));
            }
        }

        /**
         * Reads only the first recognized top-level key, in this order, and hands it to the
         * matching listener callback. Any exception here, including one thrown by a listener
         * callback, is reported as onError instead of escaping into OkHttp.
         */
        private void handleMessage(String message) {
            try {
                JsonNode root = json.readTree(message);
                if (root.has("setupComplete")) {
                    // The future is completed before onSetupComplete, so code waiting on connect
                    // may already run while the listener is being notified.
                    setupAckFuture.complete(null);
                    listener.onSetupComplete();
                } else if (root.has("serverContent")) {
                    handleServerContent(root.get("serverContent"));
                } else if (root.has("goAway")) {
                    // Without a timeLeft field the listener gets Duration.ZERO, which means the
                    // server gave no remaining time.
                    JsonNode timeLeftNode = root.get("goAway").get("timeLeft");
                    Duration timeLeft = timeLeftNode != null
                            ? parseProtoDuration(timeLeftNode.asText())
                            : Duration.ZERO;
                    listener.onGoAway(timeLeft);
                } else if (root.has("toolCall") || root.has("toolCallCancellation")
                        || root.has("sessionResumptionUpdate")) {
                    // Bekannte, aber hier nicht genutzte Nachrichtentypen - nur protokollieren.
                    LOG.fine(() -> "Ignoriere Server-Nachricht: " + root.fieldNames().next());
                } else {
                    LOG.warning(() -> "Unbekannte Server-Nachricht: " + message);
                }
            } catch (Exception e) {
                listener.onError(e);
            }
        }

        private void handleServerContent(JsonNode serverContent) {
            // A missing turnComplete field counts as false, so most messages produce transcript
            // events with turnComplete false.
            boolean turnComplete = serverContent.path("turnComplete").asBoolean(false);

            JsonNode inputTranscription = serverContent.get("inputTranscription");
            boolean hasInput = inputTranscription != null && inputTranscription.has("text");
            // Input text is tagged with the source language and output text with the target
            // language, so the listener can tell the two sides apart.
            if (hasInput) {
                listener.onTranscript(new TranscriptEvent(sourceLanguageCode,
                        inputTranscription.get("text").asText(), turnComplete,
                        TranscriptEvent.Source.INPUT));
            }

            JsonNode outputTranscription = serverContent.get("outputTranscription");
            boolean hasOutput = outputTranscription != null && outputTranscription.has("text");
            if (hasOutput) {
                listener.onTranscript(new TranscriptEvent(targetLanguageCode,
                        outputTranscription.get("text").asText(), turnComplete,
                        TranscriptEvent.Source.OUTPUT));
            }

            // turnComplete als eigenstaendiges Ereignis, falls in keiner Transkript-Nachricht dieser
            // Runde enthalten.
            if (turnComplete && !hasInput) {
                listener.onTranscript(new TranscriptEvent(sourceLanguageCode, "",
                        true, TranscriptEvent.Source.INPUT));
            }
            if (turnComplete && !hasOutput) {
                listener.onTranscript(new TranscriptEvent(targetLanguageCode, "",
                        true, TranscriptEvent.Source.OUTPUT));
            }

            // Audio is delivered after all transcript events of the same message; parts without
            // inlineData.data, such as text-only parts, are skipped.
            JsonNode modelTurn = serverContent.get("modelTurn");
            if (modelTurn != null && modelTurn.has("parts")) {
                for (JsonNode part : modelTurn.get("parts")) {
                    JsonNode inlineData = part.get("inlineData");
                    if (inlineData == null || !inlineData.has("data")) {
                        continue;
                    }
                    // Each part is decoded and passed on as its own chunk, in the order the parts
                    // appear.
                    byte[] pcm = Base64.getDecoder().decode(inlineData.get("data").asText());
                    listener.onAudioChunk(pcm);
                }
            }
        }
    }

    /**
     * Beschreibt den Transport-Fehler knapp fuer die {@code onClose}-Begruendung - mit HTTP-Status
     * und einem auf 400 Bytes begrenzten, auf eine Zeile zusammengedrueckten Auszug des
     * Response-Bodys, falls vorhanden.
     */
    static String describeFailure(Throwable t, Response response) {
        // Example: an IOException "boom" with HTTP 403 and body {"error": 1} gives "failure:
        // IOException boom (HTTP 403) {"error": 1}".
        StringBuilder reason = new StringBuilder("failure: ").append(t.getClass().getSimpleName());
        if (t.getMessage() != null) {
            reason.append(" ").append(t.getMessage());
        }
        if (response != null) {
            reason.append(" (HTTP ").append(response.code()).append(")");
            // Gepufferten Body-Anfang ueber eine Kopie des Puffers lesen.
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    BufferedSource source = body.source();
                    // request asks to buffer up to 400 bytes; a shorter body simply leaves fewer
                    // bytes in the buffer.
                    source.request(400);
                    Buffer buffer = source.getBuffer();
                    // Reading from a clone leaves the response buffer itself unconsumed; the limit
                    // counts bytes, so at most 400 bytes of UTF-8 are decoded.
                    String text = buffer.clone().readUtf8(Math.min(400, buffer.size()));
                    if (!text.isBlank()) {
                        // Collapsing every whitespace run to one space keeps a multi-line body on
                        // the single line of the close reason.
                        reason.append(" ").append(text.replaceAll("\\s+", " "));
                    }
                }
            } catch (Exception | Error ignored) {
                // Body lesen darf die Abbruch-Begruendung nie zerstoeren.
            }
        }
        return reason.toString();
    }
}
