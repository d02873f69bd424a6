/*
 * Provider-neutral contract: start connects asynchronously, submit feeds capture frames, and
 * results arrive through the audio and transcript listeners.
 */
package de.landarix.translate;

import de.landarix.audio.PcmFrame;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Gemeinsame Schnittstelle der Uebersetzungsanbieter. Eine Instanz bedient eine Zielsprache.
 */
public interface TranslationSession extends AutoCloseable {

    /** Baut die Verbindung auf. */
    CompletableFuture<Void> start();

    /** Uebergibt einen Capture-Frame an die Session. */
    void submit(PcmFrame frame);

    /**
     * Registers the receiver of the session's audio output, delivered as byte arrays.
     */
    void onAudio(Consumer<byte[]> listener);

    void onTranscript(Consumer<TranscriptEvent> listener);

    String targetLanguage();

    @Override
    void close();
}
