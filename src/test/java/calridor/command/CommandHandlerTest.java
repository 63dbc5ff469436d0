/*
 * Boots one game client for the whole class with Start.boot in a temporary folder, types
 * dot-commands through Start.chat and checks replies against the newest line in Record's chat
 * list. Lines that leave for the server are read from the chat-send list instead. All tests share
 * that client, so a binding, a config or a scan stays in place unless the test undoes it. That is
 * why several tests end by unbinding, reloading or stopping.
 */
package calridor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.detect.PlayerProfile;
import calridor.detect.ScanManager;
import calridor.module.Module;
import calridor.music.MusicJam;
import standin.Record;
import standin.Start;

/** Client commands typed through the chat send path. */
class CommandHandlerTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void boot() throws Exception {
        Start.boot(dir, "Steve");
    }

    private static String lastChat() {
        List<String> chat = Record.of("chat");
        // Removes each section sign and the one character after it, so replies can be compared
        // without their colour codes.
        return chat.get(chat.size() - 1).replaceAll("§.", "");
    }

    private static Module module(String name) {
        return CalridorClient.getInstance().getModuleManager().getModule(name);
    }

    @Test
    void bindMadeThenFiredByItsKey() throws Exception {
        Start.chat(".bind G say gg all");
        assertEquals("[calridor] Bound G → say gg all", lastChat());
        String cfg = CalridorClient.getInstance().getConfigManager().getCurrentConfig();
        // The binding is stored in the current config as a raw line keyed by the key code, so G is
        // written as cmdbind.71.
        assertTrue(Files.readAllLines(new File(dir, "calridor/configs/" + cfg + ".cfg").toPath()).contains("R:cmdbind.71=say gg all"));
        // Pressing code 71 must send the bound text as ordinary chat, which is why the newest
        // chat-send entry is the one checked.
        Start.key(71);
        assertEquals("gg all", Record.of("chat-send").get(Record.of("chat-send").size() - 1));
        // Unbinding keeps the key from firing in later tests that share this client.
        Start.chat(".bind del G");
        assertEquals("[calridor] Unbound G", lastChat());
    }

    @Test
    void configSaveThenLoad() throws Exception {
        Module fb = module("Fullbright");
        fb.setEnabled(true);
        Start.chat(".config save Alpha");
        assertTrue(Files.readAllLines(new File(dir, "calridor/configs/Alpha.cfg").toPath()).contains("M:Fullbright=true"));
        // Loading Default turns Fullbright off, which shows that the later load of Alpha is what
        // turns it back on.
        Start.chat(".config load Default");
        assertFalse(fb.isEnabled());
        Start.chat(".config load Alpha");
        assertEquals("[calridor] Loaded config Alpha", lastChat());
        assertTrue(fb.isEnabled());
        assertEquals("Alpha", CalridorClient.getInstance().getConfigManager().getCurrentConfig());
        // An unknown name is answered with a reply that names it.
        Start.chat(".config load Nope");
        assertEquals("[calridor] No config called Nope", lastChat());
    }

    @Test
    void scanReset() {
        Start.chat(".scan start Alex");
        assertEquals("[calridor] Scanning Alex", lastChat());
        PlayerProfile prof = ScanManager.get().byName("Alex");
        // The 40 points give reset something to clear; after reset the profile's total must read
        // zero.
        prof.addVl("tb.aim", 40);
        Start.chat(".scan reset Alex");
        assertEquals("[calridor] Reset Alex", lastChat());
        assertEquals(0.0, prof.totalVl(""));
        // Stopping here keeps Alex from being scanned during the other tests.
        Start.chat(".scan stop");
    }

    @Test
    void autoSelectAddThenList() {
        // The list edit is tried with the module itself off, which the next assertion confirms
        // first.
        module("AutoSelect").getSetting("mode").value = 1; // Whitelist
        assertFalse(module("AutoSelect").isEnabled());
        Start.chat(".autoselect add obsidian");
        assertTrue(lastChat().startsWith("[calridor] Added obsidian to the whitelist"), lastChat());
        Start.chat(".autoselect list");
        assertTrue(lastChat().contains("obsidian"), lastChat());
    }

    @Test
    void musicJamToANearbyName() {
        Start.chat(".music jam Alex");
        // Hosting starts on this client, and the invite notice may land anywhere in the chat
        // record, not only last.
        assertTrue(MusicJam.get().hosting());
        assertTrue(Record.of("chat").stream().anyMatch(l -> l.contains("Invited Alex")));
    }

    @Test
    void unknownLineIsSentAsChatAndMalformedPrintsUsage() {
        // A dot-line that names no command is not swallowed: it goes to the server exactly as
        // typed.
        Start.chat(".hello there");
        assertEquals(".hello there", Record.of("chat-send").get(Record.of("chat-send").size() - 1));
        // The count of sent lines is kept so the malformed command below can be shown to send
        // nothing.
        int sent = Record.of("chat-send").size();
        Start.chat(".config save");
        assertEquals("[calridor] Usage: .config save <name> | .config load <name>", lastChat());
        assertEquals(sent, Record.of("chat-send").size());
    }
}
