package net.minecraft;

/** Stand-in of the host (Minecraft's SpriteContents, intermediary class_7764): id, size and image of a sprite. */
public class class_7764 {
    public final class_2960 id;
    public final class_7771 dimensions;
    public final class_1011 image;

    public class_7764(class_2960 id, class_7771 dimensions, class_1011 image) {
        this.id = id;
        this.dimensions = dimensions;
        this.image = image;
    }
}
