/*
 * Holds the client's version and build hash, read once by the static initialiser from
 * /assets/calridor/build.properties. The fixed name and the fallback version cover a missing or
 * unreadable resource.
 */
package calridor.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Build identity read back from {@code build.properties} on the classpath.
 */
public final class BuildInfo {
    /** Fixed client name. */
    public static final String NAME = "peregrine falcon";

    /**
     * Kept when the resource is absent or its build.version is empty.
     */
    public static final String FALLBACK_VERSION = "1.1.0";

    private static String buildHash = "";
    private static String version   = FALLBACK_VERSION;
    private static String name      = "";

    static {
        // Catching Throwable means any read failure leaves the defaults instead of failing class
        // initialisation.
        try (InputStream is = BuildInfo.class.getResourceAsStream(
            "/assets/calridor/build.properties"
        )) {
            if (is != null) {
                Properties p = new Properties();
                p.load(is);
                // A missing key gives an empty string, not null.
                buildHash = p.getProperty("build.hash", "");
                String v  = p.getProperty("build.version", "");
                if (v != null && !v.isEmpty()) version = v;
            }
        } catch (Throwable e) {
            // Metadata unreadable; the defaults stay in place.
        }
    }

    private BuildInfo() { }

    public static String buildHash() {
        return buildHash;
    }
    public static String version() {
        return version;
    }
    public static String name() {
        return NAME;
    }
}
