/*
 * Periodically fetches a version document through a replaceable Supplier, takes the landarix
 * version from it and compares it numerically with the running version. start runs checkNow on a
 * single daemon thread; each successful check stores the latest version and broadcasts an UPDATE
 * message only when that version changed. Failed checks leave the last known value in place. New
 * SSE clients get the message only after the first successful check, and no HTTP route is
 * registered.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.config.RoutesConfig;
import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Prueft regelmaessig, ob eine neuere LandaRix-Version verfuegbar ist
 * (Update-Hinweis auf control.html).
 *
 * <p>Erwartet wird ein JSON-Dokument mit dem Feld {@code landarix}, z.B.
 * {@code {"landarix": "2.24.0"}}. Gesendet werden nur die Anfrage selbst und
 * der {@code User-Agent: LandaRix/<version>}.</p>
 *
 * <p>Schlaegt eine Pruefung fehl, bleibt der letzte bekannte Stand stehen.</p>
 */
public final class UpdateCheckController implements ControlModule {

    private static final Logger LOG = Logger.getLogger(UpdateCheckController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Default-Quelle der Versionsangabe. */
    public static final String DEFAULT_URL = "https://updates.example/version.json";

    private static final Duration INTERVAL = Duration.ofHours(12);

    private final ControlChannel controlChannel;
    private final String currentVersion;
    private final java.util.function.Supplier<String> fetcher;

    private volatile String latestVersion;
    /**
     * Only touched inside the synchronized start and stop, which guard against starting twice.
     */
    private ScheduledExecutorService executor;

    public UpdateCheckController(ControlChannel controlChannel, String currentVersion, String url) {
        this(controlChannel, currentVersion, httpFetcher(url, currentVersion));
    }

    /** Konstruktor mit ersetzbarem Abruf. */
    UpdateCheckController(ControlChannel controlChannel, String currentVersion,
                          java.util.function.Supplier<String> fetcher) {
        this.controlChannel = controlChannel;
        this.currentVersion = currentVersion;
        this.fetcher = fetcher;
    }

    /** Startet den Pruefplan: nach 5 Sekunden, danach alle 12 Stunden. */
    public synchronized void start() {
        if (executor != null) return;
        // A daemon thread, so a running schedule never keeps the JVM alive.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "update-check");
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, the 12 hours count from the end of the previous check, so a slow
        // fetch never overlaps the next one; the first check runs after 5 seconds.
        executor.scheduleWithFixedDelay(this::checkNow, 5, INTERVAL.toSeconds(), TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow also interrupts a check in progress; setting the field to null lets a
            // later start build a new executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Einmaliger Abruf - ein Fehler wird nur fein protokolliert. */
    void checkNow() {
        try {
            String latest = parseLatest(fetcher.get());
            // null means an unusable document; the last known version and the clients stay as they
            // are.
            if (latest == null) return;
            // Compared before assignment; the first success always counts as a change because
            // latestVersion starts as null.
            boolean changed = !latest.equals(latestVersion);
            latestVersion = latest;
            if (isNewer(latest, currentVersion)) {
                LOG.info(() -> "Neue LandaRix-Version verfuegbar: " + latest
                        + " (laufend: " + currentVersion + ") - siehe https://updates.example/landarix/");
            }
            if (changed && controlChannel != null) {
                controlChannel.broadcast(toJson());
            }
        } catch (RuntimeException e) {
            LOG.fine(() -> "Update-Pruefung fehlgeschlagen: " + e.getMessage());
        }
    }

    /** Zuletzt gemeldete Version - {@code null}, solange noch keine Pruefung gelang. */
    String latestVersion() {
        return latestVersion;
    }

    /** {@code {"type":"UPDATE","current":"...","latest":"...","updateAvailable":false}} */
    String toJson() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "UPDATE");
        payload.put("current", currentVersion);
        payload.put("latest", latestVersion);
        // false as long as no version is known.
        payload.put("updateAvailable", latestVersion != null && isNewer(latestVersion, currentVersion));
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Liest {@code landarix} aus dem JSON - {@code null} bei kaputtem JSON
     * oder verdaechtigem Wert.
     */
    static String parseLatest(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            JsonNode field = MAPPER.readTree(json).get("landarix");
            if (field == null || !field.isTextual()) return null;
            String v = field.asText().trim();
            // Accepts one to four dot-separated number groups such as "2.24.0"; "v2.24" or
            // "2.24.0-beta" give null.
            return v.matches("\\d+(\\.\\d+){0,3}") ? v : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Numerischer Vergleich: {@code 2.10.0} ist neuer als {@code 2.9.1}. */
    static boolean isNewer(String candidate, String current) {
        // current may carry a suffix such as "2.24.0-SNAPSHOT", but it must start with a numeric
        // version, otherwise no update is reported.
        if (candidate == null || current == null || !current.matches("\\d+(\\.\\d+){0,3}.*")) return false;
        String[] a = candidate.split("\\.");
        // Cuts off everything from the first character that is neither a digit nor a dot:
        // "2.24.0-SNAPSHOT" becomes "2.24.0".
        String[] b = current.replaceAll("[^0-9.].*$", "").split("\\.");
        // Missing groups count as 0, so "2.24" and "2.24.0" are equal. For 2.10.0 against 2.9.1
        // the second group decides with 10 > 9, so the result is true.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static java.util.function.Supplier<String> httpFetcher(String url, String currentVersion) {
        // One client per fetcher, reused for every check; callTimeout bounds the whole call,
        // including reading the body.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(Duration.ofSeconds(15))
                .build();
        return () -> {
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "Voice2Voice/" + currentVersion)
                    .header("Cache-Control", "no-cache")
                    .build();
            // try-with-resources closes the response and its body after each check.
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    // Any non-2xx status or missing body becomes a runtime exception, which
                    // checkNow logs and ignores.
                    throw new IllegalStateException("HTTP " + response.code());
                }
                return body.string();
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        };
    }

    @Override
    public void registerRoutes(RoutesConfig routes) {
        // kein eigener Endpoint noetig - der Hinweis reist im SSE-Stream
    }

    @Override
    public void sendInitial(SseClient client) {
        // erst wenn mindestens eine Pruefung geglueckt ist
        if (latestVersion != null) controlChannel.sendTo(client, toJson());
    }
}
