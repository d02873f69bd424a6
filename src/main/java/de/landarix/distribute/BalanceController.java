/*
 * Estimates the remaining credit at Gemini and Qwen from connection time. An admin posts balance,
 * hourly price and currency, and each tick adds price times connected languages times billed
 * seconds to that provider's spent amount. The account map starts with defaults, is overwritten by
 * load from the state file, has records replaced in tick and apply, and is written back by save
 * through a temporary file. tick and apply broadcast the full BALANCE JSON from toJson, which also
 * derives hours left and a warning level, and sendInitial sends the same JSON to one client. The
 * mutating methods are synchronized and share the dirty flag and the last save time.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Guthaben-Schaetzer fuer Gemini und Qwen: der Admin traegt Guthaben und Preis
 * je Stunde ein, der Tick zieht die Kosten der Verbindungszeit kumuliert ab.
 * Guthaben und Zaehlstand werden in einer Datei gesichert, damit ein Neustart
 * den Stand nicht verliert.
 */
public final class BalanceController implements ControlModule {

    /** Voreingestellte Preise je Stunde; der Admin darf sie ueberschreiben. */
    public static final Map<String, Double> DEFAULT_PRICE_PER_HOUR = Map.of(
        "gemini", 2.21,
        "qwen", 2.40
    );

    /**
     * Used for the seeded accounts and for saved accounts that carry no currency.
     */
    public static final String DEFAULT_CURRENCY = "$";

    /** Stufenwerte: ab wann der Balken gelb bzw. rot warnt. */
    static final double LOW_HOURS = 3.0;
    /**
     * level compares hours left against these thresholds with strict less-than, so exactly 1.0 h
     * is "low" and exactly 3.0 h is "ok".
     */
    static final double CRITICAL_HOURS = 1.0;

    /** Mindestabstand zwischen zwei Sicherungen aus dem Tick heraus. */
    static final long SAVE_INTERVAL_MILLIS = 30_000;

