package calridor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.module.Module;
import calridor.module.ModuleManager;
import standin.Start;

/** The start through fabric.mod.json on the host stand-in. */
class CalridorClientTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void boot() throws Exception {
        Start.boot(dir, "Steve");
    }

    @Test
    void startWritesConfigsRegistersModulesAndEnablesDefaults() {
        File configs = new File(dir, "calridor/configs");
        assertTrue(new File(configs, "Minemen.cfg").isFile());
        assertTrue(new File(configs, "Minemen.official").isFile());
        assertTrue(new File(configs, "Default.cfg").isFile());

        ModuleManager mm = CalridorClient.getInstance().getModuleManager();
        assertEquals(93, mm.getModules().size()); // 92 first-commit modules and NoMissDelay
        for (Module m : mm.getModules()) assertSame(m, mm.getModule(m.name), m.name);
        for (String n : List.of("Keystrokes", "TargetInfo", "FPS", "ArrayList", "Performance", "Social", "MentionPing"))
            assertTrue(mm.getModule(n).isEnabled(), n);
        assertEquals(7, mm.getEnabledModules().size());
    }

    @Test
    void defaultConfigHoldsTheStartState() throws Exception {
        List<String> lines = Files.readAllLines(new File(dir, "calridor/configs/Default.cfg").toPath());
        assertTrue(lines.contains("M:Keystrokes=true"));
        assertTrue(lines.contains("M:ClickGUI=false"));
        assertTrue(lines.contains("K:ClickGUI=344"));
    }
}
