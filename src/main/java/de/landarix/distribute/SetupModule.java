/*
 * Serves the setup and settings page, its translation files, a JSON state snapshot, a key check
 * and a save endpoint, and refuses every request that fails the local-only checks in denyRemote.
 * The page HTML is read once at construction; state, key lookups and provider settings re-read the raw
 * config on every call, so the form always shows what is on disk. A save parses the JSON body into
 * SetupAnswers, enforces the key rules, writes through ConfigFileWriter, hands validated WLAN
 * settings to onWifiSaved and, only in initial mode, runs onSaved after the reply is set.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.AppVersion;
import de.landarix.config.AppConfig;
import de.landarix.config.ConfigFileWriter;
import de.landarix.config.LanguageCatalog;
import de.landarix.config.WifiSettings;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;
import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Web-Einrichtung: Sprachenwahl, Erkennungsgerät, Mithören, Keys und WLAN. Geschrieben wird
 * über {@link ConfigFileWriter}. Dient sowohl der Ersteinrichtung als auch im Normalbetrieb als
 * "Einstellungen".
 *
 * <p>Sicherheit: Die Einstellungen sind ausschliesslich am PC erreichbar, auf dem LandaRix
 * laeuft ({@link LocalRequests}: Loopback-Verbindung und Loopback-Host-Header, bei POST zusaetzlich
 * Same-Origin und JSON-Content-Type - das ist die CSRF-Schranke). Alle anderen Anfragen bekommen
 * 403. Der Zustand liefert zu den Keys nur "ist hinterlegt", nie den Wert.</p>
 */
public final class SetupModule implements ControlModule {

  private static final Logger LOG = Logger.getLogger(SetupModule.class.getName());
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Read by state() and by storedKey and translationSetting on every call; nothing here caches
   * the file contents.
   */
  private final Path configPath;
  /**
   * Queried afresh for each state request through safeDevices, so a failing device lookup only
   * empties the list.
   */
  private final Supplier<List<String>> audioDevices;
  /**
   * Reported in the state and always written as httpPort, because a save never takes a port from
   * the request body.
   */
  private final int port;
  private final boolean initial;
  private final Runnable onSaved;
  private final Consumer<WifiSettings> onWifiSaved;
  private final String html;

  /**
   * @param initial true bei der allerersten Einrichtung (Start ohne Konfiguration); dann wird
   *     nach dem Speichern {@code onSaved} ausgeführt. false im Normalbetrieb als Einstellungen:
   *     die Antwort meldet dann, dass ein Neustart nötig ist.
   */
  public SetupModule(
      Path configPath,
      Supplier<List<String>> audioDevices,
      int port,
      boolean initial,
      Runnable onSaved) {
    // A null onWifiSaved is replaced by a no-op in the other constructor.
    this(configPath, audioDevices, port, initial, onSaved, null);
  }

  /** Wie oben; {@code onWifiSaved} erhält die gespeicherten WLAN-Einstellungen. */
  public SetupModule(
      Path configPath,
      Supplier<List<String>> audioDevices,
      int port,
      boolean initial,
      Runnable onSaved,
      Consumer<WifiSettings> onWifiSaved) {
    // Null callbacks become no-ops, so the save handler can call them without checks.
    this.onWifiSaved = onWifiSaved == null ? w -> {} : onWifiSaved;
    this.configPath = configPath;
    this.audioDevices = audioDevices;
    this.port = port;
    this.initial = initial;
    this.onSaved = onSaved == null ? () -> {} : onSaved;
    // Loaded once, so a changed setup.html or version only shows after a new instance; a missing
    // resource yields a small fallback page, while a read error makes the constructor throw.
    this.html = loadHtml();
  }

