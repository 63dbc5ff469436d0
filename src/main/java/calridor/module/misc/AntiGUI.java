package calridor.module.misc;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Keeps crafting tables and the rest of the GUI blocks from stealing a right click you meant for
 * something else.
 *
 * Two modes: "Usable" only suppresses when the held item would actually do something on right click;
 * "Any" never opens a GUI of an enabled block type while the module is on. Sneaking always passes the
 * click through.
 *
 * After a suppressed interaction, a crafting table or crafter GUI that still opens within the close
 * window is closed again, if Auto Close is on.
 */
public class AntiGUI extends calridor.module.Module {
    // World time until which a crafting GUI gets force-closed; -1 when nothing was suppressed.
    private long suppressedUntil = -1;

    public AntiGUI() {
        super("AntiGUI", "Stops crafting tables and other GUI blocks from stealing your right-click", Category.MISC);
        setWorksInGui(true);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("items", "Items", 0, "Usable", "Any")
                .tip("Usable = only ignore the GUI when the held item would actually do something on right-click (bow, gapple, potion, totem, pearl, shield...). Any = never open a GUI while this is on. Either way a held block will not place on a claimed block - sneak to place"));

        // Every block that opens a GUI the module can cancel. Only crafting tables and crafters
        // default on.
        addSetting(new Setting("crafting", "Crafting Tables", 1, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore crafting tables"));
        addSetting(new Setting("crafter", "Crafters", 1, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore the crafter block"));
        addSetting(new Setting("chests", "Chests & Barrels", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore chests, trapped chests, barrels and shulker boxes"));
        addSetting(new Setting("anvils", "Anvils", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore anvils in all three damage states"));
        addSetting(new Setting("enderchest", "Ender Chests", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore ender chests"));
        addSetting(new Setting("furnaces", "Furnaces", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore furnaces, blast furnaces and smokers"));
        addSetting(new Setting("brewing", "Brewing Stands", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore brewing stands"));
        addSetting(new Setting("enchanting", "Enchanting Tables", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore enchanting tables"));
        addSetting(new Setting("lecterns", "Lecterns", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore lecterns"));
        addSetting(new Setting("workstations", "Workstations", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore smithing, cartography and grinding tables, and the stonecutter"));
        addSetting(new Setting("beacon", "Beacons", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore beacons"));
        addSetting(new Setting("jukebox", "Jukeboxes", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore jukeboxes"));
        addSetting(new Setting("dispensers", "Dispensers", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore dispensers and droppers"));
        addSetting(new Setting("signs", "Signs", 0, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Ignore standing, wall, hanging and wall-hanging signs"));

        // A crafting GUI may still be opened by the server right after an ignored interaction;
        // close it again within the configured number of ticks.
        addSetting(new Setting("autoclose", "Auto Close", 1, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("If a server or plugin still opens the crafting GUI right after an interaction we ignored, close it again. Cannot affect normal crafting, because the window only opens after a suppression"));
        addSetting(new Setting("closewindow", "Close Window", 2, 0f, 20f, 1f, Setting.Type.SLIDER)
                .visible(() -> getSetting("autoclose").asBoolean())
                .tip("Ticks after an ignored interaction during which a crafting GUI is force-closed"));
    }

    @Override
    public void onDisable() {
        suppressedUntil = -1;
    }

    @Override
    public boolean onInteractBlockPre(net.minecraft.class_3965 hitResult, net.minecraft.class_1268 hand) {
        if (mc.field_1724 == null || mc.field_1687 == null || hitResult == null) return false;

        // A screen is already open: leave the click alone.
        if (mc.field_1755 != null) return false;

        // Sneaking is the vanilla way around block GUIs, so leave it alone.
        if (mc.field_1724.method_5715()) return false;

        net.minecraft.class_2248 block = mc.field_1687.method_8320(hitResult.method_17777()).method_26204();
        String gui = guiType(block);
        if (gui == null || !getSetting(gui).asBoolean()) return false;

        // "Usable" only suppresses when the stack in the clicking hand does something on use.
        Setting items = getSetting("items");
        if (items.asInt() == 0 && !isUsableStack(mc.field_1724.method_5998(hand))) return false;

        // Arm the auto-close window and cancel the interaction.
        suppressedUntil = mc.field_1687.method_75260() + (int) getSetting("closewindow").value;
        return true;
    }

    @Override
    public void onTick() {
        if (suppressedUntil < 0) return;
        if (mc.field_1687 == null || mc.field_1724 == null) { suppressedUntil = -1; return; }

        boolean armed = mc.field_1687.method_75260() <= suppressedUntil;
        if (armed && !getSetting("autoclose").asBoolean()) armed = false;
        if (!armed) { suppressedUntil = -1; return; }

        boolean craftingGui = (mc.field_1755 instanceof net.minecraft.class_479 && getSetting("crafting").asBoolean())
                || (mc.field_1755 instanceof net.minecraft.class_8898 && getSetting("crafter").asBoolean());
        if (craftingGui) mc.field_1724.method_7346();

    }

    // === Block classification =====================================================

    private static String guiType(net.minecraft.class_2248 block) {
        if (block instanceof net.minecraft.class_3717) return "workstations";
        if (block instanceof net.minecraft.class_2304) return "crafting";
        if (block instanceof net.minecraft.class_8886) return "crafter";

        if (block instanceof net.minecraft.class_2281 || block instanceof net.minecraft.class_3708
                || block instanceof net.minecraft.class_2480) return "chests";
        if (block instanceof net.minecraft.class_2199) return "anvils";
        if (block instanceof net.minecraft.class_2336) return "enderchest";
        if (block instanceof net.minecraft.class_2363) return "furnaces";
        if (block instanceof net.minecraft.class_2260) return "brewing";
        if (block instanceof net.minecraft.class_2331) return "enchanting";
        if (block instanceof net.minecraft.class_3715) return "lecterns";
        if (block instanceof net.minecraft.class_3711 || block instanceof net.minecraft.class_3713 || block instanceof net.minecraft.class_3718)
            return "workstations";
        if (block instanceof net.minecraft.class_2238) return "beacon";
        if (block instanceof net.minecraft.class_2387) return "jukebox";
        if (block instanceof net.minecraft.class_2315) return "dispensers";
        if (block instanceof net.minecraft.class_2478) return "signs";
        return null;
    }

    // === Predicates ===============================================================

    /** Whether the held item does something on right click. */
    private static boolean isUsableStack(net.minecraft.class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_7976() != net.minecraft.class_1839.field_8952) return true;

        // Items carrying one of these components count as usable.
        if (stack.method_57826(net.minecraft.class_9334.field_50075)
                || stack.method_57826(net.minecraft.class_9334.field_53964)) {
            return true;
        }

        if (stack.method_57826(net.minecraft.class_9334.field_54274)) return true;

        net.minecraft.class_1792 item = stack.method_7909();
        return item instanceof net.minecraft.class_9239
                || item instanceof net.minecraft.class_1771
                || item instanceof net.minecraft.class_1787
                || item instanceof net.minecraft.class_1755
                || item instanceof net.minecraft.class_1786
                || item instanceof net.minecraft.class_1820;
    }
}
