package net.minecraft;

/** Stand-in of the host (Minecraft's WeatherRendering, intermediary class_9976): draws and spawns nothing. */
public class class_9976 {
    /** renderPrecipitation */
    public void method_62320(class_4597 vertexConsumers, class_243 pos, class_12077 state) {
        if (standin.Hooks.head(this, "renderPrecipitation", vertexConsumers, pos, state)) return;
        standin.Hooks.tail(this, "renderPrecipitation", vertexConsumers, pos, state);
    }

    /** addParticlesAndSound */
    public void method_62319(class_638 world, class_4184 camera, int ticks, class_4066 particlesMode, int weatherRadius) {
        if (standin.Hooks.head(this, "addParticlesAndSound", world, camera, ticks, particlesMode, weatherRadius)) return;
        standin.Hooks.tail(this, "addParticlesAndSound", world, camera, ticks, particlesMode, weatherRadius);
    }

    /** getPrecipitationAt: the stand-in has no biomes, so it always rains. */
    public class_1959.class_1963 method_62317(class_1937 world, class_2338 pos) {
        var cir = standin.Hooks.<class_1959.class_1963>headReturnable(this, "getPrecipitationAt", world, pos);
        if (cir.isCancelled()) return cir.getReturnValue();
        return standin.Hooks.returnValue(this, "getPrecipitationAt", class_1959.class_1963.field_9382, world, pos);
    }
}
