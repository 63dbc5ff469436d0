package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the host (Minecraft's ItemStack, intermediary class_1799): item, count, damage and components. */
public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0); // EMPTY

    /**
     * areItemsEqual compares this field directly, so two emptied stacks of different items differ,
     * whereas the game compares getItem, which gives air for any empty stack.
     */
    private final class_1792 item;
    public int count, damage;
    public final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** areItemsEqual */
    public static boolean method_7984(class_1799 a, class_1799 b) { return a.item == b.item; }

    /** getItem */
    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }

    /** isOf(Item) */
    public boolean method_31574(class_1792 i) { return method_7909() == i; }

    /** isIn(TagKey) */
    public boolean method_31573(class_6862<class_1792> tag) { return method_7909().tags.contains(tag); }

    /** isEmpty */
    public boolean method_7960() { return item == class_1802.field_8162 || count <= 0; }

    /** getCount */
    public int method_7947() { return method_7960() ? 0 : count; }

    /** getDamage */
    public int method_7919() { return damage; }

    /** getMaxDamage */
    public int method_7936() { return item.maxDamage; }

    /** getMiningSpeedMultiplier(BlockState) */
    public float method_7924(class_2680 state) { return item.miningSpeed; }

    /** getUseAction */
    public class_1839 method_7976() { return item.useAction; }

    /** getName */
    public class_2561 method_7964() { return class_2561.method_43470(item.name); }

    /** contains(ComponentType) */
    public boolean method_57826(class_9331<?> type) { return components.containsKey(type); }

    /** get(ComponentType) */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) { return (T) components.get(type); }

    /** copy */
    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 c = new class_1799(item, count);
        c.damage = damage;
        c.components.putAll(components);
        return c;
    }

    @Override
    public String toString() { return method_7947() + " " + method_7909(); }
}
