package calridor.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.Clicks;
import calridor.module.Module;
import calridor.ui.clickgui.CosmeticsScreen;
import calridor.ui.clickgui.Theme;
import standin.Start;

/** The Cosmetics screen's module switch (M1) and the cape folder's file names (M3). */
class CosmeticsTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void boot() throws Exception {
        Start.boot(dir.toFile(), "Tester");
    }

    @Test
    void logoPillTogglesTheModuleAndCyclesTheTheme() {
        Module cos = CalridorClient.getInstance().getModuleManager().getModule("Cosmetics");
        boolean was = cos.isEnabled();
        CosmeticsScreen screen = new CosmeticsScreen(null); // as the ClickGUI's Cosmetics button opens it
        Start.client.method_1507(screen);
        Clicks.settle();
        Clicks.click(screen, t -> t.startsWith("Left click: toggle module"), 0);
        assertEquals(!was, cos.isEnabled());
        Theme before = Theme.current;
        Start.tick(1);
        Clicks.click(screen, t -> t.startsWith("Left click: toggle module"), 1);
        assertNotEquals(before, Theme.current);
    }

    @Test
    void receivedCapeNamesStayFlatInTheCapeFolder() throws Exception {
        CapeManager capes = CapeManager.getInstance();
        String png = Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        assertEquals(".._my_cape_.png", capes.saveReceivedCape("../my cape!", png));
        assertTrue(Files.isRegularFile(capes.getCapesDir().resolve(".._my_cape_.png")));
        assertEquals("A.PNG", capes.saveReceivedCape("A.PNG", png));
        assertEquals("wings.png", capes.saveReceivedCapeUnique("wings.png", png));
        assertEquals("wings (2).png", capes.saveReceivedCapeUnique("wings.png", png));
        assertEquals("wings (3).png", capes.saveReceivedCapeUnique("wings.png", png));
        assertNull(capes.saveReceivedCape("bad", "%%%"));
        assertNull(capes.saveReceivedCape("empty", ""));
        assertEquals("cape.png", capes.saveReceivedCape("", png));
    }
}
