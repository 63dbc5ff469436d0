/*
 * Answers each slot accessor by returning a field of the render state as it stands. hasArmour is
 * true when at least one of those four item stacks is non-empty.
 */
package calridor.cosmetics.render;

import net.minecraft.class_10034;
import net.minecraft.class_1799;

public class HumanoidRenderEquipper implements ArmourEquipper {

    @Override
    public boolean hasArmour(class_10034 state) {
        // Covers the same four fields the getters return, so it agrees with testing each getter's
        // stack for emptiness.
        return !state.field_55309.method_7960() || !state.field_53418.method_7960() ||
                !state.field_53419.method_7960() || !state.field_53420.method_7960();
    }

    @Override
    public class_1799 getHelmet(class_10034 state) {
        return state.field_55309;
    }

    @Override
    public class_1799 getChestplate(class_10034 state) {
        return state.field_53418;
    }

    @Override
    public class_1799 getLeggings(class_10034 state) {
        return state.field_53419;
    }

    @Override
    public class_1799 getBoots(class_10034 state) {
        return state.field_53420;
    }
}
