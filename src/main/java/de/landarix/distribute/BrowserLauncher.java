/*
 * Starts external browser processes, either as plain tabs for a list of URLs or as a separate
 * app-mode caption window from a Chromium-based browser. Every path first branches on the
 * operating system read from os.name. On Windows the browser is found through reg.exe child
 * processes that query the App Paths registry. Elsewhere the code uses the desktop API, the
 * platform opener, fixed install paths and PATH. Launch failures are logged and never thrown, so
 * callers see either nothing happen or a null Process.
 */
package de.landarix.distribute;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Platform-Plumbing beim Start: Browser-Tabs oeffnen und ein
 * vollbildfaehiges Chrome/Edge-{@code --app}-Untertitel-Fenster starten.
 */
public final class BrowserLauncher {

    private static final Logger LOG = Logger.getLogger(BrowserLauncher.class.getName());

    private BrowserLauncher() {}

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Oeffnet die URLs nacheinander im Browser. Auf Windows ueber
     * {@code cmd /c start}, mit Chrome (falls in der "App Paths"-Registry
     * eingetragen) oder sonst Edge in einem neuen Fenster. Nicht auf
     * Windows: JDK-Desktop-API bzw. der Opener der Plattform.
     */
    public static void openWindows(List<String> urls) {
        // The browser is resolved once before the loop, so several URLs cost at most one round of
        // registry queries; outside Windows null is passed on and ignored.
        String browser = isWindows() ? windowsBrowser() : null;
        for (int i = 0; i < urls.size(); i++) {
            open(urls.get(i), browser);
            // The pause only falls between URLs: two URLs wait once, one URL never, and an empty
            // list opens nothing.
            if (i < urls.size() - 1) {
                sleepQuietly(1500); // kurze Pause zwischen zwei URLs
            }
        }
    }

    private static void open(String url, String windowsBrowser) {
        try {
            if (isWindows()) {
                // The empty quoted argument takes the title slot of start, so the next argument is
                // launched instead of being read as a window title.
                List<String> cmd = new ArrayList<>(List.of("cmd", "/c", "start", "\"\""));
                // With a name the command becomes start "" chrome --new-window <url>; with null
                // the URL alone goes to start and opens in the default handler.
                if (windowsBrowser != null) {
                    cmd.add(windowsBrowser);
                    cmd.add("--new-window");
                }
                cmd.add(url);
                new ProcessBuilder(cmd).start();
                return;
            }
            // The desktop API is tried before any external opener; it is skipped when headless or
            // when BROWSE is unsupported.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
            // Non-Windows minimal fallback: the platform's own opener (macOS: open, Linux: xdg-open).
            boolean mac = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
            new ProcessBuilder(mac ? "open" : "xdg-open", url).start();
        } catch (IOException | RuntimeException e) {
            // Launch errors and runtime errors, such as a malformed URI from URI.create, both end
            // here, so the method never throws.
            LOG.warning(() -> "Browser konnte nicht geoeffnet werden (" + e.getMessage()
                    + ") - bitte " + url + " selbst oeffnen.");
        }
    }

    /**
     * Oeffnet {@code url} als vollbildfaehiges Chrome/Edge-Untertitel-Fenster
     * ({@code --app} + {@code --start-fullscreen}) mit dem Profilverzeichnis
     * {@code profileDir}, auf {@code screen} platziert, falls angegeben.
     * Liefert null, wenn kein unterstuetzter Browser gefunden wurde oder der
     * Start misslang.
     */
    public static Process openFullscreenAppWindow(String url, Rectangle screen, Path profileDir) {
        String exe = chromiumExecutable();
        if (exe == null) {
            return null;
        }
        List<String> cmd = new ArrayList<>(List.of(
                exe,
                "--app=" + url,
                // eigenes Profilverzeichnis, ohne Erststart-, Standardbrowser- und Absturz-Hinweise
                "--user-data-dir=" + profileDir.toAbsolutePath(),
                "--no-first-run", "--no-default-browser-check", "--disable-session-crashed-bubble",
                "--start-fullscreen"));              // take over the whole screen (F11-equivalent)
        // Position and size only fix where the window first appears. The offset is at most 100
        // pixels, and the size at least 640 by 360 or half the screen. A 1920 by 1080 screen at x
        // 1920, y 0 gives position 2020,100 and size 960,540. An 800 by 600 screen at the origin
        // gives 100,100 and 640,360.
        if (screen != null) {
            cmd.add("--window-position=" + (screen.x + Math.min(100, screen.width / 4))
                    + "," + (screen.y + Math.min(100, screen.height / 4)));
            cmd.add("--window-size="
                    + Math.max(640, screen.width / 2) + "," + Math.max(360, screen.height / 2));
        }
        // Output is discarded and stderr merged into it, so the child never blocks on an unread
        // pipe and the caller has no stream to drain.
        try {
            // Browser-Ausgabe wird verworfen.
            return new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException | RuntimeException e) {
            LOG.warning(() -> "Untertitel-Fenster konnte nicht gestartet werden (" + exe + "): " + e.getMessage());
            return null;
        }
    }

