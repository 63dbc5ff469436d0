package net.minecraft;

/** Stand-in of the host (Minecraft's GenericContainerScreenHandler, intermediary class_1707): the container's rows of slots, then the player's 36. */
public class class_1707 extends class_1703 {
    private final int rows;

    public class_1707(int syncId, int rows) {
        super(syncId, rows * 9 + 36);
        this.rows = rows;
    }

    /** getRows */
    public int method_17388() { return rows; }
}
