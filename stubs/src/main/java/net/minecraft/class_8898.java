package net.minecraft;

/** Stand-in of the host (Minecraft's CrafterScreen, intermediary class_8898): only a screen type here. */
public class class_8898 extends class_437 {
    public class_8898() {
        super(class_2561.method_43470("Crafter"));
    }
}
