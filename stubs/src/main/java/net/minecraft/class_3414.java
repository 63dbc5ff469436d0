package net.minecraft;

/** Stand-in of the host (Minecraft's SoundEvent, intermediary class_3414): data holder. */
public record class_3414(class_2960 comp_3319) {
    @Override
    public String toString() { return String.valueOf(comp_3319); }
}
