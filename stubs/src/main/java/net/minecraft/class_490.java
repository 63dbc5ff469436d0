package net.minecraft;

/** Stand-in of the host (Minecraft's InventoryScreen, intermediary class_490): draws nothing. */
public class class_490 {
    /** drawEntity(context, x1, y1, x2, y2, size, scale, mouseX, mouseY, entity) */
    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale,
                                   float mouseX, float mouseY, class_1309 entity) {
        // This only counts a draw, where Minecraft renders the entity.
        context.draws++;
    }
}
