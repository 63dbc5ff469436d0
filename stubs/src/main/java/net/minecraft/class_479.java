package net.minecraft;

/** Stand-in of the host (Minecraft's CraftingScreen, intermediary class_479): only a screen type here. */
public class class_479 extends class_437 {
    public class_479() {
        super(class_2561.method_43470("Crafting"));
    }
}