  @Override
  public void registerRoutes(RoutesConfig routes) {
    routes.get(
        "/setup",
        ctx -> {
          // denyRemote has already written the 403 reply, so the handler only has to stop.
          if (denyRemote(ctx)) {
            return;
          }
          ctx.contentType("text/html; charset=utf-8");
          ctx.header("Cache-Control", "no-store");
          ctx.result(html);
        });

    routes.get(
        "/setup/i18n/{lang}",
        ctx -> {
          if (denyRemote(ctx)) {
            return;
          }
          String file = ctx.pathParam("lang");
          // Only two lowercase letters plus ".json" pass, e.g. "de.json"; anything with slashes or
          // dots elsewhere gets 404, so the path parameter cannot reach outside the setup-i18n
          // resource folder.
          if (!file.matches("[a-z]{2}\\.json")) {
            ctx.status(404);
            return;
          }
          try (var in = SetupModule.class.getResourceAsStream("/web/setup-i18n/" + file)) {
            if (in == null) {
              ctx.status(404);
              return;
            }
            ctx.contentType("application/json; charset=utf-8");
            ctx.header("Cache-Control", "no-store");
            ctx.result(in.readAllBytes());
          }
        });

    routes.get(
        "/setup/state",
        ctx -> {
          if (denyRemote(ctx)) {
            return;
          }
          // An IOException from reading the config is not caught here and leaves the handler to
          // Javalin.
          json(ctx, state());
        });

    routes.post(
        "/setup/check-key",
        ctx -> {
          if (denyRemote(ctx)) {
            return;
          }
          Map<String, Object> body;
          try {
            body = readBody(ctx);
          } catch (IllegalArgumentException e) {
            ctx.status(400);
            // Map.of rejects null values, hence String.valueOf on a message that may be null.
            json(ctx, Map.of("ok", false, "code", "error", "message", String.valueOf(e.getMessage())));
            return;
          }
          // A missing provider becomes the empty string, which falls through to the Gemini check
          // below.
          String provider = String.valueOf(body.getOrDefault("provider", ""));
          // Eingetragener oder schon gespeicherter Key: bleibt das Feld leer, wird der
          // bestehende Key geprüft.
          String key = body.get("key") == null ? null : String.valueOf(body.get("key"));
          // The fallback can itself be null when nothing is stored, and that null is passed on to
          // the checker unchanged.
          if (key == null || key.isBlank()) {
            key = storedKey(provider);
          }
          // Only the exact value "qwen" selects the qwen check; endpoints and model come from the
          // config's translation.qwen / translation.gemini section or the given defaults.
          ApiKeyChecker.Result r =
              "qwen".equals(provider)
                  ? ApiKeyChecker.checkQwen(
                      key,
                      translationSetting("qwen", "endpoint", AppConfig.DEFAULT_QWEN_ENDPOINT),
                      translationSetting("qwen", "model", AppConfig.DEFAULT_QWEN_MODEL))
                  : ApiKeyChecker.checkGemini(
                      key, translationSetting("gemini", "endpoint", AppConfig.DEFAULT_GEMINI_ENDPOINT));
          // Logs only the provider and the checker's message, never the key.
          LOG.info(() -> "Key-Pruefung " + provider + ": " + r.message());
          json(ctx, Map.of("ok", r.ok(), "code", r.code(), "message", r.message()));
        });

    routes.post(
        "/setup/save",
        ctx -> {
          if (denyRemote(ctx)) {
            return;
          }
          try {
            ConfigFileWriter.SetupAnswers answers = parseAnswers(readBody(ctx));
            // A save is refused unless a Gemini key is already effective (environment or config)
            // or the request brings a non-blank one.
            if (!hasGeminiKey() && (answers.geminiApiKey() == null || answers.geminiApiKey().isBlank())) {
              throw new IllegalArgumentException("Ohne Gemini-Key kann das Programm nicht starten.");
            }
            // Checks run before writing, so a rejected request leaves the file untouched; an
            // IOException from write is not caught here.
            ConfigFileWriter.write(configPath, answers);
            LOG.info(() -> "Konfiguration gespeichert: " + configPath);
            if (answers.wifi() != null) {
              // The settings are validated again before being passed on.
              onWifiSaved.accept(answers.wifi().validated());
            }
            // Im Normalbetrieb wird die Änderung erst nach einem Neustart wirksam.
            json(ctx, Map.of("ok", true, "restartRequired", !initial, "port", answers.httpPort()));
            // The reply is set first; onSaved runs only in initial mode, where it ends the
            // first-run wait.
            if (initial) {
              onSaved.run();
            }
          } catch (IllegalArgumentException e) {
            ctx.status(400);
            json(ctx, Map.of("ok", false, "message", String.valueOf(e.getMessage())));
          }
        });
  }

  @Override
  public void sendInitial(SseClient client) {
    // Kein Zustand, den ein frischer SSE-Abonnent bräuchte.
  }

