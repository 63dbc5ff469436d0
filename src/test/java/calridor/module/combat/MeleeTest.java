package calridor.module.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1893;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_742;
import net.minecraft.class_7924;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

import calridor.CalridorClient;
import calridor.detect.ScanManager;
import calridor.module.Module;
import standin.Record;
import standin.Start;

/**
 * Hitting jobs, each module enabled through the ModuleManager with Alex under the crosshair:
 * TriggerBot, AutoClicker, Criticals, Displace, Piercing, Reach,
 * SwapAssist, AutoShieldBreaker, Distortion, MaceAssist, AutoMace, Angel.
 */
class MeleeTest {
    @TempDir
    static Path game;
    static class_310 mc;
    static class_742 alex, sam;

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(game.toFile(), "Tester");
        for (var e : mc.field_1687.method_18112()) {
            if ("Alex".equals(e.name)) alex = (class_742) e;
            if ("Sam".equals(e.name)) sam = (class_742) e;
        }
        Start.tick(2);
    }

    static Module on(String name) {
        Module m = CalridorClient.getInstance().getModuleManager().getModule(name);
        m.setEnabled(true);
        return m;
    }

    @BeforeEach
    void aimAtAlex() {
        mc.field_1724.method_36456(0f);
        mc.field_1724.onGround = true;
        mc.field_1724.method_18800(0, 0, 0);
        mc.field_1724.method_31548().method_61496(0);
        for (int i = 0; i < 9; i++) mc.field_1724.method_31548().method_5447(i, class_1799.field_8037);
        mc.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_8802));
        mc.field_1765 = new class_3966(alex);
        Record.lines.clear();
    }

    @AfterEach
    void off() {
        for (Module m : CalridorClient.getInstance().getModuleManager().getModules())
            if (m.category == calridor.module.Category.COMBAT) m.setEnabled(false);
        mc.field_1690.field_1886.method_23481(false);
        alex.usingItem = false;
        alex.method_31548().method_5447(0, class_1799.field_8037);
        alex.method_5814(0.5, 64, 3.5);
        sam.method_5814(1.5, 64, 4.5);
        alex.health = sam.health = mc.field_1724.health = 20f;
        mc.field_1724.field_6017 = 0;
    }

    static List<String> attacks(String who) {
        return Record.of("attack").stream().filter(l -> l.contains(who)).toList();
    }

    /** Alex raises a shield toward the player. */
    static void alexShields() {
        alex.method_36456(180f);
        alex.activeHand = net.minecraft.class_1268.field_5808;
        alex.method_31548().method_5447(0, new class_1799(class_1802.field_8255));
        alex.usingItem = true;
    }

    @Test
    void triggerBotAttacksWhatTheCrosshairIsOn() {
        on("TriggerBot");
        Start.tick(10);
        assertTrue(!attacks("Alex").isEmpty(), Record.lines.toString());
    }

    @Test
    void autoClickerClicksWhileTheAttackKeyIsHeldAtItsRate() {
        Module ac = on("AutoClicker");
        ac.getSetting("mincps").value = ac.getSetting("maxcps").value = 12;
        Start.tick(5);
        assertTrue(attacks("Alex").isEmpty(), "no clicks without the key");
        mc.field_1690.field_1886.method_23481(true);
        Start.tick(40);
        int clicks = attacks("Alex").size();
        assertTrue(clicks >= 16 && clicks <= 30, "about 24 clicks in two seconds at 12 CPS: " + clicks);
    }

    @Test
    void criticalsSendsTwoRaisedPositionsOnAHit() {
        on("Criticals");
        mc.field_1724.method_18800(0, -0.0784, 0); // standing: what gravity leaves on the ground
        mc.method_1536();
        List<String> ys = Record.of("packet").stream().filter(l -> l.startsWith("class_2829")).toList();
        assertTrue(ys.size() >= 2 && ys.get(0).contains("y=64.2") && ys.get(1).contains("y=64.1"), ys.toString());
        assertTrue(!attacks("Alex").isEmpty());
    }

    @Test
    void displaceSidestepsAcrossTheLineToTheTarget() {
        on("Displace");
        mc.method_1536();
        var v = mc.field_1724.method_18798();
        assertEquals(0.2, Math.abs(v.field_1352), 1e-6, "sideways (X) push: " + v);
        assertEquals(0.0, v.field_1350, 1e-6);
        mc.method_1536();
        assertEquals(0.0, mc.field_1724.method_18798().field_1352, 1e-6, "the next hit steps back the other way");
    }

    @Test
    void piercingRetargetsTheCrosshairToTheEntityBehind() {
        Module p = on("Piercing");
        p.getSetting("sort").value = 1; // lowest health
        sam.method_5814(0.5, 64, 5.5);
        sam.health = 5f;
        mc.field_1690.field_1886.method_23481(true);
        Start.tick(1); // the tick of the press, the one the game attacks on
        assertSame(sam, ((class_3966) mc.field_1765).method_17782());
    }

    @Test
    void reachWidensTheEntityInteractionRange() {
        Module r = on("Reach");
        r.getSetting("min").value = r.getSetting("max").value = 4.5;
        r.getSetting("onlysprint").value = 0;
        assertEquals(4.5, mc.field_1724.method_55754(), 1e-9);
        assertEquals(5.5, mc.field_1724.method_55755(), 1e-9);
        r.getSetting("onlysprint").value = 1;
        assertEquals(3.0, mc.field_1724.method_55754(), 1e-9, "not sprinting: vanilla reach");
    }

    @Test
    void swapAssistSwapsToTheSpearOnAnAirSwingAndBack() {
        on("SwapAssist").getSetting("activate").value = 0; // Air Swing
        mc.field_1724.method_31548().method_5447(4, new class_1799(class_1802.field_63384));
        mc.field_1724.onGround = false;
        mc.field_1690.field_1886.method_23481(true);
        Start.tick(5);
        List<String> slots = Record.of("packet").stream().filter(l -> l.startsWith("class_2868")).toList();
        assertEquals(2, slots.size(), slots.toString());
        assertTrue(slots.get(0).contains("slot=4") && slots.get(1).contains("slot=0"), slots.toString());
    }

    @Test
    void autoShieldBreakerHitsAShieldingTargetWithTheAxe() {
        mc.field_1724.method_31548().method_5447(2, new class_1799(new class_1743()));
        alexShields();
        on("AutoShieldBreaker");
        Start.tick(3);
        assertTrue(!attacks("Alex").isEmpty(), Record.lines.toString());
        List<String> slots = Record.of("packet").stream().filter(l -> l.startsWith("class_2868")).toList();
        assertTrue(slots.size() >= 2 && slots.get(0).contains("slot=2") && slots.get(1).contains("slot=0"), slots.toString());
    }

    @Test
    void distortionSwitchesToTheAxeAndDisablesTheShield() {
        mc.field_1724.method_31548().method_5447(2, new class_1799(new class_1743()));
        alexShields();
        Module d = on("Distortion");
        d.getSetting("disablechance").value = 100;
        d.getSetting("autoshield").value = 0;
        Start.tick(8);
        assertTrue(!attacks("Alex").isEmpty(), Record.lines.toString());
    }

    @Test
    void maceAssistSwapsToTheMaceOnAHit() {
        var reg = mc.field_1687.method_30349().method_30530(class_7924.field_41265);
        class_1799 mace = new class_1799(class_1802.field_49814);
        mace.components.put(class_9334.field_49633, new class_9304(Map.of(reg.method_46747(class_1893.field_50158), 1)));
        mc.field_1724.method_31548().method_5447(3, mace);
        on("MaceAssist");
        mc.method_1536();
        assertEquals(3, mc.field_1724.method_31548().method_67532());
        Start.tick(5);
        assertNotEquals(3, mc.field_1724.method_31548().method_67532(), "swapped back");
    }

    @Test
    void maceAssistTakesTheDensityMaceForAHitAfterAThreeBlockFall() {
        var reg = mc.field_1687.method_30349().method_30530(class_7924.field_41265); // as the world holds it
        for (var k : List.of(class_1893.field_50158, class_1893.field_50157)) {
            class_1799 mace = new class_1799(class_1802.field_49814);
            mace.components.put(class_9334.field_49633, new class_9304(Map.of(reg.method_46747(k), 1)));
            mc.field_1724.method_31548().method_5447(k == class_1893.field_50158 ? 3 : 4, mace);
        }
        mc.field_1724.onGround = false;
        mc.field_1724.field_6017 = 3;
        on("MaceAssist");
        mc.method_1536();
        assertEquals(4, mc.field_1724.method_31548().method_67532(), "the density mace");
        assertEquals(1, attacks("Alex").size(), Record.lines.toString());
    }

    @Test
    void autoMaceHitsTheTargetWithAChargedMaceOnceFallenPastTheThreshold() {
        mc.field_1724.lastAttackedTicks = 10; // charged
        on("AutoMace");
        Start.tick(2);
        assertTrue(attacks("Alex").isEmpty(), "no mace in hand: no hit");
        mc.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_49814));
        Start.tick(1);
        assertTrue(attacks("Alex").isEmpty(), "standing: no smash, no hit");
        mc.field_1724.onGround = false;
        mc.field_1724.field_6017 = 2;
        Start.tick(1);
        assertTrue(!attacks("Alex").isEmpty(), Record.lines.toString());
    }

    @Test
    void autoMaceSwapsToTheMaceForTheHitAndBack() {
        mc.field_1724.lastAttackedTicks = 10;
        mc.field_1724.onGround = false;
        mc.field_1724.field_6017 = 2;
        mc.field_1724.method_31548().method_5447(3, new class_1799(class_1802.field_49814));
        on("AutoMace").getSetting("maceswap").value = 1;
        try {
            Start.tick(1);
            assertEquals(1, attacks("Alex").size(), Record.lines.toString());
            mc.field_1724.onGround = true; // landed: no further smash
            mc.field_1724.field_6017 = 0;
            Start.tick(3);
            assertEquals(0, mc.field_1724.method_31548().method_67532(), "swapped back");
        } finally {
            CalridorClient.getInstance().getModuleManager().getModule("AutoMace").getSetting("maceswap").value = 0;
        }
    }

    @Test
    void angelBoostsReachWhileLosingAndDisablesCombatModulesOnATeleport() {
        Module reach = on("Reach");
        reach.getSetting("min").value = reach.getSetting("max").value = 3.5;
        reach.getSetting("onlysprint").value = 0;
        on("Angel");
        Start.tick(1);
        assertEquals(3.5, mc.field_1724.method_55754(), 1e-9);
        mc.field_1724.health = 5f;
        Start.tick(1);
        assertEquals(3.55, mc.field_1724.method_55754(), 1e-9, "losing by more than 2 hp: +0.05");
        CalridorClient.getInstance().getModuleManager().getModule("Angel").setEnabled(false);
        assertEquals(3.5, mc.field_1724.method_55754(), 1e-9, "no boost once Angel is off");
        on("Angel");
        Module aura = on("KillAura");
        mc.field_1724.method_5814(20.5, 64, 0.5);
        try {
            Start.tick(1);
            assertTrue(!aura.isEnabled(), "off after the teleport");
            assertTrue(reach.isEnabled(), "Reach is not on the list");
        } finally {
            mc.field_1724.method_5814(0.5, 64, 0.5);
        }
    }

    @Test
    void angelsForceGhostLetsGoOnceACheatDetectorFlagClears() {
        var mm = CalridorClient.getInstance().getModuleManager();
        Module angel = mm.getModule("Angel"), ghost = mm.getModule("GhostMode"), cd = mm.getModule("CheatDetector");
        Module reach = on("Reach");
        angel.getSetting("forceghost").value = 1;
        on("Angel");
        assertTrue(reach.isForceDisabled(), "Force Ghost locks Reach off");
        Start.chat(".config save Ghosted");
        Start.chat(".config load Ghosted"); // a load lifts the locks, so CheatDetector can be turned on
        cd.setEnabled(true);
        ScanManager.get().start(alex);
        try {
            ScanManager.get().byName("Alex").addVl("tb.reach", 50);
            Start.tick(1);
            assertTrue(ghost.isEnabled(), "a flag turns GhostMode on");
            ScanManager.get().byName("Alex").resetVl();
            Start.tick(1);
            assertTrue(!ghost.isEnabled() && reach.isEnabled() && !reach.isForceDisabled(), "the cleared flag gives Reach back");
        } finally {
            ScanManager.get().stopAll();
            angel.getSetting("forceghost").value = 0;
            cd.setEnabled(false);
            ghost.setEnabled(false);
        }
    }
}
