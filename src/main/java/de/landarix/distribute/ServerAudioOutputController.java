/*
 * Keeps one route per target language to a server audio device, opens a Player for each route
 * through the factory, and passes incoming PCM to the matching player. Routes change only through
 * apply() and removeLanguage(). Both hold the object lock, write the routes to the state file and
 * broadcast a SERVER_OUTPUT message listing devices, languages, routes and open errors. The maps
 * are concurrent, so accept(), demand() and routes() run without the lock while audio flows.
 * Playback begins only after openAll(). closeAll() closes the players but leaves the routes and
 * the state file untouched.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Steuermodul "Server-Tonausgabe": jede Zielsprache kann ihr Audio optional
 * auf ein Tonausgabegeraet des <b>Servers</b> leiten.
 *
 * <p>Die Zuordnung Sprache -> Geraet wird in der Zustandsdatei gespeichert;
 * fehlt diese oder ist sie nicht lesbar, gelten die Vorgaben aus der
 * Konfiguration. Aenderungen werden ueber den Steuerkanal verteilt.
 */
public final class ServerAudioOutputController implements ControlModule {

    private static final Logger LOG = Logger.getLogger(ServerAudioOutputController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Wiedergabestrecke fuer eine Zielsprache. */
    public interface Player extends AutoCloseable {
        /** Uebergibt einen PCM-Chunk zur Wiedergabe. */
        void write(byte[] pcm);

        @Override
        void close();
    }

    /**
     * Oeffnet eine Wiedergabestrecke fuer eine Sprache auf einem
     * Tonausgabegeraet. Wirft, wenn das Geraet nicht nutzbar ist.
     */
    @FunctionalInterface
    public interface PlayerFactory {
        Player open(String device, String lang) throws Exception;
    }

    private final ControlChannel controlChannel;
    private final Path stateFile;
    private final PlayerFactory factory;
    private final Supplier<List<String>> deviceLister;
    /** Liefert die aktuellen Zielsprachen. */
    private final Supplier<List<String>> languages;

    /** Zielsprache -> Geraetename; fehlender Eintrag = keine Ausgabe. */
    private final Map<String, String> routes = new ConcurrentHashMap<>();
    /** Offene Wiedergabestrecken je Sprache. */
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    /** Letzte Fehlermeldung beim Oeffnen je Sprache. */
    private final Map<String, String> errors = new ConcurrentHashMap<>();

    /**
     * Uebernimmt die gespeicherten Routen, sonst die Konfigurationsvorgaben.
     * Oeffnet noch keine Geraete — dafuer {@link #openAll()}.
     */
    public ServerAudioOutputController(ControlChannel controlChannel, Path stateFile,
                                       PlayerFactory factory, Supplier<List<String>> deviceLister,
                                       Supplier<List<String>> languages,
                                       Map<String, String> configDefaults) {
        this.controlChannel = controlChannel;
        this.stateFile = stateFile;
        this.factory = factory;
        this.deviceLister = deviceLister;
        this.languages = languages;
        // A readable state file replaces the defaults completely, even if it holds no routes. The
        // defaults apply only when loadSaved() returns null.
        Map<String, String> initial = loadSaved();
        if (initial == null) initial = configDefaults == null ? Map.of() : configDefaults;
        for (Map.Entry<String, String> entry : initial.entrySet()) {
            // Entries with a null key or value are skipped. Device names are trimmed, so "
            // Speakers " is stored as "Speakers", while language keys are kept as given.
            if (entry.getKey() == null || entry.getValue() == null) continue;
            routes.put(entry.getKey(), entry.getValue().trim());
        }
    }

    /** Oeffnet Wiedergabestrecken fuer alle Routen. */
    public void openAll() {
        // A device that fails to open only leaves an entry in errors. Its route stays, and the
        // remaining languages still open.
        for (Map.Entry<String, String> entry : routes.entrySet())
            openPlayer(entry.getKey(), entry.getValue());
    }

    /**
     * Oeffnet eine Wiedergabestrecke und ersetzt eine vorhandene. Bei Fehler
     * wird die Meldung in {@link #errors} vermerkt, eine vorhandene Strecke
     * geschlossen und {@code false} geliefert.
     */
    private boolean openPlayer(String lang, String device) {
        try {
            // The replacement is opened before the old player is closed, so the old one keeps
            // playing until the new one exists.
            Player player = factory.open(device, lang);
            Player old = players.put(lang, player);
            if (old != null) old.close();
            errors.remove(lang);
            return true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Server-Tonausgabe fuer " + lang + " auf '" + device + "' nicht moeglich", e);
            // String.valueOf turns a missing exception message into the text "null".
            errors.put(lang, String.valueOf(e.getMessage()));
            // A failed open also drops the language's current player, so that language stays
            // silent until a later open succeeds.
            Player old = players.remove(lang);
            if (old != null) old.close();
            return false;
        }
    }

    /** Gibt PCM an die Strecke der Sprache weiter, falls eine offen ist. */
    public void accept(String lang, byte[] pcm24kMono) {
        Player player = players.get(lang);
        // PCM for a language without an open player is dropped without notice.
        if (player != null) player.write(pcm24kMono);
    }

    /** 1, wenn fuer die Sprache eine Route besteht, sonst 0. */
    public int demand(String lang) {
        // Based on the route alone, so a route whose device failed to open still reports 1.
        return routes.containsKey(lang) ? 1 : 0;
    }

    /**
     * Richtet die Route einer Zielsprache ein oder entfernt sie
     * ({@code device == null}). Das neue Geraet wird zuerst geoeffnet —
     * scheitert es, wird das bisherige wieder geoeffnet. Danach wird der
     * Zustand gespeichert und verteilt.
     *
     * @throws IllegalArgumentException Sprache fehlt oder ist keine Zielsprache
     * @throws IllegalStateException    Geraet ist nicht nutzbar
     */
    public synchronized void apply(String lang, String device) {
        if (lang == null || lang.isBlank()) throw new IllegalArgumentException("Feld \"lang\" fehlt.");
        // The supplier is queried on every call, so the set of valid languages follows its current
        // answer.
        if (!languages.get().contains(lang)) throw new IllegalArgumentException("Keine Zielsprache: " + lang);
        if (device == null) {
            routes.remove(lang);
            errors.remove(lang);
            // Removing a route also closes its player.
            Player old = players.remove(lang);
            if (old != null) old.close();
        } else {
            String name = device.trim();
            String previous = routes.get(lang);
            if (!openPlayer(lang, name)) {
                // The error is read before reopening the old device, because a successful reopen
                // clears this entry.
                String error = errors.get(lang);
                // Example: en is routed to A and apply(en, B) fails. openPlayer has already closed
                // A's player, so A is reopened and the route stays A. For a language with no
                // previous route, the error is cleared instead.
                if (previous != null) openPlayer(lang, previous);
                else errors.remove(lang);
                // Broadcasts before throwing so clients see the state after the rollback. The
                // state file is not written, because the routes did not change.
                broadcast();
                throw new IllegalStateException("Geraet nicht nutzbar: " + error);
            }
            // The route is stored only after its device has opened.
            routes.put(lang, name);
        }
        save();
        broadcast();
    }

    /** Entfernt Route, Fehler und Wiedergabestrecke einer Sprache. */
    public synchronized void removeLanguage(String lang) {
        // The state file is written only if a route actually existed.
        if (routes.remove(lang) != null) save();
        errors.remove(lang);
        Player old = players.remove(lang);
        if (old != null) old.close();
        broadcast();
    }

    public Map<String, String> routes() {
        // An immutable snapshot; later route changes do not show up in it.
        return Map.copyOf(routes);
    }

    private void broadcast() {
        // Without a control channel, changes are not announced to anyone.
        if (controlChannel != null) controlChannel.broadcast(toJson());
    }

    /** {type, devices, languages, routes, errors} fuer den Steuerkanal. */
    String toJson() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "SERVER_OUTPUT");
        List<String> devices;
        try {
            // A failing device list becomes an empty list, so route changes are still announced.
            devices = deviceLister.get();
        } catch (RuntimeException e) {
            devices = List.of();
        }
        payload.put("devices", devices);
        payload.put("languages", languages.get());
        payload.put("routes", new LinkedHashMap<>(routes));
        payload.put("errors", new LinkedHashMap<>(errors));
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // --- Persistenz ---------------------------------------------------------

