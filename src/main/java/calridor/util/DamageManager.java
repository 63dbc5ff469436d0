/*
 * Estimates the damage an entity would take from an explosion at a crystal or bed position and
 * from a fall, returning 0 whenever a guard clause rules damage out. The explosion paths scale a
 * distance falloff by getExposure, which samples points on the entity's box and counts the ones
 * that customRaycast reports as field_1333. The raw value then goes through difficulty, armor,
 * resistance and a fixed blast factor, in that order. Fall damage instead uses attributes and a
 * landing-block multiplier, then armor, enchantment and resistance reductions. Game state is read
 * through the shared mc holder, and customRaycast needs its field_1687 to be set.
 */
package calridor.util;

import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1922;
import net.minecraft.class_1934;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_640;
import net.minecraft.class_7924;

public class DamageManager {

    public static double crystalDamage(class_1657 player, class_243 crystalPos) {
        return crystalDamage(player, crystalPos, false, null, false);
    }

    public static double crystalDamage(
            class_1657 player,
            class_243 crystalPos,
            boolean predict,
            class_2338 pos,
            boolean ignoreTerrain
    ) {
        // The tab-list entry is looked up by the player's method_5667 id. When no entry is found,
        // the game-mode check is skipped rather than returning 0.
        class_640 entry =
                mc.client.method_1562().method_2871(player.method_5667());

        if (entry != null && entry.method_2958() == class_1934.field_9220) {
            return 0;
        }

        double power = 6.0;

        class_243 playerPos = new class_243(
                player.method_23317(),
                player.method_23318(),
                player.method_23321()
        );

        // With predict set, the position moves by the player's method_18798 vector. getExposure
        // shifts the box by the same vector, so distance and exposure are measured at the same
        // spot.
        if (predict) playerPos = playerPos.method_1019(player.method_18798());

        double dist = FastMath.sqrt(playerPos.method_1025(crystalPos));
        if (dist > 6) return 0;

        double exposure = getExposure(crystalPos, player, predict, pos, ignoreTerrain);
        // The radius check above keeps impact within 0..1. For example, dist 3 with exposure 1
        // gives impact 0.5 and raw damage (0.25 + 0.5) / 2 * 7 * 6 + 1 = 16.75.
        double impact = (1.0 - (dist / 6)) * exposure;
        double damage = ((impact * impact + impact) / 2.0 * 7.0 * power + 1);

        // reduceByArmor reads the damage it receives, so changing the order of these steps changes
        // the result.
        damage = getDamageForDifficulty(damage);
        damage = reduceByArmor(damage, player);
        damage = reduceByResistance(damage, player);
        damage = reduceByBlastProt(damage, player);

        return Math.max(0, damage);
    }

    public static double bedDamage(class_1309 player, class_243 bedPos) {
        // Uses the same falloff as crystalDamage, with power and radius 5 and no prediction. At
        // dist 2.5 with full exposure, raw damage is 0.375 * 35 + 1 = 14.125. Entities that are
        // not class_1657 skip the field_7477 check.
        if (player instanceof class_1657 p && p.method_31549().field_7477) return 0;

        double power = 5.0;
        double dist = FastMath.sqrt(player.method_5707(bedPos));
        if (dist > 5) return 0;

        double exposure = getExposure(bedPos, player, false, null, false);
        double impact = (1.0 - (dist / 5)) * exposure;
        double damage = ((impact * impact + impact) / 2.0 * 7.0 * power + 1);

        damage = getDamageForDifficulty(damage);
        damage = reduceByArmor(damage, player);
        damage = reduceByResistance(damage, player);
        damage = reduceByBlastProt(damage, player);

        return Math.max(0, damage);
    }

    public static double fallDamage(class_1309 player, double fallDistance) {
        return fallDamage(player, fallDistance, null);
    }

