/*
 * Immutable value for one transcript update; text holds the transcript content, and source tells
 * whether it came from the recognised input or the translated output.
 */
package de.landarix.translate;

/**
 * Transkript einer Quell- oder Uebersetzungsseite.
 *
 * @param lang  Sprache, der das Transkript zugeordnet ist
 * @param isFinal {@code false} bei Live-Updates, {@code true} bei abgeschlossenem Text
 * @param source die Transkriptseite, aus der das Ereignis stammt
 */
public record TranscriptEvent(String lang, String text, boolean isFinal, Source source) {

    public enum Source { INPUT, OUTPUT }
}