    /** Letzter gespeicherter Routingzustand, oder {@code null} bei fehlender/kaputter Datei. */
    private Map<String, String> loadSaved() {
        // A missing or unset file gives null, and the constructor then falls back to the defaults.
        if (stateFile == null || !Files.isRegularFile(stateFile)) return null;
        try {
            return MAPPER.readValue(stateFile.toFile(), new TypeReference<Map<String, String>>() {});
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Datei " + stateFile + " nicht lesbar - nutze config.yaml", e);
            return null;
        }
    }

    /** Schreibt die Routen ueber eine temporaere Datei und atomares Verschieben. */
    private void save() {
        if (stateFile == null) return;
        try {
            // For example, routes.json is written to routes.json.tmp beside it and then moved over
            // the original. Readers therefore see either the complete old file or the complete new
            // one.
            Path tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), new LinkedHashMap<>(routes));
            Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            // Write errors are only logged, and the routes in memory stay in effect.
            LOG.log(Level.WARNING, "Datei " + stateFile + " konnte nicht geschrieben werden", e);
        }
    }

    /** Schliesst alle Wiedergabestrecken. */
    public void closeAll() {
        for (Player player : players.values()) {
            try {
                // A failing close does not stop the remaining players from being closed.
                player.close();
            } catch (RuntimeException ignored) {
            }
        }
        // Routes are kept, so a later openAll() can open the same devices again.
        players.clear();
    }

    // --- HTTP-Anschlüsse ----------------------------------------------------

    @Override
    public void registerRoutes(RoutesConfig routesConfig) {
        routesConfig.post("/control/server-output/apply", this::handleApply);
    }

    @Override
    public void sendInitial(SseClient client) {
        controlChannel.sendTo(client, toJson());
    }

    /** Erwartet {@code {lang, device}}; {@code device == null} entfernt die Route. */
    private void handleApply(Context ctx) {
        try {
            JsonNode node =
                    MAPPER.readTree(ctx.body() == null ? "" : ctx.body());
            if (node == null || !node.hasNonNull("lang"))
                throw new IllegalArgumentException("Feld \"lang\" fehlt.");
            // A missing or JSON-null device removes the route. Any other value is taken as its
            // text form.
            String device = node.hasNonNull("device") ? node.get("device").asText() : null;
            apply(node.get("lang").asText(), device);
            ctx.status(204);
        } catch (IllegalArgumentException e) {
            // A missing or unknown language gives 400, an unusable device gives 409 via the
            // IllegalStateException from apply(), and malformed JSON gives 400.
            ctx.status(400).result(e.getMessage());
        } catch (IllegalStateException e) {
            ctx.status(409).result(e.getMessage());
        } catch (IOException e) {
            ctx.status(400).result("Ungueltiges JSON: " + e.getMessage());
        }
    }
}
