package calridor.mixin.cosmetics;

import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor mixin to read the private {@code thinArms} field of {@link class_591}.
 */
@Mixin(class_591.class)
public interface PlayerModelAccessor {
    @Accessor("thinArms")
    boolean calridor$isSlim();
}
