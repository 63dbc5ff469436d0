package net.minecraft;

/** Stand-in of the host (Minecraft's PositionedSoundInstance, intermediary class_1109): data holder. */
public class class_1109 implements class_1113 {
    private final class_3414 sound;
    private final float volume, pitch;

    private class_1109(class_3414 sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** PositionedSoundInstance.master: a non-positional sound. */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        // Unlike Minecraft's instance, this stub keeps the values only for toString, so the
        // SoundInstance getters give their interface defaults.
        return new class_1109(sound, volume, pitch);
    }

    @Override
    public String toString() { return sound + " volume=" + volume + " pitch=" + pitch; }
}
