package de.landarix.distribute;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.AppVersion;
import de.landarix.audio.AudioCaptureService;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.LineUnavailableException;

/**
 * HTTP-Server auf Basis von Javalin.
 *
 * <ul>
 *   <li>{@code GET /audio/{lang}} - MP3-Livestream der angegebenen Zielsprache (siehe {@link AudioStreamHub}).</li>
 *   <li>{@code GET /} - Einstiegsseite mit den Ziel- und Caption-Sprachen.</li>
 *   <li>{@code GET /captions/{lang}} (SSE) und {@code GET /captions.html} - nur wenn Caption-Hubs vorhanden sind.</li>
 *   <li>{@code GET /control.html} (nur mit {@link BeamerModeController}) - Steuerseite.</li>
 *   <li>{@code POST /control/qr-carousel/{start,stop}} - startet bzw. stoppt das QR-Karussell.</li>
 *   <li>{@code POST /control/audio-device/apply} (nur mit {@link AudioDeviceController}) - wechselt das
 *       Eingabegeraet und speichert die Wahl.</li>
 *   <li>{@code GET /control/state} (nur mit {@link ControlChannel}) - SSE-Kanal fuer die Live-Zustaende;
 *       beim Verbinden erhaelt der Client den aktuellen Stand aller angeschlossenen Komponenten.</li>
 *   <li>{@code POST /control/captions-layout/apply} und {@code POST /control/captions-style/apply} -
 *       Live-Einstellung von Caption-Layout und -Stil.</li>
 *   <li>{@code POST /control/network-interface/apply} (nur mit {@link LandingPageUrlController}) -
 *       waehlt die Netzwerkadresse der Landing-Page-URL.</li>
 * </ul>
 */
