package net.minecraft;

/** Stand-in of the host (Minecraft's StatusEffectInstance, intermediary class_1293): data holder. */
public class class_1293 {
    public final class_6880<class_1291> type;
    public int duration, amplifier;

    public class_1293(class_6880<class_1291> type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_6880<class_1291> method_5579() { return type; }
    public int method_5584() { return duration; }
    public int method_5578() { return amplifier; }

    @Override
    public String toString() { return type.comp_349() + " x" + (amplifier + 1) + " " + duration + "t"; }
}
