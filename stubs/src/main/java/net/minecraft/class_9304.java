package net.minecraft;

import java.util.Map;

/** Stand-in of the host (Minecraft's ItemEnchantmentsComponent, intermediary class_9304): enchantment levels of a stack. */
public record class_9304(Map<class_6880<class_1887>, Integer> levels) {
    /** getLevel */
    public int method_57536(class_6880<class_1887> enchantment) { return levels.getOrDefault(enchantment, 0); }
}
