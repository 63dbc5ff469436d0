package calridor.module.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_2596;
import net.minecraft.class_2828;
import net.minecraft.class_310;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Module;
import standin.Record;
import standin.Start;

/** Rotation jobs: AimAssist's three modes and silent rotation, KillAura, SilentAura. */
class AimAssistTest {
    @TempDir
    static Path game;
    static class_310 mc;
    static Probe probe;

    /** Notes the player's rotation as each movement packet goes out. */
    static final class Probe extends Module {
        Float yaw;
        Probe() { super("Probe", "", Category.MISC); }
        @Override
        public boolean onPacketSend(class_2596<?> p) {
            if (p instanceof class_2828) yaw = mc.field_1724.method_36454();
            return false;
        }
    }

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(game.toFile(), "Tester");
        Start.tick(2);
        (probe = new Probe()).setEnabled(true);
    }

    static Module mod(String name) { return CalridorClient.getInstance().getModuleManager().getModule(name); }

    static AimAssist aim(double mode) {
        AimAssist aa = (AimAssist) mod("AimAssist");
        aa.getSetting("mode").value = mode;
        aa.setEnabled(true);
        return aa;
    }

    @BeforeEach
    void look() {
        mc.field_1724.method_36456(30f);
        mc.field_1724.method_36457(0f);
        probe.yaw = null;
        Record.lines.clear();
    }

    @AfterEach
    void off() {
        for (String m : new String[]{"AimAssist", "KillAura", "SilentAura"}) mod(m).setEnabled(false);
    }

    /** The player's yaw; Alex, straight ahead on +Z, is at yaw 0. */
    static float yaw() { return mc.field_1724.method_36454(); }

    @Test
    void normalModePullsPartWayTowardTheTarget() {
        assertTrue(aim(0).isNormalMode());
        Start.tick(1);
        assertTrue(yaw() < 30f && yaw() > 20f, "one frame moves a share of the way: " + yaw());
        assertTrue(mc.field_1724.method_36455() > 0f, "pitch down to the target's centre");
        AimAssist aa = (AimAssist) mod("AimAssist");
        aa.getSetting("speed").value = 10; // "10 = instant snap"
        try {
            Start.tick(1);
            assertEquals(0f, yaw(), 1f);
        } finally {
            aa.getSetting("speed").value = 5;
        }
    }

    @Test
    void lockModeSnapsOntoTheTarget() {
        assertTrue(aim(1).isLockMode());
        Start.tick(1);
        assertEquals(0f, yaw(), 1f);
    }

    @Test
    void magneticModeHoldsBackMouseMovementOffTheTargetOnly() {
        assertTrue(aim(2).isMagneticMode());
        mc.field_1724.method_36456(0f);
        mc.field_1729.cursorDeltaX = 100; // 15 degrees away from the target this frame
        Start.tick(1);
        assertEquals(7.5f, yaw(), 0.5f, "half of the movement off the target is kept");
        mc.field_1724.method_36456(30f);
        mc.field_1729.cursorDeltaX = -40; // 6 degrees toward it
        Start.tick(1);
        assertEquals(24f, yaw(), 0.5f, "movement toward the target is kept whole");
    }

    @Test
    void silentRotationGoesOnTheMovementPacketOnly() {
        AimAssist aa = aim(0);
        aa.getSetting("fov").value = 5; // no frame aim: the silent rotation alone
        alex().method_5814(-2.5, 64, 0.5); // yaw 90 from the player
        try {
            aa.snapTo(alex().method_5829().method_1005(), true, 10f);
            assertTrue(aa.isSilentRotating());
            Start.tick(1);
            assertNotNull(probe.yaw);
            assertEquals(90f, probe.yaw, 1f, "the movement packet faces the point");
            assertEquals(30f, yaw(), 0.01f, "the view is given back");
        } finally {
            alex().method_5814(0.5, 64, 3.5);
            aa.getSetting("fov").value = 60;
        }
    }

    static net.minecraft.class_1297 alex() {
        for (var e : mc.field_1687.method_18112()) if ("Alex".equals(e.name)) return e;
        throw new AssertionError("no Alex");
    }

    @Test
    void killAuraTurnsOnThePacketAndAttacksTheTarget() {
        KillAura ka = (KillAura) mod("KillAura");
        ka.setEnabled(true);
        Start.tick(1);
        assertTrue(ka.hasTarget());
        assertEquals(0f, ka.getTargetRotation()[0], 1f);
        assertEquals(0f, probe.yaw, 1f, "the movement packet faces Alex");
        assertEquals(30f, yaw(), 0.01f, "the view is given back");
        assertTrue(Record.of("attack").stream().anyMatch(l -> l.contains("Alex")), Record.lines.toString());
    }

    @Test
    void silentAuraTurnsThePlayerTowardTheTarget() {
        mod("SilentAura").setEnabled(true);
        assertTrue(SilentAura.isFreeLooking());
        Start.tick(1);
        assertTrue(yaw() < 30f && yaw() > 0f, "a share of the way each frame: " + yaw());
        for (int i = 0; i < 30; i++) Start.tick(1);
        assertEquals(0f, yaw(), 1f);
    }
}
