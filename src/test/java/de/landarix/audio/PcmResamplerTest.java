/*
 * Tests PcmResampler on synthetic 16-bit little-endian sine PCM. The first test converts 48 kHz
 * stereo in 100 ms chunks and checks the length, pitch and level of the output. The second checks
 * that odd-sized chunks give the same samples as one call. The third checks channel averaging and
 * the dropping of a trailing partial frame. sine() builds the input and sample() reads one output
 * sample back.
 */
package de.landarix.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PcmResamplerTest {

    /** 16-bit-LE-PCM: ein Sinus mit {@code hz} auf allen Kanaelen. */
    private static byte[] sine(int rate, int channels, double hz, int frames) {
        byte[] pcm = new byte[frames * channels * 2];
        for (int f = 0; f < frames; f++) {
            // The amplitude is 10 000, well inside the short range, so no value clips.
            int value = (int) Math.round(10_000 * Math.sin(2 * Math.PI * hz * f / rate));
            for (int c = 0; c < channels; c++) {
                // Low byte first, then high byte: the byte order that convert() reads.
                pcm[(f * channels + c) * 2] = (byte) value;
                pcm[(f * channels + c) * 2 + 1] = (byte) (value >> 8);
            }
        }
        return pcm;
    }

    private static short sample(byte[] pcm, int index) {
        // Masking the low byte stops sign extension before the OR, and the cast to short restores
        // the sign of the 16-bit value.
        return (short) (pcm[index * 2] & 0xFF | (pcm[index * 2 + 1] << 8));
    }

    @Test
    void captureChunksAt48kStereoBecome16kMonoWithTheSamePitch() {
        // wie AudioCaptureService: 100-ms-Bloecke des nativen Formats, ein Resampler je Aufnahme
        PcmResampler resampler = new PcmResampler(48_000, 2, 16_000);
        byte[] second = sine(48_000, 2, 1_000, 48_000);
        // A stereo frame is 4 bytes, so 4 800 frames are 100 ms at 48 kHz and one second is 10
        // chunks. Each chunk gives 4 800 * 16 000 / 48 000 = 1 600 samples, or 3 200 bytes. The
        // position is back at 16 000 after every chunk, so no chunk is one sample short.
        int chunkBytes = 4 * 4_800;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < second.length; offset += chunkBytes) {
            byte[] converted = resampler.convert(Arrays.copyOfRange(second, offset, offset + chunkBytes));
            assertEquals(3_200, converted.length, "100 ms bei 16 kHz mono");
            out.writeBytes(converted);
        }
        byte[] mono = out.toByteArray();
        int crossings = 0;
        int peak = 0;
        // A 1 kHz sine changes sign twice per period, so one second gives about 2 000 changes. A
        // wrong rate would shift the pitch and this count.
        for (int i = 1; i < mono.length / 2; i++) {
            if ((sample(mono, i - 1) < 0) != (sample(mono, i) < 0)) crossings++;
            peak = Math.max(peak, Math.abs(sample(mono, i)));
        }
        assertTrue(Math.abs(crossings - 2_000) <= 4, "1 kHz hat 2000 Nulldurchgaenge, gezaehlt: " + crossings);
        // Linear interpolation never leaves the range of its two neighbours, so the peak cannot
        // exceed the input amplitude.
        assertTrue(peak > 9_500 && peak <= 10_000, "Pegel bleibt erhalten: " + peak);
    }

    @Test
    void shortChunksGiveTheSameSamplesAsOneLongChunk() {
        // 4 410 frames are 0.1 s at 44.1 kHz, which gives 1 600 samples at 16 kHz.
        byte[] input = sine(44_100, 1, 440, 4_410);
        byte[] whole = new PcmResampler(44_100, 1, 16_000).convert(input);

        PcmResampler pieces = new PcmResampler(44_100, 1, 16_000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 7 Frames je Block: ergibt keine ganze Zahl an Ziel-Samples, der Rest muss mitwandern
        for (int offset = 0; offset < input.length; offset += 14) {
            // 8 820 bytes split into exactly 630 blocks, so Math.min only guards the bounds.
            out.writeBytes(pieces.convert(Arrays.copyOfRange(input, offset, Math.min(input.length, offset + 14))));
        }
        // Equality shows that the carried position and the carried last sample make the chunking
        // invisible.
        assertArrayEquals(whole, out.toByteArray());
        assertEquals(1_600, whole.length / 2);
    }

    @Test
    void stereoIsMixedToMonoAndAPartialFrameIsDropped() {
        // 16 kHz stereo: links 3000, rechts 1000 -> 2000; das angebrochene letzte Frame faellt weg
        byte[] frames = {(byte) 0xB8, 0x0B, (byte) 0xE8, 0x03, (byte) 0xB8, 0x0B, (byte) 0xE8, 0x03, 0x01};
        // Nine bytes at 4 bytes per frame give two whole frames and one stray byte. With equal
        // rates every target position falls on a frame, so there is no interpolation and the
        // result is two samples, or 4 bytes.
        byte[] mono = new PcmResampler(16_000, 2, 16_000).convert(frames);
        assertEquals(4, mono.length);
        assertEquals(2_000, sample(mono, 0));
        assertEquals(2_000, sample(mono, 1));
    }
}
