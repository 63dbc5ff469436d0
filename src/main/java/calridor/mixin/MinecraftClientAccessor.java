package calridor.mixin;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/*
 * Exposes the client's private doAttack() so an attack can go through the vanilla
 * attack path (swing and hit) instead of a bare packet.
 */
@Mixin(class_310.class)
public interface MinecraftClientAccessor {
    @Invoker("doAttack")
    boolean invokeDoAttack();
}
