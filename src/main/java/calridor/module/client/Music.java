/*
 * Connects the music settings to MusicPlayer and MusicJam, drives both each tick, and draws a
 * now-playing display. Every tick copies the settings into the player and jam, advances the player
 * and then the jam, and then updates ducking. Ducking holds the game's music volume while a song
 * is loaded and puts the remembered level back when it lets go. duckOwned and duckOriginal carry
 * that state between ticks, and onDisable restores the volume before stopping playback and leaving
 * any jam.
 */
package calridor.module.client;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_7172;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.visual.DamageWarning;
import calridor.music.MusicJam;
import calridor.music.MusicLibrary;
import calridor.music.MusicPlayer;
import calridor.music.MusicTrack;
import calridor.ui.NotificationRenderer;
import calridor.ui.clickgui.MusicScreen;
import calridor.ui.clickgui.Theme;
import calridor.util.ChatUtil;

/**
 * Plays your own library and jams with other calridor users.
 *
 * {@code Music} owns the player settings, the menu and a small now-playing HUD; the
 * actual jam lives in {@link MusicJam}.
 */
public class Music extends calridor.module.Module {
    /** Default position of the now-playing display, as a percentage of the screen. */
    private static final double DEFAULT_HUD_X = 50.0;
    private static final double DEFAULT_HUD_Y = 0.0;

    /** True while the client owns the music volume and must restore it on release. */
    private boolean duckOwned;
    /** The volume the client found the game at, before it started ducking. */
    private double duckOriginal = -1;

