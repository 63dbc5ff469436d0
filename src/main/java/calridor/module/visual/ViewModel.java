/*
 * Holds two parallel sets of held-item and hand-model settings: the plain keys, and "h_" keys used
 * for a hand holding nothing. Every public getter takes a customHand flag and reads the "h_" key
 * when it is true, otherwise the plain key. Other code decides which set applies through
 * useCustomHand, for a single hand, or useCustomHandBoth, for the whole player. The visibility
 * predicates hide the whole "h_" group unless "customhand" is on. The empty-hand arm and swing
 * sliders stay hidden until their own toggle is also on. No transformation is applied here; the
 * class only stores and returns values.
 */
package calridor.module.visual;

import net.minecraft.class_1657;

import calridor.game.GameItems;
import calridor.module.Category;
import calridor.module.Setting;

public class ViewModel extends calridor.module.Module {

    public ViewModel() {
        super("ViewModel", "Customize held item position, scale, and rotation", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("handenabled", "Hand Enabled", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Enable hand model transformation"));
        // The hand size and offset sliders are visible only while "handenabled" is on; offsets run
        // from -1 to 1 in steps of 0.05.
        addSetting(new Setting("handsize", "Hand Size", 1.0, 0.05, 1.5, 0.05, Setting.Type.SLIDER).tip("Hand model scale").visible(() -> getSetting("handenabled").asBoolean()));
        addSetting(new Setting("handx", "Hand X", 0.0, -1.0, 1.0, 0.05, Setting.Type.SLIDER).tip("Hand model X position").visible(() -> getSetting("handenabled").asBoolean()));
        addSetting(new Setting("handy", "Hand Y", 0.0, -1.0, 1.0, 0.05, Setting.Type.SLIDER).tip("Hand model Y position").visible(() -> getSetting("handenabled").asBoolean()));
        addSetting(new Setting("handz", "Hand Z", 0.0, -1.0, 1.0, 0.05, Setting.Type.SLIDER).tip("Hand model Z position").visible(() -> getSetting("handenabled").asBoolean()));
        // Item offsets have double the hand-offset range, -2 to 2, and the scale runs from 0.3 to
        // 3.0.
        addSetting(new Setting("posx", "Pos X", 0.0, -2.0, 2.0, 0.05, Setting.Type.SLIDER).tip("Held item X position offset"));
        addSetting(new Setting("posy", "Pos Y", 0.0, -2.0, 2.0, 0.05, Setting.Type.SLIDER).tip("Held item Y position offset"));
        addSetting(new Setting("posz", "Pos Z", 0.0, -2.0, 2.0, 0.05, Setting.Type.SLIDER).tip("Held item Z position offset"));
        addSetting(new Setting("scale", "Scale", 1.0, 0.3, 3.0, 0.05, Setting.Type.SLIDER).tip("Held item scale"));
        addSetting(new Setting("rotx", "Rot X", 0.0, -180.0, 180.0, 1.0, Setting.Type.SLIDER).tip("Held item X rotation (degrees)"));
        addSetting(new Setting("roty", "Rot Y", 0.0, -180.0, 180.0, 1.0, Setting.Type.SLIDER).tip("Held item Y rotation (degrees)"));
        addSetting(new Setting("rotz", "Rot Z", 0.0, -180.0, 180.0, 1.0, Setting.Type.SLIDER).tip("Held item Z rotation (degrees)"));
        addSetting(new Setting("negateitemx", "Negate X Offhand", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Negate item X position in offhand"));
        // Signed gap in steps of 0.01; positive moves the hands apart and negative brings them
        // closer.
        addSetting(new Setting("handgap", "Hand Gap", 0.0, -3.0, 3.0, 0.01, Setting.Type.SLIDER).tip("Gap between the main hand and the off hand. Positive spreads them apart, negative pulls them together."));
        addSetting(new Setting("swingenabled", "Swing Enabled", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Enable swing animation duration control"));
        // Duration is in ticks, from 1 to 20, with a default of 6; it is hidden while
        // "swingenabled" is off.
        addSetting(new Setting("swingduration", "Swing Duration", 6, 1, 20, 1, Setting.Type.SLIDER).tip("Attack animation duration in ticks").visible(() -> getSetting("swingenabled").asBoolean()));
        // Master toggle for every "h_" setting below; both the visibility predicates and the
        // selection methods read it.
        addSetting(new Setting("customhand", "Custom Hand Viewmodel", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Lets you have a different viewmodel for the hand you are not holding an item in"));
        // Indent 1 marks a child of "customhand"; indent 2 marks a child of a nested toggle,
        // matching the two-condition predicates.
        addSetting(new Setting("h_handenabled", "Empty Hand Enabled", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Enable hand model transformation for a bare hand").indent(1).visible(this::customHandSettingEnabled));
        // Shown only when both "customhand" and "h_handenabled" are on, through
        // customHandArmSettingEnabled.
        addSetting(new Setting("h_handsize", "Empty Hand Size", 1.0, 0.05, 1.5, 0.05, Setting.Type.SLIDER).tip("Hand model scale").indent(2).visible(this::customHandArmSettingEnabled));
        addSetting(new Setting("h_handx", "Empty Hand X", 0.0, -1.0, 1.0, 0.05, Setting.Type.SLIDER).tip("Hand model X position").indent(2).visible(this::customHandArmSettingEnabled));
        addSetting(new Setting("h_handy", "Empty Hand Y", 0.0, -1.0, 1.0, 0.05, Setting.Type.SLIDER).tip("Hand model Y position").indent(2).visible(this::customHandArmSettingEnabled));
        addSetting(new Setting("h_handz", "Empty Hand Z", 0.0, -1.0, 1.0, 0.05, Setting.Type.SLIDER).tip("Hand model Z position").indent(2).visible(this::customHandArmSettingEnabled));
        // Each "h_" entry mirrors its plain counterpart's default, range and step, so the two sets
        // start out identical.
        addSetting(new Setting("h_posx", "Empty Pos X", 0.0, -2.0, 2.0, 0.05, Setting.Type.SLIDER).tip("Held item X position offset").indent(1).visible(this::customHandSettingEnabled));
        addSetting(new Setting("h_posy", "Empty Pos Y", 0.0, -2.0, 2.0, 0.05, Setting.Type.SLIDER).tip("Held item Y position offset").indent(1).visible(this::customHandSettingEnabled));
        addSetting(new Setting("h_posz", "Empty Pos Z", 0.0, -2.0, 2.0, 0.05, Setting.Type.SLIDER).tip("Held item Z position offset").indent(1).visible(this::customHandSettingEnabled));
        addSetting(new Setting("h_scale", "Empty Scale", 1.0, 0.3, 3.0, 0.05, Setting.Type.SLIDER).tip("Held item scale").indent(1).visible(this::customHandSettingEnabled));
        addSetting(new Setting("h_rotx", "Empty Rot X", 0.0, -180.0, 180.0, 1.0, Setting.Type.SLIDER).tip("Held item X rotation (degrees)").indent(1).visible(this::customHandSettingEnabled));
        addSetting(new Setting("h_roty", "Empty Rot Y", 0.0, -180.0, 180.0, 1.0, Setting.Type.SLIDER).tip("Held item Y rotation (degrees)").indent(1).visible(this::customHandSettingEnabled));
        addSetting(new Setting("h_rotz", "Empty Rot Z", 0.0, -180.0, 180.0, 1.0, Setting.Type.SLIDER).tip("Held item Z rotation (degrees)").indent(1).visible(this::customHandSettingEnabled));
        addSetting(new Setting("h_negateitemx", "Empty Negate X Offhand", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Negate item X position in offhand").indent(1).visible(this::customHandSettingEnabled));
        addSetting(new Setting("h_handgap", "Empty Hand Gap", 0.0, -3.0, 3.0, 0.01, Setting.Type.SLIDER).tip("Gap between the main hand and the off hand. Positive spreads them apart, negative pulls them together.").indent(1).visible(this::customHandSettingEnabled));
        addSetting(new Setting("h_swingenabled", "Empty Swing Enabled", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Enable swing animation duration control while empty handed").indent(1).visible(this::customHandSettingEnabled));
        // Needs both "customhand" and "h_swingenabled" to be visible.
        addSetting(new Setting("h_swingduration", "Empty Swing Duration", 6, 1, 20, 1, Setting.Type.SLIDER).tip("Empty handed attack animation duration in ticks").indent(2).visible(this::customHandSwingSettingEnabled));
    }

    /**
     * Reads the same key as isCustomHandEnabled; this private copy serves as a method reference
     * for the visibility predicates.
     */
    private boolean customHandSettingEnabled() {
        return getSetting("customhand").asBoolean();
    }

    private boolean customHandArmSettingEnabled() {
        return customHandSettingEnabled() && getSetting("h_handenabled").asBoolean();
    }

    private boolean customHandSwingSettingEnabled() {
        return customHandSettingEnabled() && getSetting("h_swingenabled").asBoolean();
    }

    public boolean isCustomHandEnabled() {
        return getSetting("customhand").asBoolean();
    }

    /**
     * True only when the custom hand is on and the caller reports that hand's stack as empty; the
     * caller chooses which hand to test.
     */
    public boolean useCustomHand(boolean handStackEmpty) {
        return isCustomHandEnabled() && handStackEmpty;
    }

    /**
     * Returns false when the feature is off, when the player is null, or when
     * GameItems.handOverride() returns anything non-null. Otherwise it is true only when both the
     * method_6047 and method_6079 stacks report method_7960.
     */
    public boolean useCustomHandBoth(class_1657 player) {
        if (!isCustomHandEnabled() || player == null) return false;
        if (GameItems.handOverride() != null) return false;
        return player.method_6047().method_7960() && player.method_6079().method_7960();
    }

    /**
     * Each key pair here must match a key registered in initSettings, or the lookup targets a
     * setting that does not exist.
     */
    public float getPosX(boolean customHand) { return getSetting(customHand ? "h_posx" : "posx").asFloat(); }
    public float getPosY(boolean customHand) { return getSetting(customHand ? "h_posy" : "posy").asFloat(); }
    public float getPosZ(boolean customHand) { return getSetting(customHand ? "h_posz" : "posz").asFloat(); }
    public float getScale(boolean customHand) { return getSetting(customHand ? "h_scale" : "scale").asFloat(); }
    public float getRotX(boolean customHand) { return getSetting(customHand ? "h_rotx" : "rotx").asFloat(); }
    public float getRotY(boolean customHand) { return getSetting(customHand ? "h_roty" : "roty").asFloat(); }
    public float getRotZ(boolean customHand) { return getSetting(customHand ? "h_rotz" : "rotz").asFloat(); }
    public boolean isHandEnabled(boolean customHand) { return getSetting(customHand ? "h_handenabled" : "handenabled").asBoolean(); }
    public float getHandSize(boolean customHand) { return getSetting(customHand ? "h_handsize" : "handsize").asFloat(); }
    public float getHandX(boolean customHand) { return getSetting(customHand ? "h_handx" : "handx").asFloat(); }
    public float getHandY(boolean customHand) { return getSetting(customHand ? "h_handy" : "handy").asFloat(); }
    public float getHandZ(boolean customHand) { return getSetting(customHand ? "h_handz" : "handz").asFloat(); }
    public boolean isNegateItemX(boolean customHand) { return getSetting(customHand ? "h_negateitemx" : "negateitemx").asBoolean(); }
    public float getHandGap(boolean customHand) { return getSetting(customHand ? "h_handgap" : "handgap").asFloat(); }
    public boolean isSwingEnabled(boolean customHand) { return getSetting(customHand ? "h_swingenabled" : "swingenabled").asBoolean(); }
    /**
     * Casting truncates the stored value, so 6.0 gives 6 ticks.
     */
    public int getSwingDuration(boolean customHand) { return (int) getSetting(customHand ? "h_swingduration" : "swingduration").value; }
}
