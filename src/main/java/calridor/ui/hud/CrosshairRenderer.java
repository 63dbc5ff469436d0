/*
 * Draws a square frame around the centre of the scaled window, built from four filled bars, and
 * can add small arrows outside it that point towards nearby players. A swing calls the static
 * onSwingGlobal, and the next render folds that impulse into this instance's spreadAnim.
 * spreadAnim widens the frame by up to 4 pixels and then decays each frame. Arrow angles come from
 * the yaw and pitch differences between the local view and each player, combined with atan2, so
 * nothing is projected to screen space.
 */
package calridor.ui.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_742;

import org.joml.Matrix3x2fStack;

import calridor.module.visual.CrosshairMod;

/**
 * 画面中央にリング状のクロスヘアと、周囲のプレイヤー方向を指す矢印を描画する。
 */
public class CrosshairRenderer {

    /**
     * Static and shared by all instances, while spreadAnim is per instance, so only the first
     * renderer to run after a swing takes the impulse.
     */
    private static float globalSpreadImpulse = 0f;

    public static void onSwingGlobal() { globalSpreadImpulse = 1.0f; }

    private float spreadAnim = 0f; // 現在の広がり 0..1


    public void render(class_332 ctx, CrosshairMod mod) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return;
        // HUD非表示(F1)中・何らかのスクリーンを開いている時・一人称視点以外では描かない。
        if (client.field_1690.field_1842) return;
        if (client.field_1755 != null) return;
        if (!client.field_1690.method_31044().method_31034()) return;

        // Integer halves of the scaled size: an odd width of 427 puts cx at 213.
        int cx = client.method_22683().method_4486()  / 2;
        int cy = client.method_22683().method_4502() / 2;

        // すべてのモードで共通のサークル(矩形合成で描画、submit不要)
        drawCircle(ctx, mod, cx, cy);

        // 矢印モード(cx/cyを中心に少し広い円の周囲に描く)
        if (mod.getSetting("arrows").asBoolean()) {
            drawArrows(ctx, mod, client, cx, cy);
        }

