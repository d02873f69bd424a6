/*
 * The setup as a new user meets it: BeamerPocRunner without a config prints the setup URL, the
 * form's requests write config.yaml, the server starts on it and then serves the same page as its
 * settings. One process serves both cases, so the tests run in order. The refusals of foreign
 * requests are in AccessRulesTest, the key checks against the stand-in in ProviderChecksTest.
 */
package de.landarix.distribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landarix.RunningServer;
import de.landarix.config.AppConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Ersteinrichtung und Einstellungen ueber die Anfragen von setup.html. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SetupPageTest {

    @TempDir
    static Path dir;
    static Path configFile;
    static RunningServer server;
    /** Port der Einrichtung; der Server uebernimmt ihn als httpPort. */
    static int port;

    record Reply(int status, String body) {
    }

    @BeforeAll
    static void firstStartWithoutConfig() {
        configFile = dir.resolve("config.yaml");
        server = RunningServer.launch(Map.of(), configFile.toString())
                .awaitOutput("Einrichtung im Browser: ", Duration.ofSeconds(60));
        // Die Einrichtung will Port 80 und weicht sonst auf 8080/8090/8888 aus: die URL zaehlt.
        Matcher m = Pattern.compile("Einrichtung im Browser: (http://\\S+)").matcher(server.output());
        assertTrue(m.find(), server.output());
        URI url = URI.create(m.group(1));
        port = url.getPort() < 0 ? 80 : url.getPort();
        assertEquals("/setup", url.getPath());
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    @Order(2)
    void firstRunWritesConfigAndStartsServer() throws IOException {
        Reply state = get("/setup/state");
        assertTrue(state.body().contains("\"mode\":\"initial\"")
                && state.body().contains("{\"code\":\"yue\",\"gemini\":false"), state.body());
        Reply page = get("/setup");
        assertTrue(page.body().contains("/setup/save") && !page.body().contains("__LANDARIX_VERSION__"));
        Reply saved = post("/setup/save", "{\"targetLanguages\":[\"en\",\"FR\"],\"audioDevice\":null,"
                + "\"recordingEnabled\":false,\"geminiApiKey\":\"test-key\",\"removeQwenKey\":false,"
                + "\"wifi\":{\"ssid\":\"Saal\",\"password\":\"geheim123\",\"security\":\"WPA\",\"hidden\":false}}");
        assertEquals(200, saved.status(), saved.body());
        assertTrue(saved.body().contains("\"restartRequired\":false")
                && saved.body().contains("\"port\":" + port), saved.body());

        server.awaitOutput(RunningServer.READY_LINE, Duration.ofSeconds(60));
        AppConfig config = AppConfig.load(configFile);
        assertEquals(List.of("en", "fr"), config.targetLanguages());
        assertEquals(port, config.httpPort());
        assertFalse(config.recordingEnabled());
        // Darauf wartet setup.html, bevor es control.html oeffnet.
        assertEquals(200, get("/translation-state.json").status());
    }

    @Test
    @Order(3)
    void settingsSaveOfRunningServer() throws IOException {
        Reply state = get("/setup/state");
        assertTrue(state.body().contains("\"mode\":\"settings\"")
                && state.body().contains("\"hasGeminiKey\":true"), state.body());
        assertFalse(state.body().contains("test-key"), "Key-Wert nie im Zustand");

        Reply empty = post("/setup/save", "{\"targetLanguages\":[]}");
        assertEquals(400, empty.status());
        assertTrue(empty.body().contains("Mindestens eine Zielsprache"), empty.body());

        Reply saved = post("/setup/save", "{\"targetLanguages\":[\"it\",\"en\"],\"recordingEnabled\":false}");
        assertEquals(200, saved.status(), saved.body());
        assertTrue(saved.body().contains("\"restartRequired\":true"), saved.body());
        AppConfig config = AppConfig.load(configFile);
        assertEquals(List.of("it", "en"), config.targetLanguages());
        assertEquals(port, config.httpPort());
        assertTrue(Files.readString(configFile).contains("ssid: Saal"), "WLAN bleibt");
    }

    private static Reply get(String path) throws IOException {
        return request("GET", path, "localhost:" + port, null, null, null);
    }

    /** Wie der Browser auf der Einrichtungsseite: gleicher Origin, JSON. */
    private static Reply post(String path, String json) throws IOException {
        return request("POST", path, "localhost:" + port, "http://localhost:" + port, "application/json", json);
    }

    /** Rohes HTTP/1.0 ueber Loopback, damit Host und Origin frei waehlbar sind. */
    private static Reply request(String method, String path, String host, String origin, String type, String body)
            throws IOException {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: " + host + "\r\n");
        if (origin != null) {
            head.append("Origin: ").append(origin).append("\r\n");
        }
        if (type != null) {
            head.append("Content-Type: ").append(type).append("\r\n");
        }
        head.append("Content-Length: ").append(content.length).append("\r\n\r\n");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(30_000);
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int split = reply.indexOf("\r\n\r\n");
            return new Reply(Integer.parseInt(reply.substring(9, 12)), split < 0 ? "" : reply.substring(split + 4));
        }
    }
}
