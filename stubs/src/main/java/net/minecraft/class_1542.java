package net.minecraft;

/** Stand-in of the host (Minecraft's ItemEntity, intermediary class_1542): data holder, no game logic. */
public class class_1542 extends class_1297 {
    public class_1799 stack;

    public class_1542(class_1937 world, class_1799 stack) {
        super(world);
        this.stack = stack;
        width = height = 0.25f;
    }

    /** getStack */
    public class_1799 method_6983() { return stack; }
}
