/*
 * Checks an API key against the provider and maps the outcome to a Result whose short code
 * separates an empty key, a rejected key, a key without access, an unexpected status and a network
 * problem. The Gemini check is one synchronous HTTP GET, and its status code decides the result.
 * The Qwen check opens a WebSocket with OkHttp, and the listener callbacks complete a
 * CompletableFuture that the calling thread waits on for at most TIMEOUT. Both methods are static,
 * build their own client for each call and share no state, so they can run at the same time.
 */
package de.landarix.distribute;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Prueft API-Keys beim Anbieter nach. Die Pruefung unterscheidet den
 * Fehlergrund (leer, ungueltig, keine Freigabe, kein Netz).
 */
public final class ApiKeyChecker {

    /** Ergebnis einer Pruefung. {@code code} ist ein Kurzcode,
     * {@code message} ist der lesbare Erklaertext. */
    public record Result(boolean ok, String code, String message) {}

    /**
     * One limit serves for connect, request and the Qwen wait alike. The Qwen path converts it to
     * whole seconds, so 12 s stays 12.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(12);

    private ApiKeyChecker() {}

    /**
     * Gemini: schlichte GET-Anfrage gegen die Modell-Liste auf dem Host des
     * Live-Endpunkts (ws -&gt; http, wss -&gt; https) - HTTP 200 heisst, Key gueltig.
     */
    public static Result checkGemini(String apiKey, String endpoint) {
        // A null or blank key returns before any network call, so no request is sent for input
        // that cannot be valid.
        if (apiKey == null || apiKey.isBlank()) {
            return new Result(false, "empty", "Kein Key eingegeben.");
        }
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
            URI live = URI.create(endpoint);
            // The trimmed key is URL-encoded into the query, so characters such as '+' or '&'
            // cannot split the parameter. pageSize=1 keeps the body small, since only the status
            // code is read.
            HttpRequest request = HttpRequest
                .newBuilder(URI.create(("ws".equals(live.getScheme()) ? "http://" : "https://")
                    + live.getRawAuthority() + "/v1beta/models"
                    + "?pageSize=1&key=" + URLEncoder.encode(apiKey.trim(), StandardCharsets.UTF_8)))
                .timeout(TIMEOUT)
                .GET()
                .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            if (status == 200) {
                return new Result(true, "ok", "Gemini-Key gueltig.");
            }
            // 400 and 401 both count as a rejected key. Any status not listed here, for example
            // 429 or 500, falls through to the generic "error" code.
            if (status == 400 || status == 401) {
                return new Result(false, "invalid", "Google lehnt den Key ab (HTTP " + status + ").");
            }
            if (status == 403) {
                return new Result(false, "forbidden",
                    "Key bekannt, aber ohne Zugriff (HTTP 403) - API im Projekt nicht freigeschaltet oder Abrechnung fehlt.");
            }
            return new Result(false, "error", "Unerwartete Antwort von Google: HTTP " + status);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(false, "network", "Abgebrochen.");
        } catch (Exception e) {
            return new Result(false, "network", "Keine Verbindung zu Google: " + e.getMessage());
        }
    }

    /**
     * Qwen: oeffnet den Realtime-Socket mit Bearer-Header.
     * Eine Nachricht mit {@code session.created} heisst gueltig; ein
     * Handshake-Abbruch mit 401/403 heisst ungueltig.
     */
    public static Result checkQwen(String apiKey, String endpoint, String model) {
        if (apiKey == null || apiKey.isBlank()) {
            return new Result(false, "empty", "Kein Key eingegeben.");
        }
        // A fresh client is built for each check and torn down in the finally block below.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT.toSeconds(), TimeUnit.SECONDS)
            .build();
        // Bridges the asynchronous listener callbacks to the waiting caller. complete keeps only
        // the first value, so a later callback cannot replace a result that is already set.
        CompletableFuture<Result> result = new CompletableFuture<>();
        // Unlike the Gemini check, the key travels in the Authorization header rather than in the
        // URL.
        // A malformed endpoint, such as a host without scheme, is reported like an unreachable one.
        Request request;
        try {
            request = new Request.Builder()
                .url(endpoint + "?model=" + model)
                .header("Authorization", "Bearer " + apiKey.trim())
                .build();
        } catch (IllegalArgumentException e) {
            return new Result(false, "network", "Keine Verbindung zu Qwen: " + e.getMessage());
        }
        WebSocket ws = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Matches substrings of the raw message text instead of parsing JSON. A message
                // that contains neither marker completes nothing.
                if (text.contains("\"session.created\"")) {
                    result.complete(new Result(true, "ok", "Qwen-Key gueltig."));
                } else if (text.contains("\"error\"")) {
                    result.complete(new Result(false, "invalid",
                        "Qwen meldet einen Fehler: " + shorten(text)));
                }
                // Every received message closes the socket with the normal close code 1000, since
                // one reply is enough for the check.
                webSocket.close(1000, "key check");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // response is null when no HTTP reply arrived, for example on a DNS or connect
                // failure. That case maps to status 0 and so to the "network" branch, while 401 or
                // 403 during the handshake means the key was refused.
                int status = response == null ? 0 : response.code();
                if (status == 401 || status == 403) {
                    result.complete(new Result(false, "invalid",
                        "Qwen lehnt den Key ab (HTTP " + status + ")."));
                } else if (status != 0) {
                    result.complete(new Result(false, "error",
                        "Unerwartete Antwort von Qwen: HTTP " + status));
                } else {
                    result.complete(new Result(false, "network",
                        "Keine Verbindung zu Qwen: " + t.getMessage()));
                }
            }
        });
        try {
            // Blocks the caller for at most TIMEOUT seconds. If no callback has completed the
            // future by then, TimeoutException yields a "network" result.
            return result.get(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return new Result(false, "network", "Qwen hat nicht rechtzeitig geantwortet.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(false, "network", "Abgebrochen.");
        } catch (Exception e) {
            // Covers ExecutionException and the like. String.valueOf turns a null message into the
            // text "null".
            return new Result(false, "error", String.valueOf(e.getMessage()));
        } finally {
            // Runs on every exit path. cancel drops the socket whether or not it is still open,
            // and the executor shutdown and pool eviction release the client's threads and
            // connections.
            ws.cancel();
            // Kurzlebiger Client nur fuer die Pruefung: Threads sofort abraeumen.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }

    /**
     * Caps provider error text at 200 characters plus "...", so a 350-character error becomes 203
     * characters in the message.
     */
    private static String shorten(String text) {
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }
}
