package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host (Minecraft's World, intermediary class_1937): data holder, no game logic.
 * Blocks are a map of positions to states (air where nothing was put); the entities are the
 * client world's (class_638).
 */
public class class_1937 implements class_1922 {
    public final Map<class_2338, class_2680> blocks = new HashMap<>();
    public int bottomY = -64, topY = 320;
    public float rainGradient, thunderGradient;
    /** isClient */
    public boolean field_9236;
    /** the time of day in ticks */
    public long timeOfDay;
    public class_1267 difficulty = class_1267.field_5802;
    public class_5321<class_1937> registryKey = new class_5321<>(
            class_2960.method_60655("minecraft", "dimension"), class_2960.method_60655("minecraft", "overworld"));
    public final class_5455 registryManager = new class_5455();

    { // as the game's world does, the enchantment registry holds an entry for each enchantment key
        class_2378<class_1887> enchantments = registryManager.method_30530(class_7924.field_41265);
        for (class_5321<class_1887> key : class_1893.ALL)
            enchantments.entries.put(key, new class_6880.class_6883<>(new class_1887(key.value.toString())));
    }

    /** setBlockState(pos, state): air removes the entry */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        // Always reports a change, even for an unchanged state or a position outside the build
        // height, where the game's world returns false.
        if (state.method_26215()) blocks.remove(pos);
        else blocks.put(pos, state);
        return true;
    }

    /** getBlockState */
    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 s = blocks.get(pos);
        // Gives air even outside bottomY and topY, where the game's world gives void air.
        return s != null ? s : class_2246.field_10124.method_9564();
    }

    /** getBlockCollisions(entity, box): the shapes, in world coordinates, of the blocks the box touches */
    public Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        // The entity argument is ignored.
        List<class_265> out = new ArrayList<>();
        for (class_2338 p : class_2338.method_10097(class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321),
                class_2338.method_49637(box.field_1320, box.field_1325, box.field_1324))) {
            class_265 s = method_8320(p).method_26220(this, p);
            if (!s.method_1110()) out.add(s.offset(p));
        }
        return out;
    }

    /** getEntityById: a plain world holds no entities; the client world (class_638) answers over its own. */
    public class_1297 method_8469(int id) { return null; }

    /** getBottomY */
    public int method_31607() { return bottomY; }

    /** getTopPosition(heightmap, pos): above the highest non-air block of the column, else the bottom */
    public class_2338 method_8598(class_2902.class_2903 heightmap, class_2338 pos) {
        // The heightmap argument is ignored: any non-air block counts, whatever the chosen
        // heightmap would track.
        for (int y = topY - 1; y >= bottomY; y--)
            if (!method_8320(new class_2338(pos.method_10263(), y, pos.method_10260())).method_26215())
                return new class_2338(pos.method_10263(), y + 1, pos.method_10260());
        return new class_2338(pos.method_10263(), bottomY, pos.method_10260());
    }

    /** addParticle */
    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {
        standin.Record.log("particle", particle + " at " + x + ", " + y + ", " + z + " velocity " + vx + ", " + vy + ", " + vz);
    }

    /** getRainGradient(delta) */
    public float method_8430(float delta) { return standin.Hooks.returnValue(this, "getRainGradient", rainGradient, delta); }

    /** getThunderGradient(delta) */
    public float method_8478(float delta) { return standin.Hooks.returnValue(this, "getThunderGradient", thunderGradient, delta); }

    /** getTimeOfDay */
    public long method_8532() { return standin.Hooks.returnValue(this, "getTimeOfDay", timeOfDay); }

    /** getDifficulty */
    public class_1267 method_8407() { return difficulty; }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() { return registryKey; }

    /** getRegistryManager */
    public class_5455 method_30349() { return registryManager; }
}
