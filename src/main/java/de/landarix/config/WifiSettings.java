/*
 * Holds normalized network details, checks them, renders them as WIFI: text for a QR code, and
 * reads and writes them in the raw configuration map. The compact constructor guarantees non-null
 * ssid and password and one of the three security constants, but length and password rules apply
 * only in validated, so an instance that breaks them can exist until that call. For a configured
 * network applyTo and fromRaw round-trip: an omitted password or hidden flag reads back as "" and
 * false.
 */
package de.landarix.config;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WLAN-Angaben aus dem Eintrag {@code wifi} der Konfiguration.
 *
 * <p>Daraus entsteht der Text fuer einen QR-Code in der Form
 * {@code WIFI:T:<sec>;S:<ssid>;P:<pass>;H:true;;}, siehe {@link #qrPayload()}. Die Pruefung der Werte
 * steht in {@link #validated()}.
 *
 * @param ssid Netzname; {@code ""} heisst: nichts anzubieten
 * @param password Passwort, {@code ""} beim offenen Netz
 * @param security {@code WPA}, {@code WEP} oder {@code nopass}
 * @param hidden {@code true} bei einem versteckten Netz
 */
public record WifiSettings(String ssid, String password, String security, boolean hidden)
{

    public static final String SECURITY_WPA = "WPA";

    public static final String SECURITY_WEP = "WEP";

    public static final String SECURITY_NONE = "nopass";

    /** Kein WLAN anzubieten. */
    public static final WifiSettings NONE = new WifiSettings("", "", SECURITY_WPA, false);

    /** Hoechstlaenge des Netznamens in UTF-8-Bytes. */
    private static final int MAX_SSID_BYTES = 32;

    /** Hoechstlaenge des Passworts in Zeichen. */
    private static final int MAX_PASSWORD = 64;

    /**
     * The ssid is trimmed, but the password is kept exactly as given, surrounding spaces included;
     * an unknown security value makes construction itself throw.
     */
    public WifiSettings
    {
        ssid = ssid == null ? "" : ssid.trim();
        password = password == null ? "" : password;
        security = normalizeSecurity(security);
        if (SECURITY_NONE.equals(security))
        {
            password = ""; // ein offenes Netz fuehrt kein Passwort
        }
    }

    /** Ob ein Netzname angegeben ist. */
    public boolean configured()
    {
        return !ssid.isEmpty();
    }

    /**
     * Prueft Laenge von Netzname und Passwort sowie das Passwort zur Verschluesselung.
     *
     * @return {@code this}, oder {@link #NONE}, wenn kein Netz angegeben ist
     * @throws IllegalArgumentException wenn ein Wert nicht passt
     */
    public WifiSettings validated()
    {
        if (!configured())
        {
            return NONE;
        }
        // Counted in UTF-8 bytes: 16 'ü' (2 bytes each) make 32 bytes and pass, 17 fail.
        if (ssid.getBytes(StandardCharsets.UTF_8).length > MAX_SSID_BYTES)
        {
            throw new IllegalArgumentException(
                    "Der WLAN-Name ist zu lang (hoechstens " + MAX_SSID_BYTES + " Zeichen).");
        }
        if (password.length() > MAX_PASSWORD)
        {
            throw new IllegalArgumentException(
                    "Das WLAN-Passwort ist zu lang (hoechstens " + MAX_PASSWORD + " Zeichen).");
        }
        // Together with the check above, a WPA password must be 8 to 64 chars long.
        if (SECURITY_WPA.equals(security) && password.length() < 8)
        {
            throw new IllegalArgumentException("Ein WPA-Passwort hat mindestens 8 Zeichen.");
        }
        if (SECURITY_WEP.equals(security) && password.isEmpty())
        {
            throw new IllegalArgumentException("Fuer WEP wird ein Passwort gebraucht.");
        }
        return this;
    }

    /**
     * Der {@code WIFI:}-Text fuer den QR-Code, endet immer auf {@code ";;"}.
     *
     * @return der Text, oder {@code null}, wenn es nichts anzubieten gibt
     */
    public String qrPayload()
    {
        if (!configured())
        {
            return null;
        }
        // Example: ssid "Cafe;1", WPA, password "abcdefgh", not hidden gives
        // "WIFI:T:WPA;S:Cafe\;1;P:abcdefgh;;".
        StringBuilder sb = new StringBuilder("WIFI:T:").append(security).append(";S:").append(escape(ssid)).append(';');
        if (!SECURITY_NONE.equals(security))
        {
            sb.append("P:").append(escape(password)).append(';');
        }
        if (hidden)
        {
            sb.append("H:true;");
        }
        // The last field already ends in ';', so this extra one makes the closing ";;".
        return sb.append(';').toString();
    }

    /** Maskiert die im {@code WIFI:}-Text reservierten Zeichen mit einem Backslash. */
    static String escape(String value)
    {
        StringBuilder sb = new StringBuilder(value.length() + 4);
        for (char c : value.toCharArray())
        {
            // Example: "a:b" becomes "a\:b".
            if (c == '\\' || c == ';' || c == ',' || c == ':' || c == '"')
            {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // --- die Form in der Konfiguration ----------------------------------------

    /**
     * Liest den {@code wifi:}-Block aus - fehlt er, gibt es nichts anzubieten, kein Fehler.
     * <pre>
     *   wifi:
     *     ssid: Beispielnetz
     *     password: PLACEHOLDER_PASSWORD
     *     security: WPA      # WPA | WEP | nopass
     *     hidden: false
     * </pre>
     */
    public static WifiSettings fromRaw(Map<String, Object> raw)
    {
        // A missing or non-map wifi entry gives NONE; nothing is checked here, that is left to
        // validated.
        if (raw == null || !(raw.get("wifi") instanceof Map<?, ?> w))
        {
            return NONE;
        }
        // Only the text "true", in any case, turns hidden on; a missing value becomes "null" and
        // so false.
        return new WifiSettings(str(w.get("ssid")), str(w.get("password")), str(w.get("security")),
                                Boolean.parseBoolean(String.valueOf(w.get("hidden"))));
    }

    /**
     * Schreibt den {@code wifi:}-Block zurueck; ohne Netznamen wird der Block entfernt.
     */
    public void applyTo(Map<String, Object> raw)
    {
        if (!configured())
        {
            raw.remove("wifi");
            return;
        }
        // Insertion order fixes the written key order: ssid, password, security, hidden.
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("ssid", ssid);
        if (!password.isEmpty())
        {
            w.put("password", password);
        }
        w.put("security", security);
        if (hidden)
        {
            w.put("hidden", true);
        }
        raw.put("wifi", w);
    }

    /** Bildet die Schreibweisen auf {@code WPA}, {@code WEP} oder {@code nopass} ab; ohne Angabe gilt
     *  {@code WPA}, unbekannte Werte werfen. */
    static String normalizeSecurity(String value)
    {
        if (value == null || value.isBlank())
        {
            return SECURITY_WPA;
        }
        String v = value.trim().toUpperCase(java.util.Locale.ROOT);
        // Every value starting with WPA, such as "WPA2-PSK" or "WPA3", and also "SAE", maps to
        // WPA.
        if (v.startsWith("WPA") || v.equals("SAE"))
        {
            return SECURITY_WPA;
        }
        if (v.equals("WEP"))
        {
            return SECURITY_WEP;
        }
        if (v.equals("NOPASS") || v.equals("NONE") || v.equals("OPEN"))
        {
            return SECURITY_NONE;
        }
        throw new IllegalArgumentException("Unbekannte WLAN-Verschluesselung: " + value);
    }

    private static String str(Object o)
    {
        // null is kept so that the constructor's null handling applies; non-text values such as a
        // numeric SSID become their text.
        return o == null ? null : String.valueOf(o);
    }

}
