package calridor.module.visual;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class PredictionBox extends Module {
    public PredictionBox() {
        super("PredictionBox", "Renders a box where the enemy will be", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("ticks", "Ticks Ahead", 10, 2, 40, 2, Setting.Type.SLIDER).tip("How many ticks ahead to predict"));
    }

    /**
     * Returns null when there is no local player, and for a null or rejected entity, the local
     * player itself, anything not a class_1309, or a player passing the method_5722 check. Callers
     * must handle null.
     */
    public class_238 getPredictedBox(class_1297 entity, float tickDelta) {
        if (mc.field_1724 == null) return null;
        if (entity == null || !entity.method_5805()) return null;
        if (entity == mc.field_1724) return null;
        if (!(entity instanceof class_1309)) return null;
        if (entity instanceof class_1657 && mc.field_1724.method_5722((class_1657) entity)) return null;
        
        double ticks = getSetting("ticks").value;
        class_243 velocity = entity.method_18798();
        class_243 currentPos = entity.method_30950(tickDelta);
        
        // Only x and z are extrapolated, and y stays at currentPos. With Ticks Ahead 10, an x
        // velocity of 0.2 moves the box 2.0 along x.
        class_243 predicted = currentPos.method_1031(velocity.field_1352 * ticks, 0, velocity.field_1350 * ticks);
        
        // The box spans w on each side of the predicted x and z, and rises h from the predicted y.
        float w = entity.method_17681() / 2.0f;
        float h = entity.method_17682();
        
        return new class_238(
            predicted.field_1352 - w,
            predicted.field_1351,
            predicted.field_1350 - w,
            predicted.field_1352 + w,
            predicted.field_1351 + h,
            predicted.field_1350 + w
        );
    }
}
