package de.landarix.distribute;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.config.AppConfig;
import de.landarix.config.ConfigFileWriter;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.HandlerType;
import io.javalin.http.TooManyRequestsResponse;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PIN-Schutz der Steuerung unter {@code /control/*}.
 *
 * <p>POST-Anfragen müssen vom selben Origin kommen. Lokale Bediener brauchen keine PIN und
 * bekommen sie über das CONTROL_ACCESS-Event ({@link #sendInitial}); alle anderen schicken sie
 * im Header {@link #PIN_HEADER}. {@link #MAX_FAILURES} Fehlversuche sperren die Adresse für
 * {@link #LOCKOUT} (HTTP 429).
 *
 * <p>Die PIN liegt in {@code config.yaml} unter {@link #PIN_FIELD} und wird bei Bedarf
 * erzeugt ({@link #forConfig}).
 */
public final class ControlAccessModule implements ControlModule {

  /** {@code config.yaml}-Schlüssel für die PIN der Steuerung. */
  public static final String PIN_FIELD = "controlPin";

  /** Request-Header mit der PIN. */
  static final String PIN_HEADER = "X-Control-Pin";

  /** Fehlversuche bis zur Sperre. */
  static final int MAX_FAILURES = 5;

  /** Sperrdauer nach {@link #MAX_FAILURES} Fehlversuchen. */
  static final Duration LOCKOUT = Duration.ofMinutes(5);

  /** Ab mehr als so vielen Adressen wird die Zählertabelle geleert. */
  private static final int MAX_TRACKED_ADDRESSES = 1000;

  private static final Logger LOG = Logger.getLogger(ControlAccessModule.class.getName());
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Always trimmed and never blank, as the constructor enforces; compared byte for byte with the
   * header value.
   */
  private final String pin;
  /**
   * Millisecond time source for the lockout checks; forConfig passes System::currentTimeMillis.
   */
  private final LongSupplier clock;
  /**
   * Failure state keyed by the remote address string. An entry disappears on a correct PIN or when
   * recordFailure clears the table.
   */
  private final Map<String, Failures> failuresByAddress = new ConcurrentHashMap<>();

  ControlAccessModule(String pin, LongSupplier clock) {
    if (pin == null || pin.isBlank()) {
      throw new IllegalArgumentException("PIN darf nicht leer sein");
    }
    // Trimming here matches the trim of the header value in pinMatches, so " 123456" and "123456"
    // compare equal.
    this.pin = pin.trim();
    this.clock = clock;
  }

  /**
   * Liest bzw. erzeugt die Steuerungs-PIN aus/für die {@code config.yaml}. Ohne
   * {@code config.yaml} gilt eine pro Prozess neue PIN, und der Log warnt davor.
   */
  public static ControlAccessModule forConfig(Path configPath) {
    String pin = null;
    try {
      Object stored = AppConfig.readRaw(configPath).get(PIN_FIELD);
      // The value goes through String.valueOf, so a stored number works as well as a string; a
      // blank value counts as absent.
      if (stored != null && !String.valueOf(stored).isBlank()) {
        pin = String.valueOf(stored).trim();
      }
    } catch (IOException | RuntimeException e) {
      // A read failure leaves pin null, so the code below generates a new PIN.
      LOG.log(Level.WARNING, "config.yaml fuer die Steuerungs-PIN nicht lesbar", e);
    }
    if (pin == null) {
      pin = generatePin();
      // Without a regular config file nothing is written, and the generated PIN is lost on
      // restart.
      if (!Files.isRegularFile(configPath)) {
        LOG.warning("Keine config.yaml - die Steuerungs-PIN gilt nur bis zum naechsten Start.");
      } else {
        try {
          ConfigFileWriter.appendStringField(configPath, PIN_FIELD, pin);
          LOG.info(
              "Neue PIN fuer die Steuerung von anderen Geraeten erzeugt und in der"
                  + " config.yaml gespeichert.");
        } catch (IOException | RuntimeException e) {
          LOG.log(
              Level.WARNING,
              "Steuerungs-PIN konnte nicht gespeichert werden - gilt nur bis zum Neustart",
              e);
        }
      }
    }
    return new ControlAccessModule(pin, System::currentTimeMillis);
  }

  /** 6-stellige Zufalls-PIN. */
  static String generatePin() {
    // nextInt(1_000_000) yields 0 to 999999 and %06d pads with zeros, so 4217 becomes "004217" and
    // the PIN always has six digits.
    return String.format("%06d", RANDOM.nextInt(1_000_000));
  }

  @Override
  public void registerRoutes(RoutesConfig routes) {
    routes.before("/control/*", this::guard);
    // PIN-Test: der Guard prüft die mitgesendete PIN, die Route antwortet nur mit 204.
    routes.post("/control/pin/check", ctx -> ctx.status(204));
  }

  @Override
  public void sendInitial(SseClient client) {
    // LinkedHashMap keeps the JSON keys in the order type, local, pin.
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("type", "CONTROL_ACCESS");
    boolean local = LocalRequests.isLocalOperator(client.ctx());
    payload.put("local", local);
    // Only local operators receive the PIN; remote clients see local=false and must enter it
    // themselves.
    if (local) {
      payload.put("pin", pin);
    }
    // A failed send is only logged at FINE, and the client then gets no CONTROL_ACCESS event.
    try {
      client.sendEvent(MAPPER.writeValueAsString(payload));
    } catch (JsonProcessingException | RuntimeException e) {
      LOG.log(Level.FINE, "CONTROL_ACCESS-Event nicht gesendet", e);
    }
  }

  /** Guard: läuft als {@code before("/control/*")} vor jeder Control-Route. */
  void guard(Context ctx) {
    // GET and other methods pass unchecked; only POST is guarded.
    if (ctx.method() != HandlerType.POST) {
      return;
    }
    // The origin check runs before the local check, so a local operator is also refused for a
    // foreign origin.
    if (!LocalRequests.isSameOrigin(ctx)) {
      // CSRF-Schranke
      throw new ForbiddenResponse("Fremder Origin");
    }
    if (LocalRequests.isLocalOperator(ctx)) {
      return; // lokaler Bediener braucht keine PIN
    }

    String address = String.valueOf(ctx.req().getRemoteAddr());
    long now = clock.getAsLong();
    Failures failures = failuresByAddress.get(address);
    // The lock is checked before the PIN, so a locked address gets 429 even with the right PIN,
    // and its attempts during the lock are not counted.
    if (failures != null && failures.lockedUntilMillis() > now) {
      throw new TooManyRequestsResponse("Zu viele Fehlversuche");
    }

    if (!pinMatches(ctx.header(PIN_HEADER))) {
      recordFailure(address, now);
      throw new UnauthorizedResponse("PIN fehlt oder falsch");
    }
    // A correct PIN resets the failure count for this address.
    failuresByAddress.remove(address);
  }

  private boolean pinMatches(String candidate) {
    if (candidate == null) {
      return false;
    }
    // MessageDigest.isEqual compares the whole arrays without stopping at the first differing
    // byte; arrays of different length are unequal.
    return MessageDigest.isEqual(
        pin.getBytes(StandardCharsets.UTF_8), candidate.trim().getBytes(StandardCharsets.UTF_8));
  }

  private void recordFailure(String address, long now) {
    // Once more than 1000 addresses are tracked, the whole table is dropped, running lockouts
    // included, before the new failure is recorded.
    if (failuresByAddress.size() > MAX_TRACKED_ADDRESSES) {
      failuresByAddress.clear();
    }
    Failures updated =
        failuresByAddress.compute(
            address,
            (k, old) -> {
              // The count goes on while an entry is unlocked or its lock is still running; an
              // expired lock restarts at 1. Example: failures one to four give counts 1 to 4 with
              // lockedUntil 0. The fifth gives count 5 and a lock of 300000 ms. The first failure
              // after that lock expires is count 1 again.
              int count = old != null && (old.lockedUntilMillis() == 0 || old.lockedUntilMillis() > now) ? old.count() + 1 : 1;
              long lockedUntil = count >= MAX_FAILURES ? now + LOCKOUT.toMillis() : 0L;
              return new Failures(count, lockedUntil);
            });
    if (updated.lockedUntilMillis() != 0) {
      LOG.warning(
          () ->
              "Steuerung: "
                  + MAX_FAILURES
                  + " falsche PINs von "
                  + address
                  + " - gesperrt fuer "
                  + LOCKOUT.toMinutes()
                  + " min.");
    }
  }

  /**
   * lockedUntilMillis 0 means not locked; any other value is the clock value at which the lock
   * ends.
   */
  private record Failures(int count, long lockedUntilMillis) {}
}
