/*
 * Decides whether to skip drawing entities, block entities, vegetation blocks, particles, weather,
 * clouds, block-break particles and nametags, using public volatile settings that are written
 * elsewhere and only read here. Each decision first checks the global enabled flag and its own
 * toggle, and the misc ones also check miscBoost. It then tests a category bitmask, then a
 * squared-distance limit, then an optional percentage sub-sample. The sub-sample hashes a stable
 * key (entity id, packed block position or a running particle counter), so the same entity or
 * block gets the same answer on every frame. Block-entity and vegetation distances come from the
 * shared camera fields, which callers must set before asking.
 */
package calridor.util;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1421;
import net.minecraft.class_1429;
import net.minecraft.class_1480;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1688;
import net.minecraft.class_1690;
import net.minecraft.class_2211;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2266;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2356;
import net.minecraft.class_2362;
import net.minecraft.class_2393;
import net.minecraft.class_2421;
import net.minecraft.class_2473;
import net.minecraft.class_2476;
import net.minecraft.class_2523;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3830;
import net.minecraft.class_9866;

/**
 * Culling decisions for entities, block entities, vegetation, particles, weather,
 * clouds and nametags.
 *
 * <p>Every knob is a {@code volatile} field set from outside; the decisions only
 * read them. Block-entity and vegetation distances are measured from
 * {@link #camX}/{@link #camY}/{@link #camZ}.
 */
public final class CullingEngine {

    // ---- entities: bitmask ----
    /**
     * Entity categories.
     */
    public static final int ENT_PLAYER = 1;
    /**
     * Each category is one distinct bit, so a mask can enable any mix of them; entityMask is
     * tested against the single bit that entCat returns.
     */
    public static final int ENT_HOSTILE = 1 << 1;
    public static final int ENT_ANIMAL = 1 << 2;
    public static final int ENT_PASSIVE = 1 << 3;
    public static final int ENT_WATER = 1 << 4;
    public static final int ENT_AMBIENT = 1 << 5;
    public static final int ENT_ITEM = 1 << 6;
    public static final int ENT_XP = 1 << 7;
    public static final int ENT_PROJECTILE = 1 << 8;
    public static final int ENT_VEHICLE = 1 << 9;
    public static final int ENT_ARMOR_STAND = 1 << 10;
    public static final int ENT_ITEMFRAME = 1 << 11;
    public static final int ENT_OTHER = 1 << 12; // anything not listed

    // ---- block entities: bitmask ----
    /**
     * Block-entity categories.
     */
    public static final int BE_CHEST = 1;
    /**
     * These are distinct bits too, tested against blockEntityMask through blockEntityBit; BE_MISC
     * catches every type that blockEntityBit does not match.
     */
    public static final int BE_ENDER = 1 << 1;
    public static final int BE_SHULKER = 1 << 2;
    public static final int BE_BARREL = 1 << 3;
    public static final int BE_FURNACE = 1 << 4;
    public static final int BE_SIGN = 1 << 5;
    public static final int BE_BANNER = 1 << 6;
    public static final int BE_SKULL = 1 << 7;
    public static final int BE_BED = 1 << 8;
    public static final int BE_SPAWNER = 1 << 9;
    public static final int BE_BEACON = 1 << 10;
    public static final int BE_CONDUIT = 1 << 11;
    public static final int BE_CAMPFIRE = 1 << 12;
    public static final int BE_POT = 1 << 13;
    public static final int BE_LECTERN = 1 << 14;
    public static final int BE_BELL = 1 << 15;
    public static final int BE_MISC = 1 << 16; // whatever else

    // ---- vegetation blocks: bitmask ----
    public static final int G_SHORT = 1;
    /**
     * Vegetation bits start at 1 because vegetationBit uses 0 to mean not vegetation.
     */
    public static final int G_TALL = 1 << 1;
    public static final int G_FERN = 1 << 2;
    public static final int G_FLOWER = 1 << 3;
    public static final int G_DEADBUSH = 1 << 4;
    public static final int G_SAPLING = 1 << 5;
    public static final int G_CROP = 1 << 6;
    public static final int G_VINE = 1 << 7;
    public static final int G_MISC = 1 << 8;

