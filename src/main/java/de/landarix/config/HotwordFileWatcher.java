/*
 * Polls the dictionary file, reloads it when its modification time or size changes, and swaps the
 * parsed content into the shared dictionary. checkOnce compares a stamp string with the last seen
 * one, reads through HotwordDictionary.read, compares only the term pairs per language against the
 * current content, then replaces the content and passes the changed languages to the callback. A
 * failed read keeps the old content and records its message in lastError.
 */
package de.landarix.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Beobachtet die Woerterbuch-Datei durch regelmaessiges Pruefen und uebernimmt Aenderungen in das
 * {@link HotwordDictionary}. Laesst sich die Datei nicht einlesen, bleibt der bisherige Inhalt aktiv und
 * die Fehlermeldung ist ueber {@link #lastError()} abrufbar.
 */
public final class HotwordFileWatcher
{

    /** Abstand der Pruefungen in Sekunden. */
    static final int POLL_SECONDS = 2;

    private static final Logger LOG = Logger.getLogger(HotwordFileWatcher.class.getName());

    private final Path file;

    private final HotwordDictionary dictionary;

    /** Bekommt nach dem Einlesen die Sprachen, deren Begriffspaare sich geaendert haben. */
    private final Consumer<Set<String>> onPhrasesChanged;

    /** Pruefstempel: Aenderungszeit zusammen mit der Groesse der Datei beim letzten Pruefen. */
    private volatile String lastSeenStamp;

    /** Die Meldung des letzten fehlgeschlagenen Einlesens, oder {@code null}. */
    private volatile String lastError;

    public HotwordFileWatcher(Path file, HotwordDictionary dictionary, Consumer<Set<String>> onPhrasesChanged)
    {
        this.file = file;
        this.dictionary = dictionary;
        this.onPhrasesChanged = onPhrasesChanged;
        // The state seen at construction counts as already loaded; only later differences from it
        // trigger a reload.
        this.lastSeenStamp = stamp();
    }

    /** Startet die Pruefung im {@link #POLL_SECONDS}-Sekunden-Takt auf dem uebergebenen Ausfuehrer. */
    public void scheduleOn(ScheduledExecutorService executor)
    {
        // With a fixed delay a slow check never overlaps the next one; the first check runs after
        // two seconds.
        executor.scheduleWithFixedDelay(this::checkOnce, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
    }

    void checkOnce()
    {
        try
        {
            String now = stamp();
            if (now.equals(lastSeenStamp))
            {
                return; // nichts geaendert
            }
            // The stamp is advanced before reading, so a file that fails to parse is not read
            // again until it changes once more.
            lastSeenStamp = now;
            Map<String, HotwordDictionary.Entries> fresh;
            try
            {
                fresh = HotwordDictionary.read(file);
            }
            catch (Exception e)
            {
                // z.B. eine halb gespeicherte Datei: der bisherige Inhalt bleibt in Kraft
                lastError = file.getFileName() + ": " + e.getMessage();
                LOG.warning(() -> "Woerterbuch nicht uebernommen, bisheriges bleibt aktiv: " + lastError);
                return;
            }
            Map<String, HotwordDictionary.Entries> old = dictionary.content();
            // verglichen werden nur die Begriffspaare, nicht die Korrektur-Karten
            Set<String> changed = new HashSet<>();
            // The union of both key sets is compared, so a language removed from the file compares
            // its old terms with an empty map: old {de, en}, new {de} with equal de terms gives
            // changed = {en}.
            Set<String> langs = new HashSet<>(old.keySet());
            langs.addAll(fresh.keySet());
            for (String lang : langs)
            {
                if (!phrasesOf(old, lang).equals(phrasesOf(fresh, lang)))
                {
                    changed.add(lang);
                }
            }
            // The content is replaced even when no term pair changed, so edits that touch only
            // fixes take effect without calling the callback.
            dictionary.replaceWith(fresh);
            lastError = null;
            LOG.info(() -> "Woerterbuch neu eingelesen" + (changed.isEmpty() ? "" : ", geaendert fuer " + changed));
            if (!changed.isEmpty())
            {
                onPhrasesChanged.accept(Set.copyOf(changed));
            }
        }
        catch (Exception e)
        {
            // Catches everything else, including exceptions from the callback, because an
            // exception escaping a scheduled task would stop all further runs; in the callback
            // case the new content is already in place.
            LOG.log(Level.SEVERE, "Unerwarteter Fehler beim Pruefen von " + file, e);
        }
    }

    /** Die letzte Meldung eines <em>gescheiterten</em> Einlesens, oder {@code null}, wenn das zuletzt
     *  geaenderte Woerterbuch uebernommen wurde. */
    public String lastError()
    {
        return lastError;
    }

    private static Map<String, String> phrasesOf(Map<String, HotwordDictionary.Entries> content, String lang)
    {
        HotwordDictionary.Entries e = content.get(lang);
        return e == null ? Map.of() : e.phrases();
    }

    private String stamp()
    {
        try
        {
            if (!Files.exists(file))
            {
                // A deleted file yields this stamp; read then returns an empty map, so the
                // dictionary is cleared and every language that had terms is reported as changed.
                return "missing";
            }
            return Files.getLastModifiedTime(file).toMillis() + ":" + Files.size(file);
        }
        catch (Exception e)
        {
            // The error message is part of the stamp, so a stat failure that keeps repeating the
            // same message does not trigger a new read.
            return "error:" + e.getMessage();
        }
    }

}
