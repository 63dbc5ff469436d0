package net.minecraft;

import standin.Hooks;

/** Stand-in of the host (Minecraft's TitleScreen, intermediary class_442): no widgets of its own, fires the init hooks. */
public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    protected void method_25426() {
        if (Hooks.head(this, "init")) return;
        super.method_25426();
        Hooks.tail(this, "init");
    }
}
