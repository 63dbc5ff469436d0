package net.minecraft;

/** Stand-in of the host (Minecraft's SkinTextures, intermediary class_8685): data holder (body, cape, elytra, model, secure). */
public record class_8685(class_12079.class_12081 comp_1626, class_12079.class_12081 comp_1627,
                         class_12079.class_12081 comp_1628, class_7920 comp_1629, boolean comp_1630) {
}
