package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import calridor.mixin.ScreenAccessor;

/**
 * Stand-in of the host (Minecraft's Screen, intermediary class_437): overridable no-op input and
 * render methods, and the list of children added. The client calls {@link #method_25423(int, int)}
 * when the screen is set.
 */
public abstract class class_437 implements ScreenAccessor {
    /** title */
    protected final class_2561 field_22785;
    /** client */
    public class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    public class_327 field_22793;
    /** the children added with addDrawableChild */
    public final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
        this.field_22787 = class_310.method_1551();
        this.field_22793 = field_22787 != null ? field_22787.field_1772 : null;
    }

    /** init(width, height): sets the size, drops the old children and runs {@link #method_25426()}. */
    public final void method_25423(int width, int height) {
        if (field_22787 == null) field_22787 = class_310.method_1551();
        if (field_22793 == null && field_22787 != null) field_22793 = field_22787.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        method_25426();
    }

    /** init() */
    protected void method_25426() {}

    /** addDrawableChild */
    @Override
    public <T extends class_364 & class_4068 & class_6379> T addDrawableChild(T child) {
        children.add(child);
        return child;
    }

    /** render */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {}

    /** close: leaves the screen. */
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(null);
    }

    /** shouldPause */
    public boolean method_25421() { return true; }

    /** keyPressed: Escape closes the screen. */
    public boolean method_25404(class_11908 input) {
        // Only Escape is handled here. Minecraft also checks shouldCloseOnEsc, passes keys to the
        // focused child and moves focus with the Tab and arrow keys.
        if (input.comp_4795() == 256) {
            method_25419();
            return true;
        }
        return false;
    }

    /** charTyped */
    public boolean method_25400(class_11905 input) { return false; }

    /** mouseClicked: offered to the children in order. */
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The first child that takes the click wins. Unlike Minecraft, it is not made focused or
        // dragging.
        for (class_364 child : children) if (child.method_25402(click, doubled)) return true;
        return false;
    }

    /** mouseReleased */
    public boolean method_25406(class_11909 click) { return false; }

    /** mouseDragged */
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) { return false; }

    /** onFilesDropped: the files dropped on the window while this screen is open. */
    public void method_29638(java.util.List<java.nio.file.Path> paths) {}

    /** mouseScrolled */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { return false; }
}
