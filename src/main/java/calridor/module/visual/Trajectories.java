/*
 * Predicts and draws projectile paths for a bow, a crossbow, ender pearls, potions and wind
 * charges, and records the first living entity a drawn path runs into. Each 3D render calls
 * maybeSample, which recomputes at most "fps" times per second and refills five cached point
 * lists. Each list is filled only when its setting is on and a matching item is held. onRender3D
 * then draws every list, so rendering runs every frame while the physics stepping is throttled.
 * The aimTarget field is cleared at each sample and on disable. Other code reads it through
 * getAimTarget and getAimColor.
 */
package calridor.module.visual;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_12180;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1675;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1803;
import net.minecraft.class_1828;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.render.RenderContext3D;

public class Trajectories extends calridor.module.Module {

    private final List<class_243> cachedBow = new ArrayList<>();
    private final List<class_243> cachedCrossbow = new ArrayList<>();
    private final List<class_243> cachedPearl = new ArrayList<>();
    private final List<class_243> cachedPotion = new ArrayList<>();
    private final List<class_243> cachedWind = new ArrayList<>();
    private class_1309 aimTarget;

    public class_1309 getAimTarget() { return aimTarget; }

    /**
     * Same palette as getColor but with alpha forced to full, e.g. index 1 gives 0xCC00FFFF, which
     * becomes 0xFF00FFFF.
     */
    public int getAimColor() {
        return (getColor(getSetting("color").asInt()) & 0x00FFFFFF) | 0xFF000000;
    }
    /**
     * Time in milliseconds of the last recompute; it starts at 0, so the first render always
     * samples.
     */
    private long lastSample;

    // Living, pickable, non-spectator entities other than the local player
    private static final Predicate<class_1297> AIMABLE = e ->
            e != class_310.method_1551().field_1724 && e.method_5805() && e.method_5863()
                    && !e.method_7325() && e instanceof class_1309;

