package calridor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2535;
import net.minecraft.class_2670;
import net.minecraft.class_2684;
import net.minecraft.class_2708;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_742;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.module.client.Targeting;
import calridor.ui.BanScreen;
import standin.Record;
import standin.Start;

/**
 * The util rules: Backtrack's lag line held and released through the inbound hook,
 * the shield facing test, the ignore list read from its file, the rotation snap to the mouse
 * sensitivity step, and the kick's ban screen.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UtilTest {
    @TempDir
    static Path game;
    static class_310 mc;
    static class_742 alex, sam;

    @BeforeAll
    static void boot() throws Exception {
        Files.createDirectories(game.resolve("calridor"));
        Files.writeString(game.resolve("calridor/ignored.txt"), "# friends\n  ALEX \n");
        mc = Start.boot(game.toFile(), "Tester");
        for (var e : mc.field_1687.method_18112()) {
            if ("Alex".equals(e.name)) alex = (class_742) e;
            if ("Sam".equals(e.name)) sam = (class_742) e;
        }
        Start.tick(2);
    }

    static Module backtrack() {
        Module bt = CalridorClient.getInstance().getModuleManager().getModule("Backtrack");
        bt.getSetting("mode").value = 1;
        bt.setEnabled(true);
        return bt;
    }

    /** Packets the game applied, in order. */
    static List<String> applied() {
        return Record.of("packet").stream().filter(l -> l.contains("<- ")).toList();
    }

    static class_2684 move(int dz) {
        return new class_2684(sam.method_5628(), (short) 0, (short) 0, (short) dz, true);
    }

    @BeforeEach
    void clear() {
        mc.field_1724.method_36456(0f);
        Record.lines.clear();
    }

    @AfterEach
    void off() {
        CalridorClient.getInstance().getModuleManager().getModule("Backtrack").setEnabled(false);
    }

    @Test
    void lagWindowHoldsInboundPacketsAndReleasesThemInOrder() throws Exception {
        backtrack();
        class_2535 connection = mc.method_1562().connection;
        mc.field_1761.method_2918(mc.field_1724, sam); // the strike opens the 200 ms window
        connection.receive(move(1));
        connection.receive(new class_2670(7L));
        connection.receive(move(2));
        List<String> now = applied();
        assertEquals(1, now.size(), "only the keep-alive passes while holding: " + now);
        assertTrue(now.get(0).contains("comp_2234=7"), now.get(0));

        Thread.sleep(300);
        Start.tick(1);
        List<String> after = applied();
        assertEquals(3, after.size(), after.toString());
        assertTrue(after.get(1).endsWith("d=0,0,1") && after.get(2).endsWith("d=0,0,2"), after.toString());
    }

    @Test
    void serverTeleportPassesAndFlushesWhatIsHeld() {
        backtrack();
        class_2535 connection = mc.method_1562().connection;
        mc.field_1761.method_2918(mc.field_1724, sam);
        connection.receive(move(1));
        connection.receive(move(2));
        connection.receive(new class_2708(4));
        assertEquals(1, applied().size(), applied().toString());
        Start.tick(1);
        List<String> after = applied();
        assertEquals(3, after.size(), after.toString());
        assertTrue(after.get(1).endsWith("d=0,0,1") && after.get(2).endsWith("d=0,0,2"), after.toString());
    }

    @Test
    void aProgramThatHangsTimesOutInsteadOfHangingItsCaller() {
        Proc.Captured c = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Proc.capture(List.of("sleep", "600"), 0, 1024));
        assertFalse(c.ok());
    }

    @Test
    void shieldCountsOnlyWhenItFacesUs() {
        alex.activeHand = class_1268.field_5808;
        alex.method_31548().method_5447(0, new class_1799(class_1802.field_8255));
        alex.usingItem = true;
        try {
            alex.method_36456(180f); // Alex stands on +Z, looking back at the player
            assertTrue(ShieldUtil.isShieldingUs(alex, mc.field_1724));
            alex.method_36456(0f);
            assertFalse(ShieldUtil.isShieldingUs(alex, mc.field_1724));
        } finally {
            alex.usingItem = false;
        }
    }

    @Test
    void ignoredPlayerFromTheFileIsNeverTargeted() {
        assertEquals(List.of(sam), TargetManager.getAll(10));
        assertSame(sam, Targeting.get().getTarget(10));
    }

    @Test
    void rotationSnapsToTheSensitivityStep() {
        var sensitivity = mc.field_1690.method_42495();
        double was = sensitivity.method_41753();
        try {
            sensitivity.method_41748(0.5); // (0.5 * 0.6 + 0.2)^3 * 8 * 0.15 = 0.15 degrees a pixel
            assertEquals(10.05f, RotationManager.snapGrid(10.07f), 1e-4f);
            sensitivity.method_41748(1.0); // 0.8^3 * 1.2 = 0.6144
            assertEquals(16 * 0.6144f, RotationManager.snapGrid(10.07f), 1e-4f);
            assertEquals(90f, RotationManager.snapPitch(95f));
        } finally {
            sensitivity.method_41748(was);
        }
    }

    /** Last: the kick leaves the world 3 s later. */
    @Test
    @Order(Integer.MAX_VALUE)
    void kickShowsTheBanScreenWithTitleAndReason() {
        ClientSecretCommands.handleKick("Flagged for reach");
        BanScreen screen = assertInstanceOf(BanScreen.class, mc.field_1755);
        List<String> text = new ArrayList<>();
        screen.method_25394(new class_332(854, 480) {
            @Override
            public void method_25300(class_327 r, String s, int x, int y, int color) { text.add(s); }
        }, 0, 0, 0f);
        assertEquals(List.of("You have been kicked.", "Flagged for reach"), text);
    }
}
