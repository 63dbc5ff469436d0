package calridor.module.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_310;
import net.minecraft.class_6373;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.ui.clickgui.ToySelectionScreen;
import standin.Record;
import standin.Start;

/** Toys: the key opens the toy menu, picking a toy arms it, the attack key throws it; Transactions counts pings. */
class ToysTest {
    @TempDir
    static Path game;
    static class_310 mc;

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(game.toFile(), "Tester");
        Start.tick(2);
    }

    static Module mod(String name) { return CalridorClient.getInstance().getModuleManager().getModule(name); }

    @Test
    void toyPickedInTheMenuIsArmedAndThrownOnAttack() throws InterruptedException {
        Toys toys = (Toys) mod("Toys");
        toys.getSetting("opentoys").value = 84; // T
        Start.key(84);
        assertTrue(mc.field_1755 instanceof ToySelectionScreen, "the key opens the toy menu");
        Start.tick(40); // the opening animation
        Start.key(264); // down: the second toy
        Start.key(257); // enter
        for (int i = 0; i < 100 && mc.field_1755 != null; i++) { // the closing animation runs on wall time
            Start.tick(1);
            Thread.sleep(10);
        }
        assertTrue(Toys.isArmedStatic());
        assertTrue(toys.isEnabled());

        Record.lines.clear();
        mc.field_1724.method_36457(60f); // thrown at the floor a few blocks ahead
        mc.field_1690.field_1886.pressed = true;
        Start.tick(1);
        mc.field_1690.field_1886.pressed = false;
        assertFalse(Toys.isArmedStatic(), "thrown");
        assertEquals(1, Record.of("sound").size(), Record.lines.toString());
        Start.tick(80);
        assertTrue(Record.of("particle").stream().anyMatch(l -> l.contains(Toys.ToyType.SPARKLER.particles[1].toString())),
                "the sparkler bursts into its own particles: " + Record.of("particle"));
    }

    @Test
    void transactionsShowsThePingsOfTheLastSecond() {
        Module t = mod("Transactions");
        t.setEnabled(true);
        for (int i = 0; i < 3; i++) mc.method_1562().connection.receive(new class_6373(i));
        Start.tick(1);
        assertEquals("3/s", t.getArraylistDebug());
        t.setEnabled(false);
        assertEquals(null, t.getArraylistDebug());
    }
}
