package calridor.module.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1007;
import net.minecraft.class_10055;
import net.minecraft.class_1309;
import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1959;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_9976;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.render.RenderContext3D;
import standin.Hooks;
import standin.Record;
import standin.Start;

/**
 * The visual modules, through the render hooks the game would run on the host stand-in: what they
 * compute or what their handler returns, not pixels. The world-render handler casts {@code this}
 * to the game class, so Trajectories is fed from the ModuleManager call that handler makes.
 */
class VisualTest {
    static final int KEY = 86; // V
    @TempDir
    static Path dir;
    static class_310 mc;
    static class_746 p;
    static class_1309 alex;
    static final class_759 HELD = new class_759();

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(dir.toFile(), "Steve");
        p = mc.field_1724;
        alex = mc.field_1687.entities.stream().filter(e -> e.name.equals("Alex")).findFirst().map(e -> (class_1309) e).orElseThrow();
    }

    @BeforeEach
    void reset() {
        Record.lines.clear();
    }

    @SuppressWarnings("unchecked")
    static <T extends Module> T toggle(String name) {
        T m = (T) CalridorClient.getInstance().getModuleManager().getModule(name);
        m.setKeyBind(KEY);
        Start.key(KEY);
        m.setKeyBind(0);
        return m;
    }

    /** A matrix stack that notes its pushes, translations and scales. */
    static final class Rec extends class_4587 {
        int pushes;
        final List<String> ops = new ArrayList<>();

        @Override public void method_22903() { pushes++; super.method_22903(); }
        @Override public void method_46416(float x, float y, float z) { ops.add("t " + x + " " + y + " " + z); super.method_46416(x, y, z); }
        @Override public void method_22905(float x, float y, float z) { ops.add("s " + x); super.method_22905(x, y, z); }
    }

    @Test
    void ambianceForcesSnow() {
        class_9976 weather = new class_9976();
        class_2338 pos = new class_2338(0, 64, 0);
        Ambiance a = toggle("Ambiance");
        assertEquals(class_1959.class_1963.field_9382, weather.method_62317(mc.field_1687, pos), "no forcing: biome's own");
        a.getSetting("forceweather").value = 1;
        a.getSetting("precip").value = 2;
        assertEquals(class_1959.class_1963.field_9383, weather.method_62317(mc.field_1687, pos));
        toggle("Ambiance");
        assertEquals(class_1959.class_1963.field_9382, weather.method_62317(mc.field_1687, pos));
    }

    @Test
    void cullingCullsWeatherAndRebuildsChunks() {
        class_9976 weather = new class_9976();
        Culling c = toggle("Culling");
        c.getSetting("cullWeather").value = 1;
        Start.tick(1);
        assertTrue(Record.of("render").contains("reload world renderer"));
        assertTrue(Hooks.head(weather, "renderPrecipitation", null, null, null), "weather cancelled");
        toggle("Culling");
        Start.tick(1);
        assertFalse(Hooks.head(weather, "renderPrecipitation", null, null, null));
    }

    @Test
    void espGameModeOutlinesOthers() {
        ESP esp = toggle("ESP");
        esp.getSetting("mode").value = 2;
        class_1007 renderer = new class_1007(false);
        class_10055 state = renderer.method_55269();
        renderer.method_62355(alex, state, 1f);
        assertNotEquals(0, state.field_61821, "outlined");
        class_10055 self = renderer.method_55269();
        renderer.method_62355(p, self, 1f);
        assertEquals(0, self.field_61821, "not yourself");
        toggle("ESP");
    }

    @Test
    void fullbrightBrightnessFollowsToggle() {
        assertEquals(-1f, Fullbright.brightness());
        toggle("Fullbright");
        assertEquals(8f, Fullbright.brightness());
        toggle("Fullbright");
        assertEquals(-1f, Fullbright.brightness());
    }

    @Test
    void inspectAnimKeyTriggersInspect() {
        InspectAnim ia = toggle("InspectAnim");
        Rec before = new Rec();
        HELD.method_22976(1f, before, null, p, 0);
        assertEquals(0, before.pushes, "enabled, not inspecting");
        ia.setKeyBind(KEY);
        Start.key(KEY); // its key again: inspect
        Rec during = new Rec();
        HELD.method_22976(1f, during, null, p, 0);
        assertEquals(1, during.pushes, "inspect transform applied");
        ia.setKeyBind(0);
    }

    @Test
    void noRenderCancelsOverlaysAndArmour() {
        class_332 ctx = new class_332(100, 100);
        assertFalse(Hooks.head(mc.field_1705, "renderSpyglassOverlay", ctx, 1f));
        NoRender nr = toggle("NoRender");
        Start.tick(1); // the HUD caches its modules on its first frame
        assertTrue(Hooks.head(mc.field_1705, "renderSpyglassOverlay", ctx, 1f));
        assertFalse(Hooks.head(mc.field_1705, "renderVignetteOverlay", ctx, null), "vignette off by default");
        nr.getSetting("noArmor").value = 1;
        assertTrue(nr.shouldHideArmor(class_1304.field_6169, true));
        nr.getSetting("armorSelf").value = 0;
        assertFalse(nr.shouldHideArmor(class_1304.field_6169, true));
        assertTrue(nr.shouldHideArmor(class_1304.field_6169, false));
        nr.getSetting("noArmor").value = 0;
        nr.getSetting("armorSelf").value = 1;
        toggle("NoRender");
    }

    @Test
    void predictionBoxLeadsByVelocity() {
        PredictionBox pb = toggle("PredictionBox");
        alex.method_18800(0.2, 0, 0);
        Start.tick(1);
        class_238 box = pb.getPredictedBox(alex, 1f);
        assertEquals(alex.x + 2.0 - 0.3, box.field_1323, 1e-6);
        assertEquals(alex.y, box.field_1322, 1e-6);
        assertNull(pb.getPredictedBox(p, 1f), "not yourself");
        alex.method_18800(0, 0, 0);
        toggle("PredictionBox");
    }

    @Test
    void renderFeaturesTurnsBobbingOffAndBack() {
        assertTrue(mc.field_1690.method_42448().method_41753());
        RenderFeatures rf = toggle("RenderFeatures");
        rf.getSetting("bobbing").value = 0;
        rf.getSetting("dynfov").value = 0;
        Start.tick(1);
        assertFalse(mc.field_1690.method_42448().method_41753());
        assertTrue(Hooks.headReturnable(p, "getFovMultiplier", true, 1f).isCancelled(), "dynamic FOV held at 1");
        toggle("RenderFeatures");
        assertTrue(mc.field_1690.method_42448().method_41753(), "restored");
        rf.getSetting("bobbing").value = 1;
        rf.getSetting("dynfov").value = 1;
    }

    @Test
    void stretchScalesProjection() {
        float off = mc.field_1773.method_22973(70f).m00();
        toggle("Stretch");
        float on = mc.field_1773.method_22973(70f).m00();
        toggle("Stretch");
        var w = mc.method_22683();
        float expected = ((float) w.method_4489() / w.method_4506()) / (4f / 3f);
        assertEquals(off * expected, on, 1e-4);
        assertEquals(off, mc.field_1773.method_22973(70f).m00());
    }

    @Test
    void totemAnimationAgesTotems() {
        class_1542 totem = new class_1542(mc.field_1687, new class_1799(class_1802.field_8288));
        class_1542 other = new class_1542(mc.field_1687, new class_1799(class_1802.field_8634));
        mc.field_1687.entities.add(totem);
        mc.field_1687.entities.add(other);
        TotemAnimation t = toggle("TotemAnimation");
        t.getSetting("speed").value = 3;
        int a = totem.field_6012, b = other.field_6012;
        Start.tick(1);
        toggle("TotemAnimation");
        assertEquals(3, totem.field_6012 - a - (other.field_6012 - b));
        mc.field_1687.entities.remove(totem);
        mc.field_1687.entities.remove(other);
    }

    @Test
    void trailsFollowMovingPlayers() {
        Trails t = toggle("Trails");
        t.getSetting("delay").value = 1;
        alex.method_5814(alex.x + 1, alex.y, alex.z);
        alex.lastX = alex.x - 1;
        Start.tick(1);
        toggle("Trails");
        List<String> particles = Record.of("particle");
        assertEquals(1, particles.size(), particles.toString());
        assertTrue(particles.get(0).contains(alex.x + ", " + (alex.y + 0.3f)), particles.toString());
        alex.method_5814(alex.x - 1, alex.y, alex.z);
    }

    @Test
    void trajectoriesFindTheAimTarget() {
        p.method_31548().method_5447(p.method_31548().selectedSlot, new class_1799(class_1802.field_8634));
        p.yaw = 0;
        p.pitch = 0;
        Trajectories t = toggle("Trajectories");
        CalridorClient.getInstance().getModuleManager().onRender3D(new RenderContext3D(mc.field_1773.method_19418(), 1f));
        assertSame(alex, t.getAimTarget());
        toggle("Trajectories");
        assertNull(t.getAimTarget());
        p.method_31548().method_5447(p.method_31548().selectedSlot, class_1799.field_8037);
    }

    @Test
    void viewModelMovesAndScalesTheItem() {
        p.method_31548().method_5447(p.method_31548().selectedSlot, new class_1799(class_1802.field_8281));
        ViewModel vm = toggle("ViewModel");
        vm.getSetting("posx").value = 0.5;
        vm.getSetting("scale").value = 1.5;
        Rec m = new Rec();
        HELD.method_22976(1f, m, null, p, 0);
        toggle("ViewModel");
        assertTrue(m.ops.contains("t 0.5 0.0 0.0"), m.ops.toString());
        assertTrue(m.ops.contains("s 1.5"), m.ops.toString());
        p.method_31548().method_5447(p.method_31548().selectedSlot, class_1799.field_8037);
    }
}