  /** Aktueller Ausgangszustand für das Formular (Key-Status nur als Flag, nie der Wert selbst). */
  Map<String, Object> state() throws IOException {
    // Read for every request, so the form reflects the file's current contents.
    Map<String, Object> raw = AppConfig.readRaw(configPath);
    Map<String, Object> state = new LinkedHashMap<>();
    state.put("mode", initial ? "initial" : "settings");
    state.put("version", AppVersion.current());
    state.put("port", port);
    List<Map<String, Object>> languages = new ArrayList<>();
    for (LanguageCatalog.Language l : LanguageCatalog.all()) {
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("code", l.code());
      entry.put("gemini", l.gemini());
      // The qwen value is sent as its lowercased name().
      entry.put("qwen", l.qwen().name().toLowerCase());
      languages.add(entry);
    }
    state.put("languages", languages);
    state.put("audioDevices", safeDevices());
    state.put("targetLanguages", raw.getOrDefault("targetLanguages", List.of()));
    state.put("audioDevice", raw.get("audioDevice"));
    state.put(
        "recordingEnabled",
        !raw.containsKey("recordingEnabled") || Boolean.parseBoolean(String.valueOf(raw.get("recordingEnabled"))));
    // Both key entries are booleans computed through storedKey; the key text never enters the map.
    state.put("hasGeminiKey", hasGeminiKey());
    state.put("hasQwenKey", storedKey("qwen") != null);
    // Ob ein Key aus den Umgebungsvariablen kommt: dieser hat Vorrang vor der config.yaml.
    state.put("geminiKeyFromEnv", System.getenv("GEMINI_API_KEY") != null);
    state.put("qwenKeyFromEnv", System.getenv("DASHSCOPE_API_KEY") != null);
    // WLAN-Einstellungen zum Vorbefüllen des Formulars.
    WifiSettings wifi = WifiSettings.fromRaw(raw);
    Map<String, Object> w = new LinkedHashMap<>();
    w.put("ssid", wifi.ssid());
    w.put("password", wifi.password());
    w.put("security", wifi.security());
    w.put("hidden", wifi.hidden());
    state.put("wifi", w);
    return state;
  }

  private boolean hasGeminiKey() {
    return storedKey("gemini") != null;
  }

