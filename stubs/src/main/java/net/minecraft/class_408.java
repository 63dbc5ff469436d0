package net.minecraft;

import standin.Hooks;

/** Stand-in of the host (Minecraft's ChatScreen, intermediary class_408): draws nothing, fires the render hooks. */
public class class_408 extends class_437 {
    /**
     * The initial text is ignored.
     */
    public class_408(String originalChatText) {
        super(class_2561.method_43470("Chat"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (Hooks.head(this, "render", context, mouseX, mouseY, delta)) return;
        super.method_25394(context, mouseX, mouseY, delta);
        Hooks.tail(this, "render", context, mouseX, mouseY, delta);
    }
}