    // ---- global ----
    public static volatile boolean enabled = false;

    // ---- snapshot: entities ----
    public static volatile boolean cullEntities = true;
    /**
     * Compared against a squared distance so no square root is needed; 48 blocks gives 2304.
     */
    public static volatile double entityDistanceSq = 48.0 * 48.0;
    /**
     * 0-100: percentage of in-range entities culled, picked by entity id.
     */
    public static volatile double entityChance = 0.0;
    /**
     * -1 has every bit set, so by default every category can be culled.
     */
    public static volatile int entityMask = -1;
    public static volatile boolean cullInvisible = false;
    public static volatile boolean keepTargeted = true;

    /**
     * Entity id that is never culled while {@link #keepTargeted} is on.
     */
    public static volatile int protectedEntityId = -1;

    // ---- snapshot: block entities ----
    public static volatile boolean cullBlockEntities = true;
    public static volatile double blockEntityDistanceSq = 32.0 * 32.0;
    public static volatile double blockEntityChance = 0.0;
    public static volatile int blockEntityMask = -1;

    // ---- snapshot: vegetation blocks ----
    public static volatile boolean cullGrass = true;
    /**
     * Squared: 16 blocks, measured from the camera.
     */
    public static volatile double grassDistanceSq = 16.0 * 16.0;
    public static volatile double grassChance = 0.0;
    public static volatile int grassMask = -1;

    // ---- snapshot: misc ----
    public static volatile boolean miscBoost = true;
    public static volatile boolean cullParticles = true;
    /**
     * 0-100: percentage of particles culled, keyed by a running counter.
     */
    public static volatile double particleChance = 0.0;
    public static volatile boolean cullWeather = false;
    public static volatile boolean cullClouds = false;
    public static volatile boolean cullBlockBreakParticles = false;
    public static volatile boolean cullNametags = false;
    public static volatile double nametagDistanceSq = 32.0 * 32.0;

    // ---- camera position distances are measured from ----
    public static volatile double camX = Double.NaN;
    /**
     * Like camX, this starts as NaN; while any coordinate is NaN the squared distance is NaN,
     * every greater-than test against it is false, and distance culling never fires, leaving only
     * the chance test.
     */
    public static volatile double camY = Double.NaN;
    public static volatile double camZ = Double.NaN;

    // Key source for particle sub-sampling; atomic so callers on any thread get distinct keys.
    private static final AtomicLong PARTICLE_COUNTER = new AtomicLong();

    /**
     * The key is multiplied by this before mixing in shouldSkip.
     */
    private static final long SEED = 0x9E3779B97F4A7C15L;

    /**
     * Nesting depth of beginCriticalParticle and endCriticalParticle calls; while it is above zero
     * no particle is culled.
     */
    private static volatile int criticalParticleDepth;

    private CullingEngine() {
    }

    // ---- categorisation ----

    private static int entCat(class_1297 e) {
        // Tests run in order and the first match wins, so an entity passing several tests gets the
        // earliest category; anything unmatched falls through to ENT_OTHER.
        if (e instanceof class_1657) return ENT_PLAYER;
        if (e instanceof class_1588) return ENT_HOSTILE;
        if (e instanceof class_1688 || e instanceof class_1690) return ENT_VEHICLE;
        if (e instanceof class_1533) return ENT_ITEMFRAME;
        if (e instanceof class_1531) return ENT_ARMOR_STAND;
        if (e instanceof class_1542) return ENT_ITEM;
        if (e instanceof class_1303) return ENT_XP;
        if (e instanceof class_1676) return ENT_PROJECTILE;
        if (e instanceof class_1480 || e instanceof class_9866) return ENT_WATER;
        if (e instanceof class_1421) return ENT_AMBIENT;
        if (e instanceof class_1429) return ENT_ANIMAL;
        if (e instanceof class_1296) return ENT_PASSIVE;
        return ENT_OTHER;
    }

