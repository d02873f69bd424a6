/*
 * Lists the IPv4 addresses of this machine's active network interfaces, loopback left out, for the
 * landing-page URL and the network-interface choice in control.html.
 */
package de.landarix.distribute;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Netzwerkadressen dieses Rechners.
 */
public final class NetworkAddresses {

    private static final Logger LOG = Logger.getLogger(NetworkAddresses.class.getName());

    private NetworkAddresses() {
    }

    /**
     * Je Adresse ein Eintrag mit {@code address} (z.B. {@code 192.168.1.23}) und {@code name}
     * (Anzeigename der Netzwerkkarte). Leer, wenn keine Karte aktiv ist.
     */
    public static List<Map<String, String>> list() {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        Map<String, String> entry = new LinkedHashMap<>();
                        entry.put("address", address.getHostAddress());
                        entry.put("name", nic.getDisplayName());
                        result.add(entry);
                    }
                }
            }
        } catch (SocketException e) {
            LOG.log(Level.WARNING, "Netzwerkkarten nicht lesbar", e);
        }
        return result;
    }
}
