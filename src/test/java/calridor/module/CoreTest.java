package calridor.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.minecraft.class_2828;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.util.ClientSecretCommands;
import calridor.util.SanityFilter;
import standin.Record;
import standin.Start;

/** Keys, developer mode, the packet sanity filter, remote commands, self-destruct. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreTest {

    @TempDir
    static File dir;
    static class_310 mc;
    static ModuleManager mm;

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(dir, "dev_user_one");
        mm = CalridorClient.getInstance().getModuleManager();
    }

    private static String lastScreen() {
        List<String> s = Record.of("screen");
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    private static int hudDraws() {
        class_332 ctx = new class_332(427, 240);
        mc.field_1705.method_1753(ctx, mc.renderTickCounter);
        return ctx.draws + ctx.field_59826.elements.size();
    }

    @Test
    @Order(1)
    void developerModeForADevName() {
        assertTrue(Module.isDeveloperMode());
    }

    @Test
    @Order(2)
    void moduleKeyTogglesOnReleaseOnlyWithoutAScreen() {
        Module fb = mm.getModule("Fullbright");
        fb.setKeyBind(70);
        Start.key(70);
        assertTrue(fb.isEnabled());
        assertTrue(mm.getEnabledModules().contains(fb));
        Start.key(70);
        assertFalse(fb.isEnabled());
        mc.method_1507(new calridor.ui.BanScreen("t", "r"));
        Start.key(70);
        assertFalse(fb.isEnabled());
        mc.method_1507(null);
    }

    @Test
    @Order(3)
    void keybindSettingRunsItsAction() {
        mm.getModule("Social").getSetting("menu").value = 77;
        Start.key(77);
        assertEquals("SocialScreen", lastScreen());
        mc.method_1507(null);
    }

    @Test
    @Order(4)
    void sanityFilterDropsBadMovesAndAttacksWithAScreenOpen() {
        int before = Record.of("packet").size();
        mc.method_1562().connection.method_10743(new class_2828.class_2829(Double.NaN, 64, 0, true, false));
        assertEquals(before, Record.of("packet").size());
        mc.method_1562().connection.method_10743(new class_2828.class_2829(0.5, 64, 0.5, true, false));
        assertEquals(before + 1, Record.of("packet").size());

        var alex = mc.field_1687.method_18456().stream().filter(p -> p.method_5477().getString().equals("Alex")).findFirst().get();
        int attacks = Record.of("attack").size();
        mc.method_1507(new calridor.ui.BanScreen("t", "r"));
        mc.field_1761.method_2918(mc.field_1724, alex);
        mc.method_1507(null);
        assertEquals(attacks, Record.of("attack").size());
        mc.field_1761.method_2918(mc.field_1724, alex);
        assertEquals(attacks + 1, Record.of("attack").size());
    }

    @Test
    @Order(5)
    void remoteCommandsHideTheCrosshairFlashAndKick() throws Exception {
        mm.getModule("Crosshair").setEnabled(true);
        int shown = hudDraws();
        ClientSecretCommands.handleHideCrosshair(5);
        assertTrue(hudDraws() < shown);
        ClientSecretCommands.handleHideCrosshair(0);
        ClientSecretCommands.handleFlash(5);
        assertEquals(shown + 1, hudDraws());

        ClientSecretCommands.handleKick("cheating");
        Start.tick(1);
        assertEquals("BanScreen", lastScreen());
        Thread.sleep(3300);
        Start.tick(1);
        assertEquals(List.of("Kicked: cheating"), Record.of("disconnect"));
    }

    @Test
    @Order(6)
    void selfDestructTurnsEverythingOff() {
        mc.method_1507(null);
        Module sd = mm.getModule("SelfDestruct");
        sd.setKeyBind(75);
        Start.key(75);
        assertTrue(CalridorClient.getInstance().isDestructed());
        assertNull(CalridorClient.getInstance().getModuleManager());
        assertTrue(mm.getEnabledModules().isEmpty());
        assertFalse(SanityFilter.isEnabled());
        mm.getModule("Fullbright").setKeyBind(70);
        Start.key(70);
        assertFalse(mm.getModule("Fullbright").isEnabled());
    }
}
