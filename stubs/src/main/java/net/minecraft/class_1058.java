package net.minecraft;

/** Stand-in of the host (Minecraft's Sprite, intermediary class_1058): data holder; subclassed by the mod. The stand-in sprite spans its whole texture. */
public class class_1058 {
    private final class_2960 atlasId;
    private final class_7764 contents;
    private final int x;
    private final int y;

    /**
     * atlasWidth, atlasHeight and padding are dropped; Minecraft divides the position and size by
     * the atlas size to get the UV bounds.
     */
    public class_1058(class_2960 atlasId, class_7764 contents, int atlasWidth, int atlasHeight, int x, int y, int padding) {
        this.atlasId = atlasId;
        this.contents = contents;
        this.x = x;
        this.y = y;
    }

    /** getMinU */
    public float method_4594() { return 0f; }

    /** getMaxU */
    public float method_4577() { return 1f; }

    /** getMinV */
    public float method_4593() { return 0f; }

    /** getMaxV */
    public float method_4575() { return 1f; }

    /** getFrameU */
    public float method_4580(float frame) { return method_4594() + (method_4577() - method_4594()) * frame; }

    /** getFrameV */
    public float method_4570(float frame) { return method_4593() + (method_4575() - method_4593()) * frame; }

    /** getX */
    public int method_35806() { return x; }

    /** getY */
    public int method_35807() { return y; }

    /** getAtlasId */
    public class_2960 method_45852() { return atlasId; }
}
