/*
 * Keeps the open control SSE clients in a copy-on-write list. register adds a client and removes
 * it on close. broadcast sends one JSON string to all clients, and sendTo sends one to a single
 * client. Send errors are logged and swallowed, so one broken client does not stop the loop.
 */
package de.landarix.distribute;

import io.javalin.http.sse.SseClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread-safe Registry der offenen Control-SSE-Clients. Registrierte Clients bekommen
 * Keep-Alive und werden beim Schließen wieder entfernt.
 */
public final class ControlChannel {

  private static final Logger LOG = Logger.getLogger(ControlChannel.class.getName());

  /**
   * Copy-on-write lets broadcast iterate a snapshot while onClose callbacks remove clients at the
   * same time.
   */
  private final List<SseClient> clients = new CopyOnWriteArrayList<>();

  /** Registriert einen SSE-Client und räumt ihn beim Trennen wieder auf. */
  public void register(SseClient client) {
    client.keepAlive();
    clients.add(client);
    client.onClose(() -> clients.remove(client));
  }

  /** Sendet einen bereits als JSON-String serialisierten Payload an einen einzelnen Client. */
  public void sendTo(SseClient client, String payload) {
    sendQuietly(client, payload);
  }

  /** Sendet einen bereits als JSON-String serialisierten Payload an alle verbundenen Control-Clients. */
  public void broadcast(String payload) {
    for (SseClient client : clients) {
      sendQuietly(client, payload);
    }
  }

  public int clientCount() {
    return clients.size();
  }

  private void sendQuietly(SseClient client, String payload) {
    try {
      client.sendEvent(payload);
    } catch (RuntimeException e) {
      // Sendefehler nicht propagieren.
      LOG.log(Level.FINE, "Fehler beim Senden eines Control-Events.", e);
    }
  }
}
