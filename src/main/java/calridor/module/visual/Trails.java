package calridor.module.visual;

import java.util.Random;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2400;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class Trails extends Module {
    private final Random rng = new Random();
    /**
     * Counts ticks since the last spawn. It advances only while a player and a world exist.
     */
    private int tickCounter;

    public Trails() {
        super("Trails", "Spawns particle trails behind entities", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("particle", "Particle", 0,
                "Flame", "Heart", "Smoke", "Soul Fire", "Portal",
                "End Rod", "Ash", "Warped Spore", "Glow", "Happy Villager").tip("Particle type for the trail"));
        addSetting(new Setting("delay", "Delay", 2, 1, 10, 1, Setting.Type.SLIDER).tip("Ticks between each particle spawn"));
        addSetting(new Setting("lifetime", "Lifetime", 20, 5, 60, 5, Setting.Type.SLIDER).tip("How long each particle lasts (ticks)"));
        addSetting(new Setting("players", "Players", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Trails on players"));
        addSetting(new Setting("mobs", "Mobs", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Trails on mobs"));
        addSetting(new Setting("stand", "Armor Stands", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Trails on armor stands"));
        addSetting(new Setting("self", "Self", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Draw trails on yourself"));
        addSetting(new Setting("yoffset", "Y Offset", 0.3, 0, 2, 0.1, Setting.Type.SLIDER).tip("How high on the entity the trail spawns"));
        addSetting(new Setting("onlymove", "Movement", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Only trail entities that are moving"));
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Spawns when the count reaches Delay, then resets. Delay 1 spawns every tick and Delay 3
        // every third tick.
        tickCounter++;
        if (tickCounter < (int) getSetting("delay").value) return;
        tickCounter = 0;

        boolean players = getSetting("players").asBoolean();
        boolean mobs = getSetting("mobs").asBoolean();
        boolean stands = getSetting("stand").asBoolean();
        boolean self = getSetting("self").asBoolean();
        boolean movement = getSetting("onlymove").asBoolean();

        for (class_1297 entity : mc.field_1687.method_18112()) {
            // With Self off, the local player is dropped here before any type check.
            if (entity == mc.field_1724 && !self) continue;
            if (!entity.method_5805()) continue;
            // Branch order decides which toggle applies. An entity matching class_1531 is judged
            // only by Armor Stands, even if it also matches a later type. The local player passes
            // the class_1657 branch with Players off, so only Self governs it. Entities matching
            // none of the three types are skipped.
            if (entity instanceof class_1531) { if (!stands) continue; }
            else if (entity instanceof class_1657) { if (!players && entity != mc.field_1724) continue; }
            else if (entity instanceof class_1309) { if (!mobs) continue; }
            else continue;
            // With Movement on, entities failing method_76798 get no particle.
            if (movement && !entity.method_76798()) continue;
            double px = entity.method_23317();
            double py = entity.method_23318() + (float) getSetting("yoffset").value;
            double pz = entity.method_23321();
            // Spawns one particle per qualifying entity at its coordinates, with Y Offset added to
            // y and zero velocity.
            mc.field_1687.method_8406(getParticle(), px, py, pz, 0, 0, 0);
        }
    }

    private class_2394 getParticle() {
        class_2400 particle;
        // Case numbers must follow the Particle option order. Index 0 and any out-of-range value
        // fall to the default.
        switch ((int) getSetting("particle").value) {
            case 1 -> particle = class_2398.field_11201;
            case 2 -> particle = class_2398.field_11237;
            case 3 -> particle = class_2398.field_22246;
            case 4 -> particle = class_2398.field_11214;
            case 5 -> particle = class_2398.field_11207;
            case 6 -> particle = class_2398.field_22247;
            case 7 -> particle = class_2398.field_22249;
            case 8 -> particle = class_2398.field_28479;
            case 9 -> particle = class_2398.field_11211;
            default -> particle = class_2398.field_11240;
        }
        return particle;
    }
}
