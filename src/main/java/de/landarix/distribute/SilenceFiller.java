/*
 * Tops up each language's audio stream with pre-encoded silence blocks while listeners are
 * connected but fewer bytes have arrived than the bitrate calls for. A scheduled tick compares
 * elapsed time since a per-language baseline with the bytes the hub reports as published plus
 * filled, and adds whole blocks for the gap, capped per tick. The baselines map is shared state
 * kept between ticks and reset whenever a language has no listeners. renderSilenceBlock builds the
 * block once through ffmpeg and stripToFirstFrame trims it so it starts at an MP3 frame.
 */
package de.landarix.distribute;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hält die Audio-Kanäle am Laufen, solange niemand spricht: Liegt der Strom einer Sprache mit
 * Zuhörern hinter der Bitrate zurück, werden vorab encodierte Stille-Blöcke nachgelegt.
 *
 * <p>Der Zustand jedes Durchlaufs kommt aus den Hub-Zählern (veröffentlichte Bytes plus
 * Füller-Bytes) und einer Baseline je Sprache.</p>
 */
public final class SilenceFiller {

  private static final Logger LOG = Logger.getLogger(SilenceFiller.class.getName());

  /** Abstand zwischen zwei Prüfungen. */
  public static final Duration TICK_INTERVAL = Duration.ofMillis(250);

  /** Länge eines einzelnen Stille-Blocks. */
  public static final Duration BLOCK_LENGTH = Duration.ofMillis(200);

  /** Höchstens so viel wird in einem einzelnen Durchlauf nachgereicht. */
  static final Duration MAX_CATCHUP_PER_TICK = Duration.ofSeconds(2);

  private final Map<String, AudioStreamHub> hubsByLanguage;
  private final byte[] silenceBlock;
  private final int bytesPerSecond;
  /**
   * At 128 kbps this is 2000 ms times 16000 bytes per second divided by 1000, so 32000 bytes per
   * tick.
   */
  private final long maxCatchupBytes;
  private final LongSupplier clockMillis;

  /**
   * Je Sprache Zeitpunkt und bis dahin gestreamte Bytes, ab denen der Takt gerechnet wird. Ohne
   * Zuhörer wird die Baseline mitgezogen, statt Rückstand aufzubauen; nachgereicht wird je
   * Durchlauf höchstens {@link #MAX_CATCHUP_PER_TICK}.
   */
  private final Map<String, long[]> baselines = new HashMap<>();

  /**
   * @param hubsByLanguage alle Sprachen des Dienstes
   * @param silenceBlock ein vollständiger Audio-Block Stille im Format des Stroms (aus
   *     {@link #renderSilenceBlock})
   * @param bitrateKbps Bitrate des Stroms - daraus ergibt sich die erwartete Bytemenge je Zeit
   */
  public SilenceFiller(
      Map<String, AudioStreamHub> hubsByLanguage, byte[] silenceBlock, int bitrateKbps) {
    // nanoTime gives a monotonic clock, so wall-clock changes cannot create or erase a backlog.
    this(hubsByLanguage, silenceBlock, bitrateKbps, () -> System.nanoTime() / 1_000_000L);
  }

  /** Zeitquelle injizierbar - der Takt ist sonst nicht ohne Zuwarten testbar. */
  SilenceFiller(
      Map<String, AudioStreamHub> hubsByLanguage,
      byte[] silenceBlock,
      int bitrateKbps,
      LongSupplier clockMillis) {
    if (silenceBlock == null || silenceBlock.length == 0) {
      throw new IllegalArgumentException("Stille-Block fehlt oder ist leer.");
    }
    if (bitrateKbps <= 0) {
      throw new IllegalArgumentException("Bitrate muss positiv sein, war: " + bitrateKbps);
    }
    this.hubsByLanguage = hubsByLanguage;
    this.silenceBlock = silenceBlock;
    // Kilobits to bytes per second: 128 kbps gives 128 * 1000 / 8 = 16000.
    this.bytesPerSecond = bitrateKbps * 1000 / 8;
    this.maxCatchupBytes = MAX_CATCHUP_PER_TICK.toMillis() * bytesPerSecond / 1000;
    this.clockMillis = clockMillis;
  }

  public void scheduleOn(ScheduledExecutorService executor) {
    // The first run happens one interval after scheduling, then every 250 ms.
    executor.scheduleAtFixedRate(
        this::tickQuietly,
        TICK_INTERVAL.toMillis(),
        TICK_INTERVAL.toMillis(),
        TimeUnit.MILLISECONDS);
    LOG.info(
        () ->
            "Dauerstrom-Fueller aktiv: "
                + blockMillis()
                + "ms Stille je Block, Pruefung alle "
                + TICK_INTERVAL.toMillis()
                + "ms, Sprachen "
                + hubsByLanguage.keySet()
                + ".");
  }

  /** Ein Durchlauf darf den Zeitplan nicht töten - spätere Ticks brauchen ihn weiter. */
  private void tickQuietly() {
    try {
      tick();
    } catch (RuntimeException e) {
      LOG.log(
          Level.WARNING,
          "Dauerstrom-Fueller: Durchlauf fehlgeschlagen, naechster Versuch in "
              + TICK_INTERVAL.toMillis()
              + "ms.",
          e);
    }
  }

