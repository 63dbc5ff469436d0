package calridor.mixin;

import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import calridor.accessor.InputAccessor;

@Mixin(class_744.class)
public abstract class MixinInput implements InputAccessor {
    @Override
    @Accessor("movementVector")
    public abstract class_241 getMovementVector();

    @Override
    @Accessor("movementVector")
    public abstract void setMovementVector(class_241 vector);

    @Override
    @Accessor("playerInput")
    public abstract class_10185 getPlayerInput();
}
