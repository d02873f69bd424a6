/*
 * Holds the caption style shared by every caption view and pushes it as a CAPTION_STYLE message
 * over the shared control channel. The style is an immutable record kept in an atomic reference.
 * New clients get it through sendInitial, and setStyle swaps it and broadcasts the new value to
 * all connected clients. Values are stored and sent exactly as given, without range checks.
 */
package de.landarix.distribute;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.http.sse.SseClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Gemeinsamer Stil der Untertitel-Ansichten (Zeilenzahl, Schrift, Schriftgroesse,
 * Schriftstaerke, Farbton, Zeichenabstand, Zeilenhoehe): Startwert beim Erzeugen,
 * dann live umkonfigurierbar; Aenderungen gehen ueber den Control-Kanal an alle
 * verbundenen Clients.
 */
public final class CaptionStyleController implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(CaptionStyleController.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ControlChannel controlChannel;
    /**
     * Readers always see a whole Style record, never a mix of old and new fields, because the
     * record is swapped as one reference.
     */
    private final AtomicReference<Style> style;

    /**
     * Untertitel-Stil. Der Kurzkonstruktor setzt Schriftstaerke, Farbton,
     * Zeichenabstand und Zeilenhoehe auf die Standardwerte.
     */
    public record Style(int lines, String fontKey, int fontSizePx, int fontWeight, String toneKey,
            double letterSpacingEm, double lineHeightRatio) {
        public static final int DEFAULT_FONT_WEIGHT = 700;
        public static final String DEFAULT_TONE_KEY = "white";
        public static final double DEFAULT_LETTER_SPACING_EM = 0.0;
        public static final double DEFAULT_LINE_HEIGHT_RATIO = 1.3;

        /**
         * For example, Style(3, fontKey, 48) yields font weight 700, tone white, letter spacing
         * 0.0 em and line height 1.3.
         */
        public Style(int lines, String fontKey, int fontSizePx) {
            this(lines, fontKey, fontSizePx, DEFAULT_FONT_WEIGHT, DEFAULT_TONE_KEY, DEFAULT_LETTER_SPACING_EM, DEFAULT_LINE_HEIGHT_RATIO);
        }
    }

    public  CaptionStyleController(ControlChannel controlChannel, Style defaultStyle) {
        this.controlChannel = controlChannel;
        this.style = new AtomicReference<>(defaultStyle);
    }

    public void sendInitial(SseClient client) {
        controlChannel.sendTo(client, toJson(style.get()));
    }

    public Style style() {
        return style.get();
    }

    /** Neuen Stil setzen und an alle verbundenen Clients broadcasten. */
    public void setStyle(Style newStyle) {
        // The style is stored before the broadcast, so a client joining in between gets the new
        // style from sendInitial.
        style.set(newStyle);
        LOG.fine(() -> "Transkript-Stil geaendert: " + newStyle);
        controlChannel.broadcast(toJson(newStyle));
    }

    /** Den Stil als {@code type:"CAPTION_STYLE"}-Payload serialisieren. */
    static String toJson(Style style) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "CAPTION_STYLE");
        payload.put("lines", style.lines());
        payload.put("fontKey", style.fontKey());
        payload.put("fontSizePx", style.fontSizePx());
        payload.put("fontWeight", style.fontWeight());
        payload.put("toneKey", style.toneKey());
        payload.put("letterSpacingEm", style.letterSpacingEm());
        payload.put("lineHeightRatio", style.lineHeightRatio());
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            throw new IllegalStateException("Stil konnte nicht serialisiert werden: " + style, e);
        }
    }

    @Override
    public void close() {
        // nothing owned beyond the shared channel
    }
}
