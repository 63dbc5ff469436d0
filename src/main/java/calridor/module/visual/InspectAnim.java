package calridor.module.visual;

import net.minecraft.class_3532;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class InspectAnim extends Module {

    private int animationStage;
    private double stageElapsed;
    private float stageDuration;
    private boolean inspecting;
    private long lastNano;

    private static final int STAGES = 5;

    public InspectAnim() {
        super("InspectAnim", "Press R to inspect your held item (CS:GO style)", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("style", "Style", 0.0, "Default", "Karambit", "Gut Knife")
                .tip("Inspect animation style"));
        addSetting(new Setting("speed", "Speed", 1.0, 0.25, 3.0, 0.25, Setting.Type.SLIDER)
                .tip("Animation speed multiplier"));
    }

    @Override
    public void toggle() {
        if (isEnabled()) {
            triggerInspect();
        } else {
            super.toggle();
        }
    }

    @Override
    public void onEnable() {
        inspecting = false;
        animationStage = 0;
        stageElapsed = 0.0;
    }

    public void triggerInspect() {
        if (!isEnabled() || inspecting) return;
        inspecting = true;
        animationStage = 0;
        stageElapsed = 0.0;
        lastNano = System.nanoTime();
        stageDuration = stageTime(0);
    }

    public boolean tickAnimation() {
        if (!inspecting) return false;
        long nowNano = System.nanoTime();
        double dt = (nowNano - lastNano) / 1_000_000_000.0;
        lastNano = nowNano;

        float speed = (float) getSetting("speed").value;
        stageElapsed += dt * speed;

        if (stageElapsed >= stageDuration) {
            stageElapsed = 0.0;
            animationStage++;
            if (animationStage >= STAGES) {
                inspecting = false;
                animationStage = 0;
                return false;
            }
            stageDuration = stageTime(animationStage);
        }
        return true;
    }

    public void applyTransform(class_4587 matrices) {
        if (!inspecting) return;
        float progress = (float) (stageElapsed / stageDuration);
        progress = class_3532.method_15363(progress, 0f, 1f);

        int style = (int) getSetting("style").value;
        switch (style) {
            case 1 -> applyKarambit(matrices, progress);
            case 2 -> applyGut(matrices, progress);
            default -> applyDefault(matrices, progress);
        }
    }

    private void applyDefault(class_4587 matrices, float progress) {
        float tx = 0f, ty = 0f, tz = 0f;
        float xr = 0f, yr = 0f, zr = 0f;

        switch (animationStage) {
            case 0 -> {
                tx = lerp(progress, 0f, -0.15f);
                ty = lerp(progress, 0f, 0.16f);
                tz = lerp(progress, 0f, 0.15f);
                xr = lerp(progress, 0f, 112f);
                yr = lerp(progress, 0f, -18f);
                zr = lerp(progress, 0f, 82f);
            }
            case 1 -> {
                tx = -0.15f; ty = 0.16f; tz = 0.15f;
                xr = 112f; yr = -18f; zr = 82f;
            }
            case 2 -> {
                tx = -0.15f; ty = 0.16f; tz = 0.15f;
                xr = lerp(progress, 112f, 0f);
                yr = lerp(progress, -18f, 270f);
                zr = lerp(progress, 82f, 0f);
            }
            case 3 -> {
                tx = -0.15f; ty = 0.16f; tz = 0.15f;
                yr = 270f;
            }
            case 4 -> {
                tx = lerp(progress, -0.15f, 0f);
                ty = lerp(progress, 0.16f, 0f);
                tz = lerp(progress, 0.15f, 0f);
                yr = lerp(progress, 270f, 0f);
            }
        }

        apply(matrices, tx, ty, tz, xr, yr, zr);
    }

    private void applyKarambit(class_4587 matrices, float progress) {
        float tx = 0f, ty = 0f, tz = 0f;
        float xr = 0f, yr = 0f, zr = 0f;

        switch (animationStage) {
            case 0 -> {
                tx = lerp(progress, 0f, -0.10f);
                ty = lerp(progress, 0f, 0.12f);
                tz = lerp(progress, 0f, 0.10f);
                xr = lerp(progress, 0f, -45f);
                zr = lerp(progress, 0f, 45f);
            }
            case 1 -> {
                tx = -0.10f; ty = 0.12f; tz = 0.10f;
                xr = -45f; zr = 45f;
            }
            case 2 -> {
                tx = -0.10f; ty = 0.12f; tz = 0.10f;
                yr = lerp(progress, 0f, 1080f);
                xr = lerp(progress, -45f, -30f);
                zr = 45f;
            }
            case 3 -> {
                tx = -0.10f; ty = 0.12f; tz = 0.10f;
                yr = 1080f;
                xr = -30f;
                zr = 45f;
            }
            case 4 -> {
                tx = lerp(progress, -0.10f, 0f);
                ty = lerp(progress, 0.12f, 0f);
                tz = lerp(progress, 0.10f, 0f);
                yr = lerp(progress, 1080f, 0f);
                xr = lerp(progress, -30f, 0f);
                zr = lerp(progress, 45f, 0f);
            }
        }

        apply(matrices, tx, ty, tz, xr, yr, zr);
    }

    private void applyGut(class_4587 matrices, float progress) {
        float tx = 0f, ty = 0f, tz = 0f;
        float xr = 0f, yr = 0f, zr = 0f;

        switch (animationStage) {
            case 0 -> {
                tx = lerp(progress, 0f, -0.05f);
                ty = lerp(progress, 0f, 0.20f);
                tz = lerp(progress, 0f, 0.08f);
                yr = lerp(progress, 0f, 180f);
            }
            case 1 -> {
                tx = -0.05f; ty = 0.20f; tz = 0.08f;
                yr = 180f;
            }
            case 2 -> {
                tx = -0.05f; ty = 0.20f; tz = 0.08f;
                xr = lerp(progress, 0f, 360f);
                yr = 180f;
            }
            case 3 -> {
                tx = -0.05f; ty = 0.20f; tz = 0.08f;
                xr = 360f;
                yr = 180f;
            }
            case 4 -> {
                tx = lerp(progress, -0.05f, 0f);
                ty = lerp(progress, 0.20f, 0f);
                tz = lerp(progress, 0.08f, 0f);
                xr = lerp(progress, 360f, 0f);
                yr = lerp(progress, 180f, 0f);
            }
        }

        apply(matrices, tx, ty, tz, xr, yr, zr);
    }

    private static float stageTime(int stage) {
        return switch (stage) {
            case 0 -> 0.35f;
            case 1 -> 0.60f;
            case 2 -> 0.50f;
            case 3 -> 0.60f;
            case 4 -> 0.45f;
            default -> 0.025f;
        };
    }

    private static void apply(class_4587 matrices,
                              float tx, float ty, float tz,
                              float xr, float yr, float zr) {
        matrices.method_46416(tx, ty, tz);
        if (yr != 0f) matrices.method_22907(new Quaternionf().rotationY((float) Math.toRadians(yr)));
        if (zr != 0f) matrices.method_22907(new Quaternionf().rotationZ((float) Math.toRadians(zr)));
        if (xr != 0f) matrices.method_22907(new Quaternionf().rotationX((float) Math.toRadians(xr)));
    }

    private static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }
}
