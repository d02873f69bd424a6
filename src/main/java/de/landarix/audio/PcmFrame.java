package de.landarix.audio;

import java.time.Instant;

/**
 * Ein kurzer Block rohes PCM-Audio (16 kHz, mono, 16 bit, little-endian) mit Aufnahmezeitpunkt.
 */
public record PcmFrame(byte[] data, Instant capturedAt) {}