    public static double fallDamage(class_1309 player, double fallDistance, class_2680 landingState) {
        // The landing multiplier is checked first, so blocks that cancel the fall return 0 before
        // any attribute is read.
        double mult = landingMultiplier(landingState);

        if (mult == 0) return 0;

        if (player instanceof class_1657 p && (p.method_31549().field_7477 || p.method_7325())) return 0;

        if (player.method_6059(class_1294.field_5906)) return 0;

        double safe = player.method_45325(class_5134.field_49079);
        // Takes the distance beyond the safe-fall attribute times the multiplier attribute. A
        // 10-block fall with safe value 3 and multiplier 1 gives 7 before the landing factor.
        double dmg = Math.max(0.0, fallDistance - safe) * player.method_45325(class_5134.field_49077);

        if (dmg <= 0) return 0;

        // Unlike the explosion paths, there is no difficulty or blast step, and an enchantment
        // step is added.
        dmg *= mult;
        dmg = reduceByArmor(dmg, player);
        dmg = reduceByEnchantments(dmg, player);
        dmg = reduceByResistance(dmg, player);
        return Math.max(0.0, dmg);
    }

    private static double landingMultiplier(class_2680 b) {
        // A null state, as the two-argument fallDamage passes, counts as an ordinary landing.
        if (b == null) return 1.0;

        if (b.method_27852(class_2246.field_10382) ||
                b.method_27852(class_2246.field_10164) ||
                b.method_27852(class_2246.field_10343) ||
                b.method_27852(class_2246.field_27879) ||
                b.method_27852(class_2246.field_10030)) return 0.0;

        if (b.method_27852(class_2246.field_10359) ||
                b.method_27852(class_2246.field_21211)) return 0.2;

        // Any block whose method_26204 is a class_2244 halves the damage; this is checked after
        // the exact-block matches above.
        if (b.method_26204() instanceof class_2244) return 0.5;

        if (b.method_27852(class_2246.field_28048)) return 2.0;

        return 1.0;
    }

    /**
     * Adds 3 points per level of field_9129 and 1 per level of field_9111 over four equipment
     * slots, caps the sum at 20 and removes 4% per point. A sum of 12 leaves 52% of the damage.
     * Without a field_1687, damage passes through unchanged.
     */
    private static double reduceByEnchantments(double damage, class_1309 entity) {
        if (mc.client.field_1687 == null) return damage;

        class_2378<class_1887> reg = mc.client.field_1687.method_30349().method_30530(class_7924.field_41265);
        int epf = 0;

        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            class_1799 s = entity.method_6118(slot);
            epf += 3 * class_1890.method_8225(reg.method_46747(class_1893.field_9129), s);
            epf += class_1890.method_8225(reg.method_46747(class_1893.field_9111), s);
        }