    // ---- entity decision ----

    public static boolean shouldCullEntity(class_1297 e, double squaredDistance) {
        if (!enabled || !cullEntities) return false;

        class_1657 p = class_310.method_1551().field_1724;
        // Compares by identity against the local player and the entity its method_5668 returns;
        // with no player loaded this check is skipped.
        if (p != null && (e == p || e == p.method_5668())) return false; // the player and what it rides

        // Checked before the mask, so the protected id is spared no matter which categories are
        // enabled.
        if (keepTargeted && e.method_5628() == protectedEntityId) {
            return false;
        }

        if ((entityMask & entCat(e)) == 0) return false;

        // An invisible entity in an enabled category is culled at any distance, ahead of the
        // distance and chance tests.
        if (cullInvisible && e.method_5767()) {
            return true;
        }
        // With the default limit of 2304, an entity at squared distance 2500 (50 blocks) is
        // culled, while one at exactly 2304 is kept because the test is strictly greater.
        if (squaredDistance > entityDistanceSq) return true;
        // In range, the entity id is the key, so the same entity gets the same answer every frame
        // instead of flickering.
        if (entityChance > 0.0 && shouldSkip(e.method_5628(), entityChance)) return true;
        return false;
    }

    // ---- block-entity decision ----

    private static int blockEntityBit(class_2591<?> t) {
        // Two type constants map to BE_CHEST, and several other bits gather more than one type in
        // the same way.
        if (t == class_2591.field_11914 || t == class_2591.field_11891) return BE_CHEST;
        if (t == class_2591.field_11901) return BE_ENDER;
        if (t == class_2591.field_11896) return BE_SHULKER;
        if (t == class_2591.field_16411) return BE_BARREL;
        if (t == class_2591.field_11903 || t == class_2591.field_16414 || t == class_2591.field_16415) return BE_FURNACE;
        if (t == class_2591.field_11911 || t == class_2591.field_40330) return BE_SIGN;
        if (t == class_2591.field_11905) return BE_BANNER;
        if (t == class_2591.field_11913) return BE_SKULL;
        if (t == class_2591.field_11910) return BE_BED;
        if (t == class_2591.field_11889 || t == class_2591.field_47352) return BE_SPAWNER;
        if (t == class_2591.field_11890) return BE_BEACON;
        if (t == class_2591.field_11902) return BE_CONDUIT;
        if (t == class_2591.field_17380) return BE_CAMPFIRE;
        if (t == class_2591.field_42781) return BE_POT;
        if (t == class_2591.field_16412) return BE_LECTERN;
        if (t == class_2591.field_16413) return BE_BELL;
        return BE_MISC;
    }

    public static boolean shouldCullBlockEntity(class_2586 be) {
        if (!enabled || !cullBlockEntities) return false;

        int bit = blockEntityBit(be.method_11017());
        if ((blockEntityMask & bit) == 0) return false;

        class_2338 pos = be.method_11016();
        // Adding 0.5 measures to the block's centre; a block at x=10 with camX=10.5 gives dx=0.
        double dx = pos.method_10263() + 0.5 - camX;
        double dy = pos.method_10264() + 0.5 - camY;
        double dz = pos.method_10260() + 0.5 - camZ;
        double sq = dx * dx + dy * dy + dz * dz;

        if (sq > blockEntityDistanceSq) return true;
        // The packed position from method_10063 is the stable sub-sampling key, so a given block
        // always gets the same answer.
        if (blockEntityChance > 0.0 && shouldSkip(pos.method_10063(), blockEntityChance)) return true;
        return false;
    }

    // ---- vegetation decision ----

