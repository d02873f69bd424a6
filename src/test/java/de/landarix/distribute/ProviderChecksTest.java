/*
 * The setup page's key checks and the update check against the provider stand-in (stubs/): the key
 * check runs through SetupModule's route, which hands ApiKeyChecker the endpoints of config.yaml.
 */
package de.landarix.distribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.RunningServer;
import de.landarix.stubs.ProviderStandIn;

import io.javalin.Javalin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderChecksTest {

    @TempDir
    Path dir;

    @Test
    void keyChecksAnswerOkAndInvalidAtTheConfiguredEndpoints() throws Exception {
        try (ProviderStandIn standIn = ProviderStandIn.start(RunningServer.freePort(),
                Set.of("gemini-ok", "qwen-ok"), "9.9.9", 0)) {
            Path config = dir.resolve("config.yaml");
            Files.writeString(config, """
                    translation:
                      gemini: {endpoint: "ws://localhost:%d/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"}
                      qwen: {endpoint: "ws://localhost:%1$d/api-ws/v1/realtime"}
                    """.formatted(standIn.port()));
            SetupModule setup = new SetupModule(config, List::of, 0, false, null);
            Javalin app = Javalin.create(c -> setup.registerRoutes(c.routes)).start(0);
            try {
                assertEquals("ok", checkKey(app.port(), "gemini", "gemini-ok"));
                assertEquals("invalid", checkKey(app.port(), "gemini", "wrong"));
                assertEquals("ok", checkKey(app.port(), "qwen", "qwen-ok"));
                assertEquals("invalid", checkKey(app.port(), "qwen", "wrong"));
            } finally {
                app.stop();
            }
        }
    }

    @Test
    void unreachableGeminiEndpointIsANetworkProblem() {
        String endpoint = "ws://localhost:" + RunningServer.freePort() + "/ws/live";
        assertEquals("network", ApiKeyChecker.checkGemini("gemini-ok", endpoint).code());
    }

    @Test
    void updateCheckReportsTheNewerVersionAndKeepsItWhenTheServerIsGone() {
        UpdateCheckController check;
        try (ProviderStandIn standIn = ProviderStandIn.start(RunningServer.freePort(), Set.of(), "9.9.9", 0)) {
            check = new UpdateCheckController(null, "0.9.0",
                    "http://localhost:" + standIn.port() + "/version.json");
            check.checkNow();
        }
        check.checkNow();
        assertEquals("9.9.9", check.latestVersion());
        assertTrue(check.toJson().contains("\"updateAvailable\":true"), check.toJson());
    }

    private static String checkKey(int port, String provider, String key) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/setup/check-key"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(
                        new ObjectMapper().writeValueAsString(Map.of("provider", provider, "key", key))))
                .build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return String.valueOf(new ObjectMapper().readTree(body).path("code").asText());
    }
}
