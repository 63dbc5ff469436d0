package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Stand-in of the host (Minecraft's PotionContentsComponent, intermediary class_1844): potion and custom effects. */
public record class_1844(Optional<class_6880<class_1842>> comp_2378, List<class_1293> comp_2380) {
    /** getEffects: the potion's effects, then the custom ones */
    public Iterable<class_1293> method_57397() {
        List<class_1293> all = new ArrayList<>();
        comp_2378.ifPresent(p -> all.addAll(p.comp_349().method_8049()));
        all.addAll(comp_2380);
        return all;
    }
}