    private static final Logger LOG = Logger.getLogger(BalanceController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * May be null. tick and apply then skip broadcasting.
     */
    private final ControlChannel controlChannel;

    /** Sicherungsdatei; {@code null} = nichts persistieren. */
    private final Path stateFile;

    /** Ein Anbieter-Konto. {@code balance == null} = nicht gepflegt (kein Vorrat
     * eingetragen) - dann keine Schaetzung. {@code spent} kumuliert die aus
     * Verbindungszeit errechneten Kosten. */
    public record Account(Double balance, double spent, double pricePerHour, String currency,
                          /** Eintragsdatum als Epochen-Millis; {@code 0} = nie gepflegt. */
                          long balanceSetAtEpochMillis) {

        /** Restguthaben = Vorrat - Verbrauch; {@code null} wenn nicht gepflegt. */
        Double remaining() {
            // The result goes negative once spent exceeds balance. hoursLeft clamps it to 0, and
            // level reports it as "empty".
            return balance == null ? null : balance - spent;
        }
    }

    /** Ein aktuelles Abrechnungsproblem einer Sprache. */
    public record BillingProblem(String lang, String provider, String message) {}

    /** Provider -> Konto; fester Schluesselsatz. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    /**
     * Snapshots from the latest tick, read by toJson. They are volatile immutable copies, so
     * toJson called outside the lock, as in sendInitial, sees whole values.
     */
    private volatile Map<String, Integer> lastConnected = Map.of();
    private volatile List<BillingProblem> lastProblems = List.of();
    /**
     * Not volatile, because save is only called from the constructor's load path or from
     * synchronized methods, where these two fields are read and written.
     */
    private long lastSaveMillis;
    private boolean dirty;

    public BalanceController(ControlChannel controlChannel, Path stateFile) {
        this.controlChannel = controlChannel;
        this.stateFile = stateFile;
        // Seeds both providers with no balance, the default price and the default currency before
        // load runs. This fixes the key set, and providers missing from the file keep these
        // defaults.
        for (String provider : DEFAULT_PRICE_PER_HOUR.keySet()) {
            accounts.put(provider, new Account(null, 0, DEFAULT_PRICE_PER_HOUR.get(provider),
                DEFAULT_CURRENCY, 0));
        }
        load();
    }

    /**
     * Tick-Schritt: Verbindungszeit je Anbieter (Anzahl verbundener Sprachen x
     * Preis/h x {@code billedSeconds}) auf den Verbrauch des Anbieters. Danach
     * wird der neue Stand gebroadcastet.
     */
    public synchronized void tick(Map<String, Integer> connectedByProvider,
                                  List<BillingProblem> problems, double billedSeconds) {
        // The copies are stored even when nothing is charged, so the broadcast always shows the
        // latest connection counts and problems.
        this.lastConnected = Map.copyOf(connectedByProvider);
        this.lastProblems = List.copyOf(problems);
        for (var entry : connectedByProvider.entrySet()) {
            Account account = accounts.get(entry.getKey());
            // Skips unknown providers and counts of zero or less. An account without a balance
            // still accumulates spent, because only a missing account is skipped.
            if (account == null || entry.getValue() <= 0) {
                continue;
            }
            // For example, 2 languages at 2.40 per hour for 10 billed seconds add 2 × 2.40 / 3600
            // × 10 ≈ 0.0133 to spent. Records are immutable, so a new Account replaces the old
            // one.
            accounts.put(entry.getKey(), new Account(account.balance(),
                account.spent() + entry.getValue() * account.pricePerHour() / 3600.0 * billedSeconds,
                account.pricePerHour(), account.currency(), account.balanceSetAtEpochMillis()));
            dirty = true;
        }
        long now = System.currentTimeMillis();
        // During ticks, writes happen at most once every 30 s. flush writes pending changes in
        // between.
        if (dirty && now - lastSaveMillis >= SAVE_INTERVAL_MILLIS) {
            save();
        }
        if (controlChannel != null) {
            // Broadcasts on every tick, even when nothing changed, so clients refresh the
            // connected counts and problems.
            controlChannel.broadcast(toJson());
        }
    }

    /**
     * Admin traegt Guthaben, Preis und Waehrung ein. Das setzt den Verbrauch
     * auf 0 zurueck; {@code null} bei Preis oder Waehrung behaelt den alten Wert.
     */
    public synchronized void apply(String provider, Double balance, Double pricePerHour,
                                   String currency) {
        Account old = accounts.get(provider);
        if (old == null) {
            throw new IllegalArgumentException("Unbekannter Anbieter: " + provider);
        }
        // A null balance passes this check and switches tracking off for the provider. Otherwise 0
        // to 1,000,000 inclusive is allowed, and NaN is rejected explicitly because comparisons
        // with NaN are false.
        if (balance != null && (balance.isNaN() || balance < 0 || balance > 1_000_000)) {
            throw new IllegalArgumentException("Ungueltiges Guthaben: " + balance);
        }
        // A null price reuses the old price, which is then checked as well. The price must be
        // above 0 and at most 1000.
        double price = pricePerHour == null ? old.pricePerHour() : pricePerHour;
        if (Double.isNaN(price) || price <= 0 || price > 1000) {
            throw new IllegalArgumentException("Ungueltiger Preis je Stunde: " + pricePerHour);
        }
        // A blank currency counts as absent. After trimming, the currency may have at most 8
        // characters.
        String cur = currency == null || currency.isBlank() ? old.currency() : currency.trim();
        if (cur.length() > 8) {
            throw new IllegalArgumentException("Waehrung zu lang: " + cur);
        }
        // Every check runs before this line, so a rejected call changes nothing. A new entry
        // resets spent to 0, records the current time and is saved at once, outside the 30-s
        // interval.
        accounts.put(provider, new Account(balance, 0, price, cur, System.currentTimeMillis()));
        save();
        if (controlChannel != null) {
            controlChannel.broadcast(toJson());
        }
    }

    /**
     * Returns null for a provider outside the seeded key set.
     */
    public Account account(String provider) {
        return accounts.get(provider);
    }

    /**
     * Stufe fuer die Kachel: {@code none} (nichts gepflegt), {@code empty} (Vorrat
     * aufgebraucht), {@code critical} (< 1 h bei aktueller Last), {@code low}
     * (< 3 h), sonst {@code ok}.
     */
    static String level(Account account, int connected) {
        Double remaining = account.remaining();
        if (remaining == null) {
            return "none";
        }
        if (remaining <= 0) {
            return "empty";
        }
        // Counts at least one language, so an idle provider is graded as if one language were
        // connected. For example, remaining 5.00 at 2.40 per hour gives 2.08 h, which is "low".
        double hours = hoursLeft(account, Math.max(1, connected));
        if (hours < CRITICAL_HOURS) {
            return "critical";
        }
        return hours < LOW_HOURS ? "low" : "ok";
    }

    /** Verbleibende Stunden bei {@code languages} gleichzeitig verbundenen Sprachen. */
    static double hoursLeft(Account account, int languages) {
        Double remaining = account.remaining();
        // Infinity marks "no limit known" when nothing is tracked or no language is counted.
        if (remaining == null || languages <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        // Clamps a negative remaining amount to 0 hours. For example, remaining 4.42 at 2.21 per
        // hour with 2 languages gives 1.0 h.
        return Math.max(0, remaining) / (account.pricePerHour() * languages);
    }

    String toJson() {
        Map<String, Object> providers = new LinkedHashMap<>();
        // Uses a fixed order of gemini then qwen. The accounts are never null here, because the
        // constructor seeds both keys.
        for (String provider : List.of("gemini", "qwen")) {
            Account account = accounts.get(provider);
            int connected = lastConnected.getOrDefault(provider, 0);
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("tracked", account.balance() != null);
            p.put("balance", account.balance());
            p.put("spent", round2(account.spent()));
            p.put("remaining", account.remaining() == null ? null : round2(account.remaining()));
            p.put("pricePerHour", account.pricePerHour());
            p.put("currency", account.currency());
            p.put("balanceSetAtEpochMillis", account.balanceSetAtEpochMillis());
            p.put("connected", connected);
            // hoursLeftCurrent is set only while at least one language is connected.
            // hoursLeftOneLanguage is set whenever a balance is tracked.
            p.put("hoursLeftCurrent", connected > 0 && account.balance() != null
                ? round2(hoursLeft(account, connected)) : null);
            p.put("hoursLeftOneLanguage", account.balance() != null
                ? round2(hoursLeft(account, 1)) : null);
            // Passes the raw count, and level raises zero to one by itself.
            p.put("level", level(account, connected));
            providers.put(provider, p);
        }
        List<Map<String, Object>> problems = new ArrayList<>();
        for (BillingProblem problem : lastProblems) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("lang", problem.lang());
            p.put("provider", problem.provider());
            p.put("message", problem.message());
            problems.add(p);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "BALANCE");
        payload.put("providers", providers);
        payload.put("billingProblems", problems);
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static double round2(double value) {
        // Rounds half up to cents through Math.round, for example 1.256 → 125.6 → 126 → 1.26.
        return Math.round(value * 100) / 100.0;
    }

    private void load() {
        // With no path or no regular file, the seeded defaults stay untouched.
        if (stateFile == null || !Files.isRegularFile(stateFile)) {
            return;
        }
        try {
            // Reads the file as a JSON object keyed by provider name, with Account records as
            // values.
            Map<String, Account> saved = MAPPER.readValue(stateFile.toFile(),
                new TypeReference<Map<String, Account>>() {});
            // Schluessel sind Anbieternamen - unbekannte fallen leise raus.
            for (var entry : saved.entrySet()) {
                Account a = entry.getValue();
                // Skips entries whose price is 0 or less. Otherwise it clamps a negative spent to
                // 0 and fills a missing currency with the default.
                if (accounts.containsKey(entry.getKey()) && a != null && a.pricePerHour() > 0) {
                    accounts.put(entry.getKey(), new Account(a.balance(),
                        Math.max(0, a.spent()), a.pricePerHour(),
                        a.currency() == null ? DEFAULT_CURRENCY : a.currency(),
                        a.balanceSetAtEpochMillis()));
                }
            }
        } catch (IOException | RuntimeException e) {
            // A read or parse failure only logs, so the defaults seeded in the constructor remain
            // in effect.
            LOG.log(Level.WARNING, "Guthaben-Datei " + stateFile
                + " nicht lesbar - starte ohne Schaetzung.", e);
        }
    }

    private void save() {
        // The time and the flag are reset even when stateFile is null or the write fails, so the
        // next tick-driven save waits for a new change and another 30 s.
        lastSaveMillis = System.currentTimeMillis();
        dirty = false;
        if (stateFile == null) {
            return;
        }
        try {
            // Erst in eine Temp-Datei schreiben, dann atomar ersetzen.
            Path tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
            // Copies the map, so Jackson serialises one snapshot instead of iterating the live
            // ConcurrentHashMap.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), new LinkedHashMap<>(accounts));
            // With ATOMIC_MOVE a reader sees either the old or the new file, never a half-written
            // one. If the file system cannot move atomically, move throws and the warning below is
            // logged.
            Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Guthaben-Datei " + stateFile + " konnte nicht geschrieben werden", e);
        }
    }

    /**
     * Schreibt ungesicherte Aenderungen sofort, unabhaengig vom 30-s-Takt.
     */
    public synchronized void flush() {
        // Writes only when ticks have charged something since the last save. apply has already
        // saved on its own.
        if (dirty) {
            save();
        }
    }

    @Override
    public void registerRoutes(RoutesConfig routes) {
        routes.post("/control/balance/apply", this::handleApply);
    }

    @Override
    public void sendInitial(SseClient client) {
        controlChannel.sendTo(client, toJson());
    }

    private void handleApply(Context ctx) {
        try {
            JsonNode node = MAPPER.readTree(ctx.body() == null ? "" : ctx.body());
            // A body without "provider", or with "provider" set to JSON null, is rejected with
            // 400.
            if (node == null || !node.hasNonNull("provider")) {
                throw new IllegalArgumentException("Feld \"provider\" fehlt.");
            }
            // Lowercased with Locale.ROOT, so "Gemini" or "QWEN" match the seeded keys on any
            // system locale.
            String provider = node.get("provider").asText().toLowerCase(Locale.ROOT);
            // Missing or null fields become Java null. apply reads a null balance as "not tracked"
            // and a null price or currency as "keep the old value".
            Double balance = node.hasNonNull("balance") ? node.get("balance").asDouble() : null;
            Double price = node.hasNonNull("pricePerHour") ? node.get("pricePerHour").asDouble() : null;
            String currency = node.hasNonNull("currency") ? node.get("currency").asText() : null;
            apply(provider, balance, price, currency);
            // Replies with 204 and no body. The new state reaches every client through the
            // broadcast in apply.
            ctx.status(204);
        } catch (IllegalArgumentException e) {
            // Validation failures from apply become 400 with their message as the response body.
            ctx.status(400).result(e.getMessage());
        } catch (IOException e) {
            // Jackson parse errors are IOExceptions and are reported the same way.
            ctx.status(400).result("Ungueltiges JSON: " + e.getMessage());
        }
    }
}
