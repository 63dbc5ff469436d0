/*
 * Sends text prefixed with a coloured calridor tag, either through mc.field_1705.method_1743() or
 * to a given class_1657 via method_7353. All three overloads share prefix(), which is cached per
 * theme.
 */
package calridor.util;

import java.awt.Color;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import calridor.ui.clickgui.Theme;

public class ChatUtil {
    private static String cachedPrefix;
    /**
     * Starts at -1 so the first call always builds the prefix.
     */
    private static int cachedThemeOrdinal = -1;

    public static void send(String message) {
        class_310 mc = class_310.method_1551();
        // Drops the message silently when either value is null.
        if (mc.field_1705 != null && mc.field_1705.method_1743() != null) {
            mc.field_1705.method_1743().method_1812(class_2561.method_43470(prefix() + message));
        }
    }

    public static void send(class_1657 player, String message) {
        player.method_7353(class_2561.method_43470(prefix() + message), false);
    }

    public static void send(class_1657 player, class_2561 message) {
        player.method_7353(class_2561.method_43470(prefix()).method_10852(message), false);
    }

    /** Chat prefix coloured with the theme accent; rebuilt only when the theme changes. */
    private static String prefix() {
        int ord = Theme.current.ordinal();
        // The cache is keyed on the theme ordinal only, so a changed accent under the same theme
        // keeps the old prefix.
        if (ord != cachedThemeOrdinal) {
            Color c = Theme.current.accent;
            StringBuilder hex = new StringBuilder("§x");
            // Masking drops the alpha byte to give exactly six digits: accent 0x3A7FFF gives
            // "3a7fff" and then §x§3§a§7§f§f§f.
            String rgb = String.format("%06x", c.getRGB() & 0xFFFFFF);
            for (int i = 0; i < rgb.length(); i++) hex.append('§').append(rgb.charAt(i));
            cachedPrefix = "§8[" + hex + "calridor§8] ";
            cachedThemeOrdinal = ord;
        }
        return cachedPrefix;
    }
}
