/*
 * Keeps one session per target language in configured order, creating all of them eagerly but
 * forwarding capture audio only to languages whose session has finished connecting. Starting goes
 * through ensureStarted, which shares one pending future per language and marks the language
 * active only if the session that connected is still the current one. stop, rebuild, addLanguage
 * and removeLanguage are synchronized against each other and swap sessions in the map, while
 * submitAll reads the concurrent collections without taking the lock.
 */
package de.landarix.translate;

import de.landarix.audio.PcmFrame;
import de.landarix.config.AppConfig;
import de.landarix.config.HotwordDictionary;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Haelt je konfigurierter Zielsprache eine {@link TranslationSession} und fuettert alle aktiven mit demselben
 * Audio.
 */
public final class TranslationSessionManager implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(TranslationSessionManager.class.getName());

    /**
     * Copy-on-write so that submitAll can iterate on the audio path without locking while add and
     * remove change the list under the monitor.
     */
    private final List<String> languageOrder = new CopyOnWriteArrayList<>();
    private final Function<String, TranslationSession> sessionFactory;
    /**
     * Holds the current session for each configured language; stop and rebuild swap in a new one,
     * so a session reference taken earlier may be stale.
     */
    private final Map<String, TranslationSession> sessionsByLanguage = new ConcurrentHashMap<>();
    /** Zielsprachen, deren Session verbunden und fuer die Weiterleitung freigegeben ist. */
    private final Set<String> activeLanguages = ConcurrentHashMap.newKeySet();
    /**
     * At most one pending start per language, so concurrent callers share the same connect instead
     * of starting the session twice.
     */
    private final Map<String, CompletableFuture<Void>> startsInProgress = new ConcurrentHashMap<>();

    public TranslationSessionManager(final AppConfig config) {
        this(config, defaultSessionFactory(config));
    }

    private static Function<String, TranslationSession> defaultSessionFactory(final AppConfig config) {
        final TranslationSessionFactory factory =
                new TranslationSessionFactory(config, HotwordDictionary.empty(), null);
        // Default wiring uses an empty hotword dictionary and a null voice function, which gives
        // every Qwen session the configured default voice.
        return lang -> factory.create(lang);
    }

    TranslationSessionManager(final AppConfig config, final Function<String, TranslationSession> sessionFactory) {
        this(config.targetLanguages(), sessionFactory);
    }

    TranslationSessionManager(final List<String> targetLanguages,
                              final Function<String, TranslationSession> sessionFactory) {
        if (targetLanguages.isEmpty()) {
            throw new IllegalArgumentException("Mindestens eine Zielsprache (targetLanguages) muss konfiguriert sein.");
        }
        // Duplicates collapse while first positions are kept: [en, fr, en] becomes [en, fr] and
        // gets two sessions, which are created here but not started.
        this.languageOrder.addAll(new LinkedHashSet<>(targetLanguages));
        this.sessionFactory = sessionFactory;
        for (final String lang : this.languageOrder) {
            this.sessionsByLanguage.put(lang, sessionFactory.apply(lang));
        }
    }

    /** Startet alle konfigurierten Kanaele. */
    public CompletableFuture<Void> startAll() {
        // Languages that are already active contribute completed futures; allOf fails if any start
        // fails, while the other starts keep running.
        final CompletableFuture<?>[] futures = this.languageOrder.stream()
                .map(this::ensureStarted)
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(futures);
    }

    /**
     * Verbindet die Session bei Bedarf und gibt erst danach ihr Audio frei. Ein Start, dessen Session inzwischen
     * ersetzt wurde, aktiviert den Kanal nicht.
     */
    public CompletableFuture<Void> ensureStarted(final String lang) {
        if (this.activeLanguages.contains(lang)) {
            return CompletableFuture.completedFuture(null);
        }
        // The start is launched inside computeIfAbsent, so only the first caller for a language
        // connects, and later callers receive that same future until it completes.
        final CompletableFuture<Void> pending = this.startsInProgress.computeIfAbsent(lang, k -> {
            final TranslationSession session = requireSession(k);
            return session.start().thenRun(() -> {
                // Identity check: if stop, rebuild or removeLanguage replaced or dropped the
                // session in the meantime, this completion must not activate the language.
                // Otherwise submitAll would feed the replacement, which has not connected. Check
                // and add hold the manager's lock, so no replacement can slip in between.
                synchronized (this) {
                    if (this.sessionsByLanguage.get(k) == session) {
                        this.activeLanguages.add(k);
                    }
                }
            });
        });
        // The two-argument remove clears only this exact future, so a newer start registered after
        // a rebuild is left in place; a start that has already finished is removed right away.
        pending.whenComplete((ok, error) -> this.startsInProgress.remove(lang, pending));
        return pending;
    }

    /** Trennt den Kanal und ersetzt seine Session durch eine frische. */
    public synchronized void stop(final String lang) {
        // Inactive languages keep their session; only an active one is disconnected and replaced.
        if (!this.activeLanguages.remove(lang)) {
            return;
        }
        // The fresh session is stored before the old one is closed, so the map never lacks a
        // session for a configured language.
        final TranslationSession fresh = this.sessionFactory.apply(lang);
        final TranslationSession old = this.sessionsByLanguage.put(lang, fresh);
        if (old != null) {
            try {
                // Close errors are logged rather than thrown, so the replacement stays in place.
                old.close();
            } catch (final RuntimeException e) {
                LOG.log(Level.WARNING, "Fehler beim Trennen der Session fuer " + lang, e);
            }
        }
    }

    /**
     * Setzt den Kanal nach einem Anbieterwechsel auf eine frische Session derselben Zielsprache. Ein aktiver Kanal
     * wird ueber {@link #stop} getrennt und neu gestartet. Sonst wird die Session ersetzt; lief gerade ein Start,
     * wird er mit der neuen Session wiederholt.
     */
    public synchronized void rebuild(final String lang) {
        if (isActive(lang)) {
            stop(lang);
            // Restart failures are only logged; the caller never receives this future.
            ensureStarted(lang).exceptionally(error -> {
                LOG.log(Level.WARNING, "Neustart der Session fuer " + lang + " nach Anbieterwechsel fehlgeschlagen", error);
                return null;
            });
            return;
        }
        final TranslationSession fresh = this.sessionFactory.apply(lang);
        final TranslationSession old = this.sessionsByLanguage.put(lang, fresh);
        if (old != null) {
            try {
                old.close();
            } catch (final RuntimeException e) {
                LOG.log(Level.WARNING, "Fehler beim Verwerfen der ungenutzten Session fuer " + lang, e);
            }
        }
        // A pending start still targets the discarded session. Removing its entry lets
        // ensureStarted launch a new start on the fresh one, and the old start's completion then
        // fails the identity check.
        if (this.startsInProgress.remove(lang) != null) {
            ensureStarted(lang).exceptionally(error -> {
                LOG.log(Level.WARNING, "Start der Session fuer " + lang + " nach Anbieterwechsel fehlgeschlagen", error);
                return null;
            });
        }
    }

    public boolean isActive(final String lang) {
        return this.activeLanguages.contains(lang);
    }

    public Set<String> activeLanguages() {
        // Built from languageOrder so that the result follows configured order rather than the
        // hash order of activeLanguages.
        final Set<String> snapshot = new LinkedHashSet<>();
        for (final String lang : this.languageOrder) {
            if (this.activeLanguages.contains(lang)) {
                snapshot.add(lang);
            }
        }
        return Collections.unmodifiableSet(snapshot);
    }

    /** Aktuelle Kanalreihenfolge. */
    public List<String> configuredLanguages() {
        return List.copyOf(this.languageOrder);
    }

    /** Ergaenzt einen neuen, zunaechst inaktiven Kanal. */
    public synchronized void addLanguage(final String lang) {
        if (this.languageOrder.contains(lang)) {
            return;
        }
        // The session is stored before the language enters the order, so anyone iterating the
        // order finds it.
        this.sessionsByLanguage.put(lang, this.sessionFactory.apply(lang));
        this.languageOrder.add(lang);
    }

    /** Entfernt einen Kanal aus der Reihenfolge und schliesst seine Session. */
    public synchronized void removeLanguage(final String lang) {
        if (!this.languageOrder.contains(lang)) {
            return;
        }
        // Keeps the same at-least-one rule that the constructor enforces.
        if (this.languageOrder.size() == 1) {
            throw new IllegalStateException("Die letzte Zielsprache kann nicht entfernt werden.");
        }
        this.languageOrder.remove(lang);
        this.activeLanguages.remove(lang);
        // Dropping the pending entry does not cancel the start; when it completes, the map no
        // longer holds that session, so the language is not reactivated.
        this.startsInProgress.remove(lang);
        final TranslationSession old = this.sessionsByLanguage.remove(lang);
        if (old != null) {
            try {
                old.close();
            } catch (final RuntimeException e) {
                LOG.log(Level.WARNING, "Fehler beim Schliessen der Session fuer entfernte Sprache " + lang, e);
            }
        }
    }

    /** Reicht einen Frame an alle aktiven Sessions weiter. */
    public void submitAll(final PcmFrame frame) {
        for (final String lang : this.languageOrder) {
            if (this.activeLanguages.contains(lang)) {
                final TranslationSession session = this.sessionsByLanguage.get(lang);
                // A language removed concurrently may still appear in the iterated snapshot after
                // its session has left the map.
                if (session != null) {
                    session.submit(frame);
                }
            }
        }
    }

    public TranslationSession session(final String targetLanguage) {
        return requireSession(targetLanguage);
    }

    /** Schnappschuss aller Sessions in Konfigurationsreihenfolge. */
    public Map<String, TranslationSession> sessions() {
        final Map<String, TranslationSession> snapshot = new LinkedHashMap<>();
        for (final String lang : this.languageOrder) {
            final TranslationSession session = this.sessionsByLanguage.get(lang);
            if (session != null) {
                snapshot.put(lang, session);
            }
        }
        return Collections.unmodifiableMap(snapshot);
    }

    /**
     * Unknown or removed languages throw IllegalArgumentException instead of returning null.
     */
    private TranslationSession requireSession(final String lang) {
        final TranslationSession session = this.sessionsByLanguage.get(lang);
        if (session == null) {
            throw new IllegalArgumentException("Keine Session fuer Zielsprache konfiguriert: " + lang);
        }
        return session;
    }

    @Override
    public void close() {
        // Every session is closed even if one fails. The order follows the concurrent map, not the
        // configured order, and the maps are left unchanged.
        for (final Map.Entry<String, TranslationSession> entry : this.sessionsByLanguage.entrySet()) {
            try {
                entry.getValue().close();
            } catch (final Exception e) {
                LOG.log(Level.WARNING, "Fehler beim Schliessen der Session fuer " + entry.getKey(), e);
            }
        }
    }
}
