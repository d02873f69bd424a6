/*
 * Runs a standalone Javalin server for first-run setup that serves SetupModule in initial mode,
 * the legal texts and a redirect from the root path. The module's onSaved completes a future, and
 * awaitSaved blocks on it until a successful save; close stops the server.
 */
package de.landarix.distribute;

import io.javalin.Javalin;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Eigenständiger Server für die Ersteinrichtung: stellt die Routen von {@link SetupModule} und
 * die Rechtstexte bereit, bis die Konfiguration gespeichert wurde.
 *
 * <p>Sicherheit: Die Einrichtung ist ausschliesslich am PC erreichbar, auf dem LandaRix
 * laeuft ({@link LocalRequests}: Loopback-Verbindung, bei POST zusaetzlich Loopback-Host-Header,
 * Same-Origin und JSON-Content-Type - das ist die CSRF-Schranke). Alle anderen Anfragen
 * bekommen 403.</p>
 */
public final class SetupServer implements AutoCloseable {

  private static final Logger LOG = Logger.getLogger(SetupServer.class.getName());

  /**
   * Completed with null by the module's onSaved callback after the first successful save.
   */
  private final CompletableFuture<Void> saved = new CompletableFuture<>();
  private final Javalin app;
  private final int port;

  public SetupServer(Path configPath, Supplier<List<String>> audioDevices, int port) {
    this.port = port;
    // true selects initial mode, so the save reply reports no restart and triggers the callback.
    SetupModule module = new SetupModule(configPath, audioDevices, port, true, () -> saved.complete(null));
    this.app =
        Javalin.create(
                config -> {
                  // Each request is handled on a virtual thread.
                  config.concurrency.useVirtualThreads = true;
                  // Der leere Pfad führt direkt zur Einrichtungsseite.
                  config.routes.get("/", ctx -> ctx.redirect("/setup"));
                  module.registerRoutes(config.routes);
                  LegalTexts.registerRoutes(config.routes);
                })
            .start(port);
    // The server is already listening when the constructor returns; port 80 is left out of the
    // logged address, as in setupUrl.
    LOG.info(() -> "Einrichtung laeuft: http://localhost" + (port == 80 ? "" : ":" + port) + "/setup");
  }

  /** Adresse der Einrichtung am PC - bei Port 80 ohne Portangabe. */
  public String setupUrl() {
    // Port 80 gives no port suffix; port 8080, for example, gives ":8080" before "/setup".
    return "http://localhost" + (port == 80 ? "" : ":" + port) + "/setup";
  }

  /** Blockiert, bis die Seite gespeichert wurde. */
  public void awaitSaved() throws InterruptedException {
    try {
      saved.get();
    } catch (ExecutionException e) {
      // The future is only ever completed normally here, so this branch just wraps whatever cause
      // it would carry.
      throw new IllegalStateException(e.getCause());
    }
  }

  @Override
  public void close() {
    // Stops the Javalin server started in the constructor.
    app.stop();
  }
}
