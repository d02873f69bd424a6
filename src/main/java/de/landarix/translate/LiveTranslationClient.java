/*
 * Defines the contract for one live translation connection: connect first and wait for its future,
 * then stream audio chunks, then close or abort. Server events return to the single Listener given
 * to connect.
 */
package de.landarix.translate;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Provider-neutrale Abstraktion fuer eine bidirektionale Live-Uebersetzungssitzung.
 */
public interface LiveTranslationClient {

    /**
     * Oeffnet die Verbindung und sendet die Setup-Nachricht. Die Future wird abgeschlossen, sobald
     * der Server mit einem Ack antwortet, dass die Session bereit ist - exzeptionell, wenn die
     * Verbindung vorher fehlschlaegt.
     */
    CompletableFuture<Void> connect(Listener listener);

    /**
     * Sendet einen Roh-Audio-Chunk an den Provider.
     *
     * @param pcm16kHz PCM-Audio-Bytes mit 16 kHz
     */
    void sendAudioChunk(byte[] pcm16kHz);

    /** Signalisiert das Ende des aktuellen Audio-Streams. */
    void sendAudioStreamEnd();

    /** Schliesst die Verbindung kontrolliert (mit Close-Frame). */
    void close();

    /** Bricht die Verbindung sofort ohne Close-Frame ab. */
    void abort();

    /** Rueckrufe der Verbindung. */
    interface Listener {
        /**
         * Signals that the server acknowledged setup and audio may now be sent.
         */
        void onSetupComplete();
        void onAudioChunk(byte[] pcm);
        void onTranscript(de.landarix.translate.TranscriptEvent event);
        void onGoAway(java.time.Duration timeLeft);
        /**
         * Code -1 is used by the WebSocket implementation for transport failures that had no real
         * close frame.
         */
        void onClose(int code, String reason);
        void onError(Throwable error);
    }
}
