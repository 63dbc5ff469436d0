package net.minecraft;

/** Stand-in of the host (Minecraft's Block, intermediary class_2248): a block type's data, no game logic. */
public class class_2248 {
    public float hardness = 1.5f, resistance = 6.0f;
    /** Whether the block's collision shape is the full cube (else it has none). */
    public boolean collides = true;
    public boolean replaceable;
    public class_3610 fluid = class_3610.EMPTY;
    /**
     * Each block has exactly this one state, with no block properties.
     */
    private final class_2680 defaultState = new class_2680(this);

    /** getDefaultState */
    public class_2680 method_9564() { return defaultState; }

    /** getBlastResistance */
    public float method_9520() { return resistance; }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "Block{" + (id != null ? id : getClass().getSimpleName()) + "}";
    }
}
