package net.minecraft;

/** Stand-in of the host (Minecraft's ArmorStandEntity, intermediary class_1531): data holder, no game logic. */
public class class_1531 extends class_1309 {
    public boolean marker;

    public class_1531(class_1937 world) {
        super(world);
        width = 0.5f;
        height = 1.975f;
    }

    /** isMarker */
    public boolean method_6912() { return marker; }
}
