package net.minecraft;

import java.util.List;

/** Stand-in of the host (Minecraft's Potion, intermediary class_1842): a name and its effects. */
public class class_1842 {
    public final String id;
    public final List<class_1293> effects;

    public class_1842(String id, class_1293... effects) {
        this.id = id;
        this.effects = List.of(effects);
    }

    /** getEffects */
    public List<class_1293> method_8049() { return effects; }

    @Override
    public String toString() { return id; }
}
