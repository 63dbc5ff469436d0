package calridor.chatgame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.module.Module;
import standin.Record;
import standin.Start;

/** An unscramble question in chat is answered with the solved word after its delay. */
class AutoChatGameTest {

    @TempDir
    static File dir;
    static class_310 mc;

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(dir, "Steve");
    }

    @Test
    void answersAnUnscrambleQuestionAfterItsDelay() throws Exception {
        Module game = CalridorClient.getInstance().getModuleManager().getModule("AutoChatGame");
        game.getSetting("thinking").value = 0.5;
        game.getSetting("typing").value = 0;
        game.getSetting("jitter").value = 0;
        game.setEnabled(true);
        Start.tick(2);

        mc.field_1705.method_1743().method_1812(class_2561.method_43470("§e» Unscramble this word: §fodwinw"));
        long asked = System.currentTimeMillis();
        Start.tick(1);
        assertFalse(Record.of("chat-send").contains("window"));
        while (!Record.of("chat-send").contains("window") && System.currentTimeMillis() - asked < 5000) {
            Thread.sleep(50);
            Start.tick(1);
        }
        assertTrue(Record.of("chat-send").contains("window"));
        assertTrue(System.currentTimeMillis() - asked >= 400);
        assertEquals(1, Record.of("chat-send").size());
        assertTrue(Record.of("chat").stream().anyMatch(l -> l.replaceAll("§.", "").endsWith("answered: window")));
    }
}
