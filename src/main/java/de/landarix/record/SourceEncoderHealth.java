/*
 * Keeps a streak of encoder failures; failed records when the streak began and sets the warning
 * once the current failure is at least 20 seconds after it, and succeeded ends the streak and
 * clears the warning. For example, failures at 0 s and 25 s with no success between them produce
 * the warning.
 */
package de.landarix.record;

import java.time.Duration;
import java.util.function.LongSupplier;

/**
 * Tracks failures of the source encoder and reports a warning once they have
 * lasted at least 20 seconds without a success. The time source is injectable.
 */
final class SourceEncoderHealth {

    private final LongSupplier nanoTime;
    private long failures;
    private long firstFailure;
    private volatile String warning;

    SourceEncoderHealth(LongSupplier nanoTime) {
        this.nanoTime = nanoTime;
    }

    void failed() {
        long now = nanoTime.getAsLong();
        if (failures++ == 0) {
            firstFailure = now;
        }
        if (now - firstFailure >= Duration.ofSeconds(20).toNanos()) {
            warning = "Quell-MP3 faellt aus, WAV und Transkripte laufen weiter.";
        }
    }

    void succeeded() {
        failures = 0;
        warning = null;
    }

    String warning() {
        return warning;
    }
}
