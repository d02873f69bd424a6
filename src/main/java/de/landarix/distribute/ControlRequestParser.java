/*
 * Turns raw query values and JSON bodies of the control routes into checked values. Each parse
 * method reads its input with one shared Jackson mapper into a list or map and checks types and
 * ranges field by field. It returns a plain value, a record or a CaptionStyleController.Style.
 * Every failure, malformed JSON included, becomes an IllegalArgumentException whose message names
 * the field and, for most checks, the allowed values or range. The class keeps no state; it has
 * only static methods and the limit constants at its end.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landarix.config.TranslationProvider;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Validiert Steuer-Payloads. Ungültige Eingaben enden als {@link IllegalArgumentException}
 * mit einer lesbaren Meldung.
 */
final class ControlRequestParser {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Ohne explizites {@code seconds} gilt der Standard von 45 Sekunden.
   */
  static int parseSecondsOrDefault(String raw) {
    // Null or blank falls back to 45. The value is trimmed, so " 30 " gives 30, while "abc", "0"
    // or "-5" are rejected.
    if (raw == null || raw.isBlank()) {
      return DEFAULT_QR_CAROUSEL_SECONDS;
    }
    int seconds;
    try {
      seconds = Integer.parseInt(raw.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Ungueltiger 'seconds'-Query-Parameter: '" + raw + "'", e);
    }
    if (seconds <= 0) {
      throw new IllegalArgumentException("'seconds' muss positiv sein, war: " + seconds);
    }
    return seconds;
  }

  /**
   * Mindestens 1, maximal 2 Captions-Sprachen, jede muss konfiguriert sein.
   */
  static List<String> parseCaptionLayout(String rawJsonBody, Set<String> validCaptionLanguages) {
    if (rawJsonBody == null || rawJsonBody.isBlank()) {
      throw new IllegalArgumentException(
          "Leerer Request-Body - erwartet ein JSON-Array von Sprachcodes, z.B. [\"de\",\"ru\"].");
    }
    List<String> languages;
    try {
      // The body must be a JSON array of strings, such as ["de","ru"].
      languages = MAPPER.readValue(rawJsonBody, new TypeReference<List<String>>() {});
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(
          "Ungueltiges JSON - erwartet ein Array von Sprachcodes, z.B. [\"de\",\"ru\"]: "
              + e.getMessage(),
          e);
    }
    // The JSON literal null reads as a null list and counts as no language.
    if (languages == null || languages.isEmpty()) {
      throw new IllegalArgumentException("Mindestens eine Sprache muss ausgewaehlt sein.");
    }
    // With the limit of 2, ["de","ru","en"] fails with size 3.
    if (languages.size() > MAX_CAPTION_LAYOUT_SIZE) {
      throw new IllegalArgumentException(
          "Hoechstens "
              + MAX_CAPTION_LAYOUT_SIZE
              + " Sprachen gleichzeitig erlaubt, war: "
              + languages.size());
    }
    // Each code must be in the given set, matched exactly. Duplicates such as ["de","de"] are not
    // rejected here, and the list is returned in request order.
    for (String lang : languages) {
      if (!validCaptionLanguages.contains(lang)) {
        throw new IllegalArgumentException(
            "Unbekannte Captions-Sprache '" + lang + "'. Konfiguriert: " + validCaptionLanguages);
      }
    }
    return languages;
  }

  /**
   * 1–6 Zeilen, nur erlaubte Schriften und Töne. Optional: {@code fontWeight} (100–900),
   * {@code letterSpacingEm} (0.0–0.1) und {@code lineHeightRatio} (1.0–2.0); fehlen sie,
   * gelten die Standardwerte ({@code 700} / {@code 0} / {@code 1.3}).
   */
  static CaptionStyleController.Style parseCaptionStyle(String rawJsonBody) {
    if (rawJsonBody == null || rawJsonBody.isBlank()) {
      throw new IllegalArgumentException(
          "Leerer Request-Body - erwartet ein JSON-Objekt,"
              + " z.B. {\"lines\":2,\"fontKey\":\"sans\",\"fontSizePx\":64}.");
    }
    Map<String, Object> body;
    try {
      // The body is parsed into a generic map so each field can be type-checked with its own
      // message.
      body = MAPPER.readValue(rawJsonBody, new TypeReference<Map<String, Object>>() {});
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(
          "Ungueltiges JSON - erwartet ein Objekt, z.B."
              + " {\"lines\":2,\"fontKey\":\"sans\",\"fontSizePx\":64}: "
              + e.getMessage(),
          e);
    }
    // The JSON literal null reads as a null map.
    if (body == null) {
      throw new IllegalArgumentException(
          "Erwartet ein JSON-Objekt, z.B. {\"lines\":2,\"fontKey\":\"sans\",\"fontSizePx\":64}.");
    }
    // Fields are checked in the order lines, fontKey, fontSizePx, fontWeight, toneKey,
    // letterSpacingEm, lineHeightRatio, so the first bad field decides the error; all ranges are
    // inclusive.
    int lines = requireIntField(body, "lines");
    if (lines < MIN_CAPTION_LINES || lines > MAX_CAPTION_LINES) {
      throw new IllegalArgumentException(
          "'lines' muss zwischen "
              + MIN_CAPTION_LINES
              + " und "
              + MAX_CAPTION_LINES
              + " liegen, war: "
              + lines);
    }
    Object fontKeyRaw = body.get("fontKey");
    // fontKey is required; missing, non-string and blank values all give the same error.
    if (!(fontKeyRaw instanceof String fontKey) || fontKey.isBlank()) {
      throw new IllegalArgumentException("Feld 'fontKey' fehlt oder ist kein String.");
    }
    if (!ALLOWED_FONT_KEYS.contains(fontKey)) {
      throw new IllegalArgumentException(
          "Unbekannter 'fontKey' '" + fontKey + "'. Erlaubt: " + ALLOWED_FONT_KEYS);
    }
    // A fractional number is truncated by intValue, so 64.9 becomes 64 and passes.
    int fontSizePx = requireIntField(body, "fontSizePx");
    if (fontSizePx < MIN_CAPTION_FONT_SIZE_PX || fontSizePx > MAX_CAPTION_FONT_SIZE_PX) {
      throw new IllegalArgumentException(
          "'fontSizePx' muss zwischen "
              + MIN_CAPTION_FONT_SIZE_PX
              + " und "
              + MAX_CAPTION_FONT_SIZE_PX
              + " liegen, war: "
              + fontSizePx);
    }
    // A missing or JSON-null fontWeight means 700.
    int fontWeight = optionalIntField(body, "fontWeight", CaptionStyleController.Style.DEFAULT_FONT_WEIGHT);
    if (fontWeight < MIN_CAPTION_FONT_WEIGHT || fontWeight > MAX_CAPTION_FONT_WEIGHT) {
      throw new IllegalArgumentException(
          "'fontWeight' muss zwischen "
              + MIN_CAPTION_FONT_WEIGHT
              + " und "
              + MAX_CAPTION_FONT_WEIGHT
              + " liegen, war: "
              + fontWeight);
    }
    Object toneKeyRaw = body.get("toneKey");
    // A missing or null toneKey defaults to "white"; a present non-string becomes null here and
    // triggers the error below.
    String toneKey = toneKeyRaw == null ? CaptionStyleController.Style.DEFAULT_TONE_KEY : toneKeyRaw instanceof String s ? s : null;
    if (toneKey == null) {
      throw new IllegalArgumentException("Feld 'toneKey' ist kein String.");
    }
    if (!ALLOWED_TONE_KEYS.contains(toneKey)) {
      throw new IllegalArgumentException(
          "Unbekannter 'toneKey' '" + toneKey + "'. Erlaubt: " + ALLOWED_TONE_KEYS);
    }
    // The defaults 0.0 and 1.3 lie inside their ranges, so omitted fields always pass.
    double letterSpacingEm = optionalDoubleField(body, "letterSpacingEm", CaptionStyleController.Style.DEFAULT_LETTER_SPACING_EM);
    if (letterSpacingEm < MIN_CAPTION_LETTER_SPACING_EM || letterSpacingEm > MAX_CAPTION_LETTER_SPACING_EM) {
      throw new IllegalArgumentException(
          "'letterSpacingEm' muss zwischen "
              + MIN_CAPTION_LETTER_SPACING_EM
              + " und "
              + MAX_CAPTION_LETTER_SPACING_EM
              + " liegen, war: "
              + letterSpacingEm);
    }
    double lineHeightRatio = optionalDoubleField(body, "lineHeightRatio", CaptionStyleController.Style.DEFAULT_LINE_HEIGHT_RATIO);
    if (lineHeightRatio < MIN_CAPTION_LINE_HEIGHT_RATIO || lineHeightRatio > MAX_CAPTION_LINE_HEIGHT_RATIO) {
      throw new IllegalArgumentException(
          "'lineHeightRatio' muss zwischen "
              + MIN_CAPTION_LINE_HEIGHT_RATIO
              + " und "
              + MAX_CAPTION_LINE_HEIGHT_RATIO
              + " liegen, war: "
              + lineHeightRatio);
    }
    return new CaptionStyleController.Style(
        lines, fontKey, fontSizePx, fontWeight, toneKey, letterSpacingEm, lineHeightRatio);
  }

  /**
   * Any JSON number is accepted and narrowed with intValue; a string such as "64" is rejected.
   */
  private static int requireIntField(Map<String, Object> body, String field) {
    Object raw = body.get(field);
    if (raw instanceof Number number) {
      return number.intValue();
    }
    throw new IllegalArgumentException("Feld '" + field + "' fehlt oder ist keine Zahl.");
  }

  /**
   * Unlike requireIntField, an absent key or JSON null yields the fallback.
   */
  private static int optionalIntField(Map<String, Object> body, String field, int fallback) {
    Object raw = body.get(field);
    if (raw == null) {
      return fallback;
    }
    if (raw instanceof Number number) {
      return number.intValue();
    }
    throw new IllegalArgumentException("Feld '" + field + "' ist keine Zahl.");
  }

  /**
   * Integers are widened, so 1 becomes 1.0.
   */
  private static double optionalDoubleField(Map<String, Object> body, String field, double fallback) {
    Object raw = body.get(field);
    if (raw == null) {
      return fallback;
    }
    if (raw instanceof Number number) {
      return number.doubleValue();
    }
    throw new IllegalArgumentException("Feld '" + field + "' ist keine Zahl.");
  }

  /**
   * {@code {"device":"&lt;Name&gt;"}} oder {@code {"device":null}}. {@code null} oder ein
   * leerer Name ergeben {@code null}.
   */
  static String parseAudioDevice(String rawJsonBody) {
    if (rawJsonBody == null || rawJsonBody.isBlank()) {
      throw new IllegalArgumentException(
          "Leerer Request-Body - erwartet ein JSON-Objekt, z.B. {\"device\":\"USB Audio CODEC\"}.");
    }
    Map<String, Object> body;
    try {
      body = MAPPER.readValue(rawJsonBody, new TypeReference<Map<String, Object>>() {});
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(
          "Ungueltiges JSON - erwartet ein Objekt, z.B. {\"device\":\"USB Audio CODEC\"}: "
              + e.getMessage(),
          e);
    }
    if (body == null) {
      throw new IllegalArgumentException("Erwartet ein JSON-Objekt, z.B. {\"device\":\"USB Audio CODEC\"}.");
    }
    // A missing key and an explicit null both give null.
    Object deviceRaw = body.get("device");
    if (deviceRaw == null) {
      return null;
    }
    if (deviceRaw instanceof String device) {
      // A blank name such as "  " also gives null; any other name is returned untrimmed.
      return device.isBlank() ? null : device;
    }
    throw new IllegalArgumentException("Feld 'device' muss ein String oder null sein.");
  }

  /**
   * {@code {"host":"&lt;IP&gt;"}} oder {@code {"host":null}}. {@code null} oder ein leerer
   * Host ergeben {@code null}.
   */
  static String parseNetworkHost(String rawJsonBody) {
    if (rawJsonBody == null || rawJsonBody.isBlank()) {
      throw new IllegalArgumentException(
          "Leerer Request-Body - erwartet ein JSON-Objekt, z.B. {\"host\":\"192.168.1.23\"}.");
    }
    Map<String, Object> body;
    try {
      body = MAPPER.readValue(rawJsonBody, new TypeReference<Map<String, Object>>() {});
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(
          "Ungueltiges JSON - erwartet ein Objekt, z.B. {\"host\":\"192.168.1.23\"}: "
              + e.getMessage(),
          e);
    }
    if (body == null) {
      throw new IllegalArgumentException("Erwartet ein JSON-Objekt, z.B. {\"host\":\"192.168.1.23\"}.");
    }
    // As in parseAudioDevice, a missing, null or blank host gives null. Any other string is
    // returned untrimmed, without a format check.
    Object hostRaw = body.get("host");
    if (hostRaw == null) {
      return null;
    }
    if (hostRaw instanceof String host) {
      return host.isBlank() ? null : host;
    }
    throw new IllegalArgumentException("Feld 'host' muss ein String oder null sein.");
  }

  /** Fehlende oder leere Eingabe → leerer String; sonst unverändert. */
  static String normalizeForStorage(String device) {
    // "  " becomes "", and any other value is kept as it is, surrounding spaces included.
    return (device == null || device.isBlank()) ? "" : device;
  }

  /**
   * Not instantiable; all members are static.
   */
  private ControlRequestParser() {}

  private static final int DEFAULT_QR_CAROUSEL_SECONDS = 45;
  private static final int MIN_CAPTION_LINES = 1;
  private static final int MAX_CAPTION_LINES = 6;
  private static final int MIN_CAPTION_FONT_SIZE_PX = 16;
  private static final int MAX_CAPTION_FONT_SIZE_PX = 160;
  private static final int MIN_CAPTION_FONT_WEIGHT = 100;
  private static final int MAX_CAPTION_FONT_WEIGHT = 900;
  private static final double MIN_CAPTION_LETTER_SPACING_EM = 0.0;
  private static final double MAX_CAPTION_LETTER_SPACING_EM = 0.1;
  private static final double MIN_CAPTION_LINE_HEIGHT_RATIO = 1.0;
  private static final double MAX_CAPTION_LINE_HEIGHT_RATIO = 2.0;
  /**
   * fontKey and toneKey values must match these sets exactly, case included.
   */
  private static final Set<String> ALLOWED_FONT_KEYS =
      Set.of("sans", "serif", "mono", "verdana", "inter", "notosans");
  private static final Set<String> ALLOWED_TONE_KEYS = Set.of("white", "soft", "muted");

  /**
   * Upper bound for parseCaptionLayout; the lower bound of one is checked separately.
   */
  private static final int MAX_CAPTION_LAYOUT_SIZE = 2;

  /**
   * Gewählte Übersetzungssprache mit optionalem Provider und optionaler Stimme.
   */
  record TranslationChoice(String lang, TranslationProvider provider, String voice) {}

  /**
   * {@code {"lang":"ru","provider":"openai","voice":"shimmer"}}. {@code lang} ist Pflicht und
   * wird getrimmt und kleingeschrieben; {@code voice} muss, falls gesetzt, ein Text sein.
   */
  static TranslationChoice parseTranslationChoice(String rawJsonBody) {
    Map<String, Object> body;
    try {
      // A null body is handed to Jackson as empty text instead of null.
      body = MAPPER.readValue(rawJsonBody == null ? "" : rawJsonBody,
          new TypeReference<Map<String, Object>>() {});
    } catch (JsonProcessingException e) {
      // Only the original Jackson message is kept; the exception is not attached as the cause.
      throw new IllegalArgumentException("Ungueltiges JSON: " + e.getOriginalMessage());
    }
    // A body of JSON null yields a null map, which is treated like a missing lang.
    Object langRaw = body == null ? null : body.get("lang");
    if (!(langRaw instanceof String lang) || lang.isBlank()) {
      throw new IllegalArgumentException("Feld \"lang\" fehlt.");
    }
    TranslationProvider provider = TranslationProvider.parse(body.get("provider"), "provider");
    Object voiceRaw = body.get("voice");
    // voice may be absent or null; any other non-string value, such as 5, is rejected.
    if (voiceRaw != null && !(voiceRaw instanceof String)) {
      throw new IllegalArgumentException("Feld \"voice\" muss ein Text sein.");
    }
    // lang is normalized, so " RU " becomes "ru"; voice is passed on as given.
    return new TranslationChoice(lang.trim().toLowerCase(Locale.ROOT), provider,
        (String) voiceRaw);
  }
}
