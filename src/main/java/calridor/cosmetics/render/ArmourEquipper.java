/*
 * Declares how armour is read from a player render state: a check for any armour, plus one
 * accessor per slot.
 */
package calridor.cosmetics.render;

import net.minecraft.class_10034;
import net.minecraft.class_1799;

public interface ArmourEquipper {

    boolean hasArmour(class_10034 state);

    class_1799 getHelmet(class_10034 state);

    class_1799 getChestplate(class_10034 state);

    class_1799 getLeggings(class_10034 state);

    class_1799 getBoots(class_10034 state);
}
