/*
 * Serves one POST action that opens the caption page in a fullscreen browser app window and
 * answers with a small JSON status. The screen list, the URL and the launcher are injected, and by
 * default come from AWT, the HTTP port and BrowserLauncher. open keeps the last started Process
 * and ends it before starting a new one, so at most one window started here stays alive.
 */
package de.landarix.distribute;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * "Untertitel-Fenster oeffnen"-Aktion des Steuerungs-Panels: startet ein
 * Chrome/Edge-{@code --app}-Fenster mit
 * {@code http://localhost:<http.port>/captions.html} im Vollbild, auf dem
 * zweiten Bildschirm, wenn vorhanden, sonst auf dem Hauptbildschirm.
 */
public final class CaptionsWindowModule implements ControlModule {

    private static final Logger LOG = Logger.getLogger(CaptionsWindowModule.class.getName());

    /**
     * Receives the chosen screen, which may be null, and the URL, and returns the started process
     * or null when nothing could be started.
     */
    private final BiFunction<Rectangle, String, Process> launcher;
    private final Supplier<List<Rectangle>> screens;
    private final String captionsUrl;
    /**
     * Only read and written inside the synchronized open.
     */
    private Process current;

    public CaptionsWindowModule(int httpPort) {
        this(captionsUrl(httpPort), CaptionsWindowModule::detectScreens, (screen, url) ->
                BrowserLauncher.openFullscreenAppWindow(url, screen, profileDir()));
    }

    /** Package-private: URL, Bildschirmliste und Starter von aussen vorgeben. */
    CaptionsWindowModule(String captionsUrl, Supplier<List<Rectangle>> screens,
                         BiFunction<Rectangle, String, Process> launcher) {
        this.captionsUrl = captionsUrl;
        this.screens = screens;
        this.launcher = launcher;
    }

    /** Die Untertitel-URL auf localhost; Port 80 wird weggelassen. */
    static String captionsUrl(int port) {
        return "http://localhost" + (port == 80 ? "" : ":" + port) + "/captions.html";
    }

    /**
     * Die Grenzen aller Bildschirme, der Hauptbildschirm zuerst. Leere Liste,
     * wenn headless oder die Bildschirme nicht ermittelbar sind.
     */
    static List<Rectangle> detectScreens() {
        List<Rectangle> result = new ArrayList<>();
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return result;
            }
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice primary = env.getDefaultScreenDevice();
            // The default device goes first, so index 0 is always the primary screen when the list
            // is not empty.
            result.add(primary.getDefaultConfiguration().getBounds());
            // restliche Bildschirme anhaengen, den Hauptbildschirm nicht doppelt
            for (GraphicsDevice device : env.getScreenDevices()) {
                // Devices are compared by identity, which keeps the primary from being added
                // twice.
                if (device != primary) {
                    result.add(device.getDefaultConfiguration().getBounds());
                }
            }
        } catch (RuntimeException | Error e) {
            LOG.fine(() -> "Bildschirme nicht ermittelbar: " + e);
        }
        return result;
    }

    /** Ein festes Profilverzeichnis pro Benutzer fuer das Untertitel-Fenster. */
    static Path profileDir() {
        // With LOCALAPPDATA set the profile lives there; otherwise it goes under the user's home
        // directory.
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null && !localAppData.isBlank()) {
            return Path.of(localAppData, "LandaRix", "captions-browser");
        }
        return Path.of(System.getProperty("user.home"), ".landarix", "captions-browser");
    }

    /** Ein Bildschirm: den Hauptbildschirm. Mehrere: den zweiten Bildschirm. */
    static Rectangle chooseScreen(List<Rectangle> all) {
        if (all == null || all.isEmpty()) {
            return null; // no usable screen list: let the browser pick its own default placement
        }
        // With three screens the second entry is chosen, never the third.
        return all.size() > 1 ? all.get(1) : all.get(0);
    }

    /**
     * Ein Untertitel-Fenster oeffnen (ein noch laufendes vorher beenden) und das
     * Ergebnis als JSON-Zeichenfolge liefern.
     */
    synchronized String open() {
        if (current != null && current.isAlive()) {
            // Helper processes are ended before the parent, because destroying the parent alone
            // does not end its children.
            current.descendants().forEach(ProcessHandle::destroy); // Chromium spawns helper children
            current.destroy();
        }
        List<Rectangle> all = screens.get();
        Rectangle screen = chooseScreen(all);
        // A null result marks the window as not opened, and the next call finds nothing to end.
        current = launcher.apply(screen, captionsUrl);
        boolean opened = current != null;
        String which = all.size() > 1 ? "secondary" : "primary";
        LOG.info(() -> opened
                ? "Untertitel-Fenster geoeffnet (" + (all.size() > 1 ? "zweiter Bildschirm" : "Hauptbildschirm")
                        + ", " + all.size() + " Bildschirm(e))."
                : "Kein Chrome/Edge gefunden - control.html oeffnet das Untertitel-Fenster selbst.");
        // For two screens and a successful start this returns
        // {"opened":true,"screen":"secondary","screens":2}.
        return "{\"opened\":" + opened + ",\"screen\":\"" + which + "\",\"screens\":" + all.size() + "}";
    }

    @Override
    public void registerRoutes(RoutesConfig routes) {
        routes.post("/control/captions-window/open", this::handleOpen);
    }

    private void handleOpen(Context ctx) {
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(open());
    }

    @Override
    public void sendInitial(SseClient client) {
        // fire-and-forget action, no standing state for a new client to sync
    }
}