  /** Legt je Sprache mit Zuhörern so viele Stille-Blöcke nach, wie dem Strom seit der Baseline fehlen. */
  void tick() {
    // Read once per tick so all languages are measured against the same instant.
    long now = clockMillis.getAsLong();
    for (Map.Entry<String, AudioStreamHub> entry : hubsByLanguage.entrySet()) {
      AudioStreamHub hub = entry.getValue();
      // Filler bytes count as streamed, so silence added earlier is not added again.
      long streamed = hub.bytesPublishedTotal() + hub.fillerBytesTotal();
      long[] baseline =
          baselines.computeIfAbsent(entry.getKey(), key -> new long[] {now, streamed});
      if (hub.clientCount() == 0) {
        // Ohne Zuhörer zieht die Baseline mit, statt Rückstand aufzubauen, den der nächste
        // Zuhörer als Stille bekäme.
        baseline[0] = now;
        baseline[1] = streamed;
        continue;
      }
      // Example at 16000 bytes per second: 500 ms after the baseline, 8000 bytes are due.
      long expected = (now - baseline[0]) * bytesPerSecond / 1000;
      // With 4000 bytes streamed since the baseline, 4000 are missing; when more has arrived than
      // expected the result is negative and no block is added.
      long missing = Math.min(expected - (streamed - baseline[1]), maxCatchupBytes);
      // Whole blocks only: 4000 missing with 3200-byte blocks gives one block, and the remaining
      // 800 stay in the gap for a later tick because the baseline does not move.
      long blocks = missing / silenceBlock.length;
      for (long i = 0; i < blocks; i++) {
        hub.publishFiller(silenceBlock);
      }
    }
  }

  /** Wiedergabedauer eines Stille-Blocks in Millisekunden. */
  public long blockMillis() {
    // A 3200-byte block at 16000 bytes per second lasts 3200 * 1000 / 16000 = 200 ms.
    return silenceBlock.length * 1000L / bytesPerSecond;
  }

  /**
   * Encodiert {@code length} Stille mit demselben ffmpeg-Befehl wie der Strom, ohne ID3v2-Tag,
   * und schneidet die Ausgabe auf den Beginn des ersten MP3-Frames zu.
   */
  public static byte[] renderSilenceBlock(int sampleRate, int channels, int bitrateKbps, Duration length)
      throws IOException {
    // Copied into an ArrayList so the two extra arguments can be inserted.
    List<String> command = new ArrayList<>(OpusEncoderProcess.buildFfmpegCommand(sampleRate, channels, bitrateKbps));
    // Both arguments go in just before the last element, keeping that element at the end of the
    // command.
    command.add(command.size() - 1, "-id3v2_version");
    command.add(command.size() - 1, "0");
    // 16-bit PCM, two bytes per sample and channel: 200 ms at 48000 Hz in stereo gives 200 * 48000
    // * 2 * 2 / 1000 = 38400 zero bytes.
    byte[] silencePcm = new byte[(int) (length.toMillis() * sampleRate * channels * 2 / 1000)];
    Process process =
        new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    byte[] encoded;
    try {
      // Closing stdin after the write marks the end of input for ffmpeg.
      try (OutputStream stdin = process.getOutputStream()) {
        stdin.write(silencePcm);
      }
      try (InputStream stdout = process.getInputStream()) {
        encoded = stdout.readAllBytes();
      }
      // Output is already fully read; a process still running after 20 seconds is killed and the
      // call fails.
      if (!process.waitFor(20, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        throw new IOException("ffmpeg beendete sich beim Encodieren des Stille-Blocks nicht.");
      }
    } catch (InterruptedException e) {
      // The process is killed and the interrupt flag restored before the failure is reported as an
      // IOException.
      process.destroyForcibly();
      Thread.currentThread().interrupt();
      throw new IOException("Encodieren des Stille-Blocks wurde unterbrochen.", e);
    }
    return stripToFirstFrame(encoded);
  }

  /**
   * Entfernt ein vorangestelltes ID3v2-Tag und prüft, dass danach ein MP3-Frame-Syncwort folgt;
   * sonst wird eine {@link IOException} geworfen.
   */
  static byte[] stripToFirstFrame(byte[] encoded) throws IOException {
    int offset = 0;
    // An ID3v2 header is 10 bytes; its tag size is stored in bytes 6 to 9 with seven bits each.
    if (encoded.length >= 10 && encoded[0] == 'I' && encoded[1] == 'D' && encoded[2] == '3') {
      // Size bytes 0, 0, 2, 1 give 2 << 7 | 1 = 257, so the frame is expected at offset 267.
      offset =
          10
              + ((encoded[6] & 0x7F) << 21
                  | (encoded[7] & 0x7F) << 14
                  | (encoded[8] & 0x7F) << 7
                  | (encoded[9] & 0x7F));
    }
    // At least four bytes must follow the offset, and they must begin with eleven set bits, the
    // MP3 frame sync; anything else fails with the total length in the message.
    if (offset + 4 > encoded.length
        || (encoded[offset] & 0xFF) != 0xFF
        || (encoded[offset + 1] & 0xE0) != 0xE0) {
      throw new IOException(
          "Encodierter Stille-Block beginnt nicht mit einem MP3-Frame ("
              + encoded.length
              + " Bytes) - ffmpeg-Ausgabe unerwartet.");
    }
    // Without a tag the input array itself is returned; otherwise a copy from the frame start.
    return offset == 0 ? encoded : Arrays.copyOfRange(encoded, offset, encoded.length);
  }
}
