package calridor.accessor;

import net.minecraft.class_243;

public interface EntityAccessor {
    void setMovementMultiplier(class_243 multiplier);
}