    public Trajectories() {
        super("Trajectories", "Predicts projectile flight paths", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("bow", "Bow", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Bow trajectory prediction"));
        addSetting(new Setting("crossbow", "Crossbow", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Crossbow trajectory prediction"));
        addSetting(new Setting("pearl", "Ender Pearl", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Ender pearl trajectory prediction"));
        addSetting(new Setting("potion", "Potion", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Throwable potion trajectory prediction"));
        addSetting(new Setting("wind", "Wind Charge", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Wind charge trajectory prediction"));
        addSetting(new Setting("fps", "Update FPS", 30, 1, 60, 1, Setting.Type.SLIDER)
                .tip("How many times per second the trajectory is recomputed (lower = less lag)"));
        addSetting(new Setting("color", "Color", 1, 0, 5, 1, Setting.Type.SLIDER)
                .tip("Trajectory color (0=Wht 1=Cyn 2=Grn 3=Ylw 4=Purp 5=Org)"));
        addSetting(new Setting("glow", "Glow", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Render a glow effect behind the trajectory"));
        addSetting(new Setting("landing", "Landing Marker", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Show landing point circle"));
        addSetting(new Setting("aimglow", "Aim Glow", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Outline whatever the drawn trajectory runs into, using ESP's Game-mode glow. Needs ESP on and set to Game"));
    }

    @Override
    public void onRender3D(RenderContext3D ctx) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        maybeSample();

        int color = getColor((int) getSetting("color").value);
        boolean showLanding = getSetting("landing").asBoolean();
        boolean glow = getSetting("glow").asBoolean();

        drawTrajectory(ctx, cachedBow, color, showLanding, glow);
        drawTrajectory(ctx, cachedCrossbow, color, showLanding, glow);
        drawTrajectory(ctx, cachedPearl, color, showLanding, glow);
        drawTrajectory(ctx, cachedPotion, color, showLanding, glow);
        drawTrajectory(ctx, cachedWind, color, showLanding, glow);
    }

    @Override
    public void onDisable() { aimTarget = null; }

    private void maybeSample() {
        // Math.max keeps the divisor at least 1; at 30 the interval is 1000 / 30 = 33 ms, so
        // frames closer together than that reuse the cached lists.
        int fps = Math.max(1, (int) getSetting("fps").value);
        long interval = 1000L / fps;
        long now = System.currentTimeMillis();
        if (now - lastSample < interval) return;
        lastSample = now;

        // Cleared before any path is stepped, so a target from an earlier sample does not linger
        // once no path reaches it.
        aimTarget = null;

        class_1799 main = mc.field_1724.method_6047();
        class_1799 off = mc.field_1724.method_6079();

        // Every list is cleared whether or not it is refilled, so a kind that is switched off or
        // no longer held stops drawing at the next sample.
        cachedBow.clear();
        if (getSetting("bow").asBoolean()
                && mc.field_1724.method_6115()
                && (main.method_7909() instanceof class_1753 || off.method_7909() instanceof class_1753)) {
            cachedBow.addAll(sampleBow());
        }
        cachedCrossbow.clear();
        // The crossbow is sampled either while method_6115 holds or when class_1764.method_7781 is
        // true for either hand's stack. Unlike the bow it uses a fixed speed.
        if (getSetting("crossbow").asBoolean()
                && (mc.field_1724.method_6115() || class_1764.method_7781(main) || class_1764.method_7781(off))
                && (main.method_7909() instanceof class_1764 || off.method_7909() instanceof class_1764)) {
            cachedCrossbow.addAll(sampleCrossbow());
        }
        cachedPearl.clear();
        if (getSetting("pearl").asBoolean()
                && (main.method_7909() == class_1802.field_8634 || off.method_7909() == class_1802.field_8634)) {
            cachedPearl.addAll(sampleThrowable(1.5f, 0.03f));
        }
        cachedPotion.clear();
        if (getSetting("potion").asBoolean()
                && (main.method_7909() instanceof class_1828 || off.method_7909() instanceof class_1828
                || main.method_7909() instanceof class_1803 || off.method_7909() instanceof class_1803)) {
            cachedPotion.addAll(sampleThrowable(0.5f, 0.05f));
        }
        cachedWind.clear();
        if (getSetting("wind").asBoolean()
                && (main.method_7909() == class_1802.field_49098 || off.method_7909() == class_1802.field_49098)) {
            cachedWind.addAll(sampleThrowable(1.5f, 0.0f));
        }
    }

    private List<class_243> sampleBow() {
        // Charge over 20, capped at 1, times 3: a charge of 10 gives 0.5 and a speed of 1.5, while
        // 30 gives 1.0 and 3.0. When method_6115 is false the speed is 0, so only gravity moves
        // the path.
        float charge = mc.field_1724.method_6048();
        if (!mc.field_1724.method_6115()) charge = 0;
        float power = Math.min(charge / 20f, 1.0f);
        float velocity = power * 3.0f;
        return sampleProjectile(velocity, 0.05f, 0.99f);
    }

    private List<class_243> sampleCrossbow() {
        return sampleProjectile(3.5f, 0.05f, 0.99f);
    }

    private List<class_243> sampleThrowable(float velocity, float gravity) {
        return sampleProjectile(velocity, gravity, 0.99f);
    }

    /**
     * Euler stepping: each step records the current point, moves by the velocity, then applies
     * drag and gravity. It ends below the world floor, at the first block hit, or after 200 steps.
     */
    private List<class_243> sampleProjectile(float velocity, float gravity, float drag) {
        List<class_243> points = new ArrayList<>();
        class_243 pos = mc.field_1724.method_5836(1.0f);
        class_243 look = mc.field_1724.method_5828(1.0f);
        double vx = look.field_1352 * velocity;
        double vy = look.field_1351 * velocity;
        double vz = look.field_1350 * velocity;

        for (int i = 0; i < 200; i++) {
            points.add(pos);
            pos = pos.method_1031(vx, vy, vz);
            // Gravity is subtracted before drag, so from vy = 0 with gravity 0.05 and drag 0.99
            // the first step gives -0.0495.
            vx *= drag; vy = (vy - gravity) * drag; vz *= drag;

            // Leaving the world's lower bound ends the path without recording the point below it.
            if (pos.field_1351 < mc.field_1687.method_31607()) break;
            // Exactly one point is added per iteration before this line, so index i is the point
            // this step started from.
            class_243 from = points.get(i);
            // Only the first entity found in a sample is kept, across all five kinds, so kinds
            // sampled earlier take priority.
            if (aimTarget == null) {
                class_3966 entityHit = firstEntityOnSegment(from, pos);
                // The cast relies on AIMABLE accepting only class_1309 instances.
                if (entityHit != null) aimTarget = (class_1309) entityHit.method_17782();
            }
            class_3965 hit = mc.field_1687.method_17742(new class_3959(
                    from, pos,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348,
                    mc.field_1724
            ));
            // Any result other than field_1333 stops the path and appends the exact hit point, so
            // the last point becomes the landing spot.
            if (hit.method_17783() != class_239.class_240.field_1333) {
                points.add(hit.method_17784());
                break;
            }
        }
        return points;
    }

    private class_3966 firstEntityOnSegment(class_243 from, class_243 to) {
        // With "aimglow" off no entity is searched for, and aimTarget stays null.
        if (!getSetting("aimglow").asBoolean()) return null;
        return class_1675.method_18075(
                mc.field_1724, from, to,
                new class_238(from, to).method_1014(1.0),
                AIMABLE, 0.0);
    }

    private void drawTrajectory(RenderContext3D ctx, List<class_243> points, int color, boolean showLanding, boolean glow) {
        // A single point has no segment to draw, and an empty list has nothing at all.
        if (points.size() < 2) return;
        for (int i = 0; i < points.size() - 1; i++) {
            class_243 from = points.get(i), to = points.get(i + 1);
            if (glow) {
                // Glow uses the same RGB at alpha 0x22 and width 4, drawn under the main line.
                int glowColor = (color & 0x00FFFFFF) | 0x22000000;
                class_12180.method_75546(from, to, glowColor, 4f);
            }
            // The last segments are drawn faded
            int alpha = i < points.size() - 3 ? color : (color & 0x00FFFFFF) | 0x44000000;
            ctx.line(from, to, alpha);
        }
        if (showLanding && points.size() >= 2) {
            // The last point is the block hit point when there was one, otherwise the final
            // stepped point. A circle of radius 0.3 with 16 segments is drawn flat, around the
            // vertical axis.
            class_243 landing = points.get(points.size() - 1);
            ctx.drawOutlinedCircle(landing, new class_243(0, 1, 0), 0.3, 16, color);
        }
    }

    /**
     * Maps the colour index to an ARGB value with alpha 0xCC; any index outside 0 to 4, including
     * 5, falls to the orange default.
     */
    private int getColor(int ci) {
        return switch (ci) {
            case 0 -> 0xCCFFFFFF;
            case 1 -> 0xCC00FFFF;
            case 2 -> 0xCC00FF00;
            case 3 -> 0xCCFFFF00;
            case 4 -> 0xCCFF00FF;
            default -> 0xCCFF8800;
        };
    }
}
