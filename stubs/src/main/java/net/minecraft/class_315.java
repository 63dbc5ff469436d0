/*
 * Defaults live in memory only; unlike the game, nothing is read from or written to the options
 * file.
 */
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/** Stand-in of the host (Minecraft's GameOptions, intermediary class_315): key bindings and option values, no game logic. */
public class class_315 {
    /** keyForward */ public final class_304 field_1894 = new class_304("key.forward");
    /** keyLeft */ public final class_304 field_1913 = new class_304("key.left");
    /** keyBack */ public final class_304 field_1881 = new class_304("key.back");
    /** keyRight */ public final class_304 field_1849 = new class_304("key.right");
    /** keyJump */ public final class_304 field_1903 = new class_304("key.jump");
    /** keySneak */ public final class_304 field_1832 = new class_304("key.sneak");
    /** keySprint */ public final class_304 field_1867 = new class_304("key.sprint");
    /** keyAttack */ public final class_304 field_1886 = new class_304("key.attack");
    /** keyUse */ public final class_304 field_1904 = new class_304("key.use");
    /** hudHidden */ public boolean field_1842;

    private class_5498 perspective = class_5498.field_26664;
    private final class_7172<Double> mouseSensitivity = new class_7172<>(0.5);
    private final class_7172<Integer> fov = new class_7172<>(70);
    private final class_7172<Boolean> bobView = new class_7172<>(true);
    private final class_7172<Double> fovEffectScale = new class_7172<>(1.0);
    private final class_7172<Double> gamma = new class_7172<>(0.5);
    private final class_7172<Integer> viewDistance = new class_7172<>(12);
    private final class_7172<Integer> maxFps = new class_7172<>(120);
    private final Map<class_3419, class_7172<Double>> soundVolumes = new EnumMap<>(class_3419.class);

    /** getPerspective */
    public class_5498 method_31044() { return perspective; }

    /** setPerspective */
    public void method_31043(class_5498 perspective) { this.perspective = perspective; }

    /** getMouseSensitivity */
    public class_7172<Double> method_42495() { return mouseSensitivity; }

    /** getFov */
    public class_7172<Integer> method_41808() { return fov; }

    /** getBobView */
    public class_7172<Boolean> method_42448() { return bobView; }

    /** getFovEffectScale */
    public class_7172<Double> method_42454() { return fovEffectScale; }

    /** getGamma */
    public class_7172<Double> method_42473() { return gamma; }

    /** getViewDistance */
    public class_7172<Integer> method_42503() { return viewDistance; }

    /** getMaxFps */
    public class_7172<Integer> method_42524() { return maxFps; }

    /** getSoundVolumeOption(category) */
    public class_7172<Double> method_45578(class_3419 category) {
        // Volumes are made at 1.0 on first request, while the game builds one per category up
        // front.
        return soundVolumes.computeIfAbsent(category, c -> new class_7172<>(1.0));
    }
}
