package calridor.ui.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.module.ModuleManager;
import calridor.module.misc.PvPStats;
import calridor.module.visual.DamageWarning;
import standin.Record;
import standin.Start;

/** What the HUD render hook draws and what the HUD elements compute. */
class HudTest {

    @TempDir
    static File dir;
    static class_310 mc;
    static ModuleManager mm;

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(dir, "Steve");
        mm = CalridorClient.getInstance().getModuleManager();
    }

    private static int hudDraws() {
        class_332 ctx = new class_332(427, 240);
        mc.field_1705.method_1753(ctx, mc.renderTickCounter);
        return ctx.draws + ctx.field_59826.elements.size();
    }

    private static int drawsWith(String module, boolean on) {
        mm.getModule(module).setEnabled(on);
        return hudDraws();
    }

    @Test
    void eachElementDrawsOnlyWhileItsModuleIsOn() {
        for (String name : List.of("FPS", "Keystrokes", "ArrayList", "Crosshair")) {
            boolean was = mm.getModule(name).isEnabled();
            int on = drawsWith(name, true);
            int off = drawsWith(name, false);
            assertTrue(on > off, name + " on=" + on + " off=" + off);
            mm.getModule(name).setEnabled(was);
        }
    }

    @Test
    void toggleToastShowsOnlyWhileNotificationsIsOn() {
        Module list = mm.getModule("ArrayList");
        boolean was = list.isEnabled();
        list.setEnabled(false); // its rows glide in and out on the wall clock
        int quiet = hudDraws();
        mm.getModule("Step").toggle();
        assertEquals(quiet, hudDraws());
        mm.getModule("Notifications").setEnabled(true); // its own toggle is a toast
        assertTrue(hudDraws() > quiet);
        mm.getModule("Notifications").setEnabled(false);
        mm.getModule("Step").setEnabled(false);
        list.setEnabled(was);
    }

    @Test
    void targetInfoFollowsTheAttackedPlayer() {
        class_1297 alex = mc.field_1687.method_18456().stream()
                .filter(p -> p.method_5477().getString().equals("Alex")).findFirst().get();
        mc.field_1761.method_2918(mc.field_1724, alex);
        assertSame(alex, TargetInfo.getCurrentTarget());
    }

    @Test
    void visualsPutsTheBuildVersionInTheWindowTitle() throws Exception {
        Properties p = new Properties();
        try (InputStream in = HudTest.class.getResourceAsStream("/assets/calridor/build.properties")) {
            p.load(in);
        }
        String version = p.getProperty("build.version");
        assertTrue(version.matches("\\d+\\.\\d+.*"), version);
        mm.getModule("Visuals").setEnabled(true);
        assertTrue(mc.window.title.startsWith("Calridor - v" + version), mc.window.title);
        mc.method_24288(); // the game writes its own title: the client's is put back
        assertTrue(mc.window.title.startsWith("Calridor - v" + version));
        mm.getModule("Visuals").setEnabled(false);
        assertTrue(mc.window.title.endsWith("] Minecraft"), mc.window.title);
    }

    @Test
    void pvpStatsCountsKillsAndDeathsFromChat() {
        PvPStats stats = (PvPStats) mm.getModule("PvPStats");
        stats.setEnabled(true);
        var chat = mc.field_1705.method_1743();
        chat.method_1812(class_2561.method_43470("Alex was slain by Steve"));
        chat.method_1812(class_2561.method_43470("Sam was shot by Steve"));
        chat.method_1812(class_2561.method_43470("<Alex> Steve was slain by me, lol"));
        assertEquals(2, stats.getKills());
        assertEquals(2, stats.getStreak());
        chat.method_1812(class_2561.method_43470("§cSteve was slain by Alex"));
        assertEquals(1, stats.getDeaths());
        assertEquals(0, stats.getStreak());
        assertEquals(2, stats.getBestStreak());
        assertEquals("2.00", stats.getKdText());
        assertTrue(hudDraws() > drawsWith("PvPStats", false));
    }

    @Test
    void pvpStatsFullLayoutDrawsItsFiveRows() throws Exception {
        Module stats = mm.getModule("PvPStats");
        stats.getSetting("preset").value = 2; // Full: streak, session, best, out and combat rows
        try {
            Thread.sleep(50); // past the HUD's refresh, so the layout is built again
            assertTrue(drawsWith("PvPStats", true) > drawsWith("PvPStats", false));
        } finally {
            stats.getSetting("preset").value = 1;
        }
    }

    @Test
    void damageWarningTurnsTheHudRedAtLowHealth() {
        Module dw = mm.getModule("DamageWarning");
        dw.getSetting("mode").value = 1; // Hud Colour
        dw.setEnabled(true);
        mc.field_1724.health = 4;
        Start.tick(1);
        assertEquals(0x80FF5555, DamageWarning.hudColor(0x80FFFFFF));
        mc.field_1724.health = 20;
        Start.tick(1);
        assertEquals(0x80FFFFFF, DamageWarning.hudColor(0x80FFFFFF));
        dw.setEnabled(false);
    }
}
