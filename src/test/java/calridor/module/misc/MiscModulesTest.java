package calridor.module.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1707;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2304;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2720;
import net.minecraft.class_2824;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_479;
import net.minecraft.class_640;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.module.ModuleManager;
import standin.Record;
import standin.Start;

/** Misc modules: PvPStats, AutoTotem, InventoryManager, AdminReveal, AntiPack, AntiGUI,
 *  StreamerMode, MentionPing, AntiBot, TimeChanger, Performance, AutoShield,
 *  ChestStealer, AutoSelect, Focus, GhostMode, SpinBot, SelfDestruct (last). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MiscModulesTest {
    @TempDir
    static Path game;
    static class_310 mc;
    static ModuleManager mm;

    static Probe probe;

    /** Notes the player's yaw as each movement packet goes out. */
    static final class Probe extends Module {
        Float yaw;
        Probe() { super("Probe", "", calridor.module.Category.CLIENT); }
        @Override
        public boolean onPacketSend(net.minecraft.class_2596<?> p) {
            if (p instanceof net.minecraft.class_2828) yaw = mc.field_1724.method_36454();
            return false;
        }
    }

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(game.toFile(), "Tester");
        mm = CalridorClient.getInstance().getModuleManager();
        Start.tick(2);
        (probe = new Probe()).setEnabled(true);
    }

    static Module mod(String name) { return mm.getModule(name); }

    static void incoming(String line) { mc.field_1705.method_1743().method_1812(class_2561.method_43470(line)); }

    static class_1297 alex() {
        for (var e : mc.field_1687.method_18112()) if ("Alex".equals(e.name)) return e;
        throw new AssertionError("no Alex");
    }

    @BeforeEach
    void clear() {
        Record.lines.clear();
        for (int i = 0; i < 36; i++) mc.field_1724.method_31548().method_5447(i, class_1799.field_8037);
        mc.field_1724.method_31548().method_5447(40, class_1799.field_8037);
    }

    @AfterEach
    void off() {
        for (Module m : mm.getModules()) if (!m.name.equals("SelfDestruct") && m.category == calridor.module.Category.MISC
                && !m.name.equals("MentionPing") && !m.name.equals("Performance")) m.setEnabled(false);
    }

    @Test
    void pvpStatsCountsKillsAndDeathsFromChatEvenWhenOff() {
        PvPStats stats = (PvPStats) mod("PvPStats");
        assertFalse(stats.isEnabled());
        incoming("Alex was slain by Tester");
        incoming("\u00A7cSam was shot by Tester");
        incoming("<Alex> Tester was slain by Alex"); // player chat: not an event
        assertEquals(2, stats.getKills());
        assertEquals(2, stats.getStreak());
        incoming("Tester was slain by Alex");
        assertEquals(1, stats.getDeaths());
        assertEquals(0, stats.getStreak(), "a death ends the streak");
        assertEquals(2, stats.getBestStreak());
        assertEquals("2.00", stats.getKdText());
        assertFalse(stats.wasEventKill());
    }

    @Test
    void autoTotemSwapsATotemIntoTheOffhandButNotWhileBlocked() {
        mc.field_1724.method_31548().method_5447(3, new class_1799(class_1802.field_8288));
        mod("AutoTotem").setEnabled(true);
        AutoTotem.blocked = true;
        try {
            Start.tick(1);
            assertTrue(Record.of("interact").isEmpty(), Record.lines.toString());
        } finally {
            AutoTotem.blocked = false;
        }
        Start.tick(1);
        assertEquals(List.of("click slot syncId=0 slot=39 button=40 field_7791"), Record.of("interact"),
                "hotbar slot 3 is screen slot 39, swapped with the offhand");
        Record.lines.clear();
        mc.field_1724.method_31548().method_5447(40, new class_1799(class_1802.field_8288));
        Start.tick(3);
        assertTrue(Record.of("interact").isEmpty(), "a totem in the offhand stays");
    }

    @Test
    void inventoryManagerRefillsAnEmptiedHotbarSlot() {
        var inv = mc.field_1724.method_31548();
        inv.method_5447(2, new class_1799(class_1802.field_8634, 16));
        inv.method_5447(20, new class_1799(class_1802.field_8634, 16));
        mod("InventoryManager").setEnabled(true);
        Start.tick(1);
        inv.method_5447(2, class_1799.field_8037);
        Start.tick(1);
        assertEquals(List.of("click slot syncId=0 slot=20 button=2 field_7791"), Record.of("interact"));
    }

    @Test
    void adminRevealNamesACreativePlayerOnce() {
        class_640 entry = new class_640(new GameProfile(alex().method_5667(), "Alex"));
        entry.gameMode = class_1934.field_9220;
        mc.method_1562().playerList.put(alex().method_5667(), entry);
        try {
            mod("AdminReveal").setEnabled(true);
            Start.tick(40);
            assertEquals(1, Record.of("chat").stream().filter(l -> l.replaceAll("\u00A7.", "").endsWith("Alex is in creative mode")).count(),
                    Record.lines.toString());
        } finally {
            mc.method_1562().playerList.remove(alex().method_5667());
        }
    }

    @Test
    void antiPackDropsTheServerResourcePack() {
        mod("AntiPack").setEnabled(true);
        mc.method_1562().connection.receive(new class_2720("http://pack"));
        assertTrue(Record.of("packet").isEmpty(), Record.lines.toString());
        mod("AntiPack").setEnabled(false);
        mc.method_1562().connection.receive(new class_2720("http://pack"));
        assertEquals(List.of("<- class_2720 url=http://pack"), Record.of("packet"));
    }

    @Test
    void antiGuiCancelsACraftingTableClickAndClosesItsScreen() {
        class_2338 pos = new class_2338(0, 64, 2);
        mc.field_1687.method_8501(pos, new class_2304().method_9564());
        class_3965 hit = new class_3965(new class_243(0.5, 64.5, 2), class_2350.field_11043, pos, false);
        Module ag = mod("AntiGUI");
        ag.getSetting("items").value = 1; // Any
        ag.setEnabled(true);
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
        assertTrue(Record.of("interact").isEmpty(), Record.lines.toString());
        mc.method_1507(new class_479());
        Start.tick(1);
        assertTrue(mc.field_1755 == null, "the crafting screen the server opened anyway is closed");
        mc.field_1687.method_8501(pos, net.minecraft.class_2246.field_10124.method_9564());
    }

    @Test
    void streamerModeReplacesOwnNameInIncomingChatOnlyWhileOn() {
        incoming("Alex waves at Tester");
        mod("StreamerMode").setEnabled(true);
        incoming("Alex waves at Tester");
        assertEquals(List.of("Alex waves at Tester", "Alex waves at You"), Record.of("chat"));
    }

    @Test
    void mentionPingPlaysOnMentionButNotOnOwnEcho() {
        assertTrue(mod("MentionPing").isEnabled());
        Start.chat("hello all");
        incoming("<Tester> hello all");
        assertTrue(Record.of("sound").isEmpty(), Record.lines.toString());
        incoming("<Alex> hi Tester");
        assertEquals(1, Record.of("sound").size(), Record.lines.toString());
    }

    @Test
    void antiBotRefusesPlayersMissingFromTheTabList() {
        AntiBot ab = (AntiBot) mod("AntiBot");
        ab.getSetting("uuid").value = 0; // the stand-in's uuids are name based
        ab.getSetting("soleentity").value = 0;
        ab.setEnabled(true);
        mc.method_1562().playerList.remove(alex().method_5667()); // listed at boot
        assertFalse(ab.isTargetValid(alex()));
        class_640 entry = new class_640(new GameProfile(alex().method_5667(), "Alex"));
        entry.latency = 40;
        mc.method_1562().playerList.put(alex().method_5667(), entry);
        try {
            assertTrue(ab.isTargetValid(alex()));
        } finally {
            mc.method_1562().playerList.remove(alex().method_5667());
        }
    }

    @Test
    void antiBotTakesSamWhomTheServerListsFromTheStart() {
        AntiBot ab = (AntiBot) mod("AntiBot");
        ab.getSetting("uuid").value = 0; // the stand-in's uuids are name based
        ab.getSetting("soleentity").value = 0;
        ab.getSetting("ping").value = 0; // the stand-in's list measures no latency
        ab.setEnabled(true);
        for (var e : mc.field_1687.method_18112()) if ("Sam".equals(e.name)) assertTrue(ab.isTargetValid(e));
    }

    @Test
    void timeChangerRunsItsOwnDayInTimelapse() {
        Module tc = mod("TimeChanger");
        tc.getSetting("mode").value = 1;
        tc.setEnabled(true);
        Start.tick(10);
        assertEquals(1000 + 10 * 60, TimeChanger.getCustomTime(), 3.1);
        tc.getSetting("mode").value = 0;
        tc.getSetting("time").value = 30000;
        assertEquals(6000, TimeChanger.getCustomTime(), "the static time wraps to a day");
    }

    @Test
    void aimRecorderWritesAFrameATickToItsCsv() throws Exception {
        Module rec = mod("AimRecorder");
        rec.getSetting("combatonly").value = 0;
        rec.setEnabled(true);
        Start.tick(5);
        rec.setEnabled(false);
        Path csv;
        try (var files = java.nio.file.Files.list(Path.of("calridor", "aimrecordings"))) {
            csv = files.max(java.util.Comparator.naturalOrder()).orElseThrow();
        }
        List<String> rows = java.nio.file.Files.readAllLines(csv);
        assertEquals(6, rows.size());
        assertTrue(rows.get(0).startsWith("tick,playerYaw"));
        assertTrue(rows.get(1).contains(",3.00,"), "Alex, three blocks ahead, is the target");
    }

    @Test
    void performanceCapsARaisedFpsLimitAndRestoresIt() {
        Module p = mod("Performance");
        assertTrue(p.isEnabled());
        mc.field_1690.method_42524().method_41748(400);
        Start.tick(1);
        assertEquals(260, mc.field_1690.method_42524().method_41753());
        p.setEnabled(false);
        assertEquals(400, mc.field_1690.method_42524().method_41753());
    }

    @Test
    void autoShieldSwapsAShieldInAndTheOffhandItemBackOnDisable() {
        var inv = mc.field_1724.method_31548();
        inv.method_5447(40, new class_1799(class_1802.field_8288));
        inv.method_5447(15, new class_1799(class_1802.field_8255));
        mod("AutoShield").setEnabled(true);
        assertEquals(List.of("click slot syncId=0 slot=15 button=40 field_7791"), Record.of("interact"));
        inv.method_5447(15, new class_1799(class_1802.field_8288)); // where the swap put the totem
        Record.lines.clear();
        mod("AutoShield").setEnabled(false);
        assertEquals(List.of("click slot syncId=0 slot=15 button=40 field_7791"), Record.of("interact"));
    }

    @Test
    void packetAndInputBlockingOfTwoModulesLetsAttacksOut() {
        mod("ElytraSwap").getSetting("block").value = 1; // Packets
        mod("AutoShield").getSetting("block").value = 2; // Inputs
        try {
            mod("ElytraSwap").setEnabled(true);
            mod("AutoShield").setEnabled(true);
            mc.method_1562().method_52787(new class_2824(7));
            assertTrue(Record.of("packet").contains("class_2824 entity=7"), Record.lines.toString());
        } finally {
            mod("ElytraSwap").getSetting("block").value = mod("AutoShield").getSetting("block").value = 0;
        }
    }

    @Test
    void chestStealerShiftClicksEachFilledSlotThenClosesTheChest() {
        class_1707 chest = new class_1707(7, 3);
        chest.method_7611(4).stack = new class_1799(class_1802.field_8634, 16);
        mc.field_1724.field_7512 = chest;
        Module cs = mod("ChestStealer");
        cs.getSetting("initdelay").value = 0;
        cs.setEnabled(true);
        try {
            Start.tick(1);
            assertEquals(List.of("click slot syncId=7 slot=4 button=0 field_7794"), Record.of("interact"));
            chest.method_7611(4).stack = class_1799.field_8037;
            Start.tick(10);
            assertEquals(List.of("CloseHandledScreenC2SPacket syncId=7"),
                    Record.of("packet").stream().filter(l -> l.startsWith("Close")).toList());
        } finally {
            mc.field_1724.field_7512 = mc.field_1724.field_7498;
        }
    }

    @Test
    void autoSelectPicksTheFastestHotbarToolWhileMiningEfficiencyCounted() {
        var efficiency = mc.field_1687.method_30349().method_30530(net.minecraft.class_7924.field_41265)
                .method_46747(net.minecraft.class_1893.field_9131); // as the world holds it
        class_1792 pick = new class_1792();
        pick.miningSpeed = 8f;
        class_1799 fast = new class_1799(pick);
        fast.components.put(net.minecraft.class_9334.field_49633, new net.minecraft.class_9304(java.util.Map.of(efficiency, 3)));
        mc.field_1724.method_31548().method_5447(3, new class_1799(pick));
        mc.field_1724.method_31548().method_5447(6, fast);
        mc.field_1765 = new class_3965(new class_243(0.5, 64, 1.5), class_2350.field_11036, new class_2338(0, 63, 1), false);
        mod("AutoSelect").setEnabled(true);
        mc.field_1690.field_1886.pressed = true;
        try {
            Start.tick(1);
            assertEquals(6, mc.field_1724.method_31548().method_67532(), "the Efficiency III pickaxe over an equal plain one");
        } finally {
            mc.field_1690.field_1886.pressed = false;
            mc.field_1724.method_31548().method_61496(0);
        }
    }

    @Test
    void focusHidesPlayersThatAreNoThreatOnceAFightStarts() {
        Module f = mod("Focus");
        f.getSetting("hidedistance").value = 0;
        f.getSetting("gracep").value = 0;
        f.setEnabled(true);
        mc.field_1761.method_2918(mc.field_1724, alex());
        Start.tick(1);
        class_1297 sam = null;
        for (var e : mc.field_1687.method_18112()) if ("Sam".equals(e.name)) sam = e;
        assertFalse(Focus.isEntityHidden(alex()), "the player attacked stays");
        assertTrue(Focus.isEntityHidden(sam));
    }

    @Test
    void ghostModeFakeHidesCombatModulesButKeepsItsListedMisc() {
        Module g = mod("GhostMode");
        g.getSetting("fake").value = 1;
        g.setEnabled(true);
        assertFalse(GhostMode.isModuleShown(mm.getModule("KillAura")));
        assertTrue(GhostMode.isModuleShown(mod("StreamerMode")));
        assertFalse(GhostMode.isModuleShown(mod("AutoTotem")));
        g.setEnabled(false);
        assertTrue(GhostMode.isModuleShown(mm.getModule("KillAura")));
    }

    @Test
    void spinBotTurnsTheMovementPacketAndGivesTheViewBack() throws InterruptedException {
        mc.field_1724.method_36456(0f);
        mod("SpinBot").setEnabled(true);
        Start.tick(1);
        Thread.sleep(100); // the spin advances with wall time
        Start.tick(1);
        assertEquals(0f, mc.field_1724.method_36454(), 0.01f, "silent: the view keeps its yaw");
        assertTrue(Math.abs(probe.yaw) > 1f, "the movement packet is turned: " + probe.yaw);
    }

    @Test
    void spinBotClientModeSpinsTheViewItself() throws InterruptedException {
        mc.field_1724.method_36456(0f);
        Module sb = mod("SpinBot");
        sb.getSetting("mode").value = 1; // Client
        sb.setEnabled(false);
        sb.setEnabled(true);
        try {
            Start.tick(1);
            Thread.sleep(100);
            Start.tick(1);
            float yaw = mc.field_1724.method_36454();
            assertTrue(Math.abs(yaw) > 1f, "the view spins: " + yaw);
            assertEquals(probe.yaw, yaw, 0.01f, "and stays turned after the movement packet");
        } finally {
            sb.setEnabled(false);
            sb.getSetting("mode").value = 0;
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void selfDestructLeavesTheClientDestructedWithEveryModuleOff() {
        List<Module> all = mm.getModules();
        mod("AutoTotem").setEnabled(true);
        mod("SelfDestruct").setEnabled(true);
        assertTrue(CalridorClient.getInstance().isDestructed());
        assertTrue(all.stream().noneMatch(Module::isEnabled), "every module off");
        Start.tick(2); // the game keeps running without the client
    }
}
