/*
 * The checks behind "only on this PC": a loopback peer, a loopback Host header, an Origin that
 * matches the request's own Host, and a JSON body. Together they are the CSRF barrier of the setup
 * routes and decide whether a control client is a local operator.
 */
package de.landarix.distribute;

import io.javalin.http.Context;

import java.net.URI;
import java.util.Locale;

/**
 * Pruefungen, ob eine Anfrage vom PC selbst kommt und vom selben Origin stammt.
 */
final class LocalRequests {

    private LocalRequests() {
    }

    /**
     * True fuer eine Loopback-Adresse, wie der Servlet-Container sie meldet: {@code 127.0.0.1}
     * oder IPv6 in eckigen Klammern, z.B. {@code [0:0:0:0:0:0:0:1]}.
     */
    static boolean isLoopbackAddress(String remoteAddr) {
        if (remoteAddr == null) {
            return false;
        }
        String address = stripBrackets(remoteAddr.trim()).toLowerCase(Locale.ROOT);
        return address.startsWith("127.")
                || address.equals("::1")
                || address.equals("0:0:0:0:0:0:0:1")
                || address.startsWith("::ffff:127.");
    }

    /** True fuer einen Host-Header {@code localhost}, {@code 127.0.0.1} oder {@code [::1]}, jeweils mit oder ohne Port. */
    static boolean isLoopbackHost(String hostHeader) {
        if (hostHeader == null) {
            return false;
        }
        String host = hostHeader.trim().toLowerCase(Locale.ROOT);
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            host = end < 0 ? host : host.substring(0, end + 1);
        } else if (host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        return host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
    }

    /**
     * True, wenn der Origin-Header zum Host der Anfrage passt. Ohne Origin (kein Browser, der eine
     * fremde Seite ausfuehrt) gilt die Anfrage als gleicher Origin.
     */
    static boolean isSameOrigin(Context ctx) {
        String origin = ctx.header("Origin");
        if (origin == null) {
            return true;
        }
        String host = ctx.header("Host");
        try {
            String authority = URI.create(origin.trim()).getAuthority();
            return authority != null && host != null && authority.equalsIgnoreCase(host.trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** True bei JSON-Content-Type. */
    static boolean isJson(Context ctx) {
        return ctx.isJson();
    }

    /** Lokaler Bediener: Loopback-Verbindung und Loopback-Host-Header. */
    static boolean isLocalOperator(Context ctx) {
        return isLoopbackAddress(ctx.req().getRemoteAddr()) && isLoopbackHost(ctx.header("Host"));
    }

    private static String stripBrackets(String address) {
        return address.startsWith("[") && address.endsWith("]")
                ? address.substring(1, address.length() - 1) : address;
    }
}
