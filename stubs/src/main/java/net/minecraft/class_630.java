package net.minecraft;

/** Stand-in of the host (Minecraft's ModelPart, intermediary class_630): data holder, no game logic. */
public class class_630 {
    /** visible */
    public boolean field_3665 = true;

    /** rotate(MatrixStack): the stand-in part has no pivot or angles, so the matrices stay as they are. */
    public void method_22703(class_4587 matrices) {
    }
}
