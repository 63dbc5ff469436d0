package net.minecraft;

/** Stand-in of the host (Minecraft's ErrorCollectingSpriteGetter, intermediary class_9826): implemented by the mod. */
public interface class_9826 {
    /** get */
    class_1058 method_65739(class_4730 spriteId, class_10813 model);

    /** getMissing */
    class_1058 method_65740(String name, class_10813 model);

    /** getTexture */
    class_1058 method_68061(class_10419 textures, String name, class_10813 model);
}
