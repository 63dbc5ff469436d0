package net.minecraft;

/** Stand-in of the host (Minecraft's BipedEntityRenderState, intermediary class_10034): data holder, no game logic. */
public class class_10034 extends class_10042 {
    public boolean field_53461;
    /** equippedHeadStack */
    public class_1799 field_55309 = class_1799.field_8037;
    /** equippedChestStack */
    public class_1799 field_53418 = class_1799.field_8037;
    /** equippedLegsStack */
    public class_1799 field_53419 = class_1799.field_8037;
    /** equippedFeetStack */
    public class_1799 field_53420 = class_1799.field_8037;
}
