package net.minecraft;

/** Stand-in of the host (Minecraft's RenderLayer, intermediary class_1921): data holder of its name and texture. */
public class class_1921 {
    private final String name;
    private final class_2960 texture;

    public class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
