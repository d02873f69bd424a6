/*
 * Reads the program's version from the resource that the build fills in. Without that resource,
 * for example when the classes run outside the packaged build, the fallback 0.0.0 is reported.
 */
package de.landarix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Versionsnummer von LandaRix, wie sie der Build eingetragen hat. */
public final class AppVersion {

    private static final String RESOURCE = "/landarix-version.properties";
    private static final String FALLBACK = "0.0.0";
    private static final String VERSION = read();

    private AppVersion() {
    }

    /** Die laufende Version, z.B. {@code 0.9.0}; nie {@code null}. */
    public static String current() {
        return VERSION;
    }

    private static String read() {
        try (InputStream in = AppVersion.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return FALLBACK;
            }
            Properties properties = new Properties();
            properties.load(in);
            String version = properties.getProperty("version", "").trim();
            // An unfiltered placeholder such as ${project.version} is not a version.
            return version.matches("\\d+(\\.\\d+){0,3}.*") ? version : FALLBACK;
        } catch (IOException e) {
            return FALLBACK;
        }
    }
}
