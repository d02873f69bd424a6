/*
 * Converts captured signed 16-bit little-endian PCM of any rate and channel count to mono at the
 * target rate: channels are averaged, then the rate is changed by linear interpolation. The
 * interpolation position and the last sample carry over from one chunk to the next, so a stream
 * of short chunks gives the same samples as one long chunk and does not drift.
 */
package de.landarix.audio;

/**
 * Rechnet Aufnahme-PCM (16 bit, little-endian) auf mono mit der Zielrate um.
 */
final class PcmResampler {

    private final int sourceChannels;
    private final int sourceRate;
    private final int targetRate;
    /**
     * Position des naechsten Ziel-Samples in Quell-Samples mal {@code targetRate}, also ganzzahlig
     * und ohne Rundungsfehler; 0 ist das letzte Sample des vorigen Blocks.
     */
    private long position;
    /** Letztes Mono-Sample des vorigen Blocks. */
    private int previous;
    private boolean started;

    PcmResampler(int sourceRate, int sourceChannels, int targetRate) {
        this.sourceChannels = sourceChannels;
        this.sourceRate = sourceRate;
        this.targetRate = targetRate;
        this.position = targetRate;
    }

    /** Wandelt einen Block; ein angebrochener Frame am Ende wird verworfen. */
    byte[] convert(byte[] chunk) {
        int frameBytes = 2 * sourceChannels;
        int frames = chunk.length / frameBytes;
        if (frames == 0) {
            return new byte[0];
        }
        // mono[0] is the last sample of the previous chunk, mono[1..frames] this chunk's frames.
        int[] mono = new int[frames + 1];
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < sourceChannels; c++) {
                int o = f * frameBytes + c * 2;
                sum += (short) (chunk[o] & 0xFF | (chunk[o + 1] << 8));
            }
            mono[f + 1] = sum / sourceChannels;
        }
        if (!started) {
            previous = mono[1];
            started = true;
        }
        mono[0] = previous;

        long end = (long) frames * targetRate;
        // Genau so viele Ziel-Samples, wie Positionen bis end passen (0, wenn der Block zu kurz ist).
        byte[] out = new byte[(int) (Math.floorDiv(end - position, sourceRate) + 1) * 2];
        int written = 0;
        while (position <= end) {
            int idx = (int) (position / targetRate);
            long frac = position % targetRate;
            int value = frac == 0 ? mono[idx]
                    : (int) Math.round(mono[idx] + (mono[idx + 1] - mono[idx]) * (double) frac / targetRate);
            out[written * 2] = (byte) value;
            out[written * 2 + 1] = (byte) (value >> 8);
            written++;
            position += sourceRate;
        }
        position -= end;
        previous = mono[frames];
        return out;
    }
}
