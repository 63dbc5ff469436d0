package calridor.module.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.cosmetics.CosmeticsManager;
import calridor.cosmetics.Wardrobe;
import standin.Start;

/** Cosmetics: its wing and tail ids name entries of the shipped index once its tick loads it; the cycle key wears the next loadout. */
class CosmeticsTest {
    @TempDir
    static Path game;
    static Cosmetics cos;

    @BeforeAll
    static void boot() throws Exception {
        Start.boot(game.toFile(), "Tester");
        cos = (Cosmetics) CalridorClient.getInstance().getModuleManager().getModule("Cosmetics");
        cos.setEnabled(true);
    }

    @Test
    void wingAndTailIdsResolveToEntriesOfTheShippedIndex() throws InterruptedException {
        CosmeticsManager cm = CosmeticsManager.getInstance();
        String last = Cosmetics.tailModelId(Cosmetics.TAIL_MODEL_MODES.length - 1);
        for (int i = 0; i < 100 && cm.getDefinition(last) == null; i++) {
            Start.tick(1); // the module's tick loads the index off-thread and registers it here
            Thread.sleep(20);
        }
        assertTrue(Cosmetics.WING_MODEL_MODES.length >= 11);
        for (int i = 0; i < Cosmetics.WING_MODEL_MODES.length; i++)
            assertNotNull(cm.getDefinition(Cosmetics.wingModelId(i)), Cosmetics.WING_MODEL_MODES[i]);
        assertNull(Cosmetics.tailModelId(0), "tail 0 is none");
        for (int i = 1; i < Cosmetics.TAIL_MODEL_MODES.length; i++)
            assertNotNull(cm.getDefinition(Cosmetics.tailModelId(i)), Cosmetics.TAIL_MODEL_MODES[i]);
    }

    @Test
    void cycleKeyWearsTheNextLoadout() {
        Wardrobe w = Wardrobe.getInstance();
        cos.getSetting("wingModel").value = 2;
        String a = w.saveCurrent("A");
        cos.getSetting("wingModel").value = 5;
        w.saveCurrent("B");
        cos.getSetting("cycleKey").value = 75; // K
        Start.key(75);
        assertEquals(a, w.activeName());
        assertEquals(2, cos.getSetting("wingModel").asInt());
    }
}
