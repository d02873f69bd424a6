/*
 * Tests the LocalRequests rules end to end and directly. The first test starts a real server
 * process on a free port with a minimal config. It then sends raw HTTP requests with chosen Host,
 * Origin and Content-Type headers to a control route and to the setup routes, and checks the
 * status codes. After shutdown it checks the saved file. The second test calls the loopback checks
 * on peer addresses and Host headers.
 */
package de.landarix.distribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landarix.RunningServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessRulesTest {

    @TempDir
    Path dir;

    @Test
    void runningServerRefusesForeignOriginsAndSetupFromOtherHosts() throws Exception {
        int port = RunningServer.freePort();
        Path config = dir.resolve("config.yaml");
        Files.writeString(config, "geminiApiKey: g\ntargetLanguages: [en]\nhttpPort: " + port
                + "\nopenBrowser: false\nupdateCheck: false\n");
        String local = "http://localhost:" + port;
        Map<String, String> json = Map.of("Content-Type", "application/json");
        try (RunningServer server = RunningServer.start(config)) {
            // lokaler Bediener ohne PIN, aber nur vom eigenen Origin
            assertEquals(204, RunningServer.post(port, "/control/pause/apply",
                    Map.of("Content-Type", "application/json", "Origin", local), "{\"paused\":false}"));
            // The Origin authority differs from the Host header, so the same-origin check refuses
            // the request.
            assertEquals(403, RunningServer.post(port, "/control/pause/apply",
                    Map.of("Content-Type", "application/json", "Origin", "http://evil.example"), "{\"paused\":true}"));
            // Same host but another port: the authority is compared as a whole with the Host
            // header, so the port alone makes it foreign.
            assertEquals(403, RunningServer.post(port, "/control/pause/apply",
                    Map.of("Content-Type", "application/json", "Origin", "http://localhost:1"), "{\"paused\":true}"));

            // Einrichtung: der Zustand (mit WLAN-Passwort) nur mit Loopback-Host, Speichern
            // zusaetzlich nur vom gleichen Origin und mit JSON
            assertEquals(403, RunningServer.send("GET", port, "/setup/state",
                    Map.of("Host", "landarix.test:" + port), ""));
            // send() adds Host localhost:<port> when none is given, so an empty map is a loopback
            // host from a loopback peer.
            assertEquals(200, RunningServer.send("GET", port, "/setup/state", Map.of(), ""));
            String body = "{\"targetLanguages\":[\"fr\"]}";
            // A non-loopback Host is refused even with JSON and no Origin.
            assertEquals(403, RunningServer.post(port, "/setup/save",
                    Map.of("Host", "landarix.test:" + port, "Content-Type", "application/json"), body));
            // The Host is loopback, but the foreign Origin is enough to refuse.
            assertEquals(403, RunningServer.post(port, "/setup/save",
                    Map.of("Content-Type", "application/json", "Origin", "http://evil.example"), body));
            // There is no Origin header and the Host is loopback, so only the text/plain content
            // type differs from the accepted request.
            assertEquals(403, RunningServer.post(port, "/setup/save", Map.of("Content-Type", "text/plain"), body));
            // Content type only: the default Host is loopback and there is no Origin, so every
            // check passes.
            assertEquals(200, RunningServer.post(port, "/setup/save", json, body));
        }
        // This runs after close(), so the file shows what the server wrote before it stopped; "-
        // fr" is the YAML list item.
        assertTrue(Files.readString(config).contains("- fr"), Files.readString(config));
    }

    @Test
    void loopbackRulesForPeersAndHostHeaders() {
        // Brackets as the servlet container reports them are stripped before the comparison.
        assertTrue(LocalRequests.isLoopbackAddress("[0:0:0:0:0:0:0:1]"));
        assertTrue(LocalRequests.isLoopbackAddress("127.0.0.1"));
        assertFalse(LocalRequests.isLoopbackAddress("192.168.1.23"));
        assertFalse(LocalRequests.isLoopbackAddress(null));

        assertTrue(LocalRequests.isLoopbackHost("localhost:8080"));
        // The bracketed host is kept up to ']' and compared with "[::1]", so the port is ignored.
        assertTrue(LocalRequests.isLoopbackHost("[::1]:80"));
        assertTrue(LocalRequests.isLoopbackHost("127.0.0.1"));
        // There is no colon, so the whole string is compared, and a localhost prefix is not
        // enough.
        assertFalse(LocalRequests.isLoopbackHost("localhost.evil.example"));
        assertFalse(LocalRequests.isLoopbackHost("192.168.1.23:8080"));
        assertFalse(LocalRequests.isLoopbackHost(null));
    }
}
