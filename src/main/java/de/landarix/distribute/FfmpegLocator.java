/*
 * Picks the ffmpeg program to launch once, when the class is initialised, and hands the same
 * string to every caller. It checks a bundled copy next to the JAR, then one under the working
 * directory, and otherwise uses the bare name so that the PATH lookup happens when the process
 * starts.
 */
package de.landarix.distribute;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Ermittelt den Pfad zu {@code ffmpeg} einmalig beim Laden der Klasse.
 * Reihenfolge: liegt {@code ffmpeg/ffmpeg[.exe]} neben dem Server-JAR, wird
 * genau dieses Programm verwendet - sonst {@code ffmpeg/ffmpeg[.exe]} im
 * Arbeitsverzeichnis, sonst faellt es auf {@code ffmpeg} aus dem PATH zurueck.
 */
public final class FfmpegLocator {

    /**
     * This is computed once at class initialisation. An ffmpeg added or removed afterwards is not
     * noticed until the JVM restarts.
     */
    private static final String EXECUTABLE = resolve();

    private FfmpegLocator() {
    }

    /** Programm fuer den {@code ProcessBuilder} (absoluter Pfad oder {@code ffmpeg}). */
    public static String executable() {
        return EXECUTABLE;
    }

    private static String resolve() {
        // For example, an os.name of "Windows 10" lowercases to contain "win", so the ".exe" name
        // is used.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        String fileName = windows ? "ffmpeg.exe" : "ffmpeg";
        List<Path> candidates = new ArrayList<>();
        // The JAR location comes first, so a copy bundled with the server wins over one in the
        // current directory.
        jarDirectory().ifPresent(dir -> candidates.add(dir.resolve("ffmpeg").resolve(fileName)));
        candidates.add(Path.of("ffmpeg").resolve(fileName).toAbsolutePath());
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return candidate.toString();
            }
        }
        // Falling back to the bare name leaves the lookup to the operating system's PATH.
        return "ffmpeg";
    }

    /** Verzeichnis des geladenen JAR-Archivs; leer, wenn die Klasse nicht aus einer Datei geladen wurde. */
    private static Optional<Path> jarDirectory() {
        try {
            Path location = Path.of(FfmpegLocator.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // When classes are loaded from a directory rather than an archive, the location is not
            // a regular file, so no JAR directory is used.
            return Optional.ofNullable(Files.isRegularFile(location) ? location.getParent() : null);
        } catch (URISyntaxException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
