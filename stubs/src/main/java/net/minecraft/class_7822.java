package net.minecraft;

/** Stand-in of the host (Minecraft's TrackedPosition, intermediary class_7822): the last position the server sent. */
public class class_7822 {
    public class_243 pos = new class_243(0, 0, 0);

    /** withDelta: the position moved by deltas in 1/4096 of a block */
    public class_243 method_43489(long dx, long dy, long dz) {
        if (dx == 0 && dy == 0 && dz == 0) return pos;
        return new class_243(dx == 0 ? pos.field_1352 : (Math.round(pos.field_1352 * 4096.0) + dx) / 4096.0,
                dy == 0 ? pos.field_1351 : (Math.round(pos.field_1351 * 4096.0) + dy) / 4096.0,
                dz == 0 ? pos.field_1350 : (Math.round(pos.field_1350 * 4096.0) + dz) / 4096.0);
    }
}
