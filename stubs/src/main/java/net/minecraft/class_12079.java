package net.minecraft;

/** Stand-in of the host (Minecraft's AssetInfo, intermediary class_12079). */
public interface class_12079 {
    /** TextureAsset */
    interface class_12081 extends class_12079 {
    }

    /** TextureAssetInfo: data holder */
    record class_10726(class_2960 id, class_2960 texturePath) implements class_12081 {
    }
}
