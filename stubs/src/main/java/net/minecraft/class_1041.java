package net.minecraft;

/** Stand-in of the host (Minecraft's Window, intermediary class_1041): the sizes, the handle and the title; no native window. */
public class class_1041 {
    /**
     * The framebuffer size is taken as the window size; Minecraft reads it from GLFW, and on
     * scaled displays the two differ.
     */
    public int width, height, scaleFactor;
    /** the GLFW handle: 0, there is no native window */
    public long handle;
    public String title = "";

    public class_1041(int width, int height, int scaleFactor) {
        this.width = width;
        this.height = height;
        this.scaleFactor = scaleFactor;
    }

    /** getFramebufferWidth */
    public int method_4489() { return width; }

    /** getFramebufferHeight */
    public int method_4506() { return height; }

    /** getScaledWidth */
    public int method_4486() { return (int) Math.ceil(width / (double) scaleFactor); }

    /** getScaledHeight */
    public int method_4502() { return (int) Math.ceil(height / (double) scaleFactor); }

    /** getScaleFactor */
    public int method_4495() { return scaleFactor; }

    /** getHandle */
    public long method_4490() { return handle; }

    /** setTitle */
    public void method_24286(String title) {
        if (standin.Hooks.head(this, "setTitle", title)) return;
        this.title = title;
        standin.Record.log("title", title);
        standin.Hooks.tail(this, "setTitle", title);
    }
}
