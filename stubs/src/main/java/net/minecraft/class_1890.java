package net.minecraft;

/** Stand-in of the host (Minecraft's EnchantmentHelper, intermediary class_1890): reads a stack's enchantments component. */
public final class class_1890 {
    private class_1890() {}

    /** getLevel(enchantment, stack) */
    public static int method_8225(class_6880<class_1887> enchantment, class_1799 stack) {
        class_9304 e = stack.method_58694(class_9334.field_49633);
        return e == null ? 0 : e.method_57536(enchantment);
    }
}
