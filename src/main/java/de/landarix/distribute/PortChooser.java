/*
 * Finds a TCP port that can currently be bound on all interfaces. It either tries the preferred
 * port and then the fallbacks in order, or polls one port until it becomes free. Each check binds
 * a throwaway ServerSocket and closes it straight away.
 */
package de.landarix.distribute;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Portzuteilung: bevorzugt der konfigurierte Port, sonst die feste
 * Fallbackliste 8080/8090/8888. Ein Port gilt als frei, wenn er sich auf
 * allen Schnittstellen binden laesst.
 */
public final class PortChooser {

    /** Ausweichports in fester Reihenfolge. */
    public static final List<Integer> FALLBACKS = List.of(8080, 8090, 8888);

    private PortChooser() {
    }

    /**
     * Wartet, bis der Port frei ist, und prueft dabei alle 250 ms.
     *
     * @return {@code false} bei Zeitueberschreitung oder Unterbrechung
     */
    public static boolean awaitFree(int port, long timeoutMillis) {
        // The port is checked once before any deadline test, so a timeout of 0 still reports a
        // port that is free right now. A timeout of 1000 ms allows about five checks.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!isFree(port)) {
            if (System.currentTimeMillis() >= deadline) return false;
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Konfigurierter Port zuerst, bei Belegung in Fallbackreihenfolge;
     * {@link Optional#empty()}, wenn alle belegt sind.
     */
    public static Optional<Integer> firstFree(int preferred) {
        Set<Integer> candidates = new LinkedHashSet<>();
        // LinkedHashSet keeps insertion order and drops a preferred port that is also a fallback.
        // Preferring 8090 gives the order 8090, 8080, 8888.
        candidates.add(preferred);
        candidates.addAll(FALLBACKS);
        for (int port : candidates) {
            if (isFree(port)) return Optional.of(port);
        }
        return Optional.empty();
    }

    /** Bindungstest; jeder Fehler (Belegung, fehlende Rechte) zaehlt als belegt. */
    public static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            // SO_REUSEADDR nur ausserhalb von Windows.
            socket.setReuseAddress(!BrowserLauncher.isWindows());
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
