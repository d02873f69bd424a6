package de.landarix.distribute;

import io.javalin.config.RoutesConfig;
import io.javalin.http.sse.SseClient;

/**
 * Ein Baustein der Steuerung: registriert seine Routen und sendet neuen SSE-Clients seinen
 * Anfangszustand.
 */
public interface ControlModule {

  /** Registriert HTTP-Routen und optionale {@code before}/{@code after}-Filter. */
  void registerRoutes(RoutesConfig routes);

  /** Sendet den aktuellen Modul-State direkt an einen neuen SSE-Client. */
  void sendInitial(SseClient client);
}
