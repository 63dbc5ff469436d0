package calridor.module.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.util.NoSlowPacer;
import standin.Record;
import standin.Start;

/**
 * The movement modules, through the mod's own path on the host stand-in. The keyboard
 * input, player tick, jump cooldown and entity slow-down handlers cast {@code this} to the game
 * class and can't run on the stand-in, so SnapTap, Sprint, JumpFix and the web bypass are fed from
 * the calls those handlers make.
 */
class NewMovementTest {
    static final int KEY = 86; // V
    @TempDir
    static Path dir;
    static class_310 mc;
    static class_746 p;

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(dir.toFile(), "Steve");
        p = mc.field_1724;
    }

    @BeforeEach
    void reset() {
        p.method_5814(0.5, 64, 0.5);
        p.onGround = true;
        p.method_18800(0, 0, 0);
        p.yaw = 0;
        for (var k : new net.minecraft.class_304[]{mc.field_1690.field_1894, mc.field_1690.field_1881,
                mc.field_1690.field_1903, mc.field_1690.field_1832}) k.method_23481(false);
        Record.lines.clear();
    }

    /** The module named, toggled by its key as the player does. */
    static <T extends Module> T toggle(String name) {
        @SuppressWarnings("unchecked")
        T m = (T) CalridorClient.getInstance().getModuleManager().getModule(name);
        m.setKeyBind(KEY);
        Start.key(KEY);
        m.setKeyBind(0);
        return m;
    }

    static List<String> moves() {
        return Record.of("packet").stream().filter(s -> s.startsWith("class_2829")).toList();
    }

    @Test
    void fakeLagHoldsThenReplaysInOrder() {
        FakeLag fl = toggle("FakeLag");
        fl.getSetting("delay").value = 1000;
        for (int x = 1; x <= 3; x++) {
            p.method_5814(x, 64, 0.5);
            Start.tick(1);
        }
        assertTrue(moves().isEmpty(), "held while on");
        fl.getSetting("delay").value = 0;
        p.method_5814(4, 64, 0.5);
        Start.tick(1); // the held three are due; this tick's own packet is held again
        assertEquals(3, moves().size());
        toggle("FakeLag");
        List<String> out = moves();
        assertEquals(4, out.size());
        for (int i = 0; i < 4; i++) assertTrue(out.get(i).contains("x=" + (i + 1) + ".0"), out.toString());
        Start.tick(1);
        assertEquals(5, moves().size(), "off: sent at once");
    }

    @Test
    void snapTapLastPressedWins() {
        SnapTap st = toggle("SnapTap");
        SnapTap.InputState s = input(st, true, false, false, false);
        assertTrue(s.forward);
        s = input(st, true, true, false, false);
        assertFalse(s.forward);
        assertTrue(s.back);
        input(st, false, true, false, false);
        s = input(st, true, true, false, false);
        assertTrue(s.forward);
        assertFalse(s.back);
        s = input(st, false, false, true, false);
        s = input(st, false, false, true, true);
        assertFalse(s.left);
        assertTrue(s.right);
        toggle("SnapTap");
    }

    static SnapTap.InputState input(SnapTap st, boolean f, boolean b, boolean l, boolean r) {
        SnapTap.InputState s = new SnapTap.InputState(f, b, l, r);
        st.processInput(s);
        return s;
    }

    @Test
    void noSlowItemUseThroughPlayerHooks() {
        p.sneaking = true;
        assertTrue(p.method_20623());
        NoSlow ns = toggle("NoSlow");
        assertFalse(p.method_20623());
        assertEquals(1.0f, p.method_67660());
        toggle("NoSlow");
        assertTrue(p.method_20623());
        p.sneaking = false;
    }

    @Test
    void noSlowWebBypassFollowsPacer() {
        NoSlow ns = toggle("NoSlow");
        ns.getSetting("mode").value = 2; // Budget
        ns.getSetting("burst").value = 2;
        ns.getSetting("recharge").value = 100;
        ns.getSetting("strength").value = 0.5;
        NoSlowPacer ref = new NoSlowPacer();
        ref.configure(NoSlowPacer.Mode.BUDGET, 2, 100, 0.5f);
        List<Float> got = new ArrayList<>(), want = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            ns.noteWebSlow();
            ns.noteWebSlow(); // counted once a tick
            got.add(ns.consumeWebBypass());
            ref.advance(true);
            want.add(ref.consume());
            Start.tick(1);
        }
        assertEquals(want, got);
        assertEquals(List.of(0f, 0.5f, 0f, 0.5f, 0f, 0f, 0f, 0f), got);
        assertEquals(0f, ns.getNoSlowBarProgress());
        ns.getSetting("mode").value = 0;
        toggle("NoSlow");
    }

    @Test
    void sprintOnlyWithForwardHeld() {
        Sprint sp = toggle("Sprint");
        assertFalse(sp.shouldSprint(mc.field_1690.field_1894.method_1434()));
        mc.field_1690.field_1894.method_23481(true);
        assertTrue(sp.shouldSprint(mc.field_1690.field_1894.method_1434()));
        toggle("Sprint");
        assertFalse(sp.shouldSprint(true));
    }

    @Test
    void freeLookHoldModeEndsOnRelease() {
        FreeLook fl = (FreeLook) CalridorClient.getInstance().getModuleManager().getModule("FreeLook");
        fl.setKeyBind(KEY);
        long window = mc.method_22683().method_4490();
        mc.field_1774.method_1466(window, 1, new class_11908(KEY, 0, 0));
        assertTrue(FreeLook.isActive(), "press enables");
        mc.field_1774.method_1466(window, 0, new class_11908(KEY, 0, 0));
        assertTrue(FreeLook.isActive(), "release alone does not toggle");
        Start.tick(1);
        assertFalse(FreeLook.isActive(), "key no longer held");

        fl.getSetting("hold").value = 0; // toggle mode: the release toggles and it stays on
        Start.key(KEY);
        Start.tick(2);
        assertTrue(FreeLook.isActive());
        Start.key(KEY);
        assertFalse(FreeLook.isActive());
        fl.getSetting("hold").value = 1;
        fl.setKeyBind(0);
    }

    @Test
    void flyFliesAndStops() {
        Fly fly = toggle("Fly");
        mc.field_1690.field_1903.method_23481(true);
        mc.field_1690.field_1894.method_23481(true);
        p.field_6017 = 3;
        Start.tick(1);
        assertEquals(0.4, p.method_18798().field_1351, 1e-9);
        assertEquals(0.5, p.method_18798().field_1350, 1e-9);
        assertEquals(0.0, p.method_18798().field_1352, 1e-9);
        assertEquals(0.0, p.field_6017);
        toggle("Fly");
        assertEquals(0.0, p.method_18798().method_1033(), 1e-9);
    }

    @Test
    void fastBridgeSneaksAndPlacesAtEdge() {
        FastBridge fb = toggle("FastBridge");
        p.method_31548().method_5447(p.method_31548().selectedSlot, new class_1799(class_1802.field_8281));
        mc.field_1690.field_1881.method_23481(true);
        p.method_5814(0.5, 64, -3.5); // past the floor's edge
        Start.tick(1);
        assertTrue(mc.field_1690.field_1832.method_1434(), "sneaks at the edge");
        assertTrue(Record.of("interact").stream().anyMatch(s -> s.contains("block") && s.contains("y=63, z=-4")),
                Record.lines.toString());
        p.method_5814(0.5, 64, 0.5);
        Start.tick(1);
        assertFalse(mc.field_1690.field_1832.method_1434(), "lets go on a block");
        toggle("FastBridge");
        p.method_31548().method_5447(p.method_31548().selectedSlot, class_1799.field_8037);
    }

    @Test
    void jumpFixFlagFollowsItsKey() {
        JumpFix jf = toggle("JumpFix");
        assertTrue(jf.isEnabled());
        toggle("JumpFix");
        assertFalse(jf.isEnabled());
    }
}
