/*
 * Load-tests the HTTP audio server against many concurrent listeners. main creates one hub per
 * language, starts a single scheduler that publishes the same zero-filled chunk to every hub, and
 * starts the server on those hubs. runClients then assigns languages round-robin and runs each
 * client on a virtual thread, each reading its stream until the deadline. The collected results
 * are grouped and printed, and the finally block shuts down the server, publisher and hubs in that
 * order.
 */
package de.landarix.translate;

import de.landarix.distribute.AudioStreamHub;
import de.landarix.distribute.HttpServer;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * POC: Lasttest gegen den {@link HttpServer} - viele gleichzeitige Hoererverbindungen auf
 * synthetische Sprach-Hubs, die periodisch Audio-Chunks publizieren.
 * <p>Aufruf:<pre>
 * LoadTestPocRunner [port] [connections] [durationSeconds]
 * </pre>
 */
public final class LoadTestPocRunner {

    private static final List<String> LANGUAGES = List.of("en", "ru", "fr");
    static final int DEFAULT_PORT = 8181;
    static final int DEFAULT_CONNECTIONS = 150;
    static final int DEFAULT_DURATION_SECONDS = 30;
    /**
     * With 800-byte chunks every 100 ms each hub publishes 8000 bytes per second, so a client that
     * stays connected for 30 s can receive up to about 240000 bytes.
     */
    private static final long PUBLISH_INTERVAL_MILLIS = 100;
    private static final int SYNTHETIC_CHUNK_BYTES = 800;

    public static void main(String[] args) throws Exception {
        // Arguments are positional: a later one can only be given together with all earlier ones,
        // and a non-numeric argument ends main with NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int connections = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_CONNECTIONS;
        int durationSeconds = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_DURATION_SECONDS;

        System.out.println("Lasttest: " + connections + " Verbindungen ueber " + LANGUAGES.size()
                + " synthetische Sprachen (" + LANGUAGES + "), " + durationSeconds + "s Dauer, Port " + port);

        Map<String, AudioStreamHub> hubs = new LinkedHashMap<>();
        for (String lang : LANGUAGES) {
            hubs.put(lang, new AudioStreamHub(lang));
        }

        ScheduledExecutorService publisher = Executors.newSingleThreadScheduledExecutor();
        // One array is reused for every publish; it is never written to, so every chunk is 800
        // zero bytes.
        byte[] syntheticChunk = new byte[SYNTHETIC_CHUNK_BYTES];
        // Publishing starts with delay 0, before the server is built, so hubs already carry data
        // when the first client connects.
        publisher.scheduleAtFixedRate(() -> {
            try {
                for (AudioStreamHub hub : hubs.values()) {
                    hub.publish(syntheticChunk);
                }
            } catch (Exception e) {
                // Ein Publish-Fehler darf den gesamten Lasttest nicht abbrechen - der naechste Tick
                // laeuft trotzdem (scheduleAtFixedRate unterdrueckt Folgeausfuehrungen sonst still).
                System.err.println("Fehler beim Publizieren des synthetischen Audio-Chunks (naechstes Intervall laeuft trotzdem weiter): " + e);
            }
        }, 0, PUBLISH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);

        // Built inside the try, so a failing start (port in use) still stops the publisher below.
        HttpServer server = null;
        try {
            server = new HttpServer(port, hubs);
            System.out.println("Server gestartet, oeffne " + connections + " Client-Verbindungen...");
            // Blocks until every client has finished, so the report and the cleanup in finally run
            // only after the whole test.
            List<ClientResult> results = runClients(port, connections, durationSeconds);
            printReport(results);
        } finally {
            if (server != null) {
                server.close();
            }
            publisher.shutdownNow();
            for (AudioStreamHub hub : hubs.values()) {
                hub.close();
            }
        }
    }

    private static List<ClientResult> runClients(int port, int connections, int durationSeconds) {
        // Example: 150 connections over three languages gives 50 clients per language.
        List<String> assignment = distributeRoundRobin(connections, LANGUAGES);
        // Closing the executor at the end of the try waits for all submitted tasks, so no client
        // thread outlives this method.
        try (ExecutorService clientExecutor = Executors.newVirtualThreadPerTaskExecutor()) {
            // One HttpClient is shared by every client task.
            HttpClient httpClient = HttpClient.newHttpClient();
            List<CompletableFuture<ClientResult>> futures = new ArrayList<>(connections);
            for (String lang : assignment) {
                futures.add(CompletableFuture.supplyAsync(
                        () -> runSingleClient(httpClient, port, lang, durationSeconds),
                        clientExecutor));
            }
            List<ClientResult> results = new ArrayList<>(connections);
            for (CompletableFuture<ClientResult> future : futures) {
                // Joining in submission order keeps the results in the same order as the
                // assignment list; runSingleClient catches its own exceptions, so join normally
                // does not throw.
                results.add(future.join());
            }
            return results;
        }
    }

