/*
 * Publishes this module's user settings into static fields of CullingEngine, where other code can
 * read them when deciding what to cull. Settings are registered in four groups, and each group is
 * headed by a master toggle whose children are shown only while it is on. While mc.field_1687 and
 * mc.field_1724 are set, every onTick republishes the enabled flag and all settings through
 * applyConfig. It also copies the camera position and the crosshair entity id, and calls
 * method_3292 on mc.field_1769 when a fingerprint of the vegetation settings changes. onEnable and
 * onDisable make the same call, and onDisable also clears CullingEngine.enabled.
 */
package calridor.module.visual;

import net.minecraft.class_243;
import net.minecraft.class_3966;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.util.CullingEngine;

public class Culling extends Module {

    /**
     * Holds the fingerprint from grassConfigHash at the last chunk rebuild, with -1 meaning none
     * is recorded. While enabled, the fingerprint starts from 1 and, with the sliders inside their
     * registered ranges, adds only non-negative terms. It is therefore positive and never -1, so
     * the first enabled tick after a reset always sees a change and rebuilds.
     */
    private long lastGrassConfig = -1;

    public Culling() {
        super("Culling", "FPS culling for entities, block entities, vegetation and particles. Very customizable.", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        // Heads the entity group. Every entity child below has a visibility lambda that reads this
        // toggle each time it is evaluated, so the children follow its current state. Visibility
        // does not gate the values: applyConfig copies every child into the engine whether it is
        // shown or not.
        addSetting(new Setting("entityCull", "Cull Entities", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide far / excess entities to save FPS"));
        // Distance sliders hold a plain distance, and applyConfig squares it before publishing, so
        // the default 48 reaches the engine as 2304.
        addSetting(new Setting("entityDistance", "Entity Distance", 48.0, 8.0, 256.0, 1.0, Setting.Type.SLIDER)
                .tip("Entities beyond this distance are not rendered")
                .visible(() -> getSetting("entityCull").asBoolean()));
        // Skip percentages are published unchanged as 0 to 100 values rather than as fractions, so
        // a setting of 50 arrives in entityChance as 50.0.
        addSetting(new Setting("entityChance", "Entity Skip %", 0.0, 0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("Percentage of entities to randomly hide (0 = none, 50 = half)")
                .visible(() -> getSetting("entityCull").asBoolean()));
        // Each type toggle from here through cullOther becomes one bit of entityMask in
        // applyConfig, in registration order, from 1 for players up to 0x1000 for other.
        // cullInvisible and keepTargeted are published as separate booleans instead.
        addSetting(new Setting("cullPlayers", "Cull Players", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide other players").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullHostile", "Cull Hostile", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide hostile mobs (zombies, skeletons, etc)").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullAnimals", "Cull Animals", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide animals").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullPassive", "Cull Passive", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide other peaceful mobs (villagers, golems)").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullWater", "Cull Water Mobs", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide fish and water creatures").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullAmbient", "Cull Ambient", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide ambient mobs (bats)").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullItems", "Cull Items", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide dropped items").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullXp", "Cull XP Orbs", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide experience orbs").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullProjectiles", "Cull Projectiles", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide arrows, snowballs, tridents, etc").visible(() -> getSetting("entityCull").asBoolean()));
        // This toggle defaults off, unlike most of the entity type toggles. With stock settings,
        // entityMask is therefore 0x1DFF: all thirteen bits except 0x200.
        addSetting(new Setting("cullVehicles", "Cull Vehicles", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide boats and minecarts").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullArmorStands", "Cull Armor Stands", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide armor stands").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullItemFrames", "Cull Item Frames", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide item frames").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullOther", "Cull Other", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide everything else (crystals, ender pearls...)").visible(() -> getSetting("entityCull").asBoolean()));
        addSetting(new Setting("cullInvisible", "Cull Invisible", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Skip processing for invisible entities").visible(() -> getSetting("entityCull").asBoolean()));
        // This flag also gates onTick's update of protectedEntityId; while it is off, that id is
        // not refreshed.
        addSetting(new Setting("keepTargeted", "Keep Targeted", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Never cull the entity you are looking at").visible(() -> getSetting("entityCull").asBoolean()));

        // Heads the block-entity group, which uses the same visibility scheme as the entity group.
        // Its seventeen type toggles become bits 1 through 0x10000 of blockEntityMask.
        addSetting(new Setting("blockEntityCull", "Cull Block Entities", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide far / excess block entities (chests, signs...)"));
        addSetting(new Setting("blockEntityDistance", "Block Entity Distance", 32.0, 8.0, 256.0, 1.0, Setting.Type.SLIDER)
                .tip("Block entities beyond this distance are not rendered")
                .visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("blockEntityChance", "Block Entity Skip %", 0.0, 0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("Percentage of block entities to randomly hide (50 = only render half)")
                .visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullChests", "Cull Chests", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide chests and trapped chests").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullEnderChests", "Cull Ender Chests", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide ender chests").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullShulkers", "Cull Shulker Boxes", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide shulker boxes").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullBarrels", "Cull Barrels", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide barrels").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullFurnaces", "Cull Furnaces", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide furnaces, smokers and blast furnaces").visible(() -> getSetting("blockEntityCull").asBoolean()));
        // Signs, banners, lecterns and bells default off, so the stock blockEntityMask is 0x1FFFF
        // minus 0xC060, which is 0x13F9F.
        addSetting(new Setting("cullSigns", "Cull Signs", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide signs and hanging signs").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullBanners", "Cull Banners", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide banners").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullSkulls", "Cull Skulls", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide skulls and player heads").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullBeds", "Cull Beds", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide beds").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullSpawners", "Cull Spawners", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide mob spawners and trial spawners").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullBeacons", "Cull Beacons", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide beacons").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullConduits", "Cull Conduits", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide conduits").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullCampfires", "Cull Campfires", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide campfires").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullPots", "Cull Decorated Pots", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide decorated pots").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullLecterns", "Cull Lecterns", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide lecterns").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullBells", "Cull Bells", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide bells").visible(() -> getSetting("blockEntityCull").asBoolean()));
        addSetting(new Setting("cullBlockEntityMisc", "Cull Other Block Entities", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide everything else (beacons, enchanting tables, hoppers, jukeboxes...)").visible(() -> getSetting("blockEntityCull").asBoolean()));

        // Heads the vegetation group, whose nine type toggles become bits 1 through 0x100 of
        // grassMask. Changes in this group, including its distance and skip sliders, are the only
        // setting changes that make onTick rebuild chunks, because only they feed grassConfigHash.
        addSetting(new Setting("grassCull", "Cull Grass & Plants", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide grass, flowers and other vegetation to boost FPS"));
        addSetting(new Setting("grassDistance", "Plant Distance", 16.0, 4.0, 128.0, 1.0, Setting.Type.SLIDER)
                .tip("Plants beyond this distance are not rendered")
                .visible(() -> getSetting("grassCull").asBoolean()));
        addSetting(new Setting("grassChance", "Plant Skip %", 0.0, 0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("Percentage of plants to randomly hide (50 = only render half the grass)")
                .visible(() -> getSetting("grassCull").asBoolean()));
        addSetting(new Setting("cullShortGrass", "Cull Short Grass", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide short grass").visible(() -> getSetting("grassCull").asBoolean()));
        addSetting(new Setting("cullTallGrass", "Cull Tall Grass", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide tall grass").visible(() -> getSetting("grassCull").asBoolean()));
        addSetting(new Setting("cullFerns", "Cull Ferns", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide ferns and large ferns").visible(() -> getSetting("grassCull").asBoolean()));
        addSetting(new Setting("cullFlowers", "Cull Flowers", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide flowers").visible(() -> getSetting("grassCull").asBoolean()));
        addSetting(new Setting("cullDeadBush", "Cull Dead Bushes", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide dead bushes").visible(() -> getSetting("grassCull").asBoolean()));
        addSetting(new Setting("cullSaplings", "Cull Saplings", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide saplings").visible(() -> getSetting("grassCull").asBoolean()));
        // Crops is the only vegetation toggle that defaults off, so the stock grassMask is 0x1FF
        // minus 0x40, which is 0x1BF.
        addSetting(new Setting("cullCrops", "Cull Crops", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide crops (wheat, carrots, potatoes, nether wart)").visible(() -> getSetting("grassCull").asBoolean()));
        addSetting(new Setting("cullVines", "Cull Vines", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide vines and glow lichen").visible(() -> getSetting("grassCull").asBoolean()));
        addSetting(new Setting("cullMiscPlants", "Cull Other Plants", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide seagrass, kelp, sugar cane, cactus, bamboo...").visible(() -> getSetting("grassCull").asBoolean()));

        // Heads the remaining boosts, which are published as plain booleans and values with no bit
        // mask.
        addSetting(new Setting("miscBoost", "Other FPS Boosts", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Particles, weather, clouds, nametags and more"));
        addSetting(new Setting("cullParticles", "Reduce Particles", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Randomly skip spawning particles").visible(() -> getSetting("miscBoost").asBoolean()));
        // Shown only when both miscBoost and cullParticles are on. nametagDistance below uses the
        // same two-level check with cullNametags.
        addSetting(new Setting("particleChance", "Particle Skip %", 30.0, 0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("Percentage of particles to skip").visible(() -> getSetting("miscBoost").asBoolean() && getSetting("cullParticles").asBoolean()));
        addSetting(new Setting("cullWeather", "Cull Weather", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide rain and snow rendering").visible(() -> getSetting("miscBoost").asBoolean()));
        addSetting(new Setting("cullClouds", "Cull Clouds", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide clouds").visible(() -> getSetting("miscBoost").asBoolean()));
        addSetting(new Setting("cullBlockBreakParticles", "Cull Block Break Particles", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide block breaking particles").visible(() -> getSetting("miscBoost").asBoolean()));
        addSetting(new Setting("cullNametags", "Cull Nametags", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Hide nametags beyond a distance").visible(() -> getSetting("miscBoost").asBoolean()));
        addSetting(new Setting("nametagDistance", "Nametag Distance", 32.0, 8.0, 256.0, 1.0, Setting.Type.SLIDER)
                .tip("Nametags beyond this distance are hidden").visible(() -> getSetting("miscBoost").asBoolean()
                        && getSetting("cullNametags").asBoolean()));
    }

    /**
     * applyConfig runs before the reload, so the engine fields already hold current settings when
     * the rebuild starts. CullingEngine.enabled is not set here; it becomes true on the next
     * onTick that passes the null checks.
     */
    @Override
    public void onEnable() {
        applyConfig();
        /* Force a terrain reload so culled vegetation disappears immediately. */
        if (mc.field_1769 != null) mc.field_1769.method_3292();
    }

    @Override
    public void onDisable() {
        // Cleared here directly, before the reload, rather than left to onTick, so the reload runs
        // with the flag already false.
        CullingEngine.enabled = false;
        /* Re-render the world to bring culled vegetation back. */
        if (mc.field_1769 != null) mc.field_1769.method_3292();
    }

    @Override
    public void onTick() {
        // Without mc.field_1687 and mc.field_1724, nothing is published, and the engine fields
        // keep whatever the last full tick wrote.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // Mirror the module state into the engine.
        CullingEngine.enabled = isEnabled();
        // Runs every tick rather than only when a setting changes, so any edit reaches the engine
        // within one tick. It must run before grassConfigHash, which reads CullingEngine.cullGrass
        // and grassMask rather than the settings themselves.
        applyConfig();

        // The camera position is copied component by component each tick, pairing field_1352,
        // field_1351 and field_1350 with camX, camY and camZ in that order. Swapping that pairing
        // would move the reference point the engine sees.
        class_243 cam = mc.field_1773.method_19418().method_71156();
        CullingEngine.camX = cam.field_1352;
        CullingEngine.camY = cam.field_1351;
        CullingEngine.camZ = cam.field_1350;

        // Track the entity the crosshair is on so it is never culled.
        if (CullingEngine.keepTargeted) {
            if (mc.field_1765 instanceof class_3966 hit) {
                // The id comes from method_5628 on the hit's method_17782 result, and it replaces
                // any earlier value on every tick.
                CullingEngine.protectedEntityId = hit.method_17782().method_5628();
            } else {
                // Reached when field_1765 is not a class_3966, including when it is null, because
                // instanceof is false for null.
                CullingEngine.protectedEntityId = -1;
            }
        }

        // Rebuild chunks when the vegetation settings change so plants
        // appear/disappear immediately.
        if (isEnabled() && mc.field_1769 != null) {
            // Computed only while enabled, so the fingerprint always starts from the leading 1
            // contributed by isEnabled.
            long cfg = grassConfigHash();
            if (cfg != lastGrassConfig) {
                // Recorded before the rebuild call, so the next tick compares against the new
                // fingerprint and does not rebuild a second time.
                lastGrassConfig = cfg;
                mc.field_1769.method_3292();
            }
        } else {
            // Resetting to -1 while disabled, or while field_1769 is null, forces a rebuild on the
            // first eligible enabled tick, because an enabled fingerprint never equals -1.
            lastGrassConfig = -1;
        }
    }

    /**
     * Rewrites every engine field from the current settings on each call, and nothing else is
     * cached in this class. Callers rely on it running before anything that reads the engine
     * fields, as in onEnable and onTick.
     */
    private void applyConfig() {
        CullingEngine.cullEntities = getSetting("entityCull").asBoolean();
        double ed = getSetting("entityDistance").value;
        // The value is squared once here, so 48 becomes 2304; the block-entity, plant and nametag
        // distances below are squared the same way.
        CullingEngine.entityDistanceSq = ed * ed;
        CullingEngine.entityChance = getSetting("entityChance").value;
        // Each mask is zeroed before its bits are ORed in. The fields are static and keep their
        // value between calls, so without this the bit of a toggle that was since switched off
        // would stay set.
        CullingEngine.entityMask = 0;
        if (getSetting("cullPlayers").asBoolean()) CullingEngine.entityMask |= 1;
        if (getSetting("cullHostile").asBoolean()) CullingEngine.entityMask |= 2;
        if (getSetting("cullAnimals").asBoolean()) CullingEngine.entityMask |= 4;
        if (getSetting("cullPassive").asBoolean()) CullingEngine.entityMask |= 8;
        if (getSetting("cullWater").asBoolean()) CullingEngine.entityMask |= 0x10;
        if (getSetting("cullAmbient").asBoolean()) CullingEngine.entityMask |= 0x20;
        if (getSetting("cullItems").asBoolean()) CullingEngine.entityMask |= 0x40;
        if (getSetting("cullXp").asBoolean()) CullingEngine.entityMask |= 0x80;
        if (getSetting("cullProjectiles").asBoolean()) CullingEngine.entityMask |= 0x100;
        if (getSetting("cullVehicles").asBoolean()) CullingEngine.entityMask |= 0x200;
        if (getSetting("cullArmorStands").asBoolean()) CullingEngine.entityMask |= 0x400;
        if (getSetting("cullItemFrames").asBoolean()) CullingEngine.entityMask |= 0x800;
        if (getSetting("cullOther").asBoolean()) CullingEngine.entityMask |= 0x1000;
        CullingEngine.cullInvisible = getSetting("cullInvisible").asBoolean();
        CullingEngine.keepTargeted = getSetting("keepTargeted").asBoolean();

        CullingEngine.cullBlockEntities = getSetting("blockEntityCull").asBoolean();
        double bd = getSetting("blockEntityDistance").value;
        CullingEngine.blockEntityDistanceSq = bd * bd;
        CullingEngine.blockEntityChance = getSetting("blockEntityChance").value;
        CullingEngine.blockEntityMask = 0;
        if (getSetting("cullChests").asBoolean()) CullingEngine.blockEntityMask |= 1;
        if (getSetting("cullEnderChests").asBoolean()) CullingEngine.blockEntityMask |= 2;
        if (getSetting("cullShulkers").asBoolean()) CullingEngine.blockEntityMask |= 4;
        if (getSetting("cullBarrels").asBoolean()) CullingEngine.blockEntityMask |= 8;
        if (getSetting("cullFurnaces").asBoolean()) CullingEngine.blockEntityMask |= 0x10;
        if (getSetting("cullSigns").asBoolean()) CullingEngine.blockEntityMask |= 0x20;
        if (getSetting("cullBanners").asBoolean()) CullingEngine.blockEntityMask |= 0x40;
        if (getSetting("cullSkulls").asBoolean()) CullingEngine.blockEntityMask |= 0x80;
        if (getSetting("cullBeds").asBoolean()) CullingEngine.blockEntityMask |= 0x100;
        if (getSetting("cullSpawners").asBoolean()) CullingEngine.blockEntityMask |= 0x200;
        if (getSetting("cullBeacons").asBoolean()) CullingEngine.blockEntityMask |= 0x400;
        if (getSetting("cullConduits").asBoolean()) CullingEngine.blockEntityMask |= 0x800;
        if (getSetting("cullCampfires").asBoolean()) CullingEngine.blockEntityMask |= 0x1000;
        if (getSetting("cullPots").asBoolean()) CullingEngine.blockEntityMask |= 0x2000;
        if (getSetting("cullLecterns").asBoolean()) CullingEngine.blockEntityMask |= 0x4000;
        if (getSetting("cullBells").asBoolean()) CullingEngine.blockEntityMask |= 0x8000;
        if (getSetting("cullBlockEntityMisc").asBoolean()) CullingEngine.blockEntityMask |= 0x10000;

        CullingEngine.cullGrass = getSetting("grassCull").asBoolean();
        double gd = getSetting("grassDistance").value;
        CullingEngine.grassDistanceSq = gd * gd;
        CullingEngine.grassChance = getSetting("grassChance").value;
        CullingEngine.grassMask = 0;
        if (getSetting("cullShortGrass").asBoolean()) CullingEngine.grassMask |= 1;
        if (getSetting("cullTallGrass").asBoolean()) CullingEngine.grassMask |= 2;
        if (getSetting("cullFerns").asBoolean()) CullingEngine.grassMask |= 4;
        if (getSetting("cullFlowers").asBoolean()) CullingEngine.grassMask |= 8;
        if (getSetting("cullDeadBush").asBoolean()) CullingEngine.grassMask |= 0x10;
        if (getSetting("cullSaplings").asBoolean()) CullingEngine.grassMask |= 0x20;
        if (getSetting("cullCrops").asBoolean()) CullingEngine.grassMask |= 0x40;
        if (getSetting("cullVines").asBoolean()) CullingEngine.grassMask |= 0x80;
        if (getSetting("cullMiscPlants").asBoolean()) CullingEngine.grassMask |= 0x100;

        CullingEngine.miscBoost = getSetting("miscBoost").asBoolean();
        CullingEngine.cullParticles = getSetting("cullParticles").asBoolean();
        // particleChance stays a 0 to 100 percentage like the other skip values, and it is
        // published even while cullParticles is off.
        CullingEngine.particleChance = getSetting("particleChance").value;
        CullingEngine.cullWeather = getSetting("cullWeather").asBoolean();
        CullingEngine.cullClouds = getSetting("cullClouds").asBoolean();
        CullingEngine.cullBlockBreakParticles = getSetting("cullBlockBreakParticles").asBoolean();
        CullingEngine.cullNametags = getSetting("cullNametags").asBoolean();
        double nd = getSetting("nametagDistance").value;
        CullingEngine.nametagDistanceSq = nd * nd;
    }

    /** Cheap fingerprint of the vegetation settings so we only rebuild chunks
     *  when they actually change. */
    private long grassConfigHash() {
        // Combines isEnabled, cullGrass, the truncated distance and skip values, and grassMask
        // using multiply-by-31 steps. With the defaults it runs 1, then 1*31+1=32, then
        // 32*31+16=1008, then 1008*31+0=31248, then 31248*31+447=969135, where 447 is 0x1BF.
        long h = isEnabled() ? 1 : 0;
        h = h * 31 + (CullingEngine.cullGrass ? 1 : 0);
        // The long casts drop any fraction, so two distances that differ only after the decimal
        // point, such as 16.2 and 16.7, give the same fingerprint and do not trigger a rebuild.
        h = h * 31 + (long) getSetting("grassDistance").value;
        h = h * 31 + (long) getSetting("grassChance").value;
        h = h * 31 + CullingEngine.grassMask;
        return h;
    }
}
