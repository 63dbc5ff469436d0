package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerScreenHandler, intermediary class_1723): the player's own handler (sync id 0). */
public class class_1723 extends class_1703 {
    public final class_1661 inventory;

    public class_1723(class_1661 inventory) {
        // Holds no slots; the game's player handler has 46.
        super(0, 0);
        this.inventory = inventory;
    }
}
