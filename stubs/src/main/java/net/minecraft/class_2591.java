package net.minecraft;

/** Stand-in of the host (Minecraft's BlockEntityType, intermediary class_2591): one named instance per type the mod names. */
public final class class_2591<T extends class_2586> {
    public static final class_2591<class_2586> field_11914 = new class_2591<>("minecraft:chest");
    public static final class_2591<class_2586> field_11891 = new class_2591<>("minecraft:trapped_chest");
    public static final class_2591<class_2586> field_11901 = new class_2591<>("minecraft:ender_chest");
    public static final class_2591<class_2586> field_11896 = new class_2591<>("minecraft:shulker_box");
    public static final class_2591<class_2586> field_16411 = new class_2591<>("minecraft:barrel");
    public static final class_2591<class_2586> field_11903 = new class_2591<>("minecraft:furnace");
    public static final class_2591<class_2586> field_16414 = new class_2591<>("minecraft:smoker");
    public static final class_2591<class_2586> field_16415 = new class_2591<>("minecraft:blast_furnace");
    public static final class_2591<class_2586> field_11911 = new class_2591<>("minecraft:sign");
    public static final class_2591<class_2586> field_40330 = new class_2591<>("minecraft:hanging_sign");
    public static final class_2591<class_2586> field_11905 = new class_2591<>("minecraft:banner");
    public static final class_2591<class_2586> field_11913 = new class_2591<>("minecraft:skull");
    public static final class_2591<class_2586> field_11910 = new class_2591<>("minecraft:bed");
    public static final class_2591<class_2586> field_11889 = new class_2591<>("minecraft:mob_spawner");
    public static final class_2591<class_2586> field_47352 = new class_2591<>("minecraft:trial_spawner");
    public static final class_2591<class_2586> field_11890 = new class_2591<>("minecraft:beacon");
    public static final class_2591<class_2586> field_11902 = new class_2591<>("minecraft:conduit");
    public static final class_2591<class_2586> field_17380 = new class_2591<>("minecraft:campfire");
    public static final class_2591<class_2586> field_42781 = new class_2591<>("minecraft:decorated_pot");
    public static final class_2591<class_2586> field_16412 = new class_2591<>("minecraft:lectern");
    public static final class_2591<class_2586> field_16413 = new class_2591<>("minecraft:bell");

    /**
     * The real BlockEntityType keeps no id of its own, because its name comes from the registry.
     * It also holds a factory and the set of blocks it is valid for, which this stub leaves out.
     */
    public final String id;

    private class_2591(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
