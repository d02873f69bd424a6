/*
 * Writes a 44-byte PCM WAV header with zero sizes, then appends raw sample bytes while counting
 * them. On close() it seeks back to patch the RIFF size at offset 4 and the data size at offset 40
 * before closing the file. Calls go constructor, any number of write() calls, then close().
 */
package de.landarix.audio;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

/**
 * Schreibt rohes PCM in eine WAV-Datei (RIFF).
 *
 * <p>Streamend: der Header wird mit Platzhaltern geschrieben und bei {@link #close()} mit der
 * tatsaechlichen Datenlaenge (RIFF-Chunk-Groesse / data-Chunk-Groesse) ausgewiesen, ohne dass
 * alles im Speicher liegen muss.
 */
public final class WavFileWriter implements AutoCloseable {

    private final RandomAccessFile file;
    private long dataBytesWritten = 0;

    public WavFileWriter(Path path, int sampleRate, int bitsPerSample, int channels) throws IOException {
        this.file = new RandomAccessFile(path.toFile(), "rw");
        // Truncating keeps a longer earlier file from leaving stale bytes after the new data.
        file.setLength(0);
        writeHeaderPlaceholder(sampleRate, bitsPerSample, channels);
    }

    private void writeHeaderPlaceholder(int sampleRate, int bits, int channels) throws IOException {
        // For example, 16000 Hz, 1 channel and 16 bits give a byte rate of 32000 and a block align
        // of 2.
        int byteRate = sampleRate * channels * bits / 8;
        int blockAlign = channels * bits / 8;
        file.writeBytes("RIFF");
        writeLE32(0); // RIFF-Chunk-Groesse (Platzhalter)
        file.writeBytes("WAVE");
        file.writeBytes("fmt ");
        writeLE32(16);            // Subchunk-Groesse
        writeLE16((short) 1);     // PCM
        writeLE16((short) channels);
        writeLE32(sampleRate);
        writeLE32(byteRate);
        writeLE16((short) blockAlign);
        writeLE16((short) bits);
        file.writeBytes("data");
        writeLE32(0); // data-Chunk-Groesse (Platzhalter)
    }

    /** Haengt PCM-Roh-Bytes an. */
    public void write(byte[] pcm) throws IOException {
        file.write(pcm);
        dataBytesWritten += pcm.length;
    }

    @Override
    public void close() throws IOException {
        long dataSize = dataBytesWritten;
        // The RIFF size counts everything after its own field: 36 header bytes plus the data, e.g.
        // 32036 for 32000 data bytes.
        long riffSize = 36 + dataSize;
        file.seek(4);
        writeLE32((int) riffSize);
        file.seek(40);
        writeLE32((int) dataSize);
        file.close();
    }

    private void writeLE32(int v) throws IOException {
        file.write(new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }

    private void writeLE16(short v) throws IOException {
        file.write(new byte[]{(byte) v, (byte) (v >> 8)});
    }
}
