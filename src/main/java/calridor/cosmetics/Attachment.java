/*
 * Gives each body part a fixed base offset and turns a caller's offset into a class_243 scaled by
 * 1/16.
 */
package calridor.cosmetics;

import net.minecraft.class_243;

public enum Attachment {
    HEAD,
    BODY,
    LEFT_ARM,
    RIGHT_ARM,
    LEFT_LEG,
    RIGHT_LEG;

    public class_243 offset(double x, double y, double z) {
        double dx = 0.0D;
        double dy;
        switch (this) {
            case HEAD -> {
                dy = 4.0D;
            }
            case LEFT_ARM -> {
                dy = -6.0D;
                dx = -1.0D;
            }
            case RIGHT_ARM -> {
                dy = -6.0D;
                dx = 1.0D;
            }
            // BODY and both legs share dy -8. Example: LEFT_ARM with (2, 0, 16) gives ((2-1)/16,
            // -6/16, 16/16) = (0.0625, -0.375, 1).
            default -> {
                dy = -8.0D;
            }
        }
        return new class_243((x + dx) / 16.0D, (y + dy) / 16.0D, z / 16.0D);
    }
}