    public Music() {
        super("Music", "Play every Minecraft song, import your own, and jam together", Category.CLIENT);
        // Pushed here as well as on enable and on each tick, so the player and jam hold these
        // values from construction on.
        pushSettings();
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("openmusic", "Open Music", 0, 0, 0, 1, Setting.Type.KEYBIND)
                .tip("Open the music player"));
        addSetting(new Setting("volume", "Volume", 70, 0, 100, 1, Setting.Type.SLIDER)
                .tip("Playback volume; the game's Music slider still applies"));
        // Index 0 selects Full; onRender2D compares the mode by its name, not its index.
        addSetting(new Setting("hudmode", "Now Playing", 0.0, "Full", "Mini", "Off")
                .tip("Style of the now-playing display: full panel, one text row, or hidden"));
        addSetting(new Setting("hudscale", "HUD Scale", 100, 50, 150, 5, Setting.Type.SLIDER)
                .tip("Size of the now-playing display"));
        addSetting(new Setting("hudx", "HUD X", DEFAULT_HUD_X, 0, 100, 1, Setting.Type.SLIDER)
                .tip("Horizontal position, as a percentage of the screen"));
        addSetting(new Setting("hudy", "HUD Y", DEFAULT_HUD_Y, 0, 100, 1, Setting.Type.SLIDER)
                .tip("Vertical position, as a percentage of the screen"));
        addSetting(new Setting("vanillaoff", "Silence Vanilla", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Stop Minecraft's own background music while a song plays"));
        addSetting(new Setting("duckpaused", "Mute While Paused", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("While a song is paused, silence Minecraft's music volume; while it plays, restore it to the level below"));
        // Shown only while Mute While Paused is on, since tickDucking reads this level only then.
        addSetting(new Setting("ducklevel", "While Playing", 100, 0, 100, 1, Setting.Type.SLIDER)
                .tip("Music volume the game gets back while your song is playing")
                .visible(() -> getSetting("duckpaused").asBoolean()));
        addSetting(new Setting("notify", "Notify", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Announce jam invites and song changes"));
        addSetting(new Setting("share", "Share Imports", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Let people in your jam download songs you imported"));
    }

    public void pushSettings() {
        MusicPlayer player = MusicPlayer.get();
        // The 0 to 100 slider maps to 0.0 to 1.0, so the default 70 becomes 0.7.
        player.setVolume((float) (getSetting("volume").value / 100.0));
        player.suppressVanillaMusic = getSetting("vanillaoff").asBoolean();
        MusicJam.get().notifyEnabled = notifyEnabled();
        MusicJam.get().shareEnabled = shareEnabled();
    }

    public boolean shareEnabled() {
        return getSetting("share").asBoolean();
    }

    public boolean notifyEnabled() {
        return getSetting("notify").asBoolean();
    }

    @Override
    public void onEnable() {
        pushSettings();
        MusicLibrary.get().reload();
        MusicJam.get().recheckRelay();
    }

    @Override
    public void onDisable() {
        restoreDuckedVolume();
        MusicPlayer.get().stop();
        // Leave any active jam when the module is turned off.
        if (MusicJam.get().active())
            MusicJam.get().leave();
    }

    @Override
    public void onSettingKeybind(Setting s) {
        if (s == null || !"openmusic".equals(s.id)) return;
        // Does nothing while any screen is already open, and reloads the library just before
        // opening so the menu lists it as freshly loaded.
        if (mc.field_1755 != null) return;
        MusicLibrary.get().reload();
        mc.method_1507(new MusicScreen(null));
    }

    @Override
    public void onTick() {
        pushSettings();
        MusicPlayer.get().tick();
        MusicJam.get().tick();
        // Ducking runs after the player has ticked, so it reads this tick's playing state.
        tickDucking();
        // Surface an out-of-date relay the same way games do, so missing jams are explained.
        if (MusicJam.get().takeOutdatedWarning()) {
            ChatUtil.send("\u00A7eMusic: the cloud relay is out of date, so jams do not work."
                    + " \u00A77Your own library and imports are unaffected.");
            NotificationRenderer.push("Music", "Relay out of date",
                    NotificationRenderer.Type.WARNING);
        }
    }

    @Override
    public void onRender2D(class_332 ctx) {
        if ("Off".equals(getSetting("hudmode").getModeName())) return;
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        MusicPlayer player = MusicPlayer.get();
        MusicTrack track = player.current();
        if (track == null) return;

        class_327 tr = mc.field_1772;
        int screenW = ctx.method_51421();
        int screenH = ctx.method_51443();

        // The leading symbol depends on isPlaying; the right-hand text is the track length plus
        // the jam note from jamSuffix.
        String title = (player.isPlaying() ? "\u25B6 " : "\u23F8 ") + track.display();
        String right = track.length() + jamSuffix();
        // Percent settings become fractions: a scale of 100 draws at 1.0, and an X of 50 puts the
        // anchor at half the screen width.
        float scale = (float) (getSetting("hudscale").value / 100.0);
        double fx = getSetting("hudx").value / 100.0;
        double fy = getSetting("hudy").value / 100.0;

        if ("Mini".equals(getSetting("hudmode").getModeName())) {
            // One row: the title with the timeline drawn as an accent-colored line beneath it.
            int w = tr.method_1727(title) + 14;
            // In this layout the unscaled width is centered on the anchor, and the text is drawn
            // at the origin after translate and scale.
            int x = (int) (fx * screenW - w / 2.0);
            int y = (int) (fy * screenH + 1.0);
            int accent = DamageWarning.hudColor(Theme.current.accent.getRGB());
            // Each pushMatrix is matched by a popMatrix before returning, so the translate and
            // scale do not carry into other HUD drawing.
            ctx.method_51448().pushMatrix();
            ctx.method_51448().translate(x, y);
            ctx.method_51448().scale(scale, scale);
            ctx.method_25303(tr, title, 0, 0, 0xFFFFFFFF);
            float progress = player.progress();
            if (progress > 0f)
                ctx.method_25294(6, 11, 6 + (int) ((w - 12) * progress), 13, accent);
            ctx.method_51448().popMatrix();
            return;
        }

        // Full panel, centered horizontally on the configured position.
        int w = Math.max(tr.method_1727(title) + tr.method_1727(right) + 16, 120);
        int h = 26;
        // Centers the scaled width on the anchor: with a 400 wide screen, X 50, w = 120 and scale
        // 1.5, x = 200 - 90 = 110.
        int x = (int) (fx * screenW - w * scale / 2.0);
        int y = (int) (fy * screenH + 6);
        int accent = DamageWarning.hudColor(Theme.current.accent.getRGB());

        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(x, y);
        ctx.method_51448().scale(scale, scale);

        ctx.method_25294(0, 0, w, h, 0x8C101014);
        ctx.method_25294(0, 0, w, 1, accent);
        ctx.method_25303(tr, title, 6, 4, 0xffffffff);
        // Right-aligned with 6 pixels of padding from the panel edge.
        ctx.method_25303(tr, right, w - tr.method_1727(right) - 6, 4, 0xffcccccc);

        float progress = player.progress();
        int trackY = h - 4;
        // A dark 2 pixel track 4 pixels in from each side sits under the accent fill, which
        // reaches 4 + (w - 8) * progress.
        ctx.method_25294(4, trackY, w - 4, trackY + 2, 0xff333333);
        if (progress > 0f)
            ctx.method_25294(4, trackY, 4 + (int) ((w - 8) * progress), trackY + 2, accent);
        ctx.method_51448().popMatrix();
    }

    /**
     * While a song is loaded, holds the game's music volume: silent while the song is
     * paused, the chosen level while it plays. The original level is remembered and put
     * back once the client lets go of the slider.
     */
    private void tickDucking() {
        if (!getSetting("duckpaused").asBoolean()) {
            // Turning the option off gives the slider back at once if the client held it.
            restoreDuckedVolume();
            return;
        }
        if (mc == null || mc.field_1690 == null) return;
        MusicPlayer player = MusicPlayer.get();
        // Only hold the slider while a song is loaded.
        if (player.current() == null) {
            restoreDuckedVolume();
            return;
        }
        class_7172<Double> volume = mc.field_1690.method_45578(class_3419.field_15253);
        // The level is captured only on the first owned tick, so later ducked values are never
        // taken as the original.
        if (!duckOwned) {
            duckOwned = true;
            duckOriginal = volume.method_41753();
        }
        // A paused song silences the game's music, while a playing one gets the While Playing
        // level, so 40 becomes 0.4.
        double target = player.isPlaying() ? getSetting("ducklevel").value / 100.0 : 0.0;
        // Writes only when the change exceeds 1e-3, so the option is not set again every tick once
        // it holds the target.
        if (Math.abs(volume.method_41753() - target) > 1e-3) volume.method_41748(target);
    }

    private void restoreDuckedVolume() {
        if (!duckOwned) return;
        // Ownership is cleared before any check, so even when nothing is written the next
        // tickDucking captures a fresh original; a duckOriginal of -1 means no level was captured.
        duckOwned = false;
        if (duckOriginal < 0 || mc == null || mc.field_1690 == null) return;
        class_7172<Double> volume = mc.field_1690.method_45578(class_3419.field_15253);
        // Only write the slider back when it differs from the remembered level.
        if (Math.abs(volume.method_41753() - duckOriginal) > 1e-3) volume.method_41748(duckOriginal);
        duckOriginal = -1;
    }

    private String jamSuffix() {
        MusicJam jam = MusicJam.get();
        if (!jam.active()) return "";
        // The host sees the member count followed by "listening", while others see the host's
        // name.
        return jam.hosting() ? "  \u2022  " + jam.members().size() + " listening"
                : "  \u2022  with " + jam.hostName();
    }
}
