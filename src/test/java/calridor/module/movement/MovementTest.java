package calridor.module.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_10255;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_5134;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.module.Module;
import standin.Record;
import standin.Start;

/**
 * The movement modules of the first commit, through the mod's own path on the host stand-in. The
 * player-tick and boat handlers cast {@code this} to the game class and can't run on the stand-in,
 * so Velocity and BoatFly are fed from the calls those handlers make. The stand-in player doesn't
 * fall by itself, so ClutchAssist's test moves it down tick by tick.
 */
class MovementTest {
    static final int KEY = 86; // V
    @TempDir
    static Path dir;
    static class_310 mc;
    static class_746 p;
    static class_1297 alex;

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(dir.toFile(), "Steve");
        p = mc.field_1724;
        alex = mc.field_1687.entities.stream().filter(e -> e.name.equals("Alex")).findFirst().orElseThrow();
    }

    @BeforeEach
    void reset() {
        p.method_5814(0.5, 64, 0.5);
        p.onGround = true;
        p.method_18800(0, 0, 0);
        p.yaw = 0;
        p.pitch = 0;
        p.field_6250 = 0;
        for (class_304 k : new class_304[]{mc.field_1690.field_1894, mc.field_1690.field_1881, mc.field_1690.field_1903,
                mc.field_1690.field_1832, mc.field_1690.field_1867}) k.method_23481(false);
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

    @Test
    void bhopJumpsThenStrafes() {
        toggle("Bhop");
        Start.tick(1);
        assertEquals(List.of("Steve"), Record.of("jump"));
        p.onGround = false;
        p.field_6250 = 1;
        Start.tick(1);
        toggle("Bhop");
        assertEquals(0.35, p.method_18798().field_1350, 1e-6);
        assertEquals(0.0, p.method_18798().field_1352, 1e-6);
    }

    @Test
    void boatFlyDrivesTheRiddenBoat() {
        class_10255 boat = new class_10255(mc.field_1687);
        BoatFly bf = toggle("BoatFly");
        assertFalse(bf.shouldFly(boat));
        p.vehicle = boat;
        mc.field_1690.field_1903.method_23481(true);
        mc.field_1690.field_1894.method_23481(true);
        bf.getSetting("glide").value = 0;
        assertTrue(bf.shouldFly(boat));
        bf.fly(boat);
        bf.animatePaddles(boat);
        toggle("BoatFly");
        p.vehicle = null;
        assertEquals(0.5, boat.method_18798().field_1350, 1e-6);
        assertEquals(0.3, boat.method_18798().field_1351, 1e-6);
        assertTrue(boat.leftPaddleMoving && boat.rightPaddleMoving);
    }

    @Test
    void diveThrowsPearlThenWindCharge() {
        p.method_31548().method_5447(2, new class_1799(class_1802.field_8634));
        p.method_31548().method_5447(3, new class_1799(class_1802.field_49098));
        p.method_31548().selectedSlot = 0;
        Dive dive = toggle("Dive");
        for (int i = 0; i < 10 && dive.isEnabled(); i++) Start.tick(1);
        assertFalse(dive.isEnabled(), "one-shot: turns itself off");
        assertEquals(2, Record.of("interact").stream().filter(s -> s.startsWith("item")).count(), Record.lines.toString());
        assertEquals(0, p.method_31548().selectedSlot, "switched back");
        assertEquals(0f, p.pitch, "aim restored");
        p.method_31548().method_5447(2, class_1799.field_8037);
        p.method_31548().method_5447(3, class_1799.field_8037);
    }

    @Test
    void clutchAssistUsesTheWaterBucketBeforeLandingFromY75() {
        p.method_31548().method_5447(4, new class_1799(class_1802.field_8705));
        toggle("ClutchAssist");
        double y = fallFromY75();
        int held = p.method_31548().selectedSlot;
        toggle("ClutchAssist");
        p.method_31548().method_5447(4, class_1799.field_8037);
        p.method_31548().selectedSlot = 0;
        assertEquals(List.of("item field_5808"), Record.of("interact"), Record.lines.toString());
        assertEquals(4, held, "the bucket in hand");
        assertTrue(y > 64, "before landing");
    }

    /** The stand-in has no gravity: the player falls from y 75 until the first use, or lands at 64. */
    static double fallFromY75() {
        p.onGround = false;
        double y = 75, vy = 0;
        while (y > 64 && Record.of("interact").isEmpty()) {
            vy = (vy - 0.08) * 0.98;
            y = Math.max(64, y + vy);
            p.method_5814(0.5, y, 0.5);
            p.method_18800(0, vy, 0);
            Start.tick(1);
        }
        return y;
    }

    @Test
    void clutchAssistsSilentSwapLeavesClientAndServerOnOneSlotWhenThePickupGivesUp() {
        p.method_31548().method_5447(4, new class_1799(class_1802.field_8705));
        ClutchAssist ca = toggle("ClutchAssist");
        ca.getSetting("silentswap").value = 2;
        try {
            fallFromY75();
            assertEquals(0, p.method_31548().selectedSlot, "the swap is packet-only");
            p.method_5814(0.5, 64, 0.5);
            p.onGround = true;
            p.method_18800(0, 0, 0);
            Start.tick(30); // no water shows up in the stand-in's world, so the pickup gives up
            List<String> slots = Record.of("packet").stream().filter(s -> s.startsWith("class_2868")).toList();
            assertEquals("class_2868 slot=" + p.method_31548().selectedSlot, slots.get(slots.size() - 1), slots.toString());
        } finally {
            ca.getSetting("silentswap").value = 1;
            toggle("ClutchAssist");
            p.method_31548().method_5447(4, class_1799.field_8037);
            p.method_31548().selectedSlot = 0;
        }
    }

    @Test
    void freeCamShowsPlayerAndPausesMovementPackets() {
        FreeCam fc = toggle("FreeCam");
        fc.getSetting("pause").value = 1;
        assertTrue(mc.field_1773.method_19418().method_19333(), "player shown");
        Start.tick(2);
        assertTrue(Record.of("packet").stream().noneMatch(s -> s.startsWith("class_2829")));
        fc.getSetting("pause").value = 0;
        toggle("FreeCam");
        assertFalse(mc.field_1773.method_19418().method_19333());
        Start.tick(1);
        assertTrue(Record.of("packet").stream().anyMatch(s -> s.startsWith("class_2829")));
    }

    @Test
    void stepRaisesStepHeight() {
        toggle("Step");
        Start.tick(1);
        assertEquals(1.5, p.method_45325(class_5134.field_47761), 1e-9);
        p.sneaking = true;
        Start.tick(1);
        assertEquals(0.6, p.method_45325(class_5134.field_47761), 1e-9);
        p.sneaking = false;
        Start.tick(1);
        toggle("Step");
        assertEquals(0.6, p.method_45325(class_5134.field_47761), 1e-9);
    }

    @Test
    void velocityJumpResetsOnAPlayerHit() {
        Velocity v = toggle("Velocity");
        v.getSetting("chance").value = 100;
        v.getSetting("anglecheck").value = 0;
        p.recentDamageSource = new class_1282(alex, alex);
        v.onHurt();
        assertEquals(List.of("Steve"), Record.of("jump"));
        p.recentDamageSource = new class_1282(null, null);
        v.onHurt();
        assertEquals(1, Record.of("jump").size(), "not a player hit");
        toggle("Velocity");
        p.recentDamageSource = null;
    }

    @Test
    void wTapReleasesForwardAfterAHit() throws Exception {
        WTap w = toggle("WTap");
        w.getSetting("chance").value = 100;
        w.getSetting("reactmin").value = 0;
        w.getSetting("reactmax").value = 0;
        w.getSetting("ticksmin").value = 1;
        w.getSetting("ticksmax").value = 1;
        w.getSetting("anglecheck").value = 0;
        mc.field_1690.field_1894.method_23481(true);
        mc.field_1761.method_2918(p, alex);
        Start.tick(1);
        assertFalse(mc.field_1690.field_1894.method_1434(), "forward let go");
        Thread.sleep(120);
        Start.tick(1);
        assertTrue(mc.field_1690.field_1867.method_1434(), "sprint pressed again");
        toggle("WTap");
    }
}
