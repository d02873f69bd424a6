/*
 * Fans one stream of audio chunks out to any number of listeners, each with its own bounded queue
 * that publish and publishFiller fill without blocking. newClientStream registers a queue and
 * wraps it in an InputStream that polls it. Closing that stream removes the queue, and closing the
 * hub makes every stream report end of stream within one poll interval. Real and filler chunks
 * take the same path and differ only in which byte counter they raise. The same array instance
 * goes into every queue, so a chunk must not be changed after publishing.
 */
package de.landarix.distribute;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Pro Sprache eine Audio-Quelle fuer beliebig viele gleichzeitige Zuhoerer.
 * Der Hub entkoppelt Publish und Zuhoerer ueber je eine bounded Queue pro Client:
 *
 * <ul>
 *   <li>{@link #publish} verteilt nicht-blockierend ({@code offer}) - kein
 *       Zuhoerer bremst den Publisher.</li>
 *   <li>Bei einem langsamen/haengenden Zuhoerer wird der neue Chunk verworfen,
 *       wenn dessen Queue voll ist.</li>
 *   <li>Zuhoerer verbinden/trennen beliebig oft.</li>
 * </ul>
 */
public final class AudioStreamHub implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(AudioStreamHub.class.getName());

    /** Bounded pro Zuhoerer - ist die Queue voll, wird der neue Chunk verworfen,
     * damit der Hub nie blockiert und nie unbegrenzt RAM haelt. */
    private static final int QUEUE_CAPACITY = 32;

    /** Grenzt die Wartezeit in {@link ClientInputStream#read()} ein, damit ein
     * geschlossener Hub dem Zuhoerer das Ende signalisiert. */
    private static final long POLL_TIMEOUT_MILLIS = 200;

    private final String targetLanguage;
    /**
     * Iteration in fanOut works on a snapshot of this list, so it needs no lock. A listener added
     * during a fan-out only receives later chunks.
     */
    private final List<BlockingQueue<byte[]>> clientQueues = new CopyOnWriteArrayList<>();
    /**
     * volatile so that reader threads looping in takeNext notice close() without further
     * synchronisation.
     */
    private volatile boolean closed;

    /** Gesamtzahl ueber {@link #publish} verteilter Bytes (ohne Fueller). */
    private final AtomicLong bytesPublishedTotal = new AtomicLong();
    /** Gesamtzahl ueber {@link #publishFiller} verteilter Fueller-Bytes. */
    private final AtomicLong fillerBytesTotal = new AtomicLong();

    public AudioStreamHub(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    /** Verteilt einen echten Audio-Chunk an alle Zuhoerer. Nicht-blockierend. */
    public void publish(byte[] chunk) {
        if (closed) {
            return;
        }
        // Counts before fanning out, so the total also includes bytes dropped by full queues and
        // bytes published while no listener is connected.
        bytesPublishedTotal.addAndGet(chunk.length);
        fanOut(chunk);
    }

    /** Verteilt einen Fueller-Chunk an alle Zuhoerer; gezaehlt wird er getrennt. */
    public void publishFiller(byte[] chunk) {
        if (closed) {
            return;
        }
        fillerBytesTotal.addAndGet(chunk.length);
        fanOut(chunk);
    }

    private void fanOut(byte[] chunk) {
        for (BlockingQueue<byte[]> queue : clientQueues) {
            // offer returns false once the queue already holds 32 chunks. The chunk is then
            // dropped for that listener only, and the others still receive it.
            if (!queue.offer(chunk)) {
                LOG.fine(() -> "Client-Puffer fuer '" + targetLanguage
                    + "' voll, verwerfe Chunk (langsamer/haengender Client).");
            }
        }
    }

    /** Neuer Zuhoerer-Strom; schliessen = abmelden. */
    public InputStream newClientStream() {
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        // The queue is registered before the stream is returned, so the listener gets every chunk
        // published from now on. Nothing published earlier is replayed.
        clientQueues.add(queue);
        return new ClientInputStream(queue);
    }

    public int clientCount() {
        return clientQueues.size();
    }

    public long bytesPublishedTotal() {
        return bytesPublishedTotal.get();
    }

    public long fillerBytesTotal() {
        return fillerBytesTotal.get();
    }

    public String targetLanguage() {
        return targetLanguage;
    }

    @Override
    public void close() {
        // Only removes the queues from the list. Chunks still queued are never read, because read
        // checks closed first and returns -1.
        closed = true;
        clientQueues.clear();
    }

    /** Liest die Chunks einer Client-Queue als Byte-Strom (blockierendes poll). */
    private final class ClientInputStream extends InputStream {

        private final BlockingQueue<byte[]> queue;
        /**
         * current and pos track a partly consumed chunk. They and streamClosed are plain fields,
         * so each stream is read from one thread.
         */
        private byte[] current;
        private int pos;
        private boolean streamClosed;

        ClientInputStream(BlockingQueue<byte[]> queue) {
            this.queue = queue;
        }

        @Override
        public int read() throws IOException {
            byte[] single = new byte[1];
            int n = read(single, 0, 1);
            // Masks the byte to 0..255, so the byte 0xFF reads as 255 instead of -1, which would
            // signal end of stream.
            return n <= 0 ? -1 : single[0] & 0xFF;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            // Either this listener closed its stream or the hub was closed. Both end the stream
            // with -1, even if chunks remain queued.
            if (streamClosed || closed) {
                return -1;
            }
            if (len == 0) {
                return 0;
            }
            // Fetches a new chunk only when the current one is used up, so one call never spans
            // two chunks. For example, len 100 with 40 bytes left returns 40.
            if (current == null || pos >= current.length) {
                current = takeNext();
                pos = 0;
                if (current == null) {
                    return -1;
                }
            }
            int n = Math.min(len, current.length - pos);
            System.arraycopy(current, pos, buf, off, n);
            pos += n;
            return n;
        }

        private byte[] takeNext() throws IOException {
            try {
                // Polls in 200 ms slices instead of a blocking take, so the loop rechecks both
                // closed flags. After a close, a waiting reader gets null, and so -1, within about
                // 200 ms.
                while (!streamClosed && !closed) {
                    byte[] next = queue.poll(POLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    if (next != null) {
                        return next;
                    }
                }
                return null;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping the interruption in an IOException,
                // which is the only checked exception read may throw.
                Thread.currentThread().interrupt();
                throw new IOException("Audio-Stream-Warteschlange fuer '" + targetLanguage
                    + "' unterbrochen.", e);
            }
        }

        @Override
        public void close() {
            // The guard makes close idempotent. Removing the queue stops fanOut from filling it
            // any further.
            if (!streamClosed) {
                streamClosed = true;
                clientQueues.remove(queue);
            }
        }
    }
}
