package net.minecraft;

/** Stand-in of the host (Minecraft's CrossbowItem, intermediary class_1764): an item type; a stack is charged while it holds charged projectiles. */
public class class_1764 extends class_1792 {
    /** isCharged(ItemStack) */
    public static boolean method_7781(class_1799 stack) { return stack.method_57826(class_9334.field_49282); }
}
