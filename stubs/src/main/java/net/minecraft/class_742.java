package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in of the host (Minecraft's AbstractClientPlayerEntity, intermediary class_742): data holder, no game logic. Not abstract, so the start example can make other players with it. */
public class class_742 extends class_1657 {
    public class_8685 skin;

    public class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    public class_742(class_638 world, String name) {
        this(world, new GameProfile(offlineUuid(name), name));
    }

    /** getSkin */
    public class_8685 method_52814() {
        var cir = standin.Hooks.<class_8685>headReturnable(this, "getSkin");
        if (cir.isCancelled()) return cir.getReturnValue();
        return standin.Hooks.returnValue(this, "getSkin", skin);
    }

    /** getFovMultiplier(boolean firstPerson, float fovEffectScale) */
    public float method_3118(boolean firstPerson, float fovEffectScale) {
        var cir = standin.Hooks.<Float>headReturnable(this, "getFovMultiplier", firstPerson, fovEffectScale);
        if (cir.isCancelled()) return cir.getReturnValue();
        // This is always 1 before the hooks. Minecraft derives it from speed, flying and bow use.
        return standin.Hooks.returnValue(this, "getFovMultiplier", 1.0f, firstPerson, fovEffectScale);
    }
}