    /**
     * Findet ein installiertes Chrome/Edge/Chromium: auf Windows ueber die
     * {@code App Paths}-Registry plus bekannte Installationsverzeichnisse,
     * auf dem Mac ueber die Standardpfade, sonst ueber {@code PATH}.
     * null, wenn keins gefunden wurde.
     */
    static String chromiumExecutable() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (isWindows()) {
            // A registered chrome.exe wins over msedge.exe even when both are registered.
            for (String name : List.of("chrome.exe", "msedge.exe")) {
                String path = windowsAppPath(name);
                if (path != null) {
                    return path;
                }
            }
            // Fallback: bekannte Installationsverzeichnisse.
            for (String env : List.of("ProgramFiles", "ProgramFiles(x86)", "LOCALAPPDATA")) {
                String base = System.getenv(env);
                if (base == null) {
                    continue;
                }
                for (String rel : List.of(
                        "Google\\Chrome\\Application\\chrome.exe",
                        "Microsoft\\Edge\\Application\\msedge.exe")) {
                    Path p = Path.of(base, rel);
                    if (Files.isRegularFile(p)) {
                        return p.toString();
                    }
                }
            }
            return null;
        }
        if (os.contains("mac")) {
            for (String p : List.of(
                    "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome",
                    "/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge",
                    "/Applications/Chromium.app/Contents/MacOS/Chromium")) {
                if (Files.isExecutable(Path.of(p))) {
                    return p;
                }
            }
            return null;
        }
        // Each name is looked up in every PATH directory before the next name is tried, so
        // google-chrome anywhere on PATH beats chromium in an earlier directory.
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            for (String name : List.of("google-chrome", "chromium", "chromium-browser", "microsoft-edge")) {
                for (String dir : pathEnv.split(File.pathSeparator)) {
                    Path p = Path.of(dir, name);
                    if (Files.isExecutable(p)) {
                        return p.toString();
                    }
                }
            }
        }
        return null;
    }

    /** Windows "App Paths"-Registry fuer z. B. {@code chrome.exe} abfragen (HKLM, dann HKCU)
     *  und den Pfad aus der reg.exe-Ausgabe lesen; Fehler werden still uebergangen. */
    private static String windowsAppPath(String exeName) {
        // HKLM is asked first, so a machine-wide entry wins over a per-user one. A hive that
        // fails, times out or names a missing file falls through to the next.
        for (String hive : List.of("HKLM", "HKCU")) {
            try {
                Process p = new ProcessBuilder("reg", "query",
                        hive + "\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\" + exeName, "/ve")
                        .redirectErrorStream(true).start();
                // Ausgabe von reg.exe in der Standardkodierung des Systems lesen
                String out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
                // The output is read to its end before waiting, so the child cannot stall on a
                // full pipe; only exit code 0 within five seconds counts.
                if (!p.waitFor(5, TimeUnit.SECONDS) || p.exitValue() != 0) {
                    continue;
                }
                String path = parseRegDefaultValue(out);
                if (path != null && Files.isRegularFile(Path.of(path))) {
                    return path;
                }
            } catch (IOException | RuntimeException ignored) {
                // fall through to next hive
            } catch (InterruptedException e) {
                // On interruption the flag is restored and the remaining hive is not tried.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /** Extract the value of a {@code reg query ... /ve} default entry from the first
     *  "Name REG_SZ value" or "Name REG_EXPAND_SZ value" line; surrounding quotes are
     *  stripped. null if no such line exists or the value is empty. */
    static String parseRegDefaultValue(String regOutput) {
        // Only the first line carrying a type marker counts, and the method returns there even
        // when that line's value is empty. Lines before it, such as the key header, are skipped.
        for (String line : regOutput.split("\\R")) {
            int idx = line.indexOf("REG_SZ");
            if (idx < 0) {
                idx = line.indexOf("REG_EXPAND_SZ");
                if (idx < 0) {
                    continue;
                }
                idx += "REG_EXPAND_SZ".length();
            } else {
                idx += "REG_SZ".length();
            }
            // For the line (Default) REG_SZ "C:\App\chrome.exe", the trimmed rest is
            // "C:\App\chrome.exe" with its quotes, which the next step removes.
            String value = line.substring(idx).trim();
            // The length check keeps a lone quote character from producing an invalid substring
            // range, so such a value is returned unchanged.
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                value = value.substring(1, value.length() - 1);
            }
            return value.isEmpty() ? null : value;
        }
        return null;
    }

    /**
     * Den Windows-Browser-Namen bestimmen: "chrome", wenn
     * {@code App Paths\chrome.exe} in HKLM oder HKCU eingetragen ist,
     * sonst "msedge". Fehler bei der Abfrage werden still uebergangen.
     */
    private static String windowsBrowser() {
        // Only whether the chrome.exe key exists is tested, through the exit code of reg query.
        // The stored path is neither read nor checked.
        for (String hive : List.of("HKLM", "HKCU")) {
            try {
                Process p = new ProcessBuilder("reg", "query",
                        hive + "\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\chrome.exe")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0) {
                    return "chrome";
                }
            } catch (IOException | RuntimeException ignored) {
                // this hive failed: try the next, then fall through to the default
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "msedge";
            }
        }
        return "msedge";
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The flag is restored so later blocking calls still see the interruption, and the
            // rest of the pause is skipped.
            Thread.currentThread().interrupt();
        }
    }
}
