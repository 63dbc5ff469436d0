package calridor.module.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1511;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2684;
import net.minecraft.class_2743;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_6880;
import net.minecraft.class_742;
import net.minecraft.class_9334;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Module;
import standin.Record;
import standin.Start;

/**
 * Crystal, block and packet jobs: CrystalAura, AutoCrystal, CrystalOptimizer,
 * BasePlace, AutoWeb, AutoPot, Backtrack.
 */
class CrystalTest {
    @TempDir
    static Path game;
    static class_310 mc;
    static class_742 alex;

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(game.toFile(), "Tester");
        for (var e : mc.field_1687.method_18112()) if ("Alex".equals(e.name)) alex = (class_742) e;
        Start.tick(2);
    }

    static Module on(String name) {
        Module m = CalridorClient.getInstance().getModuleManager().getModule(name);
        m.setEnabled(true);
        return m;
    }

    @BeforeEach
    void fresh() {
        mc.field_1724.method_36456(0f);
        mc.field_1724.method_36457(0f);
        mc.field_1724.onGround = true;
        mc.field_1724.method_31548().method_61496(0);
        for (int i = 0; i < 9; i++) mc.field_1724.method_31548().method_5447(i, class_1799.field_8037);
        mc.field_1765 = null;
        Record.lines.clear();
    }

    @AfterEach
    void off() {
        for (Module m : CalridorClient.getInstance().getModuleManager().getModules())
            if (m.category == Category.COMBAT) m.setEnabled(false);
        mc.field_1687.entities.removeIf(e -> e instanceof class_1511);
        mc.field_1724.health = 20f;
    }

    static class_1511 crystalAt(double x, double y, double z) {
        class_1511 c = new class_1511(mc.field_1687);
        c.method_5814(x, y, z);
        mc.field_1687.entities.add(c);
        return c;
    }

    static List<String> interacts() { return Record.of("interact"); }

    @Test
    void crystalAuraScalesOwnKnockbackOnlyWhileOn() {
        int me = mc.field_1724.method_5628();
        mc.method_1562().connection.receive(new class_2743(me, 8000, 4000, -8000));
        assertTrue(Record.of("packet").contains("<- class_2743 id=" + me + " v=8000,4000,-8000"), "off: unchanged");
        on("CrystalAura").getSetting("velocity").value = 0.5;
        mc.method_1562().connection.receive(new class_2743(me, 8000, 4000, -8000));
        assertTrue(Record.of("packet").contains("<- class_2743 id=" + me + " v=4000,2000,-4000"), Record.lines.toString());
        mc.method_1562().connection.receive(new class_2743(alex.method_5628(), 8000, 4000, -8000));
        assertTrue(Record.of("packet").contains("<- class_2743 id=" + alex.method_5628() + " v=8000,4000,-8000"),
                "another entity's knockback is left alone");
        CrystalAura.getInstance().getSetting("velocity").value = 0;
        Record.lines.clear();
        mc.method_1562().connection.receive(new class_2743(me, 8000, 4000, -8000));
        assertTrue(Record.of("packet").stream().noneMatch(l -> l.startsWith("<- class_2743")), "0 drops it");
    }

    @Test
    void crystalAuraPlacesACrystalByTheTargetThenBreaksIt() {
        mc.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_8301));
        on("CrystalAura");
        Start.tick(1);
        assertEquals(1, interacts().size(), Record.lines.toString());
        assertTrue(interacts().get(0).startsWith("block field_5808"), interacts().toString());
        assertEquals(0f, mc.field_1724.method_36454(), 0.01f, "the view is given back");
        class_1511 c = crystalAt(-1.5, 64, 4.5);
        Start.tick(5);
        assertTrue(Record.of("attack").stream().anyMatch(l -> l.contains("class_1511")), Record.lines.toString());
        assertTrue(c.method_5805());
    }

    @Test
    void autoCrystalPlacesOnTheObsidianUnderTheCrosshairAndBreaksCrystalsInReach() {
        mc.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_8301));
        on("AutoCrystal");
        class_2338 base = new class_2338(0, 63, 2);
        mc.field_1765 = new class_3965(new class_243(0.5, 64, 2.5), class_2350.field_11036, base, false);
        Start.tick(1);
        assertEquals(1, interacts().size(), Record.lines.toString());
        crystalAt(0.5, 64, 2.5);
        Start.tick(3);
        assertTrue(Record.of("attack").stream().anyMatch(l -> l.contains("class_1511")), Record.lines.toString());
        mc.field_1687.entities.removeIf(e -> e instanceof class_1511);
        mc.field_1687.method_8501(base, net.minecraft.class_2246.field_10030.method_9564());
        Record.lines.clear();
        Start.tick(3);
        assertTrue(interacts().isEmpty(), "no crystal on other blocks");
        mc.field_1687.method_8501(base, net.minecraft.class_2246.field_10540.method_9564());
    }

    @Test
    void crystalOptimizerRemovesAHitCrystalAtOnce() {
        on("CrystalOptimizer");
        class_1511 c = crystalAt(0.5, 64, 2.5);
        mc.field_1761.method_2918(mc.field_1724, c);
        assertFalse(c.method_5805());
    }

    @Test
    void autoWebWebsTheTargetOnAHit() {
        mc.field_1724.method_31548().method_5447(5, new class_1799(class_1802.field_8786));
        Module w = on("AutoWeb");
        w.getSetting("mode").value = 1; // Target, on attack
        mc.field_1761.method_2918(mc.field_1724, alex);
        assertEquals(1, interacts().size(), Record.lines.toString());
        assertTrue(interacts().get(0).contains("x=0, y=63, z=3"), interacts().toString());
        assertEquals(0, mc.field_1724.method_31548().method_67532(), "switched back");
    }

    @Test
    void autoPotThrowsAHealingPotionWhenLow() {
        var heal = new class_6880.class_6883<>(new class_1291("instant_health", true, true));
        class_1799 pot = new class_1799(class_1802.field_8436);
        pot.components.put(class_9334.field_49651, new class_1844(Optional.empty(), List.of(new class_1293(heal, 1, 1))));
        mc.field_1724.method_31548().method_5447(4, pot);
        Module p = on("AutoPot");
        p.getSetting("throwdelay").value = 0;
        Start.tick(10);
        assertTrue(interacts().isEmpty(), "full health: nothing thrown");
        mc.field_1724.health = 10f;
        Start.tick(15);
        assertTrue(interacts().stream().anyMatch(l -> l.startsWith("item")), Record.lines.toString());
    }

    @Test
    void backtrackHoldsTheTargetsMovesForItsDelay() throws Exception {
        Module b = on("Backtrack");
        b.getSetting("delaymin").value = b.getSetting("delaymax").value = 150;
        Start.tick(2);
        mc.method_1562().connection.receive(new class_2684(alex.method_5628(), (short) 0, (short) 0, (short) 400, true));
        Start.tick(1);
        assertTrue(Record.of("packet").stream().noneMatch(l -> l.startsWith("<- class_2684")), "held");
        Thread.sleep(200);
        Start.tick(1);
        assertTrue(Record.of("packet").stream().anyMatch(l -> l.startsWith("<- class_2684")), Record.lines.toString());
    }

    @Test
    void basePlacePutsObsidianByTheTargetWhileUseIsHeld() {
        mc.field_1724.method_31548().method_5447(3, new class_1799(class_1802.field_8281));
        Module b = on("BasePlace");
        b.getSetting("aimrequired").value = 0;
        Start.tick(5);
        assertTrue(interacts().isEmpty(), "nothing without the use key");
        mc.field_1690.field_1904.method_23481(true);
        try {
            for (int i = 0; i < 30 && interacts().isEmpty(); i++) Start.tick(1);
        } finally {
            mc.field_1690.field_1904.method_23481(false);
        }
        assertEquals(1, interacts().size(), Record.lines.toString());
        assertTrue(interacts().get(0).contains("y=63") && interacts().get(0).contains("field_11036"), interacts().toString());
        assertEquals(0, mc.field_1724.method_31548().method_67532(), "switched back");
    }
}
