/*
 * Checks how ConfigManager reads and writes its line format and how official presets behave. In
 * that format M sets enabled, L sets shown in the list, K sets the key bind, S sets a module
 * setting, T sets the theme and R holds a raw value. Every test uses the one client booted in
 * boot, so module states leak between tests and each test puts back what it changed. Files under
 * calridor/configs are read and written directly to see what load and save really do.
 */
package calridor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.module.ModuleManager;
import calridor.ui.clickgui.Theme;
import standin.Start;

/** The config line format and the official presets. */
class ConfigManagerTest {

    @TempDir
    static File dir;
    static ConfigManager cm;
    static ModuleManager mm;

    @BeforeAll
    static void boot() throws Exception {
        Start.boot(dir, "Steve");
        cm = CalridorClient.getInstance().getConfigManager();
        mm = CalridorClient.getInstance().getModuleManager();
    }

    private static Path cfg(String name) {
        return dir.toPath().resolve("calridor/configs/" + name + ".cfg");
    }

    @Test
    void loadAppliesEachLineKindAndSkipsBadOnes() throws Exception {
        // Each bad line must be skipped without stopping the others: an unknown module, a key that
        // is not a number, a value that does not parse, an unknown setting, a line with no equals
        // sign. The valid height of 2.5 comes before the bad oops line and must survive it.
        Files.writeString(cfg("Lines"), String.join("\n",
                "M:Fullbright=true", "M:NoSuchModule=true", "L:Fullbright=false", "K:Fullbright=70",
                "K:Step=abc", "S:Step:height=2.5", "S:Step:height=oops", "S:Step:nosuch=2", "S:broken",
                "T:Ocean", "R:gui.x=12", "R:cloudkey=secret", ""));
        cm.load("Lines");
        Module fb = mm.getModule("Fullbright");
        assertTrue(fb.isEnabled());
        assertFalse(fb.showInList());
        assertEquals(70, fb.getKeyBind());
        // K:Step=abc does not parse, so Step's bind stays 0.
        assertEquals(0, mm.getModule("Step").getKeyBind());
        assertEquals(2.5, mm.getModule("Step").getSetting("height").value);
        assertEquals(Theme.OCEAN, Theme.current);
        assertEquals("12", cm.getRaw("gui.x", null));
        // The cloudkey raw line is not kept on load, so getRaw returns the default it was given.
        assertEquals(null, cm.getRaw("cloudkey", null));

        // Even when it is put in directly, cloudkey must be left out of the saved file.
        cm.putRaw("cloudkey", "secret");
        cm.save("Lines");
        List<String> saved = Files.readAllLines(cfg("Lines"));
        assertTrue(saved.containsAll(List.of("M:Fullbright=true", "L:Fullbright=false", "K:Fullbright=70",
                "S:Step:height=2.5", "T:Ocean", "R:gui.x=12")));
        assertTrue(saved.stream().noneMatch(l -> l.contains("cloudkey")));
        assertEquals("a\nb\n", ConfigManager.scrubSecretLines("a\nR:cloudkey=x\nb\n"));
        // Matching ignores case and the spaces around the equals sign, and the removed line takes
        // one newline with it, so an input that ends on that line comes back as just a.
        assertEquals("a", ConfigManager.scrubSecretLines("a\nR:CloudKey = x"));
        // Fullbright is put back off for the other tests.
        fb.setEnabled(false);
    }

    @Test
    void officialPresetLoadsLocksItsCategoryAndIsReadOnly() throws Exception {
        // Minemen is read before anything saves it, so official presets are already on disk after
        // boot; its text is kept to show that nothing below changes it.
        String before = Files.readString(cfg("Minemen"));
        assertTrue(cm.isOfficial("Minemen"));
        assertTrue(cm.listConfigs().contains("Minemen"));
        mm.getModule("FPS").setEnabled(false);
        Module bhop = mm.getModule("Bhop");
        bhop.setEnabled(true);

        // Loading the preset through chat turns Reach and FPS on, sets the Dark theme and turns
        // Bhop off.
        Start.chat(".config load Minemen");
        assertTrue(mm.getModule("Reach").isEnabled());
        assertTrue(mm.getModule("FPS").isEnabled());
        assertEquals(Theme.DARK, Theme.current);
        assertFalse(bhop.isEnabled());
        // While the preset's lock holds, toggle leaves Bhop off.
        bhop.toggle();
        assertFalse(bhop.isEnabled());

        // save, delete and extractOfficial with other text are each tried on the official file,
        // and its content must come out unchanged.
        cm.save("Minemen");
        cm.delete("Minemen");
        cm.extractOfficial("Minemen", "M:Reach=false\n");
        assertEquals(before, Files.readString(cfg("Minemen")));

        // Loading Default lifts the lock, so toggle works again.
        Start.chat(".config load Default");
        bhop.toggle();
        assertTrue(bhop.isEnabled());
        bhop.setEnabled(false);
    }

    @Test
    void aConfigLoadedAfterALockingOneHasItsModulesBackAndKeepsThem() throws Exception {
        Module bhop = mm.getModule("Bhop");
        bhop.setEnabled(true);
        Start.chat(".config save Mine");
        Start.chat(".config load Minemen"); // locks the blatant category
        // A user config loaded after the locking preset must both lift the lock and turn Bhop back
        // on, and the saved Mine file must still record Bhop as on.
        Start.chat(".config load Mine");
        try {
            assertTrue(bhop.isEnabled());
            assertTrue(Files.readAllLines(cfg("Mine")).contains("M:Bhop=true"));
        } finally {
            bhop.setEnabled(false);
        }
    }
}