        // 振りトリガー → spreadを1にスナップ
        if (globalSpreadImpulse > 0f) {
            // Runs after drawCircle has already used spreadAnim, so a swing first widens the frame
            // on the following frame.
            spreadAnim = Math.max(spreadAnim, globalSpreadImpulse);
            globalSpreadImpulse = 0f;
        }
        // Decays by 0.08 per rendered frame, from 1 to 0 in 13 frames. Through
        // Math.round(spreadAnim * 4) that is 4 pixels at 1.0, 3 pixels at 0.68 and 0 pixels below
        // 0.125.
        spreadAnim = Math.max(0f, spreadAnim - 0.08f);
    }

    // ─── 2D 円(矩形合成でリング状に) ─────────────────────────────
    private void drawCircle(class_332 ctx, CrosshairMod mod, int cx, int cy) {
        int radius    = (int) mod.getSetting("radius").value;
        int thickness = (int) mod.getSetting("thickness").value;
        float opacity = (float) mod.getSetting("opacity").value;
        int base      = mod.getSetting("color").asColor();
        // The hover colour replaces the base colour only when dyncolor is on and field_1765 is a
        // class_3966. Opacity is applied afterwards to whichever colour was chosen.
        if (mod.getSetting("dyncolor").asBoolean() && isAimedAtEntity()) base = mod.getSetting("hovercol").asColor();
        int color     = applyOpacity(base, opacity);

        // スプレッド: 振ったタイミングで半径を一瞬広げる(ピクセルスプレッドっぽく)
        int spread = Math.round(spreadAnim * 4f);
        int r  = radius + spread;
        // With radius 5, thickness 2 and no spread, r is 5 and inner is 4. The top bar covers rows
        // cy-5 and cy-4, the bottom bar covers cy+4 and cy+5, and the side bars fill rows cy-3 to
        // cy+3, so the bars never overlap.
        int inner = r - thickness + 1;

        // 上下左右の4本の矩形でリングを作る
        // 上
        ctx.method_25294(cx - r, cy - r, cx + r + 1, cy - inner + 1, color);
        // 下
        ctx.method_25294(cx - r, cy + inner, cx + r + 1, cy + r + 1, color);
        // 左
        ctx.method_25294(cx - r, cy - inner + 1, cx - inner + 1, cy + inner, color);
        // 右
        ctx.method_25294(cx + inner, cy - inner + 1, cx + r + 1, cy + inner, color);
    }

    // ─── エンティティ視線判定 ────────────────────────────────────
    private boolean isAimedAtEntity() {
        return class_310.method_1551().field_1765 instanceof class_3966;
    }

    // ─── 矢印モード ────────────────────────────────────────────
    /**
     * 一定距離内のプレイヤーについて、各プレイヤー方向を指す矢印をリングの外側に描く。
     * 投影不要の軽量実装: 視線との角度差(yaw, pitch)からatan2で角度を出して
     * 矩形ドットを回転変換した位置に描く。
     */
    private void drawArrows(class_332 ctx, CrosshairMod mod, class_310 client, int cx, int cy) {
        // Based on the bare radius without the spread, so the arrows stay 8 pixels out and do not
        // move when the frame widens.
        int    circleR   = (int) mod.getSetting("radius").value + 8;
        int    col       = mod.getSetting("arrowcol").asColor();
        float  opacity   = (float) mod.getSetting("opacity").value;
        col              = applyOpacity(col, opacity);

        // 候補プレイヤーを収集(距離でソートして上位maxCount体)
        List<Target> targets = collectTargets(mod, client);
        if (targets.isEmpty()) return;

        for (Target t : targets) {
            drawArrow(ctx, cx, cy, t.angleRad(), circleR, col);
        }
    }

    private record Target(class_1297 entity, float angleRad, double distance) {}

    /**
     * Skips the local player, players for which method_31481 or method_7325 is true, and anyone
     * farther than arrowdist. It then sorts the rest by distance, nearest first, and keeps the
     * first arrowmax of them. The returned subList is a view of out.
     */
    private List<Target> collectTargets(CrosshairMod mod, class_310 client) {
        double maxDist = mod.getSetting("arrowdist").value;
        int    max     = (int) mod.getSetting("arrowmax").value;
        class_243 eye  = client.field_1724.method_33571();
        float  camYaw  = client.field_1724.method_36454();
        float  camPitch= client.field_1724.method_36455();
        List<Target> out = new ArrayList<>();
        for (class_742 p : client.field_1687.method_18456()) {
            if (p == client.field_1724) continue;
            if (p.method_31481() || p.method_7325()) continue;
            double d = client.field_1724.method_5739(p);
            if (d > maxDist) continue;
            float[] angleDelta = angleDelta(eye, p, camYaw, camPitch);
            // atan2(pitch difference, yaw difference): a yaw difference of 90 with a pitch
            // difference of 0 gives angle 0, an arrow along +x. A target below the eye gives a
            // positive pitch difference and so an arrow pointing down the screen.
            float angle = (float) Math.atan2(angleDelta[1], angleDelta[0]);
            out.add(new Target(p, angle, d));
        }
        out.sort((a,b) -> Double.compare(a.distance(), b.distance()));
        return out.size() > max ? out.subList(0, max) : out;
    }

    private float[] angleDelta(class_243 eye, class_1297 target, float camYaw, float camPitch) {
        double dx = target.method_23317() - eye.field_1352;
        // Aims at method_23318 plus half of method_17682 rather than at the target's base.
        double dy = (target.method_23318() + target.method_17682() * 0.5) - eye.field_1351;
        double dz = target.method_23321() - eye.field_1350;
        // Uses atan2(-dx, dz), so dz=1, dx=0 gives 0 degrees and dx=-1, dz=0 gives 90. The pitch
        // is negated, which makes a target above the eye negative.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float horiz = (float) Math.sqrt(dx*dx + dz*dz);
        float targetPitch = (float) -Math.toDegrees(Math.atan2(dy, horiz));
        float yawD   = class_3532.method_15393(targetYaw   - camYaw);
        float pitchD = class_3532.method_15393(targetPitch - camPitch);
        return new float[] { yawD, pitchD };
    }

    /**
     * The translate, rotate, translate sequence makes local +x point away from the centre at
     * radius pixels. The 4x4 body and the 2x2 tip are then drawn in that rotated frame. popMatrix
     * keeps the rotation from reaching later draws.
     */
    private void drawArrow(class_332 ctx, int cx, int cy, float angleRad, int radius, int color) {
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix();
        m.translate(cx, cy);
        m.rotate(angleRad);
        m.translate(radius, 0);
        // 矩形2つで表現する最小実装: 幅6、高さ4の矢印
        ctx.method_25294(0, -2, 4, 2, color);
        ctx.method_25294(4, -1, 6, 1, color);
        m.popMatrix();
    }

    // ─── ヘルパ ─────────────────────────────────────────────────
    private static int applyOpacity(int argb, float mul) {
        int a = (argb >>> 24) & 0xFF;
        a = class_3532.method_15340(Math.round(a * mul), 0, 255);
        return (argb & 0x00FFFFFF) | (a << 24);
    }
}
