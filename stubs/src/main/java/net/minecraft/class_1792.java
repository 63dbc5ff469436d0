package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** Stand-in of the host (Minecraft's Item, intermediary class_1792): an item type's data, no game logic. */
public class class_1792 {
    public String id = "minecraft:" + getClass().getSimpleName();
    public String name = getClass().getSimpleName();
    public int maxDamage;
    public float miningSpeed = 1.0f;
    public class_1839 useAction = class_1839.field_8952;
    public final Set<class_6862<class_1792>> tags = new HashSet<>();

    @Override
    public String toString() { return id; }
}
