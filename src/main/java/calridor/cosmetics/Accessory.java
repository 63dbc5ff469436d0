/*
 * Holds one cosmetic's placement on a body part (its definition, attachment point, XYZ offset,
 * mirror flag and hide flags) and decides for a given render state whether it may be drawn.
 * canRenderOn first rejects a model that exists but is not ready, then checks each hide flag
 * against the state in turn.
 */
package calridor.cosmetics;

import java.util.EnumSet;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_1802;

public class Accessory {
    public final CosmeticDefinition definition;
    public final Attachment attachment;
    public final double offsetX;
    public final double offsetY;
    public final double offsetZ;
    public final boolean mirrored;
    /**
     * Stored by reference, not copied, so later changes the caller makes to this set change what
     * canRenderOn allows.
     */
    public final EnumSet<Flag> flags;

    public Accessory(CosmeticDefinition definition,
                     Attachment attachment,
                     double offsetX,
                     double offsetY,
                     double offsetZ,
                     boolean mirrored,
                     EnumSet<Flag> flags) {
        this.definition = definition;
        this.attachment = attachment;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.mirrored = mirrored;
        this.flags = flags;
    }

    public boolean canRenderOn(class_10034 state) {
        // A null model does not block rendering; only a non-null model that is not ready does.
        if (definition.getModel() != null && !definition.getModel().isReady()) return false;
        if (flags.contains(Flag.HIDE_WITH_HELMET) && !state.field_55309.method_7960()) return false;
        if (flags.contains(Flag.HIDE_WITH_CHESTPLATE) && !state.field_53418.method_7960()) return false;
        if (flags.contains(Flag.HIDE_WITH_LEGGINGS) && !state.field_53419.method_7960()) return false;
        if (flags.contains(Flag.HIDE_WITH_BOOTS) && !state.field_53420.method_7960()) return false;
        // The cloak and parrot checks apply only when the state is a class_10055; other states
        // pass both flags.
        if (flags.contains(Flag.HIDE_WITH_CLOAK) && state instanceof class_10055 player && player.field_53532){
            return false;
        }
        if (flags.contains(Flag.HIDE_WITH_ELYTRA) && state.field_53418.method_31574(class_1802.field_8833)){
            return false;
        }
        // With HIDE_WITH_PARROT set, a non-null field_53526 or field_53527 hides the accessory;
        // with the flag unset, this returns true.
        return !flags.contains(Flag.HIDE_WITH_PARROT) || !(state instanceof class_10055 player && (player.field_53526 != null || player.field_53527 != null));
    }
}