        if (epf <= 0) return damage;
        int capped = Math.min(20, epf);
        return damage * (1.0 - (capped / 25.0));
    }

    // Fraction of sample points on the entity's box that have a clear line to the source.
    private static double getExposure(
            class_243 source,
            class_1297 entity,
            boolean predict,
            class_2338 pos,
            boolean ignoreTerrain
    ) {
        class_238 box = entity.method_5829();
        if (predict) box = box.method_997(entity.method_18798());

        // Each step gives about two samples per unit of box size plus the end point. A 0.6-wide
        // box gets dx = 1 / 2.2 ≈ 0.4545, so k takes 0, 0.4545 and 0.909.
        double dx = 1 / ((box.field_1320 - box.field_1323) * 2 + 1);
        double dy = 1 / ((box.field_1325 - box.field_1322) * 2 + 1);
        double dz = 1 / ((box.field_1324 - box.field_1321) * 2 + 1);

        // gx and gz center the leftover gap on x and z. For the 0.6 box, floor(2.2) = 2, so gx =
        // (1 - 0.909) / 2 ≈ 0.045. The y axis gets no such offset.
        double gx = (1 - Math.floor(1 / dx) * dx) / 2;
        double gz = (1 - Math.floor(1 / dz) * dz) / 2;

        // A negative step can come only from a box extent below -0.5, and it would make the loops
        // below never finish.
        if (dx < 0 || dy < 0 || dz < 0) return 0;

        int hits = 0, total = 0;

        for (double k = 0; k <= 1; k += dx)
            for (double l = 0; l <= 1; l += dy)
                for (double m = 0; m <= 1; m += dz) {
                    double px = class_3532.method_16436(k, box.field_1323, box.field_1320);
                    double py = class_3532.method_16436(l, box.field_1322, box.field_1325);
                    double pz = class_3532.method_16436(m, box.field_1321, box.field_1324);

                    class_3959 ctx = new class_3959(
                            new class_243(px + gx, py, pz + gz),
                            source,
                            class_3959.class_3960.field_17558,
                            class_3959.class_242.field_1348,
                            entity
                    );

                    if (customRaycast(ctx, pos, ignoreTerrain).method_17783() == class_239.class_240.field_1333)
                        hits++;

                    total++;
                }

        // A 0.6 × 1.8 × 0.6 box gets 3 × 5 × 3 = 45 samples, so 9 exposed points give an exposure
        // of 0.2.
        return total > 0 ? (double) hits / (double) total : 0;
    }

    // Block raycast that can treat weak blocks as air and the given position as obsidian.
    private static class_3965 customRaycast(class_3959 ctx, class_2338 pos, boolean ignoreTerrain) {
        // For each block, returns whichever is nearer: the hit on the possibly substituted block's
        // shape or the hit on an empty shape. A null return lets the traversal go on to the next
        // block.
        return class_1922.method_17744(ctx.method_17750(), ctx.method_17747(), ctx, (c, bpos) -> {

            class_2680 state = mc.client.field_1687.method_8320(bpos);

            // The first branch excludes pos and the second matches it, so pos always becomes
            // field_10540, even with ignoreTerrain. A null pos matches no block.
            if (ignoreTerrain && state.method_26204().method_9520() < 600 && !bpos.equals(pos))
                state = class_2246.field_10124.method_9564();
            else if (bpos.equals(pos))
                state = class_2246.field_10540.method_9564();

            class_243 start = c.method_17750();
            class_243 end = c.method_17747();

            class_265 shape = c.method_17748(state, mc.client.field_1687, bpos);
            class_3965 result =
                    mc.client.field_1687.method_17745(start, end, bpos, shape, state);

            class_265 empty = class_259.method_1073();
            class_3965 miss =
                    empty.method_1092(start, end, bpos);

            // A null hit counts as infinitely far, so when both hits are null, d1 <= d2 holds and
            // the null result is returned.
            double d1 = result == null ? Double.MAX_VALUE : start.method_1025(result.method_17784());
            double d2 = miss == null ? Double.MAX_VALUE : start.method_1025(miss.method_17784());

            return d1 <= d2 ? result : miss;

        }, c -> {
            // Runs when no block stops the ray. The result lies at the end point, inside the block
            // that contains it, facing the direction method_10142 derives from the start and end
            // vectors.
            class_243 d = c.method_17750().method_1020(c.method_17747());
            return class_3965.method_17778(
                    c.method_17747(),
                    class_2350.method_10142(d.field_1352, d.field_1351, d.field_1350),
                    class_2338.method_49638(c.method_17747())
            );
        });
    }

    private static double getDamageForDifficulty(double damage) {
        if (mc.client.field_1687 == null) return damage;

        // Taking 16.75 as input: field_5801 gives 0, field_5805 gives 9.375 and field_5807 gives
        // 25.125. Below 2, the field_5805 minimum keeps the input unchanged.
        return switch (mc.client.field_1687.method_8407()) {
            case field_5801 -> 0;
            case field_5805 -> Math.min(damage / 2 + 1, damage);
            case field_5807 -> damage * 3 / 2;
            default -> damage;
        };
    }

    private static double reduceByArmor(double damage, class_1309 player) {
        float armor = player.method_6096();
        float toughness = (float) player.method_45325(class_5134.field_23725);

        // Heavier hits reduce armor's effect, down to a floor of armor / 5, and the factor is
        // capped at 20 (an 80% cut). With armor 20, toughness 8 and damage 10, the factor is
        // max(4, 17.5) = 17.5, leaving 3.
        double enchantFactor = Math.min(20, Math.max(
                armor / 5.0,
                armor - 4 * damage / (toughness + 8)
        ));

        return damage * (1 - enchantFactor / 25);
    }

    private static double reduceByResistance(double damage, class_1309 player) {
        if (player.method_6059(class_1294.field_5907)) {
            // Each level removes 20%, so level 5 or above reaches 0 or below, and the clamp then
            // returns 0.
            int level = player.method_6112(class_1294.field_5907).method_5578() + 1;
            damage *= 1 - level * 0.2;
        }

        return Math.max(0, damage);
    }

    private static double reduceByBlastProt(double damage, class_1309 player) {
        return damage * 0.85;
    }

    private static class MCAccess {
        /**
         * Fetched once, when the shared mc holder below is created at class load.
         */
        final class_310 client = class_310.method_1551();
    }

    private static final MCAccess mc = new MCAccess();
}
