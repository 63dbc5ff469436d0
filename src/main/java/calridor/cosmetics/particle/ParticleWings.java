/*
 * Spawns particles in two wing shapes behind players on the client. tick walks every living player
 * within 48 blocks of the local player and shares a budget of 16 particles per tick among them,
 * while tickFor spawns for one player with a budget given by the caller. spawnWingParticles
 * returns how many it spawned so tick can subtract that from the budget.
 */
package calridor.cosmetics.particle;

import java.util.Random;

import net.minecraft.class_1657;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

import calridor.util.FastMath;

public class ParticleWings {
    private final class_310 mc = class_310.method_1551();
    private final Random rng = new Random();

    private static final int MAX_PARTICLES_PER_TICK = 16;
    private static final double MAX_RENDER_DISTANCE = 48.0;

    public void tick() {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        class_638 world = mc.field_1687;
        int budget = MAX_PARTICLES_PER_TICK;
        for (class_1657 player : world.method_18456()) {
            if (!player.method_5805()) continue;
            double dist = mc.field_1724.method_5858(player);
            // method_5858 gives a squared distance, hence the comparison with 48 squared, 2304,
            // which avoids a square root.
            if (dist > MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE) continue;
            budget -= spawnWingParticles(world, player, budget);
            if (budget <= 0) break;
        }
    }

    public void tickFor(class_638 world, class_1657 player, int budget) {
        spawnWingParticles(world, player, budget);
    }

    private int spawnWingParticles(class_638 world, class_1657 player, int maxCount) {
        class_2394 particle = class_2398.field_11207;
        double age = player.field_6012;
        double spread = 0.8;
        double flapSpeed = 3.0;
        // Points per side are capped at 8 and at the budget; a zero or negative budget spawns
        // nothing.
        int density = Math.min(8, maxCount);

        class_243 look = player.method_5828(1.0F);
        // Right swaps the look vector's first and third components and negates one, giving a
        // horizontal vector at right angles to look; back is the flattened reverse of look.
        class_243 right = new class_243(-look.field_1350, 0, look.field_1352).method_1029();
        class_243 back = new class_243(-look.field_1352, 0, -look.field_1350).method_1029();
        class_243 shoulder = new class_243(player.method_23317(), player.method_23318(), player.method_23321())
                .method_1031(0, 1.2, 0);

        int spawned = 0;
        for (int side = -1; side <= 1; side += 2) {
            class_243 base = shoulder.method_1019(right.method_1021(side * 0.3))
                                 .method_1019(back.method_1021(0.15));
            for (int i = 0; i < density && spawned < maxCount; i++) {
                // Keeps about one point in three, so a full pass of 8 per side spawns around 5
                // particles in total, varying from tick to tick.
                if (rng.nextInt(3) != 0) continue;

                // t runs from 0 to 0.875 in eighths; at i 4 of 8, t is 0.5 and lr is 0.8 times 0.5
                // times 0.6, which is 0.24 toward the chosen side.
                double t = (double) i / density;
                // The same flap angle, within plus or minus 0.3, applies to every point this tick
                // and cycles as the player's age grows.
                double flap = FastMath.sin(age * flapSpeed * 0.05) * 0.3;

                double lr = side * spread * t * 0.6;
                double lu = spread * t * 0.3 * FastMath.sin(t * Math.PI * 1.2 + flap);
                double lb = spread * t * 0.5 * FastMath.cos(t * Math.PI * 1.2 + flap);
                // Rotates the up and back offsets by the flap angle so the whole wing tilts
                // together.
                double ur = lu * FastMath.cos(flap) - lb * FastMath.sin(flap);
                double br = lu * FastMath.sin(flap) + lb * FastMath.cos(flap);

                class_243 pos = base.method_1019(right.method_1021(lr))
                               .method_1031(0, ur, 0)
                               .method_1019(back.method_1021(br));
                world.method_8406(particle, pos.field_1352, pos.field_1351, pos.field_1350, 0, 0, 0);
                spawned++;
            }
        }

        return spawned;
    }
}
