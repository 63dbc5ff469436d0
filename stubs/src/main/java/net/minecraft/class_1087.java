package net.minecraft;

import java.util.List;

/** Stand-in of the host (Minecraft's BlockStateModel, intermediary class_1087). */
public interface class_1087 {
    /** addParts */
    void method_68513(class_5819 random, List<class_10889> parts);
}
