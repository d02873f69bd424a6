package de.landarix.distribute;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Auslieferung der Rechtstexte als Klartext:
 *
 * <dl>
 *   <dt>{@code /license}</dt><dd>Lizenztext</dd>
 *   <dt>{@code /third-party-notices}</dt><dd>Hinweise zu Drittkomponenten</dd>
 * </dl>
 */
final class LegalTexts {

    static final String LICENSE_PATH = "/license";

    static final String NOTICES_PATH = "/third-party-notices";

    private static final Logger LOG = Logger.getLogger(LegalTexts.class.getName());

    private LegalTexts() {
    }

    /** Registriert die Rechtstext-Routen; ein fehlender Text laesst seine Route entfallen. */
    static void registerRoutes(RoutesConfig routes) {
        register(routes, LICENSE_PATH, load("/legal/LICENSE.txt"));
        register(routes, NOTICES_PATH, load("/legal/THIRD-PARTY-NOTICES.txt"));
    }

    private static void register(RoutesConfig routes, String path, String text) {
        if (text == null) {
            LOG.warning(() -> "Rechtstext fehlt im Klassenpfad - Route " + path + " entfaellt.");
            return;
        }
        routes.get(path, ctx -> serveText(ctx, text));
    }

    private static void serveText(Context ctx, String text) {
        ctx.contentType("text/plain; charset=utf-8");
        ctx.header("Cache-Control", "no-cache");
        ctx.result(text);
    }

    /** Laedt einen Rechtstext aus dem Klassenpfad (UTF-8) - {@code null}, wenn er fehlt oder nicht lesbar ist. */
    static String load(String path) {
        try (InputStream in = LegalTexts.class.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Konnte Rechtstext nicht laden: " + path, ex);
            return null;
        }
    }
}
