package calridor.ui.clickgui;

import java.awt.Color;

import net.minecraft.class_12179;

import calridor.module.Category;

/**
 * Selectable ClickGUI theme. Each theme defines the accent color, per-category
 * tints and the GUI background colors.
 */
public enum Theme {

    /**
     * Argument order: stored name, accent, positive, negative, four category tints, then bg,
     * sidebar, panel, cat and catActive backgrounds. The int colors are ARGB with full alpha.
     */
    CLASSIC(
            "Classic",
            new Color(85, 165, 255), // accent blue
            0xFF55FF55,              // positive (On)
            0xFFFF5555,              // negative (Off)
            0xFFFF6666,              // combat
            0xFF66FF66,              // movement
            0xFFFFFF66,              // misc
            0xFF66CCFF,              // visual
            new Color(14, 14, 20, 210),
            new Color(18, 18, 26, 240),
            new Color(22, 22, 30, 235),
            new Color(28, 28, 36, 220),
            new Color(38, 44, 58, 245)),

    DARK(
            "Dark",
            new Color(180, 180, 180), // accent grey
            0xFF88FF88,               // positive
            0xFFFF6666,               // negative
            0xFFFF8888,               // combat
            0xFF88FF88,               // movement
            0xFFFFFF88,               // misc
            0xFF88CCFF,               // visual
            new Color(8, 8, 12, 220),
            new Color(12, 12, 18, 245),
            new Color(16, 16, 22, 240),
            new Color(20, 20, 28, 225),
            new Color(30, 30, 42, 250)),

    OCEAN(
            "Ocean",
            new Color(60, 200, 220), // accent cyan
            0xFF55DDBB,              // positive
            0xFFFF5566,              // negative
            0xFFFF7788,              // combat
            0xFF55DDBB,              // movement
            0xFFFFFF88,              // misc
            0xFF55CCFF,              // visual
            new Color(8, 14, 22, 210),
            new Color(12, 20, 32, 240),
            new Color(16, 26, 38, 235),
            new Color(20, 32, 44, 220),
            new Color(28, 48, 60, 245)),

    CRIMSON(
            "Crimson",
            new Color(255, 80, 80), // accent red
            0xFF88FF88,             // positive
            0xFFFF4444,             // negative
            0xFFFF5555,             // combat red
            0xFF77DD77,             // movement
            0xFFFFEE88,             // misc
            0xFF77AADD,             // visual
            new Color(18, 10, 14, 215),
            new Color(24, 14, 20, 242),
            new Color(30, 18, 24, 238),
            new Color(36, 22, 28, 222),
            new Color(48, 30, 38, 248)),

    AMBER(
            "Amber",
            new Color(255, 180, 60), // accent orange
            0xFFAAFF55,              // positive
            0xFFFF7744,              // negative
            0xFFFF7744,              // combat
            0xFFAAFF55,              // movement
            0xFFFFFF99,              // misc
            0xFF88CCFF,              // visual
            new Color(16, 12, 6, 210),
            new Color(22, 16, 10, 240),
            new Color(28, 20, 12, 235),
            new Color(34, 24, 16, 220),
            new Color(44, 32, 22, 245)),

    PURPLE(
            "Purple",
            new Color(180, 100, 255), // accent purple
            0xFFFF88CC,               // positive
            0xFFAA44FF,               // negative
            0xFFAA55FF,               // combat
            0xFFFF88CC,               // movement
            0xFFEEEE88,               // misc
            0xFF99BBFF,               // visual
            new Color(16, 12, 24, 210),
            new Color(20, 16, 30, 240),
            new Color(26, 20, 36, 235),
            new Color(32, 24, 42, 220),
            new Color(42, 32, 56, 245)),

    MINT(
            "Mint",
            new Color(80, 220, 160), // accent mint
            0xFF55DD88,              // positive
            0xFFDD4455,              // negative
            0xFFDD5566,              // combat
            0xFF55DD88,              // movement
            0xFFFFFF88,              // misc
            0xFF66DDCC,              // visual
            new Color(10, 18, 16, 210),
            new Color(14, 24, 20, 240),
            new Color(18, 30, 26, 235),
            new Color(22, 36, 32, 220),
            new Color(30, 48, 42, 245)),

    STEEL(
            "Steel",
            new Color(140, 160, 190), // accent steel blue-grey
            0xFF88BB88,               // positive
            0xFFCC6655,               // negative
            0xFFCC7766,               // combat
            0xFF88BB88,               // movement
            0xFFFFFF99,               // misc
            0xFF88AACC,               // visual
            new Color(16, 18, 22, 210),
            new Color(20, 22, 28, 240),
            new Color(26, 28, 34, 235),
            new Color(30, 32, 38, 220),
            new Color(40, 44, 52, 245)),

