package net.minecraft;

/** Stand-in of the host (Minecraft's MobEntity, intermediary class_1308): data holder, no game logic. */
public class class_1308 extends class_1309 {
    public class_1308(class_1937 world) {
        super(world);
    }
}
