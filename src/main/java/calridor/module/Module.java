package calridor.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2596;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;

import calridor.render.RenderContext3D;
import calridor.ui.NotificationRenderer;

public abstract class Module {
    public final String name;
    public final String description;
    public final Category category;

    private static final Random RNG = new Random();

    /**
     * Fast, allocation-free "safe" random within [min..max].
     */
    public int randomRangeSafe(int min, int max) {
        if (min == max) return min;
        int range = max - min + 1;
        if (range <= 0) return min; 
        int offset = RNG.nextInt(range); 
        return min + offset;
    }

    public boolean hasScreenOpen() {
        return mc.field_1755 != null;
    }

    /**
     * Whether this module should run while a Minecraft GUI screen is open.
     * <p>
     * Default is {@code false}.
     */
    private boolean worksInGui = false;

    public boolean worksInGui() { return worksInGui; }

    protected void setWorksInGui(boolean v) { this.worksInGui = v; }

    private int keyBind;
    private boolean enabled;
    private boolean showInList = true;
    private boolean devOnly = false;
    private boolean hiddenInGui = false;
    private static volatile boolean developerMode = false;

    protected final List<Setting> settings = new ArrayList<>();

    private final Map<String, Setting> settingsById = new HashMap<>();

    protected void initSettings() {
    }

    protected void addSetting(Setting s) {
        settings.add(s);
        settingsById.put(s.id, s);
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public Setting getSetting(String id) {
        Setting s = settingsById.get(id);
        if (s != null) return s;
        for (Setting settingObj : settings) {
            if (settingObj.id.equals(id)) {
                return settingObj;
            }
        }
        return null;
    }

    protected class_310 mc = class_310.method_1551();

    public Module(String name, String description, Category category) {
        this.name = name;
        this.description = description;
        this.category = category;
        this.enabled = false;
        this.keyBind = 0;
        initSettings();
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public Category getCategory() { return category; }
    public boolean isEnabled() { return enabled; }
    public int getKeyBind() { return keyBind; }
    public void setKeyBind(int key) { this.keyBind = key; }
    public boolean showInList() { return showInList; }
    public void setShowInList(boolean v) { this.showInList = v; }

    /**
     * When true the module does not have a visible toggle switch in module panels.
     */
    public boolean hiddenInGui() { return hiddenInGui; }
    public void setHiddenInGui(boolean v) { this.hiddenInGui = v; }

    /**
     * Mark this module as developer-only. Dev-only modules are not visible to the
     * user and cannot be toggled unless {@link #isDeveloperMode()} is on.
     */
    public void setDevOnly(boolean v) { this.devOnly = v; }
    public boolean isDevOnly() { return devOnly; }

    public static boolean isDeveloperMode() { return developerMode; }
    public static void setDeveloperMode(boolean v) { developerMode = v; }
    public static void toggleDeveloperMode() { developerMode = !developerMode; }

    public boolean isVisibleToUser() { return !devOnly || developerMode; }

    private volatile String arraylistDebug;

    public void setArraylistDebug(String v) { this.arraylistDebug = v; }
    public String getArraylistDebug() { return arraylistDebug; }

    public void toggle() {
        if (forceDisabled) return;
        // Dev-only modules cannot be toggled while developer mode is off.
        if (devOnly && !developerMode) return;
        this.enabled = !this.enabled;
        // Registry is notified before onEnable()/onDisable() run.
        ModuleManager.onModuleStateChanged(this, this.enabled);

        // Skip toggle notifications for these modules.
        if (!name.equals("TriggerBot")) {
            if (!name.equalsIgnoreCase("backtrack")) {
                if (!name.equalsIgnoreCase("Distortion")) {
                    NotificationRenderer.push(name,
                                              enabled ? "ON" : "OFF",
                                              enabled ? NotificationRenderer.Type.COMBAT : NotificationRenderer.Type.INFO);
                }
            }
        }

        if (enabled) onEnable(); else onDisable();
    }

    public void setEnabled(boolean e) {
        if (this.enabled != e && !forceDisabled) toggle();
    }

    private boolean forceDisabled = false;

    public boolean isForceDisabled() { return forceDisabled; }

    public void setForceDisabled(boolean v) {
        if (v && enabled) {
            this.forceDisabled = true;
            this.enabled = false;
            ModuleManager.onModuleStateChanged(this, false);
            onDisable();
        } else {
            this.forceDisabled = v;
        }
    }
    public void onEnable() {}
    public void onDisable() {}

    public void onTick() {}

    public void onKeyboardTick() {}

    public void onSettingKeybind(Setting s) {}

    public void onPreMotion() {}

    public void onPostMotion() {}

    public boolean onAttackEntityPre(class_1297 target) { return false; }

    public boolean onInteractBlockPre(class_3965 hitResult, class_1268 hand) { return false; }

    public void onAttack(class_1309 target) {}

    public void onAttackEntity(class_1297 target) {}

    public void onRender3D(RenderContext3D ctx) {}

    public void onRender2D(class_332 ctx) {}

    /**
     * Called for each outgoing packet. Return {@code true} to cancel the packet.
     */
    public boolean onPacketSend(class_2596<?> packet) { return false; }

    /**
     * Called for each incoming packet. Return {@code true} to drop the packet.
     */
    public boolean onPacketReceive(class_2596<?> packet) { return false; }

    /**
     * Called when the player scrolls the mouse wheel.
     * Return {@code true} to cancel the scroll.
     */
    public boolean onMouseScroll(double vertical, double horizontal) { return false; }

}
