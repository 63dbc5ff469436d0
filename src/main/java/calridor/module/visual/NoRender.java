package calridor.module.visual;

import net.minecraft.class_1304;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

/**
 * Each getter pairs isEnabled() with one toggle. Every overlay flag therefore reads false while
 * the module is off, whatever the toggle holds.
 */
public class NoRender extends Module {
    public NoRender() {
        super("NoRender", "Disables unwanted overlay rendering", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        // Fire, Nausea, Spyglass, Water and Pumpkin start on. Vignette, Portal, Sleep and Powder
        // Snow start off.
        addSetting(new Setting("fire", "Fire", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide fire overlay"));
        addSetting(new Setting("nausea", "Nausea", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide nausea overlay"));
        addSetting(new Setting("vignette", "Vignette", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide vignette darkness"));
        addSetting(new Setting("spyglass", "Spyglass", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide spyglass overlay"));
        addSetting(new Setting("portal", "Portal", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide portal overlay"));
        addSetting(new Setting("sleep", "Sleep", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide sleep overlay"));
        addSetting(new Setting("water", "Water", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide water overlay"));
        addSetting(new Setting("pumpkin", "Pumpkin", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide pumpkin blur"));
        addSetting(new Setting("powder", "Powder Snow", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide powder snow overlay"));
        // Armor is the master switch. The six settings below are shown only while it is on, and
        // shouldHideArmor ignores them when it is off.
        addSetting(new Setting("noArmor", "Armor", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide player armor"));
        addSetting(new Setting("armorHead", "Head", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide helmets and head armor").visible(() -> getSetting("noArmor").asBoolean()));
        addSetting(new Setting("armorChest", "Chestplate", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide chestplates").visible(() -> getSetting("noArmor").asBoolean()));
        addSetting(new Setting("armorLegs", "Leggings", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide leggings").visible(() -> getSetting("noArmor").asBoolean()));
        addSetting(new Setting("armorBoots", "Boots", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide boots").visible(() -> getSetting("noArmor").asBoolean()));
        addSetting(new Setting("armorSelf", "Self", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide your own armor").visible(() -> getSetting("noArmor").asBoolean()));
        addSetting(new Setting("armorOthers", "Others", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Hide other players' armor").visible(() -> getSetting("noArmor").asBoolean()));
    }

    public boolean noFire() {
        return isEnabled() && getSetting("fire").asBoolean();
    }

    public boolean noNausea() {
        return isEnabled() && getSetting("nausea").asBoolean();
    }

    public boolean noVignette() {
        return isEnabled() && getSetting("vignette").asBoolean();
    }

    public boolean noSpyglass() {
        return isEnabled() && getSetting("spyglass").asBoolean();
    }

    public boolean noPortal() {
        return isEnabled() && getSetting("portal").asBoolean();
    }

    public boolean noSleep() {
        return isEnabled() && getSetting("sleep").asBoolean();
    }

    public boolean noWater() {
        return isEnabled() && getSetting("water").asBoolean();
    }

    public boolean noPumpkin() {
        return isEnabled() && getSetting("pumpkin").asBoolean();
    }

    public boolean noPowder() {
        return isEnabled() && getSetting("powder").asBoolean();
    }

    /**
     * There are three gates in order: the module is enabled with Armor on, then Self or Others
     * passes depending on self, then the per-part toggle passes. A false at any gate keeps the
     * armor visible.
     */
    public boolean shouldHideArmor(class_1304 slot, boolean self) {
        if (!isEnabled() || !getSetting("noArmor").asBoolean()) return false;
        boolean target = self ? getSetting("armorSelf").asBoolean() : getSetting("armorOthers").asBoolean();
        if (!target) return false;
        // Only these four slot constants can hide anything. Every other class_1304 value falls to
        // default and returns false.
        return switch (slot) {
            case field_6169 -> getSetting("armorHead").asBoolean();
            case field_6174 -> getSetting("armorChest").asBoolean();
            case field_6172 -> getSetting("armorLegs").asBoolean();
            case field_6166 -> getSetting("armorBoots").asBoolean();
            default -> false;
        };
    }
}
