package calridor.ui.clickgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Module;
import calridor.module.ModuleManager;
import standin.Record;
import standin.Start;

/** The ClickGUI opened by Right Shift and driven by clicks; ModuleSearch's filters. */
class ClickGuiTest {

    @TempDir
    static File dir;
    static class_310 mc;
    static ModuleManager mm;

    @BeforeAll
    static void boot() throws Exception {
        mc = Start.boot(dir, "Steve");
        mm = CalridorClient.getInstance().getModuleManager();
    }

    private static void click(double x, double y, int button) {
        mc.field_1755.method_25402(new class_11909(x, y, button), false);
        mc.field_1755.method_25406(new class_11909(x, y, button));
        Start.tick(1);
    }

    @Test
    void rightShiftOpensTheGuiWhereClicksSearchToggleThemeEditListAndResetHud() {
        mm.getModule("ClickGUI").getSetting("animationType").value = 10; // None
        Start.key(344);
        List<String> screens = Record.of("screen");
        assertEquals("DropdownClickGuiScreen", screens.get(screens.size() - 1));
        assertFalse(mm.getModule("ClickGUI").isEnabled());
        Start.tick(1);

        // Search narrows the Combat panel to Angel, whose row a left click toggles
        for (char c : "name:angel".toCharArray()) mc.field_1755.method_25400(new class_11905(c, 0));
        Start.tick(1);
        Module angel = mm.getModule("Angel");
        click(40, 28, 0);
        assertTrue(angel.isEnabled());
        click(40, 28, 0);
        assertFalse(angel.isEnabled());

        // Settings popover: ">" switches theme, "Reset HUD positions" puts the FPS element back
        Theme before = Theme.current;
        click(220, 222, 0);
        click(160, 132, 0);
        assertEquals(Theme.values()[(before.ordinal() + 1) % Theme.values().length], Theme.current);
        mm.getModule("FPS").getSetting("x").value = 200;
        click(40, 162, 0);
        assertEquals(4.0, mm.getModule("FPS").getSetting("x").value);

        // "Edit List", then the first module's cell takes it out of the ArrayList
        click(40, 190, 0);
        Module first = mm.getModules().get(0);
        assertTrue(first.showInList());
        click(40, 60, 0);
        assertFalse(first.showInList());

        Start.key(256); // closes the editor
        Start.key(256); // clears the search
        Start.key(256); // closes the screen
        Start.tick(1);
        assertNull(mc.field_1755);
    }

    @Test
    void twinDrawsItsPictureFromTheJarWhileTheGuiIsOpen() {
        Module gui = mm.getModule("ClickGUI");
        gui.getSetting("animationType").value = 10; // None
        Start.key(344);
        calridor.Clicks.pump("the Twin texture", () -> mc.method_1531().textures.keySet().stream()
                .anyMatch(id -> id.method_12832().startsWith("image/")));
        int on = frameDraws();
        gui.getSetting("twin").value = 0;
        assertEquals(on - 1, frameDraws());
        gui.getSetting("twin").value = 1;
        Start.key(256);
        Start.tick(1);
    }

    private static int frameDraws() {
        class_332 ctx = new class_332(427, 240);
        mc.field_1755.method_25394(ctx, 0, 0, 0);
        return ctx.draws;
    }

    @Test
    void searchFiltersByFacet() {
        Module reach = mm.getModule("Reach");
        assertTrue(ModuleSearch.matches(ModuleSearch.parse(""), reach, Category.COMBAT));
        assertTrue(ModuleSearch.matches(ModuleSearch.parse("cat:comb"), reach, Category.COMBAT));
        assertFalse(ModuleSearch.matches(ModuleSearch.parse("c:mov"), reach, Category.COMBAT));
        assertTrue(ModuleSearch.matches(ModuleSearch.parse("n:rea s:chance"), reach, Category.COMBAT));
        assertFalse(ModuleSearch.matches(ModuleSearch.parse("s:nosuchsetting"), reach, Category.COMBAT));
        assertFalse(ModuleSearch.matches(ModuleSearch.parse("name:attack"), reach, Category.COMBAT));
        assertTrue(ModuleSearch.matches(ModuleSearch.parse("d:attack"), reach, Category.COMBAT));
        assertTrue(ModuleSearch.matches(ModuleSearch.parse("REACH cat:"), reach, Category.COMBAT));
        assertTrue(ModuleSearch.matches(ModuleSearch.parse("x:reach"), reach, Category.COMBAT));
        assertFalse(ModuleSearch.matches(ModuleSearch.parse("reach fly"), reach, Category.COMBAT));

        ModuleSearch.Query off = ModuleSearch.parse("on:off");
        assertEquals(Boolean.FALSE, off.enabled());
        assertFalse(off.isEmpty());
        assertEquals(Boolean.TRUE, ModuleSearch.parse("on:no enabled:yes").enabled());
        assertTrue(ModuleSearch.matches(off, reach, Category.COMBAT));
        assertFalse(ModuleSearch.matches(ModuleSearch.parse("enabled:true"), reach, Category.COMBAT));
        assertTrue(ModuleSearch.parse("cat: :fly").free().contains(":fly"));
    }
}