    PEACH(
            "Peach",
            new Color(255, 160, 130), // accent peach
            0xFF99DD77,               // positive
            0xFFFF5544,               // negative
            0xFFFF6655,               // combat
            0xFF99DD77,               // movement
            0xFFFFFF99,               // misc
            0xFF77CCFF,               // visual
            new Color(20, 14, 12, 210),
            new Color(28, 18, 16, 240),
            new Color(34, 24, 20, 235),
            new Color(40, 28, 24, 220),
            new Color(52, 36, 32, 245)),

    LIME(
            "Lime",
            new Color(160, 255, 80), // accent lime
            0xFF77EE55,              // positive
            0xFFFF4444,              // negative
            0xFFFF5555,              // combat
            0xFF77EE55,              // movement
            0xFFEEFF77,              // misc
            0xFF77DDBB,              // visual
            new Color(12, 18, 8, 210),
            new Color(16, 24, 12, 240),
            new Color(20, 30, 16, 235),
            new Color(26, 36, 20, 220),
            new Color(34, 48, 28, 245)),

    /**
     * The stored name has a space, so byName needs "Sakura Pink", not the constant name.
     */
    SAKURA(
            "Sakura Pink",
            new Color(206, 164, 255), // accent purple-pink
            0xFFB58CFF,               // positive
            0xFFFF6680,               // negative pink-red
            0xFFFF6680,               // combat
            0xFFCEA4FF,               // movement
            0xFFFFE0A0,               // misc
            0xFFA0C4FF,               // visual periwinkle
            new Color(28, 20, 34, 210),
            new Color(34, 26, 42, 240),
            new Color(40, 30, 48, 235),
            new Color(46, 34, 54, 220),
            new Color(62, 46, 74, 245));

    /** Default theme is PURPLE. */
    public static Theme current = PURPLE;

    /**
     * Stored and matched by byName; separate from the enum's name().
     */
    public final String name;
    public final Color accent;
    public final int positive, negative;
    public final int combat, movement, misc, visual;
    /**
     * Background colors carry their own alpha (210..250), so these layers are drawn partly
     * see-through.
     */
    public final Color bg, sidebarBg, panelBg, catBg, catActive;

    Theme(String name, Color accent, int positive, int negative,
          int combat, int movement, int misc, int visual,
          Color bg, Color sidebar, Color panel, Color cat, Color catActive) {
        this.name = name;
        this.accent = accent;
        this.positive = positive;
        this.negative = negative;
        this.combat = combat;
        this.movement = movement;
        this.misc = misc;
        this.visual = visual;
        this.bg = bg;
        this.sidebarBg = sidebar;
        this.panelBg = panel;
        this.catBg = cat;
        this.catActive = catActive;
    }

    /** Look up a theme by its stored name. Falls back to CLASSIC. */
    public static Theme byName(String name) {
        // Case-insensitive. A null or unknown name matches nothing and falls back to CLASSIC.
        for (Theme t : values()) {
            if (t.name.equalsIgnoreCase(name)) return t;
        }
        return CLASSIC;
    }

    /** Advance to the next theme and return it (wraps around). */
    public static Theme next() {
        int n = Theme.values().length;
        // Changes the shared current theme; from the last constant, SAKURA, it wraps to CLASSIC.
        current = Theme.values()[(current.ordinal() + 1) % n];
        return current;
    }

    /** Step back to the previous theme and return it (wraps around). */
    public static Theme prev() {
        int n = Theme.values().length;
        // Adding n keeps the index non-negative: CLASSIC (0) goes to (0 - 1 + 11) % 11 = 10,
        // SAKURA.
        current = Theme.values()[(current.ordinal() - 1 + n) % n];
        return current;
    }

    /**
     * Color for a given category under this theme.
     */
    public int catColor(Category cat) {
        // The switch must name every Category constant. CLIENT uses the theme accent and BLATANT
        // is the same red in every theme. A null category throws NullPointerException.
        return switch (cat) {
            case COMBAT -> combat;
            case MOVEMENT -> movement;
            case MISC -> misc;
            case VISUAL -> visual;
            case CLIENT -> accent.getRGB();
            case BLATANT -> 0xFFFF4444;
        };
    }

    /**
     * Accent-tinted fill with a 1.5px accent outline; the fill alpha is a third of the outline's.
     */
    public static class_12179 accentBox(float alphaFactor) {
        // alphaFactor 1 gives rim alpha 255 and fill alpha 85; 0.5 gives 127 and 42.
        int a = (int)(alphaFactor * 255);
        // Drops the accent's own alpha so the computed alphas replace it.
        int rgb = current.accent.getRGB() & 0xFFFFFF;
        // Integer division by 3, then shifted into the top byte of the ARGB value.
        int fill = (Math.min(255, a / 3) << 24) | rgb;
        int rim = (Math.min(255, a) << 24) | rgb;
        return class_12179.method_75537(fill, 1.5f, rim);
    }
}