public final class HttpServer implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(HttpServer.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Platzhalter fuer die als JSON serialisierte Zielsprachenliste. */
    private static final String TARGET_LANGUAGES_PLACEHOLDER = "__LANDARIX_TARGET_LANGUAGES__";

    /** Platzhalter fuer die als JSON serialisierte Caption-Sprachliste. */
    private static final String CAPTION_LANGUAGES_PLACEHOLDER = "__LANDARIX_CAPTION_LANGUAGES__";

    /** Platzhalter in {@code control.html}, ersetzt durch die per JSON serialisierten Namen der verfuegbaren Audio-Eingabegeraete. */
    private static final String AUDIO_DEVICES_PLACEHOLDER = "__LANDARIX_AUDIO_DEVICES__";

    /** Platzhalter in {@code control.html}, ersetzt durch die per JSON serialisierten Netzwerkkarten dieses Rechners. */
    private static final String NETWORK_INTERFACES_PLACEHOLDER = "__LANDARIX_NETWORK_INTERFACES__";

    /** Platzhalter in den HTML-Seiten, ersetzt durch {@link AppVersion#current()}. */
    static final String VERSION_PLACEHOLDER = "__LANDARIX_VERSION__";

    /** Sprachen des mehrsprachigen Control-UIs. */
    static final List<String> UI_LANGUAGES = List.of(
            "bg", "cs", "da", "de", "el", "en", "es", "et", "fi", "fr", "ga", "hr", "hu",
            "it", "lt", "lv", "mt", "nl", "pl", "pt", "ro", "ru", "sk", "sl", "sv", "uk");

    /** Platzhalter in {@code control.html}, ersetzt durch das Woerterbuch des Control-UIs. */
    static final String CONTROL_I18N_PLACEHOLDER = "__LANDARIX_CONTROL_I18N__";

    /** Vendorisierte Schriftdateien, ausgeliefert unter {@code /vendor/fonts/}. */
    private static final List<String> VENDOR_FONT_FILES = List.of(
            "fonts.css",
            "inter-latin-wght-normal.woff2", "inter-cyrillic-wght-normal.woff2",
            "noto-sans-latin-wght-normal.woff2", "noto-sans-cyrillic-wght-normal.woff2");

    private final Javalin app;

    /**
     * Variante nur mit Audio-Streams: ohne Captions, Steuerseite und Controller.
     */
    public HttpServer(int port, Map<String, AudioStreamHub> audioHubsByLanguage) {
        this(port, audioHubsByLanguage, Map.of(), null, null, null, null, null, null, null, null);
    }

    public HttpServer(int port, Map<String, AudioStreamHub> audioHubsByLanguage,
                      Map<String, CaptionHub> captionHubsByLanguage, BeamerModeController beamerModeController,
                      CaptionLayoutController captionLayoutController, CaptionStyleController captionStyleController,
                      AudioDeviceController audioDeviceController, ControlChannel controlChannel,
                      ControlSettingsStore controlSettingsStore, ServiceStatusController serviceStatusController,
                      LandingPageUrlController landingPageUrlController) {
        this(port, audioHubsByLanguage, captionHubsByLanguage, beamerModeController, captionLayoutController,
                captionStyleController, audioDeviceController, controlChannel, controlSettingsStore,
                serviceStatusController, landingPageUrlController, List.of());
    }

    /**
     * Variante mit Control-Modulen. {@code captionHubsByLanguage} darf leer oder {@code null} sein (dann gibt es
     * keinen Captions-Endpunkt und keine Captions-Seite) und {@code beamerModeController} darf {@code null} sein
     * (dann gibt es keine Steuerseite {@code control.html}). Die Zielsprachen-Reihenfolge folgt der
     * Schluesselreihenfolge von {@code audioHubsByLanguage}.
     */
    public HttpServer(int port, Map<String, AudioStreamHub> audioHubsByLanguage,
                      Map<String, CaptionHub> captionHubsByLanguage, BeamerModeController beamerModeController,
                      CaptionLayoutController captionLayoutController, CaptionStyleController captionStyleController,
                      AudioDeviceController audioDeviceController, ControlChannel controlChannel,
                      ControlSettingsStore controlSettingsStore, ServiceStatusController serviceStatusController,
                      LandingPageUrlController landingPageUrlController, List<ControlModule> controlModules) {
        this(port, audioHubsByLanguage, captionHubsByLanguage, beamerModeController, captionLayoutController,
                captionStyleController, audioDeviceController, controlChannel, controlSettingsStore,
                serviceStatusController, landingPageUrlController, controlModules,
                () -> List.copyOf(audioHubsByLanguage.keySet()));
    }

    /**
     * Voll ausgestattete Variante: Control-Module registrieren ihre eigenen Routen und erhalten beim Verbinden
     * mit {@code /control/state} die Gelegenheit, ihren Zustand zu senden. {@code targetLanguageOrder} liefert
     * die Reihenfolge der Zielsprachen, die bei jeder Auslieferung der Seiten neu abgefragt wird.
     */
    public HttpServer(int port, Map<String, AudioStreamHub> audioHubsByLanguage,
                      Map<String, CaptionHub> captionHubsByLanguage, BeamerModeController beamerModeController,
                      CaptionLayoutController captionLayoutController, CaptionStyleController captionStyleController,
                      AudioDeviceController audioDeviceController, ControlChannel controlChannel,
                      ControlSettingsStore controlSettingsStore, ServiceStatusController serviceStatusController,
                      LandingPageUrlController landingPageUrlController, List<ControlModule> controlModules,
                      java.util.function.Supplier<List<String>> targetLanguageOrder) {
        List<ControlModule> modules = controlModules == null
                ? List.of()
                : List.copyOf(controlModules);
        Map<String, CaptionHub> captionHubs = captionHubsByLanguage == null ? Map.of() : captionHubsByLanguage;
        // Zielsprachen in der gelieferten Reihenfolge, beschraenkt auf Sprachen mit Audio-Hub.
        java.util.function.Supplier<String> targetLanguagesJson = () -> toJsonArray(
                targetLanguageOrder.get().stream()
                        .filter(audioHubsByLanguage::containsKey).toList());
        java.util.function.Supplier<String> captionLanguagesJson = () -> toJsonArray(
                orderedCaptionLanguages(captionHubs.keySet(), targetLanguageOrder.get()));

        String appVersion = escapeHtml(AppVersion.current());
        String captionsHtmlResource = loadClasspathResource("/web/captions.html");
        String captionsHtmlTemplate = captionsHtmlResource == null ? null : captionsHtmlResource
                .replace(VERSION_PLACEHOLDER, appVersion);
        java.util.function.Supplier<String> captionsHtml = () -> captionsHtmlTemplate
                .replace(TARGET_LANGUAGES_PLACEHOLDER, targetLanguagesJson.get());
        String audioDevicesJson = toJsonArray(AudioCaptureService.listInputDevices());
        String networkInterfacesJson = toJsonArrayOfObjects(NetworkAddresses.list());
        String controlHtmlResource = loadClasspathResource("/web/control.html");
        String controlHtmlTemplate = controlHtmlResource == null ? null : controlHtmlResource
                .replace(AUDIO_DEVICES_PLACEHOLDER, audioDevicesJson)
                .replace(NETWORK_INTERFACES_PLACEHOLDER, networkInterfacesJson)
                .replace(VERSION_PLACEHOLDER, appVersion)
                .replace(CONTROL_I18N_PLACEHOLDER, loadControlI18nJson());
        java.util.function.Supplier<String> controlHtml = () -> controlHtmlTemplate.replace(
                CAPTION_LANGUAGES_PLACEHOLDER, captionLanguagesJson.get());

        String indexHtmlResource = loadClasspathResource("/web/index.html");
        String indexHtmlTemplate = indexHtmlResource == null ? null
                : indexHtmlResource.replace(VERSION_PLACEHOLDER, appVersion);
        java.util.function.Supplier<String> indexHtml = () -> indexHtmlTemplate
                .replace(TARGET_LANGUAGES_PLACEHOLDER, targetLanguagesJson.get())
                .replace(CAPTION_LANGUAGES_PLACEHOLDER, captionLanguagesJson.get());
        byte[] qrCodeJs = loadClasspathBytes("/web/vendor/qrcode.min.js");
        Map<String, byte[]> vendorFonts = new LinkedHashMap<>();
        for (String fileName : VENDOR_FONT_FILES) {
            byte[] font = loadClasspathBytes("/web/vendor/fonts/" + fileName);
            if (font != null) {
                vendorFonts.put(fileName, font);
            } else {
                LOG.warning(() -> "Vendorisierte Schrift fehlt im Klassenpfad: " + fileName
                        + " - captions.html faellt fuer diesen Schluessel auf die Systemschrift zurueck.");
            }
        }

        this.app = Javalin.create(config -> {
            // Anfragen laufen auf virtuellen Threads; Audio- und SSE-Verbindungen bleiben lange offen.
            config.concurrency.useVirtualThreads = true;

            config.routes.get("/audio/{lang}", ctx -> handleAudioRequest(ctx, audioHubsByLanguage));

            if (indexHtmlTemplate != null) {
                config.routes.get("/", ctx -> serveHtml(ctx, indexHtml.get()));
            }
            if (qrCodeJs != null) {
                config.routes.get("/vendor/qrcode.min.js", ctx -> serveVendorScript(ctx, qrCodeJs));
            }
            vendorFonts.forEach((fileName, bytes) ->
                    config.routes.get("/vendor/fonts/" + fileName, ctx -> serveVendorFont(ctx, fileName, bytes)));
            // Rechtstexte werden unabhaengig von der uebrigen Konfiguration ausgeliefert.
            LegalTexts.registerRoutes(config.routes);

            if (controlChannel != null) {
                config.routes.sse("/control/state", client -> {
                    controlChannel.register(client);
                    // Nach der Registrierung den aktuellen Stand jeder vorhandenen Komponente senden.
                    if (beamerModeController != null) {
                        beamerModeController.sendInitial(client);
                    }
                    if (captionLayoutController != null) {
                        captionLayoutController.sendInitial(client);
                    }
                    if (captionStyleController != null) {
                        captionStyleController.sendInitial(client);
                    }
                    if (audioDeviceController != null) {
                        audioDeviceController.sendInitial(client);
                    }
                    if (serviceStatusController != null) {
                        serviceStatusController.sendInitial(client);
                    }
                    if (landingPageUrlController != null) {
                        landingPageUrlController.sendInitial(client);
                    }
                    // Control-Module nach allen Basiskomponenten.
                    for (ControlModule module : modules) {
                        module.sendInitial(client);
                    }
                });
            }
            for (ControlModule module : modules) {
                module.registerRoutes(config.routes);
            }

            if (!captionHubs.isEmpty()) {
                config.routes.sse("/captions/{lang}", client ->
                        handleCaptionsSse(client, captionHubs));
                if (captionsHtmlTemplate != null) {
                    config.routes.get("/captions.html", ctx -> serveHtml(ctx, captionsHtml.get()));
                }
                if (captionLayoutController != null) {
                    config.routes.post("/control/captions-layout/apply",
                            ctx -> handleSetCaptionsLayout(ctx, captionLayoutController,
                                    captionStyleController, audioDeviceController, controlSettingsStore,
                                    captionHubs.keySet()));
                }
                if (captionStyleController != null) {
                    config.routes.post("/control/captions-style/apply",
                            ctx -> handleSetCaptionsStyle(ctx, captionStyleController,
                                    captionLayoutController, audioDeviceController, controlSettingsStore));
                }
            }
            if (beamerModeController != null) {
                config.routes.post("/control/qr-carousel/start",
                        ctx -> handleStartQrCarousel(ctx, beamerModeController));
                config.routes.post("/control/qr-carousel/stop", ctx -> {
                    beamerModeController.stopQrCarousel();
                    ctx.status(204);
                });
                if (controlHtmlTemplate != null) {
                    config.routes.get("/control.html", ctx -> serveHtml(ctx, controlHtml.get()));
                }
            }
            if (audioDeviceController != null) {
                config.routes.post("/control/audio-device/apply", ctx -> handleSetAudioDevice(ctx,
                        audioDeviceController, captionLayoutController, captionStyleController, controlSettingsStore));
            }
            if (landingPageUrlController != null) {
                config.routes.post("/control/network-interface/apply", ctx -> handleSetNetworkInterface(ctx,
                        landingPageUrlController));
            }
        }).start(port);

        LOG.info(() -> "HTTP-Server gestartet auf Port " + port
                + " - Audio-Zielsprachen: " + audioHubsByLanguage.keySet()
                + ", Captions-Sprachen: " + captionHubs.keySet());
    }

    private static void handleAudioRequest(Context ctx, Map<String, AudioStreamHub> hubsByLanguage) {
        String lang = ctx.pathParam("lang");
        AudioStreamHub hub = hubsByLanguage.get(lang);
        if (hub == null) {
            ctx.status(404);
            ctx.result("Unbekannte Zielsprache '" + lang + "'. Konfiguriert: " + hubsByLanguage.keySet());
            return;
        }

        ctx.contentType("audio/mpeg");
        ctx.header("Cache-Control", "no-store");
        ctx.result(hub.newClientStream());
    }

    /**
     * Meldet einen SSE-Client beim Caption-Hub seiner Sprache an; bei unbekannter Sprache wird die Verbindung
     * mit 404 geschlossen.
     */
    private static void handleCaptionsSse(SseClient client, Map<String, CaptionHub> captionHubsByLanguage) {
        String lang = client.ctx().pathParam("lang");
        CaptionHub hub = captionHubsByLanguage.get(lang);
        if (hub == null) {
            LOG.warning(() -> "SSE-Verbindungsversuch fuer unbekannte Captions-Sprache '" + lang
                    + "'. Konfiguriert: " + captionHubsByLanguage.keySet());
            client.ctx().status(404);
            client.close();
            return;
        }
        hub.register(client);
    }

    /**
     * Uebernimmt die Caption-Sprache je Spalte aus dem Request-Body, setzt sie im
     * {@link CaptionLayoutController} und speichert die Einstellungen, falls ein {@link ControlSettingsStore}
     * vorhanden ist. Ungueltige Eingaben werden mit HTTP 400 und der Fehlermeldung abgewiesen.
     */
    private static void handleSetCaptionsLayout(Context ctx, CaptionLayoutController captionLayoutController,
                                                CaptionStyleController captionStyleController,
                                                AudioDeviceController audioDeviceController,
                                                ControlSettingsStore controlSettingsStore,
                                                Set<String> validCaptionLanguages) {
        try {
            List<String> languages = ControlRequestParser.parseCaptionLayout(ctx.body(), validCaptionLanguages);
            captionLayoutController.setLanguages(languages);
            if (controlSettingsStore != null) {
                controlSettingsStore.save(languages,
                        captionStyleController == null ? null : captionStyleController.style(),
                        audioDeviceController == null ? null
                                : ControlRequestParser.normalizeForStorage(audioDeviceController.device()));
            }
            ctx.status(204);
        } catch (IllegalArgumentException ex) {
            ctx.status(400);
            ctx.result(ex.getMessage());
        }
    }

    /**
     * Uebernimmt den Caption-Stil aus dem Request-Body, setzt ihn im {@link CaptionStyleController} und speichert
     * die Einstellungen. Gleicher 400/204-Vertrag wie
     * {@link #handleSetCaptionsLayout(Context, CaptionLayoutController, CaptionStyleController, AudioDeviceController, ControlSettingsStore, Set)}.
     */
    private static void handleSetCaptionsStyle(Context ctx, CaptionStyleController captionStyleController,
                                               CaptionLayoutController captionLayoutController,
                                               AudioDeviceController audioDeviceController,
                                               ControlSettingsStore controlSettingsStore) {
        try {
            CaptionStyleController.Style style = ControlRequestParser.parseCaptionStyle(ctx.body());
            captionStyleController.setStyle(style);
            if (controlSettingsStore != null) {
                controlSettingsStore.save(captionLayoutController == null ? null
                                : captionLayoutController.languages(), style,
                        audioDeviceController == null ? null
                                : ControlRequestParser.normalizeForStorage(audioDeviceController.device()));
            }
            ctx.status(204);
        } catch (IllegalArgumentException ex) {
            ctx.status(400);
            ctx.result(ex.getMessage());
        }
    }

    /**
     * Uebernimmt das Audio-Eingabegeraet aus dem Request-Body, setzt es im {@link AudioDeviceController} und
     * speichert die Einstellungen. Gleicher 400/204-Vertrag wie
     * {@link #handleSetCaptionsLayout(Context, CaptionLayoutController, CaptionStyleController, AudioDeviceController, ControlSettingsStore, Set)}.
     */
    private static void handleSetAudioDevice(Context ctx, AudioDeviceController audioDeviceController,
                                             CaptionLayoutController captionLayoutController,
                                             CaptionStyleController captionStyleController,
                                             ControlSettingsStore controlSettingsStore) {
        try {
            String device = ControlRequestParser.parseAudioDevice(ctx.body());
            audioDeviceController.setDevice(device);
            if (controlSettingsStore != null) {
                controlSettingsStore.save(captionLayoutController == null ? null
                                : captionLayoutController.languages(),
                        captionStyleController == null ? null : captionStyleController.style(),
                        ControlRequestParser.normalizeForStorage(device));
            }
            ctx.status(204);
        } catch (IllegalArgumentException | IllegalStateException
                 | javax.sound.sampled.LineUnavailableException ex) {
            // Ungueltige Eingabe, nicht bereite Aufnahme oder nicht verfuegbares Geraet: als 400 melden.
            ctx.status(400);
            ctx.result(String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Uebernimmt die Netzwerkadresse der Landing-Page-URL aus dem Request-Body. Nur Adressen dieses Rechners
     * sind erlaubt; eine leere Adresse waehlt die automatische Bestimmung.
     */
    private static void handleSetNetworkInterface(Context ctx, LandingPageUrlController landingPageUrlController) {
        try {
            String host = ControlRequestParser.parseNetworkHost(ctx.body());
            if (host != null && !host.isBlank()
                    && NetworkAddresses.list().stream().noneMatch(entry -> host.trim().equals(entry.get("address")))) {
                throw new IllegalArgumentException("Unbekannte Netzwerkadresse: " + host
                        + " - nur Adressen dieses Rechners sind erlaubt.");
            }
            landingPageUrlController.setHost(host == null ? null : host.trim());
            ctx.status(204);
        } catch (IllegalArgumentException ex) {
            ctx.status(400);
            ctx.result(ex.getMessage());
        }
    }

    /**
     * Liest den optionalen Query-Parameter {@code seconds} (Intervall in Sekunden) und startet das QR-Karussell.
     */
    private static void handleStartQrCarousel(Context ctx, BeamerModeController beamerModeController) {
        try {
            int seconds = ControlRequestParser.parseSecondsOrDefault(ctx.queryParam("seconds"));
            beamerModeController.startQrCarousel(seconds);
            ctx.status(204);
        } catch (IllegalArgumentException ex) {
            ctx.status(400);
            ctx.result(ex.getMessage());
        }
    }

    private static void serveHtml(Context ctx, String html) {
        ctx.contentType("text/html; charset=utf-8");
        ctx.header("Cache-Control", "no-store");
        ctx.result(html);
    }

    /**
     * Laedt eine Web-Ressource aus dem Klassenpfad als Text (UTF-8). Fehlt die Datei oder ist sie nicht lesbar,
     * wird {@code null} zurueckgegeben; der zugehoerige Endpunkt entfaellt dann.
     */
    private static String loadClasspathResource(String path) {
        try (InputStream in = HttpServer.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Konnte Web-Ressource nicht laden: " + path, ex);
            return null;
        }
    }

    /** Wie {@link #loadClasspathResource}, aber als Rohbyte-Daten. Gleiches Null-bei-Fehler-Verhalten. */
    private static byte[] loadClasspathBytes(String path) {
        try (InputStream in = HttpServer.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return in.readAllBytes();
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Konnte Web-Ressource nicht laden: " + path, ex);
            return null;
        }
    }

    private static void serveVendorScript(Context ctx, byte[] bytes) {
        ctx.contentType("application/javascript; charset=utf-8");
        ctx.header("Cache-Control", "public, max-age=86400");
        ctx.result(bytes);
    }

    private static void serveVendorFont(Context ctx, String fileName, byte[] bytes) {
        ctx.contentType(fileName.endsWith(".css") ? "text/css; charset=utf-8" : "font/woff2");
        ctx.header("Cache-Control", "public, max-age=86400");
        ctx.result(bytes);
    }

    /**
     * Ordnet {@code captionLanguages}: zuerst die Sprachen, die nicht in {@code targetOrder} stehen, danach die
     * uebrigen in der Reihenfolge von {@code targetOrder}.
     */
    static List<String> orderedCaptionLanguages(Collection<String> captionLanguages, List<String> targetOrder) {
        List<String> result = new ArrayList<>();
        for (String lang : captionLanguages) {
            if (!targetOrder.contains(lang)) {
                result.add(lang);
            }
        }
        for (String lang : targetOrder) {
            if (captionLanguages.contains(lang) && !result.contains(lang)) {
                result.add(lang);
            }
        }
        return result;
    }

    /** Serialisiert eine String-Collection als kompaktes JSON-Array, z.B. {@code ["de","cs"]}. */
    static String toJsonArray(Collection<String> values) {
        try {
            return scriptSafe(MAPPER.writeValueAsString(values));
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Sprachliste konnte nicht zu JSON serialisiert werden: " + values, ex);
        }
    }

    /** Serialisiert eine Objektliste als kompaktes JSON-Array - fuer die Netzwerkkarten-Liste von control.html. */
    static String toJsonArrayOfObjects(List<Map<String, String>> values) {
        try {
            return scriptSafe(MAPPER.writeValueAsString(values));
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Netzwerkkarten-Liste konnte nicht zu JSON serialisiert werden: " + values, ex);
        }
    }

    /**
     * Maskiert {@code <}, {@code >}, {@code &} sowie U+2028 und U+2029 im JSON als Unicode-Escapes, damit es
     * gefahrlos in einen Inline-{@code <script>}-Block eingebettet werden kann (z.B. kann ein Wert
     * {@code </script>} den Block nicht mehr beenden). Fuer einen JSON-Parser bleibt der Inhalt gleich.
     */
    static String scriptSafe(String json) {
        return json.replace("<", "\\u003c")
                .replace(">", "\\u003e")
                .replace("&", "\\u0026")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @Override
    public void close() {
        app.stop();
    }

    /**
     * Minimale HTML-Entity-Escapierung, hier fuer den Programmversions-String {@link AppVersion#current()}.
     */
    static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Fasst die Uebersetzungen des Control-UIs aus {@code /web/control-i18n/<code>.json} fuer alle
     * {@link #UI_LANGUAGES} zu einem JSON-Objekt {@code {"<code>":{...},...}} zusammen. Sprachen ohne oder mit
     * leerer Datei werden ausgelassen.
     */
    static String loadControlI18nJson() {
        StringBuilder json = new StringBuilder("{");
        for (String code : UI_LANGUAGES) {
            String content = loadClasspathResource("/web/control-i18n/" + code + ".json");
            if (content != null && !content.isBlank()) {
                if (json.length() > 1) {
                    json.append(',');
                }
                json.append('"').append(code).append("\":").append(content.trim());
            }
        }
        return scriptSafe(json.append('}').toString());
    }
}
