package net.minecraft;

/** Stand-in of the host (Minecraft's HitResult, intermediary class_239): where a ray hit and what it hit. */
public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    /** getType */
    public abstract class_240 method_17783();

    /** getPos */
    public class_243 method_17784() { return pos; }

    /** HitResult.Type */
    public enum class_240 {
        field_1333, // MISS
        field_1332, // BLOCK
        field_1331  // ENTITY
    }
}
