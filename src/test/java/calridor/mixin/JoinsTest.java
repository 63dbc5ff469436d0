package calridor.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_897;

import calridor.CalridorClient;
import calridor.game.GameEngine;
import calridor.game.GameSession;
import calridor.game.GameType;
import calridor.module.Module;
import calridor.module.ModuleManager;
import calridor.ui.clickgui.CosmeticsScreen;
import calridor.ui.clickgui.Theme;
import standin.Start;

/** Pieces that nothing reached, now joined through the client tick, the new mixins and the screen. */
class JoinsTest {
    @TempDir
    static Path game;
    static class_310 mc;
    static ModuleManager mm;

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(game.toFile(), "Tester");
        mm = CalridorClient.getInstance().getModuleManager();
    }

    static Module on(String name) {
        Module m = mm.getModule(name);
        assertNotNull(m, name);
        m.setEnabled(true);
        return m;
    }

    @Test
    void noMissDelayIsListedAndClearsTheCooldownAfterAMiss() {
        Module m = on("NoMissDelay");
        assertTrue(mm.getModules().contains(m));
        mc.field_1724.method_31548().method_5447(mc.field_1724.method_31548().method_67532(), new class_1799(class_1802.field_8802));
        mc.field_1765 = class_3965.method_17778(new class_243(0.5, 70, 5), class_2350.field_11043, new class_2338(0, 70, 5));
        mc.field_1771 = 10;
        Start.tick(1);
        assertEquals(0, mc.field_1771);
        m.setEnabled(false);
        mc.field_1765 = null;
    }

    @Test
    void timeChangerTimeIsTheWorldsTimeOfDay() {
        Module m = on("TimeChanger");
        m.getSetting("time").value = 18000;
        assertEquals(18000L, mc.field_1687.method_8532());
        m.setEnabled(false);
        assertEquals(mc.field_1687.timeOfDay, mc.field_1687.method_8532());
    }

    @Test
    void ambianceForcesRainThunderAndTintsTheSky() {
        Module m = on("Ambiance");
        m.getSetting("forceweather").value = 1;
        m.getSetting("intensity").value = 50;
        m.getSetting("thunder").value = 100;
        m.getSetting("tint").value = 0xFFFF0000;
        m.getSetting("tintstrength").value = 100;
        assertEquals(0.5f, mc.field_1687.method_8430(1f));
        assertEquals(0.5f, mc.field_1687.method_8478(1f));
        assertEquals(0xFFFF0000, mc.field_1687.method_23777(new class_243(0, 64, 0), 1f));
        m.setEnabled(false);
        assertEquals(mc.field_1687.skyColor, mc.field_1687.method_23777(new class_243(0, 64, 0), 1f));
    }

    @Test
    void renderFeaturesHurtCamOffSkipsTheHurtTilt() {
        Module m = on("RenderFeatures");
        mc.field_1724.field_6235 = 9;
        Start.tick(1);
        assertTrue(mc.field_1773.hurtTilt > 0);
        m.getSetting("hurtcam").value = 0;
        mc.field_1724.field_6235 = 9;
        Start.tick(1);
        assertEquals(0, mc.field_1773.hurtTilt);
        m.setEnabled(false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void cullingHidesNametagsBeyondTheDistance() {
        Module m = on("Culling");
        m.getSetting("cullNametags").value = 1;
        m.getSetting("nametagDistance").value = 16;
        Start.tick(1);
        class_897 r = mc.method_1561().method_3953(mc.field_1724);
        assertTrue(r.method_3921(mc.field_1724, 15 * 15));
        assertFalse(r.method_3921(mc.field_1724, 17 * 17));
        m.setEnabled(false);
    }

    @Test
    void aKeepUpBallMovesOverClientTicks() {
        assertTrue(GameEngine.get().start(GameType.KEEPUP));
        GameSession s = GameEngine.get().local();
        double x = s.ball.x, y = s.ball.y, z = s.ball.z;
        Start.tick(5);
        assertTrue(s.ball.x != x || s.ball.y != y || s.ball.z != z, "ball did not move");
        GameEngine.get().stop();
    }

    @Test
    void rightClickOnTheCosmeticsLogoStepsTheTheme() throws Exception {
        CosmeticsScreen screen = new CosmeticsScreen();
        mc.method_1507(screen);
        Start.tick(40);
        Theme before = Theme.current;
        double x = field(screen, "headX") + field(screen, "headW") / 2.0, y = field(screen, "headY") + 10;
        assertTrue(screen.method_25402(new class_11909(x, y, 1), false));
        assertNotEquals(before, Theme.current);
        mc.method_1507(null);
    }

    static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }
}
