/*
 * Starts and stops translation sessions per language according to how many clients need them,
 * polled every 2 s once scheduleOn is called. Each tick sums the audio and caption hub client
 * counts plus the extra demand for every configured language, starts inactive sessions that have
 * demand and stops active ones idle for the grace period. While the paused supplier returns true,
 * every active session is stopped and idle timers are cleared. idleSinceByLanguage carries idle
 * start times from one tick to the next, and after each tick the first active language in
 * configured order is stored as the input feeder.
 */
package de.landarix.translate;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bedarfsgesteuerte Lifecycle-Steuerung der Uebersetzungssitzungen: eine Sitzung wird
 * gestartet, sobald fuer ihre Sprache Bedarf besteht (Audio-Clients, Untertitel-Clients
 * und zusaetzlicher Bedarf), und nach {@link #GRACE_PERIOD} ohne Bedarf getrennt.
 * Ist die Uebersetzung pausiert, werden alle aktiven Sitzungen getrennt.
 *
 * <p>Zusaetzlich wird die erste konfigurierte Sprache mit aktiver Sitzung als
 * Eingabe-Feeder gewaehlt ({@link #currentInputFeederLanguage()}).</p>
 */
public final class SessionDemandController {

    private static final Logger LOG = Logger.getLogger(SessionDemandController.class.getName());

    /** Wie oft der Bedarf mit den laufenden Sitzungen abgeglichen wird. */
    public static final Duration POLL_INTERVAL = Duration.ofSeconds(2);

    /**
     * Wartezeit ohne Bedarf, bevor eine aktive Sitzung getrennt wird - eine kurze
     * Unterbrechung (etwa ein Zuhoerer, der neu verbindet) loest so keinen kompletten
     * Neuaufbau aus.
     */
    public static final Duration GRACE_PERIOD = Duration.ofSeconds(30);

    private final TranslationSessionManager manager;
    private final Map<String, de.landarix.distribute.AudioStreamHub> audioHubsByLanguage;
    private final Map<String, de.landarix.distribute.CaptionHub> outputCaptionHubsByLanguage;

    // Seit wann eine aktive Sprache keinen Bedarf mehr hat (fuer die Grace-Periode).
    private final Map<String, Instant> idleSinceByLanguage = new ConcurrentHashMap<>();
    // Wie oft fuer eine Sprache eine Sitzung gestartet wurde.
    private final Map<String, Integer> sessionStartCounts = new ConcurrentHashMap<>();
    // Erste konfigurierte Sprache mit aktiver Sitzung, oder null.
    private final AtomicReference<String> currentInputFeederLanguage = new AtomicReference<>();
    /**
     * Read at every tick, so pausing and resuming take effect within one poll interval.
     */
    private final BooleanSupplier paused;
    private final ToIntFunction<String> extraDemand;

    public SessionDemandController(
            TranslationSessionManager manager,
            Map<String, de.landarix.distribute.AudioStreamHub> audioHubsByLanguage,
            Map<String, de.landarix.distribute.CaptionHub> outputCaptionHubsByLanguage) {
        // Nie pausiert, kein zusaetzlicher Bedarf.
        this(manager, audioHubsByLanguage, outputCaptionHubsByLanguage, () -> false, lang -> 0);
    }

    public SessionDemandController(
            TranslationSessionManager manager,
            Map<String, de.landarix.distribute.AudioStreamHub> audioHubsByLanguage,
            Map<String, de.landarix.distribute.CaptionHub> outputCaptionHubsByLanguage,
            BooleanSupplier paused,
            ToIntFunction<String> extraDemand) {
        this.paused = paused;
        this.extraDemand = extraDemand;
        this.manager = manager;
        this.audioHubsByLanguage = audioHubsByLanguage;
        this.outputCaptionHubsByLanguage = outputCaptionHubsByLanguage;
    }

    /**
     * The initial delay of 0 runs the first tick at once.
     */
    public void scheduleOn(ScheduledExecutorService executor) {
        // Sofort und dann periodisch: ein Einzelfehler bricht den Taktgeber nicht ab (Ausnahme
        // wird in tick() geloggt, der naechste Tick laeuft regulaer).
        executor.scheduleAtFixedRate(this::tick, 0, POLL_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Gleicht den Bedarf je konfigurierter Sprache mit den laufenden Sitzungen ab. */
    void tick() {
        try {
            // The manager's order also decides which language becomes the input feeder.
            List<String> languageOrder = manager.configuredLanguages();
        // Eintraege fuer nicht mehr konfigurierte Sprachen entfernen.
        idleSinceByLanguage.keySet().retainAll(languageOrder);

        // Timers are cleared so that after resuming, the grace period for an idle language starts
        // from zero.
        if (paused.getAsBoolean()) {
            for (String lang : languageOrder) {
                if (manager.isActive(lang)) {
                    LOG.info(() -> "Uebersetzung pausiert - trenne Sitzung '" + lang + "'.");
                    manager.stop(lang);
                }
            }
            idleSinceByLanguage.clear();
            electInputFeeder();
            return;
        }

        for (String lang : languageOrder) {
            int demand = demandFor(lang);
            boolean active = manager.isActive(lang);
            if (demand > 0) {
                // Any demand cancels a running grace period, so a listener returning within 30 s
                // keeps the session.
                idleSinceByLanguage.remove(lang);
                if (!active) {
                    LOG.info(() -> "Bedarf fuer '" + lang + "' erkannt (" + demand
                            + " Zuhoerer/Zuschauer) - verbinde Uebersetzungssitzung...");
                    // Counted when the start is requested, so failed attempts are included in the
                    // count.
                    sessionStartCounts.merge(lang, 1, Integer::sum);
                    // Fehlschlag nur loggen; der naechste Tick versucht es erneut.
                    manager.ensureStarted(lang).exceptionally(ex -> {
                        LOG.log(
                                Level.WARNING,
                                "Verbindungsaufbau fuer '" + lang + "' fehlgeschlagen - naechster Tick versucht es erneut.",
                                ex);
                        return null;
                    });
                }
            } else if (active) {
                // computeIfAbsent keeps the time of the first idle tick; e.g. idle first seen at 0
                // s, the session is stopped on the first tick at or after 30 s.
                Instant idleSince = idleSinceByLanguage.computeIfAbsent(lang, k -> Instant.now());
                // !isBefore means the grace period has been reached or passed.
                if (!Instant.now().isBefore(idleSince.plus(GRACE_PERIOD))) {
                    LOG.info(() -> "Kein Zuhoerer/Zuschauer mehr fuer '" + lang + "' seit " + GRACE_PERIOD.toSeconds()
                            + "s - trenne Uebersetzungssitzung.");
                    manager.stop(lang);
                    idleSinceByLanguage.remove(lang);
                }
            }
        }
        electInputFeeder();
        } catch (Exception e) {
            // Vollstaendig absichern: ein unbehandelter Fehler in tick() beendet die
            // periodischen Wiederholungen desselben Scheduler-Auftrags endgueltig (Vertrag von
            // ScheduledExecutorService#scheduleAtFixedRate).
            LOG.log(Level.WARNING, "Fehler im Bedarfs-Tick (naechster Tick laeuft trotzdem weiter).", e);
        }
    }

    /**
     * A language without a hub contributes 0 for it; e.g. 3 audio clients, 1 caption client and 0
     * extra give a demand of 4.
     */
    private int demandFor(String lang) {
        de.landarix.distribute.AudioStreamHub audioHub = audioHubsByLanguage.get(lang);
        de.landarix.distribute.CaptionHub captionHub = outputCaptionHubsByLanguage.get(lang);
        return (audioHub == null ? 0 : audioHub.clientCount())
        + (captionHub == null ? 0 : captionHub.clientCount())
                + extraDemand.applyAsInt(lang);
    }

    /** Waehlt die erste konfigurierte Sprache mit aktiver Sitzung als Eingabe-Feeder, sonst {@code null}.
     */
    private void electInputFeeder() {
        // Takes the first active language in configured order, so a session earlier in the list
        // takes over as feeder as soon as it becomes active.
        for (String lang : manager.configuredLanguages()) {
            if (manager.isActive(lang)) {
                currentInputFeederLanguage.set(lang);
                return;
            }
        }
        currentInputFeederLanguage.set(null);
    }

    /**
     * Aktuelle Eingabe-Feeder-Sprache, {@code null} solange keine Sitzung laeuft.
     */
    public String currentInputFeederLanguage() {
        return currentInputFeederLanguage.get();
    }

    /** Wie oft eine Sitzung fuer diese Sprache insgesamt schon gestartet wurde - diagnostische Kennzahl. */
    public int sessionStartCount(String lang) {
        // Returns 0 for languages that were never started.
        return sessionStartCounts.getOrDefault(lang, 0);
    }

}