    private static int vegetationBit(class_2248 b) {
        // This instance test comes first, so such blocks return 0 even if a later test would also
        // match them.
        if (b instanceof class_2362) return 0;
        if (b == class_2246.field_10479) return G_SHORT;
        if (b == class_2246.field_10214) return G_TALL;
        if (b == class_2246.field_10112 || b == class_2246.field_10313) return G_FERN;
        if (b == class_2246.field_10428) return G_DEADBUSH;
        if (b instanceof class_2356 || b == class_2246.field_42734 || b == class_2246.field_42750) return G_FLOWER;
        if (b instanceof class_2473) return G_SAPLING;
        if (b instanceof class_2302 || b instanceof class_2421) return G_CROP;
        if (b == class_2246.field_10597 || b == class_2246.field_28411) return G_VINE;
        if (b instanceof class_2476 || b instanceof class_2393 || b instanceof class_3830 || b instanceof class_2523 || b instanceof class_2266 || b instanceof class_2211 || b == class_2246.field_28678 || b == class_2246.field_28679)
            return G_MISC;
        return 0; // not vegetation: never culled here
    }

    public static boolean shouldCullBlock(class_2680 state, class_2338 pos) {
        if (!enabled || !cullGrass) return false;

        int bit = vegetationBit(state.method_26204());
        if (bit == 0 || (grassMask & bit) == 0) return false;

        double dx = pos.method_10263() + 0.5 - camX;
        double dy = pos.method_10264() + 0.5 - camY;
        double dz = pos.method_10260() + 0.5 - camZ;
        double sq = dx * dx + dy * dy + dz * dz;

        // Same centre-of-block measure as for block entities; the default of 256 culls anything
        // farther than 16 blocks.
        if (sq > grassDistanceSq) return true;
        if (grassChance > 0.0 && shouldSkip(pos.method_10063(), grassChance)) return true;
        return false;
    }

    // ---- misc ----
    public static void beginCriticalParticle() {
        // Calls must be paired with endCriticalParticle; using a counter lets critical sections
        // nest.
        criticalParticleDepth++;
    }

    public static void endCriticalParticle() {
        // Clamped at zero so an unmatched end cannot push the depth below zero.
        if (criticalParticleDepth > 0) {
            criticalParticleDepth--;
        }
    }

    public static boolean shouldCullParticle() {
        // Checked before the settings, so critical particles are kept whatever the toggles say.
        if (criticalParticleDepth > 0) return false;
        if (!enabled || !miscBoost || !cullParticles || particleChance <= 0.0) return false;
        // Each call takes a fresh counter value, so about particleChance percent of calls are
        // culled, spread across successive particles.
        return shouldSkip(PARTICLE_COUNTER.incrementAndGet(), particleChance);
    }

    public static boolean shouldCullWeather() {
        // A plain flag check; miscBoost gates this decision and the other misc ones.
        return enabled && miscBoost && cullWeather;
    }

    public static boolean shouldCullClouds() {
        return enabled && miscBoost && cullClouds;
    }

    public static boolean shouldCullBlockBreakParticles() {
        return enabled && miscBoost && cullBlockBreakParticles;
    }

    /**
     * Squared distance from the camera, against {@link #nametagDistanceSq}.
     */
    public static boolean shouldCullNametag(double squaredDistanceToCamera) {
        if (!enabled || !miscBoost || !cullNametags) return false;
        // The comparison is strict: with the default of 1024, a nametag exactly 32 blocks away is
        // still shown.
        return squaredDistanceToCamera > nametagDistanceSq;
    }

    // ---- deterministic sub-sampling: same key, same answer, every frame ----

    private static boolean shouldSkip(long key, double chance) {
        // The ends of the range return without hashing: 0 or less never skips and 100 or more
        // always does.
        if (chance <= 0.0) return false;
        if (chance >= 100.0) return true;
        long h = mix64(key * SEED);
        // Takes the low 32 bits of the hash modulo 100 and compares them with the chance truncated
        // to a whole percent; a chance of 25.9 gives a threshold of 25, so residues 0 to 24 are
        // skipped, about a quarter of keys.
        return (h & 0xFFFFFFFFL) % 100L < (long) chance;
    }

    private static long mix64(long z) {
        // Three shift-xor-multiply steps spread the input bits across the result; there is no
        // state, so the same key always gives the same hash.
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
