package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host (Minecraft's WeightedSoundSet, intermediary class_1146): data holder. */
public class class_1146 {
    private final class_2960 id;
    private final List<class_1111> sounds = new ArrayList<>();

    public class_1146(class_2960 id, String subtitle) {
        // The subtitle is dropped, unlike Minecraft's WeightedSoundSet, which keeps it.
        this.id = id;
    }

    /** WeightedSoundSet.add. */
    public void method_4885(class_1111 sound) {
        sounds.add(sound);
    }

    @Override
    public String toString() { return id + " " + sounds; }
}
