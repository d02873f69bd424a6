/*
 * Keeps one translation session usable across dropped, expiring or silent connections by replacing
 * its LiveTranslationClient with fresh ones built from a factory. connectNew wires each client's
 * callbacks to the shared sinks, the liveness timestamp and the go-away and close handlers, and
 * installAsActive swaps the active reference, resets the failure state and schedules the
 * predecessor's close and an optional rotation. One scheduler thread runs the stale watchdog,
 * delayed reconnects, retirement closes, rotations and renewals one after another. The flags
 * closed, audioStreamEnded and preOpenInProgress decide in handleClose whether a lost connection
 * leads to scheduleReconnectIfNeeded. submit drops frames until start has installed a first
 * client.
 */
package de.landarix.translate;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Uebersetzungs-Sitzung, die dauerhaft bestehen bleibt und im Hintergrund automatisch
 * neue Verbindungen aufbaut sowie abgebrochene Verbindungen wiederherstellt.
 *
 * <ul>
 *   <li><b>Trennung</b> (Aufrufer ruft {@link #close()}): keine Reconnects mehr, der
 *       Reconnect-Executor wird beendet.</li>
 *   <li><b>Pre-Opening</b> (nach {@code GoAway} oder {@link #renewConnection(String)}):
 *       die neue Verbindung wird aufgebaut, waehrend die alte weiterlaeuft; erst wenn
 *       die neue bereit ist, wird umgeschaltet und die alte nach {@link #RETIRE_GRACE}
 *       geschlossen.</li>
 *   <li><b>Unerwarteter Abbruch</b> der aktiven Verbindung oder fehlgeschlagener
 *       Verbindungsaufbau: Reconnect mit wachsendem Abstand
 *       ({@link #RECONNECT_BACKOFF_STEP} x Versuch-Nummer, max.
 *       {@value #MAX_RECONNECT_ATTEMPTS} Versuche). Danach
 *       {@link ConnectionState#FAILED} und weitere Versuche alle
 *       {@link #FAILED_RETRY_INTERVAL}, statt aufzugeben. Bei erfolgreichem
 *       Verbindungsaufbau wird der Zaehler zurueckgesetzt.</li>
 * </ul>
 *
 * <p>Stale-Connection-Watchdog: {@link #reconnectExecutor} prueft alle
 * {@link #STALE_CHECK_INTERVAL}, ob seit mindestens {@link #STALE_THRESHOLD} kein
 * Server-Event der aktiven Verbindung mehr registriert wurde
 * ({@link #lastInboundEventMillis}, aktualisiert bei Setup-Abschluss, Audio-Chunk und
 * Transkript-Event). Wenn ja, erzwingt {@link LiveTranslationClient#abort()} den Abbruch
 * und der regulaere Reconnect-Pfad ({@link #handleClose}) baut die Verbindung wieder auf.
 * Waehrend eines laufenden Pre-Openings ({@link #preOpenInProgress}) wird nicht geprueft.</p>
 *
 * <p>{@link #handleClose(LiveTranslationClient, int, String)} startet einen Reconnect
 * nur dann, wenn die geschlossene Verbindung zugleich die aktive ist - eine abgeloeste
 * Vorgaenger-Verbindung loest also keinen separaten Reconnect aus.</p>
 */
public final class ResilientTranslationSession implements TranslationSession {

    private static final Logger LOG = Logger.getLogger(ResilientTranslationSession.class.getName());

    /**
     * Compared with reconnectAttempt: up to 5 consecutive failures use the growing backoff; from
     * the sixth on, the delay is FAILED_RETRY_INTERVAL and connectionState can report FAILED.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 5;

    /**
     * The backoff grows linearly: attempt n waits 2 s × n, so attempts 1 to 5 wait 2, 4, 6, 8 and
     * 10 s.
     */
    private static final Duration RECONNECT_BACKOFF_STEP = Duration.ofSeconds(2);

    /**
     * Nach Erreichen des Reconnect-Limits wird nicht aufgegeben: alle 30 s wird in
     * langsamem Takt weiter versucht.
     */
    static final Duration FAILED_RETRY_INTERVAL = Duration.ofSeconds(30);

    /**
     * Wie lange eine abgeloeste Verbindung noch offen gehalten wird, nachdem eine neue
     * Verbindung aktiv geworden ist.
     */
    private static final Duration RETIRE_GRACE = Duration.ofSeconds(3);

    /**
     * Wie oft der Stale-Connection-Watchdog prueft.
     */
    private static final Duration STALE_CHECK_INTERVAL = Duration.ofSeconds(10);

    /**
     * Ab dieser Dauer ohne jedes Server-Event gilt eine noch offene Verbindung als stumm
     * und wird von {@link #checkForStaleConnection()} per
     * {@link LiveTranslationClient#abort()} zum Reconnect gezwungen.
     */
    private static final Duration STALE_THRESHOLD = Duration.ofSeconds(60);

    private final String targetLanguageCode;
    /**
     * Called once per connection attempt: by start, by every pre-opening and by every reconnect;
     * connectNew attaches a new listener to whatever it returns and connects it.
     */
    private final Supplier<LiveTranslationClient> clientFactory;
    /**
     * Vorsorgliche Verbindungs-Rotation nach dieser Dauer, auch ohne {@code GoAway};
     * {@code null} = keine Rotation.
     */
    private final Duration rotateAfter;

    /**
     * A single thread, so the watchdog, reconnect delays, retirement closes, rotation checks and
     * renewConnection's pre-openings never overlap each other; the listener callbacks and future
     * completions may still run on other threads.
     */
    private final ScheduledExecutorService reconnectExecutor =
            Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory());

    /**
     * Copy-on-write lists let callbacks iterate without locking while onAudio and onTranscript add
     * sinks; the sinks belong to the session, not to a client, so they keep receiving output
     * across connection switches.
     */
    private final List<Consumer<byte[]>> audioSinks = new CopyOnWriteArrayList<>();
    private final List<Consumer<TranscriptEvent>> transcriptSinks = new CopyOnWriteArrayList<>();

    /**
     * The only connection submit and signalAudioStreamEnd talk to; it is set by installAsActive,
     * cleared by handleClose when it is lost, and compared by identity everywhere to tell the
     * current client from retired ones.
     */
    private final AtomicReference<LiveTranslationClient> activeClient = new AtomicReference<>();

    /**
     * {@code true} solange ein Pre-Opening fuer einen Nachfolger-Client laeuft.
     * Verhindert, dass parallele Aufrufe mehrere Pre-Openings gleichzeitig anstossen,
     * und dass ein Close der aktiven Verbindung waehrend des Pre-Openings zusaetzlich
     * einen ungeplanten Reconnect anstoesst.
     */
    private final AtomicBoolean preOpenInProgress = new AtomicBoolean(false);

    /** Gesetzt durch {@link #close()}; blockt neue Reconnects und Umschaltungen. */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * {@code true}, sobald der Audio-Stream dieser Sitzung bewusst beendet wurde
     * ({@link #signalAudioStreamEnd()}). Ab dann verbindet
     * {@link #handleClose(LiveTranslationClient, int, String)} nicht mehr neu.
     */
    private final AtomicBoolean audioStreamEnded = new AtomicBoolean(false);

    /**
     * Dedupliziert Close-Events pro Client; die Clients werden nur schwach referenziert.
     */
    private final java.util.Set<LiveTranslationClient> handledCloses =
            Collections.newSetFromMap(Collections.synchronizedMap(new java.util.WeakHashMap<>()));

    /**
     * Counts consecutive scheduled reconnects; incremented in scheduleReconnectIfNeeded and reset
     * to 0 only when installAsActive succeeds.
     */
    private volatile int reconnectAttempt = 0;

    /**
     * Letzte erkennbare Ursache fuer ein Verbindungsproblem (gekuerzt auf 300 Zeichen),
     * zurueckgesetzt bei {@link #installAsActive(LiveTranslationClient)}.
     */
    private volatile String lastProblem;

    /**
     * Gesetzt von {@link #recordProblem(String)}, sobald die Ursache wie ein
     * Guthaben-/Kontingentproblem aussieht; zurueckgesetzt bei
     * {@link #installAsActive(LiveTranslationClient)}.
     */
    private volatile boolean billingProblem;

    // --- Nutzungszahlen fuer die Erfolgsmessung ------------------------------

    /** Alle an {@link #submit} uebergebenen Frames, einschliesslich verworfener. */
    private final AtomicLong framesSubmitted = new AtomicLong();

    /** Davon verworfen: keine aktive Verbindung oder Senden fehlgeschlagen. */
    private final AtomicLong framesDropped = new AtomicLong();

    /** Umschaltungen auf eine per Pre-Opening aufgebaute Nachfolge-Verbindung. */
    private final AtomicLong preOpenHandoffs = new AtomicLong();

    /** Erfolgreiche Reconnects nach einem ungeplanten Verbindungsabbruch. */
    private final AtomicLong unplannedReconnects = new AtomicLong();

    /** Verbindungen, die {@link #checkForStaleConnection()} zwangsweise abbrechen musste. */
    private final AtomicLong staleReconnects = new AtomicLong();

    /**
     * Counted only after sendAudioChunk returns without throwing, so dropped frames are not
     * included.
     */
    private final AtomicLong bytesToGemini = new AtomicLong();

    /**
     * Incremented for every client's audio, including a retired one still within its grace time,
     * because onAudioChunk counts before forwarding without checking which client is active.
     */
    private final AtomicLong bytesFromGemini = new AtomicLong();

    /**
     * Wann zuletzt ein Server-Event (Setup, Audio, Transkript) der aktiven Verbindung
     * registriert wurde - fuer {@link #checkForStaleConnection()}. Initialisiert auf
     * "jetzt", damit gleich nach dem Start kein Zwangs-Abbruch ausgeloest wird.
     */
    private final AtomicLong lastInboundEventMillis = new AtomicLong(System.currentTimeMillis());

    /**
     * Passes null for rotateAfter, so no proactive rotation is ever scheduled.
     */
    public ResilientTranslationSession(
            String targetLanguageCode,
            Supplier<LiveTranslationClient> clientFactory) {
        this(targetLanguageCode, clientFactory, null);
    }

    /**
     * The watchdog starts here, before start is called; its first run comes 10 s later and returns
     * early as long as activeClient is still null.
     */
    public ResilientTranslationSession(
            String targetLanguageCode,
            Supplier<LiveTranslationClient> clientFactory,
            Duration rotateAfter) {
        this.targetLanguageCode = targetLanguageCode;
        this.clientFactory = clientFactory;
        this.rotateAfter = rotateAfter;
        // Stale-Connection-Watchdog, laeuft bis close() den Executor beendet.
        reconnectExecutor.scheduleAtFixedRate(
                this::checkForStaleConnection,
                STALE_CHECK_INTERVAL.toMillis(),
                STALE_CHECK_INTERVAL.toMillis(),
                java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Override
    public CompletableFuture<Void> start() {
        // Installs the first client only after its setup acknowledgement; if close ran in the
        // meantime the new client is closed and the thrown CancellationException makes the
        // returned future complete exceptionally.
        return connectNew().thenAccept(newClient -> {
            if (closed.get()) {
                newClient.close();
                throw new CancellationException(
                        "Session fuer " + targetLanguageCode + " wurde waehrend des Verbindungsaufbaus geschlossen");
            }
            installAsActive(newClient);
        });
    }

    /**
     * Baut und verbindet einen NEUEN {@link LiveTranslationClient}; die bisherige
     * Verbindung bleibt davon unberuehrt.
     */
    private CompletableFuture<LiveTranslationClient> connectNew() {
        final LiveTranslationClient newClient = clientFactory.get();
        // The listener captures newClient, so every callback knows which connection it came from;
        // this is what lets go-away, liveness and close handling ignore retired connections.
        CompletableFuture<Void> setupAck = newClient.connect(new LiveTranslationClient.Listener() {
            @Override
            public void onSetupComplete() {
                LOG.info(() -> "Setup abgeschlossen fuer Zielsprache " + targetLanguageCode);
                markAliveIfActive(newClient);
            }

            @Override
            public void onAudioChunk(byte[] pcm24kHz) {
                markAliveIfActive(newClient);
                bytesFromGemini.addAndGet(pcm24kHz.length);
                // Audio from both the old and the new connection reaches the sinks during the
                // overlap of a pre-opening, since forwarding does not depend on which client is
                // active.
                for (Consumer<byte[]> sink : audioSinks) {
                    sink.accept(pcm24kHz);
                }
            }

            @Override
            public void onTranscript(TranscriptEvent event) {
                markAliveIfActive(newClient);
                for (Consumer<TranscriptEvent> sink : transcriptSinks) {
                    sink.accept(event);
                }
            }

            @Override
            public void onGoAway(Duration timeLeft) {
                // Nur fuer die AKTUELLE Verbindung: ein GoAway einer bereits abgeloesten
                // Vorgaenger-Verbindung, die spaet noch nachkommt, wuerde sonst bereits
                // den naechsten Pre-Opening-Zyklus ausloesen.
                if (activeClient.get() == newClient) {
                    handleGoAway(timeLeft);
                } else {
                    LOG.fine(() -> "GoAway einer bereits abgeloesten Verbindung fuer "
                            + targetLanguageCode + " ignoriert.");
                }
            }

            @Override
            public void onClose(int statusCode, String reason) {
                handleClose(newClient, statusCode, reason);
            }

            @Override
            public void onError(Throwable error) {
                // Errors are only logged and recorded as the last problem; reconnecting is left to
                // the close path through onClose.
                LOG.log(
                        java.util.logging.Level.SEVERE,
                        "Fehler im Uebersetzungs-Client fuer " + targetLanguageCode,
                        error);
                recordProblem(String.valueOf(error.getMessage()));
            }
        });

        // A failed setup is recorded here but still fails the returned future, and each caller
        // (start, preOpenSuccessor, the reconnect task) decides what follows.
        return setupAck
                .whenComplete((v, error) -> {
                    if (error != null) {
                        // Fehlgeschlagener Verbindungsaufbau: Ursache als Problem vermerken.
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        recordProblem(String.valueOf(cause.getMessage()));
                    }
                })
                .thenApply(v -> newClient);
    }

    private void handleGoAway(Duration timeLeft) {
        LOG.warning(() -> "GoAway erhalten fuer "
                + targetLanguageCode + ", verbleibend: " + timeLeft
                + " - oeffne Nachfolge-Verbindung im Hintergrund (Pre-Opening).");
        preOpenSuccessor();
    }

    /**
     * Derselbe Mechanismus wie {@link #handleGoAway(Duration)} (Pre-Opening), aber
     * von aussen ausgeloest, etwa durch die vorsorgliche Rotation. Ohne Wirkung nach
     * {@link #close()} oder solange keine aktive Verbindung besteht.
     *
     * @param reason Log-Beschreibung, warum erneuert wird
     */
    public void renewConnection(String reason) {
        // A null active client means start has not installed a connection yet, so there is nothing
        // to renew.
        if (closed.get() || activeClient.get() == null) {
            return;
        }
        LOG.info(() -> "Erneuere Verbindung fuer " + targetLanguageCode + " (" + reason + ") per Pre-Opening.");
        try {
            // The pre-opening starts on the scheduler thread rather than the caller's; after close
            // has called shutdown, execute throws RejectedExecutionException, which is only
            // logged.
            reconnectExecutor.execute(this::preOpenSuccessor);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            LOG.fine(() -> "Session fuer " + targetLanguageCode + " wird gerade geschlossen - keine Erneuerung.");
        }
    }

    /**
     * Baut die alte Verbindung NICHT ab, bis die neue bereit ist - erst dann wird umgeschaltet.
     */
    private void preOpenSuccessor() {
        // Checked again here because this method also runs directly from a go-away callback, not
        // only through renewConnection.
        if (closed.get()) {
            return;
        }
        // The compare-and-set lets only one pre-opening run; a second go-away or rotation arriving
        // meanwhile is dropped, not queued.
        if (!preOpenInProgress.compareAndSet(false, true)) {
            LOG.fine(() -> "Pre-Opening laeuft bereits fuer " + targetLanguageCode + " - GoAway ignoriert.");
            return;
        }
        connectNew().whenComplete((newClient, error) -> {
            // Cleared first on both outcomes so that later go-aways or renewals can start another
            // pre-opening.
            preOpenInProgress.set(false);
            if (error != null) {
                LOG.log(
                        java.util.logging.Level.WARNING,
                        "Pre-Opening fehlgeschlagen fuer " + targetLanguageCode
                        + " - plane Fallback-Reconnect (handleClose() war fuer die alte Verbindung blockiert,"
                        + " solange dieses Pre-Opening lief, haette also selbst keinen Reconnect angestossen).",
                        error);
                // handleClose() startet fuer die aktive Verbindung keinen Reconnect,
                // solange preOpenInProgress==true - dieser Pfad muss das daher selbst
                // uebernehmen, sonst bliebe die Session ohne funktionierende Verbindung.
                if (!closed.get()) {
                    // Goes through the normal backoff, so a failed pre-opening counts as one
                    // reconnect attempt.
                    scheduleReconnectIfNeeded();
                }
                return;
            }
            if (closed.get()) {
                newClient.close();
                return;
            }
            LOG.info(() -> "Pre-Opening abgeschlossen fuer " + targetLanguageCode + " - schalte um.");
            preOpenHandoffs.incrementAndGet();
            // installAsActive schedules the old client's close after RETIRE_GRACE; that close then
            // reaches handleClose, which returns because the old client is no longer active.
            installAsActive(newClient);
        });
    }

    private void handleClose(LiveTranslationClient closedClient, int statusCode, String reason) {
        // Set.add returns false for a client seen before, e.g. when the watchdog has already
        // handled an aborted client directly and its own onClose arrives later.
        if (!handledCloses.add(closedClient)) {
            LOG.fine(() -> "Schliessen derselben Verbindung fuer " + targetLanguageCode
                    + " bereits behandelt.");
            return;
        }
        LOG.info(() -> "Verbindung geschlossen (" + statusCode + " "
                + reason + ") fuer " + targetLanguageCode);

        // Problem-Erkennung auch dann, wenn die Session bereits geschlossen ist.
        if (statusCode != 1000 && reason != null && !reason.isBlank()) {
            recordProblem("WebSocket " + statusCode + ": " + reason);
        }

        // Returns only after the problem was recorded, so stats still show why a connection of a
        // closed session ended.
        if (closed.get()) {
            return;
        }

        // Bewusst beendeter Audio-Stream - kein Reconnect.
        if (audioStreamEnded.get()) {
            LOG.info(() -> "Audio-Stream fuer "
                    + targetLanguageCode + " wurde beendet - kein Reconnect.");
            return;
        }

        // Die geschlossene Verbindung ist eine ABGELOESTE Vorgaenger-Verbindung, die
        // bereits durch eine Nachfolge-Verbindung ersetzt wurde - kein Reconnect.
        if (activeClient.get() != closedClient) {
            LOG.fine(() -> "Abgeloeste Vorgaenger-Verbindung fuer "
                    + targetLanguageCode + " regulaer geschlossen.");
            return;
        }

        // Die verlorene Verbindung ist nicht mehr aktiv: connectionState meldet ab jetzt
        // RECONNECTING/FAILED, und der Watchdog zaehlt sie nicht erneut als stumm.
        activeClient.compareAndSet(closedClient, null);

        // Die aktive Verbindung brach ab, waehrend bereits ein Nachfolger aufgebaut wird -
        // dieser uebernimmt (bzw. preOpenSuccessor() plant bei Fehlschlag den Reconnect).
        if (preOpenInProgress.get()) {
            LOG.info(() -> "Aktive Verbindung fuer " + targetLanguageCode
                    + " brach vor Abschluss des Pre-Openings ab - Nachfolger ist bereits im Aufbau.");
            return;
        }

        // Reached only for an unexpected loss of the current connection with no successor under
        // way.
        scheduleReconnectIfNeeded();
    }

    /**
     * Registriert ein eingehendes Server-Event - nur, wenn es von der GERADE
     * AKTIVEN Verbindung kommt: spaet eintreffende Events einer bereits abgeloesten
     * Verbindung zaehlen nicht.
     */
    private void markAliveIfActive(LiveTranslationClient client) {
        // Identity check, so late events from a retired connection cannot keep a silent active
        // connection looking alive.
        if (activeClient.get() == client) {
            lastInboundEventMillis.set(System.currentTimeMillis());
        }
    }

    /**
     * Periodisch von {@link #reconnectExecutor} aufgerufen. Siehe Klassenkommentar.
     *
     * <p>Muss vollstaendig gegen jede Ausnahme abgesichert sein - eine unbehandelte
     * Ausnahme hier beendet die periodischen Wiederholungen desselben Scheduler-Auftrags
     * endgueltig (Vertrag von {@code ScheduledExecutorService#scheduleAtFixedRate}).</p>
     */
    private void checkForStaleConnection() {
        try {
            // Returning here instead of throwing keeps the periodic task alive; only the catch
            // below protects it from other exceptions.
            if (closed.get() || preOpenInProgress.get()) {
                // Waehrend eines laufenden Pre-Openings wird die Verbindung ohnehin
                // ersetzt - in diesem Zeitfenster kein Abbruch noetig.
                return;
            }
            LiveTranslationClient current = activeClient.get();
            if (current == null) {
                return;
            }
            // E.g. last event at 0 s and a check at 62 s gives 62000 ms ≥ 60000 ms, so the
            // connection is stale; with 10 s checks, a silent connection is aborted 60 to 70 s
            // after its last event.
            long idleMillis = System.currentTimeMillis() - lastInboundEventMillis.get();
            if (!isStale(idleMillis, STALE_THRESHOLD.toMillis())) {
                return;
            }
            LOG.severe(() -> "Verbindung fuer " + targetLanguageCode
                    + " seit " + (idleMillis / 1000) + "s ohne Server-Event - erzwinge "
                    + "Abbruch+Reconnect (Watchdog).");
            staleReconnects.incrementAndGet();
            // Status -1 differs from 1000 and the reason is not blank, so handleClose records the
            // forced close as the last problem before scheduling the reconnect.
            current.abort();
            // Direkt behandeln statt auf den Close-Callback des abort() zu warten;
            // handledCloses verhindert eine doppelte Behandlung desselben Clients.
            handleClose(current, -1, "stale-forced-close (Phase 7 Watchdog)");
        } catch (Exception e) {
            LOG.log(
                    java.util.logging.Level.SEVERE,
                    "Unerwarteter Fehler im Stale-Watchdog fuer " + targetLanguageCode
                    + " - Watchdog laeuft trotzdem beim naechsten Intervall weiter (siehe Methoden-Kommentar).",
                    e);
        }
    }

    /**
     * {@code true}, sobald die Leerlaufzeit die Schwelle erreicht oder ueberschreitet.
     */
    static boolean isStale(long idleMillis, long thresholdMillis) {
        // Uses ≥, so an idle time exactly equal to the threshold already counts as stale.
        return idleMillis >= thresholdMillis;
    }

    private void scheduleReconnectIfNeeded() {
        if (closed.get()) {
            return;
        }
        // The counter rises before the delay is chosen; e.g. the sixth consecutive call gets
        // attempt 6, which is above 5, so it waits 30 s.
        int attempt = ++reconnectAttempt;
        final Duration delay;
        if (attempt > MAX_RECONNECT_ATTEMPTS) {
            // Dauerausfall melden, aber NICHT aufgeben: weiter im langsamen Takt versuchen.
            delay = FAILED_RETRY_INTERVAL;
            LOG.severe(() -> "Reconnect fuer " + targetLanguageCode
                    + " scheitert seit " + MAX_RECONNECT_ATTEMPTS + " Versuchen (" + lastProblem
                    + ") - naechster Versuch in " + delay.toSeconds() + "s.");
        } else {
            // E.g. attempt 3 waits 2 s × 3 = 6 s.
            delay = RECONNECT_BACKOFF_STEP.multipliedBy(attempt);
            LOG.info(() -> "Reconnect-Versuch " + attempt + "/" + MAX_RECONNECT_ATTEMPTS
                    + " fuer " + targetLanguageCode + " in " + delay.toSeconds() + "s");
        }
        reconnectExecutor.schedule(() -> {
            // Checked again because close can happen during the delay.
            if (closed.get()) {
                return;
            }
            connectNew().whenComplete((newClient, error) -> {
                if (error != null) {
                    LOG.log(java.util.logging.Level.WARNING, "Reconnect fehlgeschlagen fuer " + targetLanguageCode, error);
                    // A failure schedules the next attempt with a higher count, so the retries
                    // continue until one succeeds or the session is closed.
                    scheduleReconnectIfNeeded();
                } else if (closed.get()) {
                    newClient.close();
                } else {
                    unplannedReconnects.incrementAndGet();
                    // installAsActive resets reconnectAttempt, so a later loss starts again at the
                    // 2 s step.
                    installAsActive(newClient);
                }
            });
        }, delay.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void installAsActive(LiveTranslationClient newClient) {
        // Failure state is reset before the swap, so the new connection starts with no stored
        // problem and a fresh backoff count.
        reconnectAttempt = 0;
        lastProblem = null;
        billingProblem = false;
        // The timestamp is refreshed before the new client becomes active, so the watchdog never
        // measures the new client against the old client's last event.
        lastInboundEventMillis.set(System.currentTimeMillis());
        // getAndSet swaps atomically; the previous client stays open for RETIRE_GRACE, and its
        // close is then ignored by handleClose because it is no longer active.
        LiveTranslationClient previous = activeClient.getAndSet(newClient);
        if (previous != null) {
            reconnectExecutor.schedule(previous::close, RETIRE_GRACE.toMillis(),
                    java.util.concurrent.TimeUnit.MILLISECONDS);
        }

        // Vorsorgliche Rotation: nach rotateAfter per Pre-Opening (renewConnection(String))
        // erneuern, sofern diese Verbindung dann noch die aktive ist.
        if (rotateAfter != null && !closed.get()) {
            // Each install schedules its own rotation, e.g. 10 min later; the identity check makes
            // the task do nothing if another client has replaced this one in the meantime.
            reconnectExecutor.schedule(() -> {
                try {
                    if (activeClient.get() == newClient) {
                        renewConnection("vorsorgliche Rotation nach " + rotateAfter.toMinutes() + " min");
                    }
                } catch (Exception e) {
                    LOG.log(java.util.logging.Level.SEVERE,
                            "Rotation fuer " + targetLanguageCode + " fehlgeschlagen", e);
                }
            }, rotateAfter.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sendet einen Frame an die aktive Verbindung. Besteht gerade keine Verbindung
     * oder schlaegt das Senden fehl, wird der Frame verworfen und gezaehlt, ohne dass
     * eine Exception nach aussen dringt.
     */
    @Override
    public void submit(de.landarix.audio.PcmFrame frame) {
        // Counted before any check, so the denominator of dropRate includes the dropped frames.
        framesSubmitted.incrementAndGet();
        LiveTranslationClient current = activeClient.get();
        if (current == null) {
            framesDropped.incrementAndGet();
            LOG.fine("Frame verworfen - keine aktive Verbindung (Reconnect/Pre-Opening laeuft vermutlich).");
            return;
        }
        try {
            // Any exception from sending, e.g. on a connection that is closing, counts the frame
            // as dropped instead of reaching the caller.
            current.sendAudioChunk(frame.data());
            bytesToGemini.addAndGet(frame.data().length);
        } catch (Exception e) {
            framesDropped.incrementAndGet();
            LOG.fine(() -> "Frame verworfen - Verbindung gerade nicht sendebereit ("
                    + e.getClass().getSimpleName() + ").");
        }
    }

    /**
     * Markiert den Audio-Stream als bewusst beendet und leitet das Audio-Ende-Signal
     * an die aktuelle Verbindung weiter; {@link #handleClose(LiveTranslationClient, int, String)}
     * verbindet danach nicht mehr neu.
     */
    public void signalAudioStreamEnd() {
        // The flag is set before the end signal is sent, so a close that follows the end of the
        // stream finds it set and does not reconnect; nothing resets it.
        audioStreamEnded.set(true);
        LiveTranslationClient current = activeClient.get();
        if (current != null) {
            current.sendAudioStreamEnd();
        }
    }

    @Override
    public void onAudio(Consumer<byte[]> sink) {
        audioSinks.add(sink);
    }

    @Override
    public void onTranscript(Consumer<TranscriptEvent> sink) {
        transcriptSinks.add(sink);
    }

    @Override
    public String targetLanguage() {
        return targetLanguageCode;
    }

    /**
     * Verbindungszustand der Sitzung.
     */
    public enum ConnectionState {
        /** Noch keine aktive Verbindung, bisher kein Reconnect-Versuch. */
        CONNECTING,
        /** Eine aktive Verbindung ist gesetzt. */
        CONNECTED,
        /** Keine aktive Verbindung, Reconnect-Versuche innerhalb des Limits laufen. */
        RECONNECTING,
        /** Reconnect-Limit ueberschritten - weitere Versuche laufen im Takt von
         * {@link #FAILED_RETRY_INTERVAL}. */
        FAILED,
        /** Session endgueltig geschlossen ({@link #close()}). */
        CLOSED
    }

    /**
     * The checks run in priority order: closed wins over an active client, and without a client
     * the attempt count tells FAILED (above 5), RECONNECTING (1 to 5) and CONNECTING (0) apart.
     */
    public ConnectionState connectionState() {
        if (closed.get()) return ConnectionState.CLOSED;
        if (activeClient.get() != null) return ConnectionState.CONNECTED;
        // Ueber dem Limit: FAILED, die Versuche laufen im langsamen Takt weiter
        // (siehe scheduleReconnectIfNeeded).
        if (reconnectAttempt > MAX_RECONNECT_ATTEMPTS) return ConnectionState.FAILED;
        return reconnectAttempt > 0 ? ConnectionState.RECONNECTING : ConnectionState.CONNECTING;
    }

    /**
     * Vermerkt eine Problem-Meldung (gekuerzt auf 300 Zeichen) in {@link #lastProblem}
     * und erkennt Guthaben-/Kontingentprobleme. Leere Meldungen und {@code "null"}
     * werden ignoriert.
     */
    private void recordProblem(String text) {
        // String.valueOf turns a null exception message into "null", which is filtered here
        // together with blank text.
        if (text == null || text.isBlank() || "null".equals(text)) return;
        // E.g. a 450-character message keeps its first 300 characters plus "...", 303 characters
        // in all.
        String shortened = text.length() > 300 ? text.substring(0, 300) + "..." : text;
        lastProblem = shortened;

        // Nur beim Wechsel in den Guthaben-Problemzustand loggen.
        if (isBillingProblem(shortened)) {
            // Logs only when the flag changes from false to true; installAsActive resets it, so a
            // new episode after a successful connection is logged again.
            if (!billingProblem) {
                LOG.severe(() -> "Uebersetzung " + targetLanguageCode
                        + ": Guthaben/Kontingent beim Anbieter erschoepft? Meldung: " + shortened);
            }
            billingProblem = true;
        }
    }

    /**
     * Heuristik: ob eine Meldung wie ein Guthaben- oder Kontingentproblem beim Anbieter
     * aussieht (Vergleich ohne Beachtung der Gross-/Kleinschreibung).
     */
    static boolean isBillingProblem(String text) {
        if (text == null) return false;
        // Locale.ROOT keeps lowercasing independent of the default locale, so e.g.
        // "RESOURCE_EXHAUSTED" always matches "resource_exhausted".
        String t = text.toLowerCase(java.util.Locale.ROOT);
        return t.contains("quota")
                || t.contains("resource_exhausted")
            || t.contains("resource has been exhausted")
            || t.contains("billing")
            || t.contains("arrearage")
            || t.contains("insufficient")
            || t.contains("balance")
            || t.contains("credit")
            || t.contains("payment")
            || t.contains("http 429")
            || t.contains("http 402")
            || t.contains("overdue");
    }

    /**
     * Momentaufnahme der Nutzungszahlen dieser Sitzung ({@link #stats()}).
     */
    public record SessionStats(
            String targetLanguageCode,
            long framesSubmitted,
            long framesDropped,
            long preOpenHandoffs,
            long unplannedReconnects,
            long staleReconnects,
            long bytesToGemini,
            long bytesFromGemini,
            ConnectionState connectionState,
            String lastProblem,
            boolean billingProblem
            ) {
        /** Ohne Problem-Angaben ({@code lastProblem = null}, {@code billingProblem = false}). */
        public SessionStats(String targetLanguageCode, long framesSubmitted, long framesDropped,
                long preOpenHandoffs, long unplannedReconnects, long staleReconnects, long bytesToGemini,
                long bytesFromGemini, ConnectionState connectionState) {
            // Fills the two problem fields with null and false.
            this(targetLanguageCode, framesSubmitted, framesDropped, preOpenHandoffs, unplannedReconnects,
                    staleReconnects, bytesToGemini, bytesFromGemini, connectionState, null, false);
        }

        /** Anteil verworfenen Frames an allen angenommenen, {@code 0.0} solange noch nichts gesendet wurde (keine Division durch Null). */
        public double dropRate() {
            // E.g. 200 submitted and 10 dropped gives 0.05.
            return framesSubmitted == 0 ? 0.0 : (double) framesDropped / framesSubmitted;
        }
    }

    /** Aktuelle Nutzung dieser Sitzung - s. {@link SessionStats}. */
    public SessionStats stats() {
        // Each counter is read on its own, so a snapshot taken while frames are flowing can mix
        // values from slightly different moments.
        return new SessionStats(
                targetLanguageCode,
                framesSubmitted.get(),
                framesDropped.get(),
                preOpenHandoffs.get(),
                unplannedReconnects.get(),
                staleReconnects.get(),
                bytesToGemini.get(),
                bytesFromGemini.get(),
                connectionState(),
                lastProblem,
                billingProblem);
    }

    /**
     * Schliesst die Sitzung endgueltig: beendet den Reconnect-Executor und die aktive
     * Verbindung.
     */
    @Override
    public void close() {
        // closed is set before the executor stops, so callbacks and tasks already running see it
        // and neither install nor reconnect; shutdown ends the watchdog and refuses new tasks,
        // while delayed ones still run: pending reconnects and rotations return at the closed
        // check, and a retirement close still closes its retired connection.
        closed.set(true);
        reconnectExecutor.shutdown();
        LiveTranslationClient current = activeClient.get();
        if (current != null) {
            // The close callback that follows reaches handleClose, which records a problem if
            // there is one and then returns at the closed check.
            current.close();
        }
    }
}
