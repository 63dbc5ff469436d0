/*
 * Drives the Cosmetics screen and its helpers on a client booted once as Tester. Screens are
 * opened, settled with Clicks.settle and clicked by matching a tooltip or label text with a mouse
 * button index, so the tests depend on those texts. One test renders the player into a render
 * state that carries the cosmetics mixin and counts model draws. Others check how CapeManager
 * names received cape files, and how wardrobe snapshots, gamble rolls and undo change the shared
 * Cosmetics settings, which each test sets first.
 */
package calridor.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1007;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_1087;
import net.minecraft.class_11659;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_3883;
import net.minecraft.class_4587;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.Clicks;
import calridor.cosmetics.render.AccessoriesFeatureRenderer;
import calridor.mixin.cosmetics.LivingEntityRenderStateMixin;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.ui.clickgui.CosmeticsScreen;
import calridor.ui.clickgui.Theme;
import standin.Start;

/** The Cosmetics screen's module switch, wings on the player, the cape folder's file names, wardrobe, gamble and undo. */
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
        // Button 0 on the pill flips the module; button 1, after a tick, must move Theme.current
        // to another theme.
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
        // Four bytes are enough here, because only the returned names and the files they create
        // are checked.
        String png = Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // Each character outside the kept set becomes an underscore and .png is added, so ../my
        // cape! turns into .._my_cape_.png; with the slash gone the file stays directly in the
        // capes folder.
        assertEquals(".._my_cape_.png", capes.saveReceivedCape("../my cape!", png));
        assertTrue(Files.isRegularFile(capes.getCapesDir().resolve(".._my_cape_.png")));
        // A name that already ends in .PNG keeps its case and gets no second extension.
        assertEquals("A.PNG", capes.saveReceivedCape("A.PNG", png));
        assertEquals("wings.png", capes.saveReceivedCapeUnique("wings.png", png));
        // When the name is taken, the unique variant adds (2), then (3), before the extension.
        assertEquals("wings (2).png", capes.saveReceivedCapeUnique("wings.png", png));
        assertEquals("wings (3).png", capes.saveReceivedCapeUnique("wings.png", png));
        // A payload that is not valid base64, or an empty one, returns null instead of a name.
        assertNull(capes.saveReceivedCape("bad", "%%%"));
        assertNull(capes.saveReceivedCape("empty", ""));
        // A blank name falls back to cape.png.
        assertEquals("cape.png", capes.saveReceivedCape("", png));
    }

    static Module cos() {
        return CalridorClient.getInstance().getModuleManager().getModule("Cosmetics");
    }

    static CosmeticsScreen open() {
        CosmeticsScreen screen = new CosmeticsScreen(null);
        Start.client.method_1507(screen);
        Clicks.settle();
        return screen;
    }

    /** The player render state as Mixin weaves it (LivingEntityRenderStateMixin into class_10042); the stand-in's is plain. */
    static class WovenState extends class_10055 implements HasCosmeticsRenderState {
        /**
         * An anonymous instance of the mixin class does the work, and the three methods forward to
         * it, so the state behaves as the woven one would.
         */
        final HasCosmeticsRenderState mixin = new LivingEntityRenderStateMixin() {};
        public void calridor$extractCosmeticsOf(class_10042 s, class_1309 e) { mixin.calridor$extractCosmeticsOf(s, e); }
        public List<EquippedCosmetic> calridor$getAccessories() { return mixin.calridor$getAccessories(); }
        public UUID calridor$getEntityUuid() { return mixin.calridor$getEntityUuid(); }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void pickedWingsFillTheRenderStateAndTheLayerDrawsThem() {
        cos().setEnabled(true);
        // The wing is set away from 4 first, so only the Angel Wings click can bring it to angel
        // wings.
        cos().getSetting("wingModel").value = 8;
        Clicks.click(open(), "Angel Wings"::equals, 0);
        class_1007 renderer = new class_1007(false);
        WovenState state = new WovenState();
        // Each round runs the renderer on the local player into the woven state, and repeats until
        // at least one accessory has been extracted.
        Clicks.pump("the angel wings model", () -> {
            renderer.method_62355(Start.client.field_1724, state, 1f);
            return !state.calridor$getAccessories().isEmpty();
        });
        assertEquals("angel_wings", state.calridor$getAccessories().get(0).accessory().definition.getId());
        int[] drawn = {0};
        // The anonymous class_11659 counts each method_73484 call instead of drawing, and the
        // single worn accessory must cause exactly one.
        new AccessoriesFeatureRenderer((class_3883) renderer).method_4199(new class_4587(), new class_11659() {
            @Override public void method_73484(class_4587 m, class_1921 l, class_1087 model, float r, float g, float b, int li, int o, int c) { drawn[0]++; }
        }, 0, state, 0, 0);
        assertEquals(1, drawn[0]);
    }

    @Test
    void wardrobeLoadoutIsSavedWornAndDeletedByClicks() throws Exception {
        Setting wing = cos().getSetting("wingModel");
        wing.value = 4;
        CosmeticsScreen screen = open();
        screen.method_25404(new class_11908(263, 0, 0)); // Left wraps from MODELS to WARDROBE
        Clicks.settle();
        // The snapshot stores the current picks as Loadout 1 in wardrobe.json inside the game
        // folder.
        Clicks.click(screen, t -> t.startsWith("Snapshot what you are wearing"), 0);
        Path file = dir.resolve("calridor/wardrobe.json");
        assertTrue(Files.readString(file).contains("\"name\":\"Loadout 1\""));
        // Changing the wing after the snapshot lets the loadout click prove that it brings back 4.
        wing.value = 7;
        Start.tick(1);
        Clicks.click(screen, t -> t.startsWith("Loadout 1  "), 0);
        assertEquals(4, wing.value);
        // Button 1 deletes the loadout, both from the list in memory and from the file.
        Clicks.click(screen, t -> t.startsWith("Loadout 1  "), 1);
        assertTrue(Wardrobe.getInstance().list().isEmpty());
        assertTrue(!Files.readString(file).contains("Loadout 1"));
    }

    @Test
    void gambleChangesTheModelsAndUndoPutsThemBack() {
        Setting wing = cos().getSetting("wingModel"), tail = cos().getSetting("tailModel");
        // Starting from wing 2 and tail 0 makes any change from a roll visible and gives undo
        // known values to return to.
        wing.value = 2;
        tail.value = 0;
        CosmeticsScreen screen = open();
        // a roll may land on the wing already worn (1 in 14): roll again
        for (int i = 0; i < 6 && wing.value == 2 && tail.value == 0; i++) {
            Clicks.click(screen, t -> t.startsWith("Left click: roll models"), 0);
            Start.tick(1);
            screen.method_25402(new class_11909(5, 5, 0), false); // a click skips the spin
            Clicks.settle();
            Clicks.settle(); // the result closes by itself
        }
        // The loop stops at the first roll that changes either model, so six misses in a row at 1
        // in 14 each is at most about 1 in 7.5 million.
        assertTrue(wing.value != 2 || tail.value != 0);
        // Undo must restore both models from before the rolls; the values compare as doubles
        // because settings hold doubles.
        Clicks.click(screen, t -> t.startsWith("Left click: undo this tab"), 0);
        assertEquals(List.of(2.0, 0.0), List.of(wing.value, tail.value));
    }
}
