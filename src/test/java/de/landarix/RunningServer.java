/*
 * Test helper: starts BeamerPocRunner in its own JVM, as a user starts it from the console, with
 * the test classpath, a config file and the console on a pipe. close() presses Enter and waits for
 * the report, so every test sees the real start and the real shutdown.
 */
package de.landarix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Ein laufender LandaRix-Prozess fuer Tests. */
public final class RunningServer implements AutoCloseable {

    /** Zeile, mit der BeamerPocRunner meldet, dass der Server laeuft. */
    public static final String READY_LINE = "Verteilung + Untertitel laufen";

    private final Process process;
    private final StringBuffer output = new StringBuffer();

    private RunningServer(Process process) {
        this.process = process;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    output.append(line).append('\n');
                }
            } catch (IOException ignored) {
                // Prozess beendet
            }
        }, "running-server-output");
        reader.setDaemon(true);
        reader.start();
    }

    /** Startet den Server mit dieser config.yaml und wartet, bis er bereit ist. */
    public static RunningServer start(Path configFile) {
        return launch(Map.of(), configFile.toString()).awaitOutput(READY_LINE, Duration.ofSeconds(60));
    }

    /**
     * Startet BeamerPocRunner mit diesen Argumenten und zusaetzlichen Umgebungsvariablen, ohne zu
     * warten. Arbeitsverzeichnis ist das temporaere Verzeichnis der JVM.
     */
    public static RunningServer launch(Map<String, String> environment, String... args) {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "de.landarix.translate.BeamerPocRunner"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().remove("GEMINI_API_KEY");
        builder.environment().remove("DASHSCOPE_API_KEY");
        builder.environment().putAll(environment);
        try {
            return new RunningServer(builder.start());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Wartet, bis die Ausgabe {@code text} enthaelt; sonst AssertionError mit der Ausgabe. */
    public RunningServer awaitOutput(String text, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (!output.toString().contains(text)) {
            if (System.nanoTime() > deadline || !process.isAlive() && !output.toString().contains(text)) {
                sleep(200);
                if (output.toString().contains(text)) {
                    break;
                }
                throw new AssertionError("Nicht in der Ausgabe: '" + text + "'\n" + output);
            }
            sleep(100);
        }
        return this;
    }

    /** Alles, was der Prozess bisher ausgegeben hat. */
    public String output() {
        return output.toString();
    }

    /** POST ueber {@link #send}. */
    public static int post(int port, String path, Map<String, String> headers, String body) {
        return send("POST", port, path, headers, body);
    }

    /**
     * Schickt eine Anfrage mit genau diesen Kopfzeilen (auch {@code Host} und {@code Origin}, die
     * java.net.http nicht setzen laesst) an den Server auf localhost und liefert den Statuscode.
     */
    public static int send(String method, int port, String path, Map<String, String> headers, String body) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\n");
            Map<String, String> all = new LinkedHashMap<>(Map.of("Host", "localhost:" + port));
            all.putAll(headers);
            all.forEach((name, value) -> request.append(name).append(": ").append(value).append("\r\n"));
            request.append("Content-Length: ").append(content.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
            String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.ISO_8859_1)).readLine();
            return Integer.parseInt(statusLine.split(" ")[1]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Ein freier TCP-Port fuer den Server. */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Drueckt Enter und wartet auf das Ende (mit Bericht); haengt der Prozess, wird er beendet. */
    @Override
    public void close() {
        try {
            OutputStream console = process.getOutputStream();
            console.write('\n');
            console.flush();
        } catch (IOException ignored) {
            // schon beendet
        }
        try {
            if (!process.waitFor(40, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
