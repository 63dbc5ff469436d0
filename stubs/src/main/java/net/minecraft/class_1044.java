package net.minecraft;

/** Stand-in of the host (Minecraft's AbstractTexture, intermediary class_1044): no GPU texture behind it. */
public abstract class class_1044 implements AutoCloseable {
    @Override
    public void close() {}
}