  /** Gespeicherter wirksamer Key (Umgebungsvariable gewinnt), oder null. Der Wert selbst bleibt serverseitig. */
  private String storedKey(String provider) {
    // Any provider other than "qwen" is treated as Gemini.
    boolean qwen = "qwen".equals(provider);
    String env = System.getenv(qwen ? "DASHSCOPE_API_KEY" : "GEMINI_API_KEY");
    if (env != null && !env.isBlank()) {
      return env.trim();
    }
    try {
      Object v = AppConfig.readRaw(configPath).get(qwen ? AppConfig.QWEN_KEY_FIELD : AppConfig.GEMINI_KEY_FIELD);
      return v == null || String.valueOf(v).isBlank() ? null : String.valueOf(v).trim();
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  /** {@code translation.<provider>.<name>} aus der config.yaml oder Default - für die Key-Prüfung. */
  private String translationSetting(String provider, String name, String fallback) {
    try {
      Object translation = AppConfig.readRaw(configPath).get("translation");
      // Takes a value only when translation and translation.<provider> are both maps and the entry
      // is non-null; every other shape falls back.
      if (translation instanceof Map<?, ?> providers
          && providers.get(provider) instanceof Map<?, ?> providerSection
          && providerSection.get(name) != null) {
        return String.valueOf(providerSection.get(name));
      }
    } catch (IOException | RuntimeException e) {
      // Fehlende Werte → Default; die Setup-Seite soll niemals an einer unlesbaren config.yaml hängen.
    }
    return fallback;
  }

  /** Fehler beim Abfragen der Erkennungsgeräte dürfen die Setup-Seite nie sperren. */
  private List<String> safeDevices() {
    // Any RuntimeException from the device supplier becomes an empty list.
    try {
      return audioDevices.get();
    } catch (RuntimeException e) {
      return List.of();
    }
  }

  private ConfigFileWriter.SetupAnswers parseAnswers(Map<String, Object> body) {
    List<String> langs = new ArrayList<>();
    // A missing or non-list targetLanguages gives an empty list; each element is turned into its
    // string form.
    if (body.get("targetLanguages") instanceof List<?> list) {
      for (Object o : list) {
        langs.add(String.valueOf(o));
      }
    }
    String device = body.get("audioDevice") == null ? null : String.valueOf(body.get("audioDevice"));
    boolean recording =
        Boolean.parseBoolean(String.valueOf(body.getOrDefault("recordingEnabled", true)));
    String geminiKey = body.get("geminiApiKey") == null ? null : String.valueOf(body.get("geminiApiKey"));
    String qwenKey = body.get("qwenApiKey") == null ? null : String.valueOf(body.get("qwenApiKey"));
    boolean removeQwen =
        Boolean.parseBoolean(String.valueOf(body.getOrDefault("removeQwenKey", false)));
    // Sprachen, die Gemini nicht kann, brauchen einen Qwen-Key.
    // Gespeicherter Key gilt genauso wie eben eingegebener - ausser der Key wird entfernt.
    for (String lang : langs) {
      // Each language Gemini does not support needs a qwen key, either already stored or entered
      // now, and none is left when the request removes it (removal wins in ConfigFileWriter); the
      // first such language aborts the save with its code in the message.
      if (!LanguageCatalog.geminiSupports(lang)
          && (removeQwen || (storedKey("qwen") == null && (qwenKey == null || qwenKey.isBlank())))) {
        throw new IllegalArgumentException(
            "Sprache " + lang + " gibt es nur bei Qwen - dafuer wird ein Qwen-Key gebraucht.");
      }
    }
    WifiSettings wifi = null;
    // WLAN settings are built only when the body holds a "wifi" object; otherwise wifi stays null
    // and the save handler skips onWifiSaved.
    if (body.get("wifi") instanceof Map<?, ?> w) {
      wifi =
          new WifiSettings(
                  w.get("ssid") == null ? null : String.valueOf(w.get("ssid")),
                  w.get("password") == null ? null : String.valueOf(w.get("password")),
                  w.get("security") == null ? null : String.valueOf(w.get("security")),
                  Boolean.parseBoolean(String.valueOf(w.get("hidden"))))
              .validated();
    }
    // The port is the module's own, not a value from the request.
    return new ConfigFileWriter.SetupAnswers(
        langs, device, port, recording, geminiKey, qwenKey, removeQwen, wifi);
  }

  /** Nur Anfragen direkt vom PC dürfen einrichten - kein Vertrauensbescheid fürs ganze WLAN. */
  static boolean isLocal(String remoteAddr) {
    return LocalRequests.isLoopbackAddress(remoteAddr);
  }

  static boolean denyRemote(Context ctx) {
    // Every request needs a loopback peer address and a loopback Host header (a foreign Host means
    // a page reached the port under its own name); a POST must also be same-origin and declare
    // JSON, otherwise it gets the 403 below.
    boolean allowed =
        isLocal(ctx.req().getRemoteAddr()) && LocalRequests.isLoopbackHost(ctx.header("Host"));
    if (allowed && ctx.method() == HandlerType.POST) {
      allowed = LocalRequests.isSameOrigin(ctx) && LocalRequests.isJson(ctx);
    }
    if (allowed) {
      return false;
    }
    // Writes the full 403 reply itself and returns true, so each route only has to return.
    ctx.status(403);
    ctx.contentType("text/plain; charset=utf-8");
    ctx.result(
        "Die Einrichtung ist nur am PC moeglich, auf dem LandaRix laeuft (http://localhost/setup).");
    return true;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> readBody(Context ctx) {
    try {
      // Parsed as Object so that valid JSON that is not an object, such as an array or a string,
      // is also turned into the IllegalArgumentException below, just like unreadable input.
      Object parsed = MAPPER.readValue(ctx.body(), Object.class);
      if (parsed instanceof Map<?, ?> map) {
        return (Map<String, Object>) map;
      }
    } catch (IOException e) {
      // unten einheitlich beantwortet
    }
    throw new IllegalArgumentException("Ungueltige Anfrage (kein JSON-Objekt).");
  }

  /**
   * Every JSON reply is marked no-store so the browser never reuses stale state or results.
   */
  private static void json(Context ctx, Object payload) throws IOException {
    ctx.contentType("application/json; charset=utf-8");
    ctx.header("Cache-Control", "no-store");
    ctx.result(MAPPER.writeValueAsString(payload));
  }

  private static String loadHtml() {
    try (InputStream in = SetupModule.class.getResourceAsStream("/web/setup.html")) {
      if (in == null) {
        return "<!doctype html><title>LandaRix</title><p>setup.html fehlt im Jar.</p>";
      }
      // The version is HTML-escaped before it replaces the placeholder in the page.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8)
          .replace(HttpServer.VERSION_PLACEHOLDER, HttpServer.escapeHtml(AppVersion.current()));
    } catch (IOException e) {
      throw new IllegalStateException("setup.html nicht lesbar", e);
    }
  }
}
