package net.minecraft;

/** Stand-in of the host (Minecraft's ServerAddress, intermediary class_639): host and port. */
public final class class_639 {
    public final String host;
    public final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** parse: "host" or "host:port", port 25565 when none is given; an unreadable address is host "server.invalid". */
    public static class_639 method_2950(String address) {
        if (address == null || address.isBlank()) return new class_639("server.invalid", 25565);
        // This splits at the last colon, so "::1" gives host ":" and port 1. Minecraft's Guava
        // HostAndPort parsing keeps IPv6 hosts whole.
        int colon = address.lastIndexOf(':');
        if (colon < 0) return new class_639(address.trim(), 25565);
        try {
            int port = Integer.parseInt(address.substring(colon + 1).trim());
            if (colon > 0 && port > 0 && port <= 65535) return new class_639(address.substring(0, colon).trim(), port);
        } catch (NumberFormatException ignored) {
        }
        return new class_639("server.invalid", 25565);
    }

    /** isValid */
    public static boolean method_36224(String address) {
        return !"server.invalid".equals(method_2950(address).host);
    }

    @Override
    public String toString() { return host + ":" + port; }
}