    private static ClientResult runSingleClient(HttpClient httpClient, int port, String lang, int durationSeconds) {
        URI uri = URI.create("http://localhost:" + port + "/audio/" + lang);
        long bytesReceived = 0;
        try {
            // Timeout 10 s ueber der Test-Dauer, damit ein haengender Request nicht unbegrenzt blockiert.
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(durationSeconds + 10))
                    .build();
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                // A non-200 status counts as a failure with zero bytes, and the body is not read.
                return new ClientResult(lang, false, 0, "HTTP " + response.statusCode());
            }
            try (InputStream in = response.body()) {
                byte[] buffer = new byte[4096];
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(durationSeconds);
                // The deadline is checked only between reads, so a read that blocks waiting for
                // data can run past it until data arrives or the request timeout fires.
                while (System.nanoTime() < deadline) {
                    int read = in.read(buffer);
                    // Reaching end of stream before the deadline still counts as a success with
                    // the bytes read so far.
                    if (read == -1) {
                        break;
                    }
                    bytesReceived += read;
                }
            }
            return new ClientResult(lang, true, bytesReceived, null);
        } catch (Exception e) {
            // The byte count read before the exception is kept, so partial transfers still add to
            // the totals.
            return new ClientResult(lang, false, bytesReceived, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void printReport(List<ClientResult> results) {
        System.out.println();
        System.out.println("=== Lasttest-Report ===");
        // LinkedHashMap keeps languages in the order they first appear in the results, which
        // matches the round-robin order.
        Map<String, List<ClientResult>> byLanguage = new LinkedHashMap<>();
        for (ClientResult result : results) {
            byLanguage.computeIfAbsent(result.language(), k -> new ArrayList<>()).add(result);
        }
        long totalBytes = 0;
        long totalFailures = 0;
        for (Map.Entry<String, List<ClientResult>> entry : byLanguage.entrySet()) {
            List<ClientResult> perLang = entry.getValue();
            long succeeded = perLang.stream().filter(ClientResult::success).count();
            long failed = perLang.size() - succeeded;
            long bytes = perLang.stream().mapToLong(ClientResult::bytesReceived).sum();
            totalBytes += bytes;
            totalFailures += failed;
            System.out.printf("%-6s connections=%d ok=%d failed=%d bytesReceived=%d%n",
                    entry.getKey(), perLang.size(), succeeded, failed, bytes);
            // At most three error messages per language are printed to keep the report short.
            perLang.stream().filter(r -> !r.success()).limit(3).forEach(r ->
                    System.out.println("    Fehler-Beispiel: " + r.error()));
        }
        System.out.printf("Gesamt: %d Verbindungen, %d fehlgeschlagen, %d Bytes empfangen.%n",
                results.size(), totalFailures, totalBytes);
        if (totalFailures == 0) {
            System.out.println("Alle Verbindungen erfolgreich - siehe development-plan.md Phase 7, Aufgabe 1 (Fertig-Kriterium: Server haelt die Lastspitze aus).");
        } else {
            System.out.println("ACHTUNG: mindestens eine Verbindung fehlgeschlagen - siehe Fehler-Beispiele oben.");
        }
    }

    /** Verteilt die Verbindungen gleichmaessig reihum auf die Sprachen. */
    static List<String> distributeRoundRobin(int connections, List<String> languages) {
        // Example: 5 connections over en, ru, fr gives en, ru, fr, en, ru. An empty language list
        // with at least one connection throws ArithmeticException from the modulo.
        List<String> assignment = new ArrayList<>(connections);
        for (int i = 0; i < connections; i++) {
            assignment.add(languages.get(i % languages.size()));
        }
        return assignment;
    }

    private record ClientResult(String language, boolean success, long bytesReceived, String error) {
    }

    private LoadTestPocRunner() {
    }
}
