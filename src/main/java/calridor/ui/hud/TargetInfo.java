package calridor.ui.hud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_408;
import net.minecraft.class_638;

import org.joml.Matrix3x2fStack;

import calridor.CalridorClient;
import calridor.detect.PlayerProfile;
import calridor.detect.ScanManager;
import calridor.module.Setting;
import calridor.module.combat.TriggerBot;
import calridor.module.misc.AntiBot;
import calridor.module.misc.Focus;
import calridor.module.misc.Performance;
import calridor.module.visual.DamageWarning;
import calridor.module.visual.TargetInfoMod;
import calridor.ui.clickgui.Theme;

public class TargetInfo {

    private static final int BADGE_W = 7;
    private static final int BADGE_H = 7;
    private static final int BADGE_GAP = 2;
    private static final int C_EAT = 0xFF9BE07A;
    private static final int C_DRINK = 0xFFC77BDD;
    private static final int C_BOW = 0xFFE8D48A;
    private static final int C_SHIELD = 0xFF8AB6E8;
    private static final int C_TRIDENT = 0xFF6FE0D0;
    private static final int C_MOVE = 0xFFB0B0BE;
    private static final int C_FIRE = 0xFFFF8A3C;
    private static final int C_FALL = 0xFFFF6B6B;
    private static final int C_WATER = 0xFF5FA8FF;
    private static final int C_INVIS = 0xFFB39DDB;
    private static final int C_ABSORB = 0xFFFFD24A;
    private int useClockId = -1;
    private class_1792 useClockItem = null;
    private long useClockStart = -1;

    private enum Icon { EAT, DRINK, BOW, CROSSBOW, SHIELD, TRIDENT, SNEAK, SPRINT, FIRE, FALL, WATER, INVIS, ABSORB }

    private record Badge(Icon icon, int color, float progress) {}
    private final double[] projBuf = new double[3];

    private final double[] locatorPoint = new double[2];

    private double smoothX, smoothY;

    private double transition = 1.0;

    private boolean currentSide = true;

    private int lastTargetId = -1;
    private String cachedName;
    private int cachedNameWidth;

    private final HudRectBatch bgBatch = new HudRectBatch();

    private final HudRectBatch fgBatch = new HudRectBatch();

    private final HudRectBatch locatorBatch = new HudRectBatch();
    private final HudText nameText = new HudText();
    private final HudText lineText = new HudText();
    private final HudText subText = new HudText();
    private final HudText rightText = new HudText();
    private final HudText extraText = new HudText();
    private final HudText armorText = new HudText();
    private final HudText locatorText = new HudText();
    private final HudText scanLabel = new HudText();

    private boolean scanVisible;
    private String scanText = "";
    private int scanX, scanY;

    private String nameLine = "", statLine = "", subLine = "", rightLine = "";

    private long lastTextUpdate;

    private static final int MAX_BADGES = 16;
    private final Icon[] badgeIcon = new Icon[MAX_BADGES];
    private final int[] badgeColor = new int[MAX_BADGES];
    private final float[] badgeProgress = new float[MAX_BADGES];
    private int badgeCount;

    private TargetInfoMod cachedMod;
    private AntiBot cachedAb;

    private TargetInfoMod getMod() {
        if (cachedMod == null)
            cachedMod = (TargetInfoMod) CalridorClient.getInstance().getModuleManager().getModule("TargetInfo");
        return cachedMod;
    }

    private AntiBot getAntiBot() {
        if (cachedAb == null) cachedAb = (AntiBot) CalridorClient.getInstance().getModuleManager().getModule("AntiBot");
        return cachedAb;
    }

    private boolean flag(String id, boolean def) {
        TargetInfoMod mod = getMod();
        if (mod == null) return def;
        Setting s = mod.getSetting(id);
        return s == null ? def : s.asBoolean();
    }

    private double num(String id, double def) {
        TargetInfoMod mod = getMod();
        if (mod == null) return def;
        Setting s = mod.getSetting(id);
        return s == null ? def : s.value;
    }

    private int panelW(class_327 tr, class_1309 target, int mode) {
        if (mode != 2) return 130;
        int id = target.method_5628();
        if (id != lastTargetId || cachedName == null) {
            cachedName = target.method_5477().getString();
            cachedNameWidth = tr.method_1727(cachedName);
            lastTargetId = id;
        }
        return Math.max(cachedNameWidth + 30, 80);
    }

    private static int panelH(int mode) {
        return switch (mode) {
            case 1 -> 66;
            case 2 -> 22;
            default -> 40;
        };
    }

    public boolean isVisible() {
        TargetInfoMod mod = getMod();
        return mod != null && mod.isEnabled();
    }

    public void render(class_332 context, class_327 tr) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof class_408) return;
        if (!isVisible()) return;
        TargetInfoMod mod = getMod();
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return;
        class_1309 target = findClosest(client);
        if (target == null) return;
        if (mod.getSetting("legit").asBoolean() && !isVisible(client, target)) return;
        updateHitFeedback(target);
        int mode = (int) mod.getSetting("mode").value;
        int hudX = (int) mod.getSetting("x").value;
        int hudY = (int) mod.getSetting("y").value;
        double distToTarget = client.field_1724.method_5739(target);
        boolean use3d = mod.getSetting("3d").asBoolean();
        boolean inCloseRange = use3d && mod.getSetting("closeswitch").asBoolean() && distToTarget <= mod.getSetting("closedist").value;
        float targetTransition = (use3d && !inCloseRange) ? 1.0f : 0.0f;
        transition += (targetTransition - transition) * 0.12;
        if (targetTransition == 1.0f || transition > 0.01) {
            class_238 box = target.method_5829();
            double midY = (box.field_1322 + box.field_1325) / 2.0;
            if (!ProjectionUtil.worldToScreen(target.method_23317(), midY, target.method_23321(), projBuf)) {
                transition = 0.0;
                smoothX = 0;
                smoothY = 0;
                renderMode(context, tr, client, target, mode, hudX, hudY, 1.0f);

                drawLocator(context, tr, target, hudX, hudY, panelW(tr, target, mode), panelH(mode), 1.0f);
                return;
            }
            float userScale = (float) mod.getSetting("scale").value;
            float scale;
            if (mod.getSetting("forcescale").asBoolean()) {

                scale = Math.max(0.3f, Math.min(3.0f, userScale));
            } else {
                scale = Math.max(0.3f, Math.min(3.0f, (float)(10.0 / distToTarget * userScale)));
            }
            float sw = client.method_22683().method_4486();
            float tolerance = (float) mod.getSetting("sidetolerance").value;
            float midline = sw / 2f;
            boolean rightSide;
            if (projBuf[0] < midline - tolerance) rightSide = true;
            else if (projBuf[0] > midline + tolerance) rightSide = false;
            else rightSide = currentSide;
            currentSide = rightSide;
            int modeW = panelW(tr, target, mode);
            int modeH = panelH(mode);
            int w = (int)(modeW * scale);
            int h = (int)(modeH * scale);
            float worldX = rightSide ? (float)projBuf[0] + 8 : (float)projBuf[0] - w - 8;
            float worldY = (float)projBuf[1] - h / 2f;
            if (smoothX == 0 && smoothY == 0) {
                smoothX = worldX;
                smoothY = worldY;
            }
            smoothX += (worldX - smoothX) * 0.15;
            smoothY += (worldY - smoothY) * 0.15;
            float renderX = (float) class_3532.method_16436(transition, hudX, smoothX);
            float renderY = (float) class_3532.method_16436(transition, hudY, smoothY);
            float renderScale = (float) class_3532.method_16436(transition, 1.0, scale);
            renderMode(context, tr, client, target, mode, (int) renderX, (int) renderY, renderScale);
            if (transition < 0.98) {

                drawLocator(context, tr, target, renderX, renderY,
                        modeW * renderScale, modeH * renderScale, (float)(1.0 - transition));
            }
        } else {
            renderMode(context, tr, client, target, mode, hudX, hudY, 1.0f);

            drawLocator(context, tr, target, hudX, hudY, panelW(tr, target, mode), panelH(mode), 1.0f);
        }
    }

    private void updateHitFeedback(class_1309 target) {
        float hp = target.method_6032();
        if (attackTargetId == target.method_5628()) {
            int cur = mcPlayerAge();
            int elapsed = cur - attackAge;
            Float prev = previousHp.get(target.method_5628());
            if (prev != null && hp < prev) {
                onTargetHit(prev - hp);
                attackTargetId = -1;
            } else if (elapsed >= 6) {
                onTargetHit(0f);
                attackTargetId = -1;
            }
        }
        previousHp.put(target.method_5628(), hp);
        hitTilt *= 0.85f;
        hitFlash *= 0.88f;
        if (Math.abs(hitTilt) < 0.001f) hitTilt = 0f;
        if (hitFlash < 0.01f) hitFlash = 0f;
        Iterator<DamageNumber> it = damageNumbers.iterator();
        while (it.hasNext()) {
            DamageNumber d = it.next();
            double speed = animSpeed();
            d.vy += 0.05f * speed;
            d.x += d.vx;
            d.y += d.vy;
            d.tilt += d.vTilt;
            d.age++;
            if (d.age >= d.maxAge) it.remove();
        }
    }

    private static int mcPlayerAge() {
        class_310 c = class_310.method_1551();
        return c.field_1724 != null ? c.field_1724.field_6012 : 0;
    }

    private void onTargetHit(float dmg) {
        hitTilt = 0.15f;
        hitFlash = 1.0f;
        lastHitDmg = dmg;
        double speed = animSpeed();
        int maxAge = (int) (45 / Math.max(0.1, speed));
        damageNumbers.add(new DamageNumber(
                "-" + Math.round(dmg * 10) / 10.0,
                8f, 22f,
                (float)((rng.nextDouble() - 0.5) * 0.7 * speed),
                (-0.6f) * (float)speed,
                (float)((rng.nextDouble() - 0.5) * 0.25),
                (float)((rng.nextDouble() - 0.5) * 0.05 * speed),
                maxAge
        ));
    }

    private double animSpeed() {
        TargetInfoMod mod = getMod();
        if (mod == null) return 1.0;
        Setting s = mod.getSetting("dmgspeed");
        return s != null ? s.value : 1.0;
    }

    private void renderMode(class_332 ctx, class_327 tr, class_310 c,
                            class_1309 target, int mode, int x, int y, float scale) {
        refreshTexts(tr, c, target, mode);
        int w = panelW(tr, target, mode);
        int h = panelH(mode);
        Matrix3x2fStack ms = ctx.method_51448();
        ms.pushMatrix();
        ms.translate(x, y);
        if (hitTilt != 0f) {
            ms.translate(w / 2f, h / 2f);
            ms.rotate(hitTilt);
            ms.translate(-w / 2f, -h / 2f);
        }
        if (scale != 1.0f) ms.scale(scale, scale);
        switch (mode) {
            case 0 -> renderSimple(ctx, tr, c, target);
            case 1 -> renderDetailed(ctx, tr, c, target);
            case 2 -> renderMini(ctx, tr, c, target);
            default -> { }
        }
        if (hitFlash > 0f) {
            int a = (int) (hitFlash * 90);
            ctx.method_25294(0, 0, w, h, (DamageWarning.hudColor(Theme.current.accent.getRGB()) & 0xFFFFFF) | (a << 24));
        }
        for (DamageNumber d : damageNumbers) {
            float life = 1f - d.age / (float) d.maxAge;
            if (life <= 0f) continue;
            int alpha = Math.min(255, (int) (Math.max(0f, life) * 255));
            ms.pushMatrix();
            ms.translate(d.x, d.y);
            if (d.tilt != 0f) ms.rotate(d.tilt);
            ms.translate(-d.x, -d.y);
            ctx.method_25303(tr, d.text, (int) d.x, (int) d.y, (alpha << 24) | 0xFF5555);
            ms.popMatrix();
        }
        ms.popMatrix();
    }

    private void refreshTexts(class_327 tr, class_310 c, class_1309 target, int mode) {
        long interval = Performance.hudRefreshMs() * 1_000_000L;
        long now = System.nanoTime();
        if (interval > 0 && lastTextUpdate != 0 && (now - lastTextUpdate) < interval) return;
        lastTextUpdate = now;
        String freshName = target.method_5477().getString();
        if (!freshName.equals(nameLine)) nameLine = freshName;
        cachedNameWidth = tr.method_1727(nameLine);
        float hp = target.method_6032();
        float maxHp = target.method_6063();
        double dist = c.field_1724 == null ? 0 : c.field_1724.method_5739(target);
        float myHp = c.field_1724 == null ? 0 : c.field_1724.method_6032();
        float hpDiff = myHp - hp;
        if (mode == 2) {
            rightLine = (int)(hp / maxHp * 100) + "%";
        } else if (mode == 1) {
            statLine = fmt1(hp) + " / " + fmt1(maxHp) + " HP";
            subLine = fmt1(dist) + " blocks  |  " + (hpDiff > 0 ? "+" : "") + fmt1(hpDiff) + " HP";
        } else {
            statLine = fmt1(hp) + " HP  |  " + fmt1(dist) + " blocks";
        }
    }

    private static String fmt1(double v) {
        long scaled = Math.round(v * 10);
        boolean negative = scaled < 0;
        long abs = Math.abs(scaled);
        return (negative ? "-" : "") + (abs / 10) + "." + (abs % 10);
    }

    private void drawLocator(class_332 ctx, class_327 tr, class_1309 target,
                             float x, float y, float w, float h, float alpha) {
        if (alpha <= 0.02f) return;
        if (!flag("locator", true)) return;
        class_310 c = class_310.method_1551();
        if (c.field_1724 == null) return;
        final int FRAME = 5;
        double dx = target.method_23317() - c.field_1724.method_23317();
        double dz = target.method_23321() - c.field_1724.method_23321();
        double dy = (target.method_5829().method_1005().field_1351) - c.field_1724.method_33571().field_1351;
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        double relYaw = class_3532.method_15338(targetYaw - c.field_1724.method_36454());
        double a = Math.toRadians(relYaw);
        double fx0 = x - FRAME, fy0 = y - FRAME, fx1 = x + w + FRAME, fy1 = y + h + FRAME;
        double W = fx1 - fx0, H = fy1 - fy0;
        double cx = (fx0 + fx1) / 2.0, cy = (fy0 + fy1) / 2.0;
        double vx = Math.sin(a), vy = -Math.cos(a);
        // Where the direction ray from the panel centre leaves the frame, as a distance along its perimeter
        double tx = Math.abs(vx) > 1e-6 ? (W / 2.0) / Math.abs(vx) : Double.MAX_VALUE;
        double ty = Math.abs(vy) > 1e-6 ? (H / 2.0) / Math.abs(vy) : Double.MAX_VALUE;
        double t = Math.min(tx, ty);
        double hx = cx + vx * t, hy = cy + vy * t;
        double perim;
        if (tx <= ty) {
            perim = vx > 0 ? (W + (hy - fy0)) : (2 * W + H + (fy1 - hy));
        } else {
            perim = vy < 0 ? (hx - fx0) : (W + H + (fx1 - hx));
        }
        double pieceLen = Math.max(6.0, num("locatorsize", 16.0));

        double P = 2 * (W + H);
        double start = perim - pieceLen / 2.0;
        int steps = (int) Math.ceil(pieceLen);
        int rgb = DamageWarning.hudColor(Theme.current.accent.getRGB()) & 0xFFFFFF;
        double[] pt = locatorPoint;
        locatorBatch.begin(ctx);
        for (int s = 0; s <= steps; s++) {
            double f = steps == 0 ? 0.5 : (double) s / steps;
            double taper = 1.0 - Math.abs(f - 0.5) * 2.0;
            int aa = (int) (200 * alpha * (0.35 + 0.65 * taper));
            if (aa <= 2) continue;
            double cc = ((start + f * pieceLen) % P + P) % P;
            perimToPoint(cc, W, H, fx0, fy0, pt);
            int ix = (int) Math.round(pt[0]), iy = (int) Math.round(pt[1]);
            locatorBatch.rect(ix - 1, iy - 1, ix + 1, iy + 1,
                    rgb | (Math.min(255, aa) << 24));
        }
        locatorBatch.submit(ctx);
        if (flag("locatordist", true)) {
            perimToPoint((perim % P + P) % P, W, H, fx0, fy0, pt);
            String label = Math.round(c.field_1724.method_5739(target)) + "m"
                    + ((dy > 3.0) ? " ^" : (dy < -3.0) ? " v" : "");
            int lw = tr.method_1727(label);
            double lx = class_3532.method_15350(pt[0] - lw / 2.0, fx0, fx1 - lw);
            double ly = pt[1] < cy ? (fy0 - 11) : (fy1 + 3);
            int ta = (int) (235 * alpha);
            if (ta > 4) locatorText.draw(ctx, tr, label, (int) lx, (int) ly,
                    (ta << 24) | rgb, Performance.hudShadows());
        }
    }

    // Maps a distance along the frame perimeter (clockwise from the top-left corner) to a point
    private static void perimToPoint(double c, double W, double H, double fx0, double fy0, double[] out) {
        if (c < W) { out[0] = fx0 + c; out[1] = fy0; }
        else if (c < W + H) { out[0] = fx0 + W; out[1] = fy0 + (c - W); }
        else if (c < 2 * W + H) { out[0] = fx0 + W - (c - W - H); out[1] = fy0 + H; }
        else { out[0] = fx0; out[1] = fy0 + H - (c - 2 * W - H); }
    }

    private void updateBadges(class_1309 target) {
        badgeCount = 0;

        boolean active = target.method_6115();
        class_1799 using = class_1799.field_8037;
        if (active) {
            class_1799 h = target.method_5998(target.method_6058());
            if (h == null || h.method_7960()) h = target.method_6047();
            if (h != null) using = h;
        }

        boolean held = false;
        if (using.method_7960() && flag("heldicons", true)) {
            class_1799 h = target.method_6047();
            if (h != null && isWeaponish(h)) {
                using = h;
                held = true;
            }
        }
        if (!active) resetUseClock(target);

        if (!using.method_7960()) {
            float prog = held ? -1f : useProgress(target, using);
            if (using.method_31574(class_1802.field_8102))
                addBadge(Icon.BOW, C_BOW, prog, held);
            else if (using.method_31574(class_1802.field_8399))
                addBadge(Icon.CROSSBOW, C_BOW, prog, held);
            else if (using.method_31574(class_1802.field_8255))
                addBadge(Icon.SHIELD, C_SHIELD, -1f, held);
            else if (using.method_31574(class_1802.field_8547))
                addBadge(Icon.TRIDENT, C_TRIDENT, prog, held);
            else if (!held) {

                if (isDrink(using))
                    addBadge(Icon.DRINK, C_DRINK, prog, false);
                else if (!using.method_31574(class_1802.field_27070)
                        && !using.method_31574(class_1802.field_39057))
                    addBadge(Icon.EAT, C_EAT, prog, false);
            }
        }

        if (target.method_5809()) addBadge(Icon.FIRE, C_FIRE, -1f);
        if (target.field_6017 > 0.5) addBadge(Icon.FALL, C_FALL, -1f);
        if (target.method_6067() > 0f) addBadge(Icon.ABSORB, C_ABSORB, -1f);
        if (target.method_5767()) addBadge(Icon.INVIS, C_INVIS, -1f);
        if (target.method_5799()) addBadge(Icon.WATER, C_WATER, -1f);
        if (target.method_5715()) addBadge(Icon.SNEAK, C_MOVE, -1f);
        else if (target.method_5624()) addBadge(Icon.SPRINT, C_MOVE, -1f);
    }

    private void addBadge(Icon icon, int color, float progress) {
        addBadge(icon, color, progress, false);
    }

    private void addBadge(Icon icon, int color, float progress, boolean held) {
        if (badgeCount >= MAX_BADGES) return;
        if (held) {
            int a = (int) (((color >>> 24) & 0xFF) * 0.35f);
            color = (a << 24) | (color & 0xFFFFFF);
            progress = -1f;
        }
        badgeIcon[badgeCount] = icon;
        badgeColor[badgeCount] = color;
        badgeProgress[badgeCount] = progress;
        badgeCount++;
    }

    private static boolean isWeaponish(class_1799 s) {
        return s.method_31574(class_1802.field_8102) || s.method_31574(class_1802.field_8399)
                || s.method_31574(class_1802.field_8547) || s.method_31574(class_1802.field_8255);
    }

    private static boolean isDrink(class_1799 stack) {
        return stack.method_31574(class_1802.field_8574) || stack.method_31574(class_1802.field_8103)
                || stack.method_31574(class_1802.field_20417) || stack.method_31574(class_1802.field_50140);
    }

    private static long worldTick() {
        class_310 c = class_310.method_1551();
        return c.field_1687 == null ? 0L : c.field_1687.method_75260();
    }

    private void resetUseClock(class_1309 target) {
        if (useClockId == target.method_5628()) {
            useClockId = -1;
            useClockItem = null;
            useClockStart = -1;
        }
    }

    private float useProgress(class_1309 target, class_1799 stack) {
        int max;
        if (stack.method_31574(class_1802.field_8102)) max = 20;
        else if (stack.method_31574(class_1802.field_8399)) max = 25;
        else if (stack.method_31574(class_1802.field_8547)) max = 10;
        else max = 32;
        long now = worldTick();
        if (useClockId != target.method_5628() || useClockItem != stack.method_7909() || useClockStart < 0) {
            useClockId = target.method_5628();
            useClockItem = stack.method_7909();
            useClockStart = now;
        }
        int local = (int) Math.max(0L, now - useClockStart);
        int ticks = Math.max(target.method_6048(), local);
        return class_3532.method_15363(ticks / (float) max, 0f, 1f);
    }

    private void drawIcons(class_1309 target, int rightEdge, int top, int minX) {
        if (!flag("icons", true)) return;
        updateBadges(target);
        for (int i = 0, x = rightEdge - BADGE_W; i < badgeCount && x >= minX; i++, x -= BADGE_W + BADGE_GAP) {
            int col = DamageWarning.hudColor(badgeColor[i]);
            icon(fgBatch, badgeIcon[i], x, top, col);
            float progress = badgeProgress[i];
            if (progress >= 0f) {
                int by = top + BADGE_H + 1;
                fgBatch.rect(x, by, x + BADGE_W, by + 1, 0xFF35353D);
                int fill = (int) Math.ceil(BADGE_W * progress);
                if (fill > 0) fgBatch.rect(x, by, x + fill, by + 1, col);
            }
        }
    }

    private void iconDebug(class_332 ctx, class_327 tr, class_1309 target, int y) {
        if (!flag("icondebug", false)) return;

        class_1799 main = target.method_6047();
        String item = (main == null || main.method_7960()) ? "-" : main.method_7964().getString();
        updateBadges(target);
        String s = "use:" + (target.method_6115() ? "1" : "0")
                + " hand:" + item
                + " t:" + target.method_6048()
                + " n:" + badgeCount;
        ctx.method_25303(tr, s, 0, y, 0xFF66FFAA);
    }

    private static void px(HudRectBatch ctx, int x, int y, int w, int h, int color) {
        ctx.rect(x, y, x + w, y + h, color);
    }

    private static void icon(HudRectBatch ctx, Icon glyph, int x, int y, int col) {
        switch (glyph) {
            case EAT -> {

                px(ctx, x + 3, y, 1, 2, col);
                px(ctx, x + 4, y, 2, 1, col);
                px(ctx, x + 1, y + 2, 5, 4, col);
                px(ctx, x + 2, y + 6, 3, 1, col);
            }
            case DRINK -> {

                px(ctx, x + 3, y, 1, 2, col);
                px(ctx, x + 2, y + 2, 3, 1, col);
                px(ctx, x + 1, y + 3, 5, 4, col);
            }
            case BOW -> {

                px(ctx, x + 4, y, 1, 7, col);

                px(ctx, x + 5, y + 1, 1, 1, col);
                px(ctx, x + 6, y + 2, 1, 3, col);
                px(ctx, x + 5, y + 5, 1, 1, col);

                px(ctx, x, y + 3, 4, 1, col);

                px(ctx, x + 1, y + 2, 1, 1, col);
                px(ctx, x + 1, y + 4, 1, 1, col);
            }
            case CROSSBOW -> {

                px(ctx, x + 1, y + 1, 5, 1, col);
                px(ctx, x, y + 2, 1, 1, col);
                px(ctx, x + 6, y + 2, 1, 1, col);

                px(ctx, x + 3, y, 1, 7, col);

                px(ctx, x + 2, y + 4, 3, 1, col);
            }
            case SHIELD -> {

                px(ctx, x + 1, y, 5, 4, col);
                px(ctx, x + 2, y + 4, 3, 1, col);
                px(ctx, x + 3, y + 5, 1, 1, col);
            }
            case TRIDENT -> {

                px(ctx, x + 1, y, 1, 3, col);
                px(ctx, x + 3, y, 1, 3, col);
                px(ctx, x + 5, y, 1, 3, col);
                px(ctx, x + 1, y + 3, 5, 1, col);

                px(ctx, x + 3, y + 3, 1, 4, col);
            }
            case SNEAK -> {

                px(ctx, x, y, 7, 1, col);

                for (int i = 0; i < 3; i++) {
                    px(ctx, x + 1 + i, y + 2 + i, 1, 1, col);
                    px(ctx, x + 5 - i, y + 2 + i, 1, 1, col);
                }

                px(ctx, x + 4, y + 5, 1, 1, col);
            }
            case SPRINT -> {

                for (int o = 0; o < 2; o++) {
                    int bx = x + 1 + o * 3;
                    px(ctx, bx, y + 1, 1, 1, col);
                    px(ctx, bx + 1, y + 2, 1, 1, col);
                    px(ctx, bx + 2, y + 3, 1, 1, col);
                    px(ctx, bx + 1, y + 4, 1, 1, col);
                    px(ctx, bx, y + 5, 1, 1, col);
                }
            }
            case FIRE -> {
                px(ctx, x + 3, y, 1, 1, col);
                px(ctx, x + 2, y + 1, 3, 1, col);
                px(ctx, x + 2, y + 2, 4, 1, col);
                px(ctx, x + 1, y + 3, 5, 1, col);
                px(ctx, x + 1, y + 4, 5, 1, col);
                px(ctx, x + 2, y + 5, 3, 1, col);
            }
            case FALL -> {

                px(ctx, x + 3, y, 1, 5, col);

                px(ctx, x + 1, y + 4, 5, 1, col);
                px(ctx, x + 2, y + 5, 3, 1, col);
                px(ctx, x + 3, y + 6, 1, 1, col);
            }
            case WATER -> {
                px(ctx, x + 3, y, 1, 1, col);
                px(ctx, x + 2, y + 1, 3, 1, col);
                px(ctx, x + 1, y + 2, 1, 3, col);
                px(ctx, x + 5, y + 2, 1, 3, col);
                px(ctx, x + 2, y + 5, 3, 1, col);
                px(ctx, x + 3, y + 3, 1, 1, col);
            }
            case INVIS -> {
                px(ctx, x + 1, y + 2, 5, 1, col);
                px(ctx, x + 1, y + 4, 5, 1, col);
                px(ctx, x, y + 3, 1, 1, col);

                px(ctx, x + 6, y + 3, 1, 1, col);
                px(ctx, x + 3, y + 3, 1, 1, col);
                for (int i = 0; i < 7; i++) px(ctx, x + i, y + 6 - i, 1, 1, col);
            }
            case ABSORB -> {
                px(ctx, x + 1, y, 2, 1, col);
                px(ctx, x + 4, y, 2, 1, col);
                px(ctx, x, y + 1, 7, 2, col);
                px(ctx, x + 1, y + 3, 5, 1, col);
                px(ctx, x + 2, y + 4, 3, 1, col);
                px(ctx, x + 3, y + 5, 1, 1, col);
            }
            default -> { }
        }
    }

    private void drawScanBar(class_332 ctx, class_327 tr, int x, int y, int w, class_1309 target) {
        if (!(target instanceof class_1657 tp)) return;
        if (!getMod().getSetting("showscanbar").asBoolean()) return;
        for (PlayerProfile prof : ScanManager.get().all()) {
            if (!prof.visible || !tp.method_5667().equals(prof.uuid)) continue;
            int samples = (int)getMod().getSetting("scansamples").value;
            int hits = prof.hits.size();
            float prog = Math.min(1f, (float) hits / samples);
            fgBatch.rect(x, y, x + w, y + 3, 0xFF444444);
            int barColor = prog >= 1f ? 0xFF55FF55 : 0xFFFFAA44;
            fgBatch.rect(x, y, x + (int)(w * prog), y + 3, barColor);
            scanVisible = true;
            scanText = hits + "/" + samples;
            scanX = x + w + 4;
            scanY = y - 1;
            break;
        }
    }

    private void renderSimple(class_332 ctx, class_327 tr, class_310 c, class_1309 target) {
        float hp = target.method_6032();
        boolean shadows;

        scanVisible = false;

        bgBatch.begin(ctx);
        fgBatch.begin(ctx);

        bgBatch.rect(0, 0, 130, 40, 0x8C101014);

        bgBatch.rect(0, 0, 130, 1, DamageWarning.hudColor(Theme.current.accent.getRGB()));

        drawIcons(target, 126, 2, 4 + cachedNameWidth + 6);

        int bx = 4, by = 16, bw = 122, bh = 4;
        bgBatch.rect(bx, by, bx + bw, by + bh, 0xFF333333);
        float frac = hp / target.method_6063();
        int fc = healthBarColor(frac);
        bgBatch.rect(bx, by, bx + (int)(bw * frac), by + bh, fc);

        drawScanBar(ctx, tr, 4, 36, 122, target);

        bgBatch.submit(ctx);
        fgBatch.submit(ctx);
        shadows = Performance.hudShadows();
        if (scanVisible) {
            scanLabel.draw(ctx, tr, scanText, scanX, scanY, 0xFFCCCCCC, shadows);
        }
        int nameColor = target.field_6235 > 0 ? 0xFFFF6666 : 0xFFFFFFFF;
        nameText.draw(ctx, tr, nameLine, 4, 3, nameColor, shadows);
        lineText.draw(ctx, tr, statLine, 4, 25, 0xFFCCCCCC, shadows);

        if (TriggerBot.hasDebugTarget && TriggerBot.debugTargetDist > 0) {
            calridor.module.Module tbMod = calridor.CalridorClient.getInstance()
                    .getModuleManager().getModule("TriggerBot");
            if (tbMod != null && tbMod.isEnabled()
                    && tbMod.getSetting("render").asBoolean()) {
                String tb = "TB: " + fmt1(TriggerBot.debugTargetDist) + " blocks";
                extraText.draw(ctx, tr, tb, 4, 35, 0xFFAA4444, shadows);
            }
        }
        iconDebug(ctx, tr, target, 42);
    }

    private void renderDetailed(class_332 ctx, class_327 tr, class_310 c, class_1309 target) {
        float hp = target.method_6032();
        float maxHp = target.method_6063();
        boolean shadows;

        scanVisible = false;

        bgBatch.begin(ctx);
        fgBatch.begin(ctx);
        bgBatch.rect(0, 0, 130, 66, 0x8C101014);

        bgBatch.rect(0, 0, 130, 1, DamageWarning.hudColor(Theme.current.accent.getRGB()));

        drawIcons(target, 126, 2, 4 + cachedNameWidth + 6);

        int bx = 4, by = 28, bw = 122, bh = 5;
        bgBatch.rect(bx, by, bx + bw, by + bh, 0xFF333333);
        float frac = hp / maxHp;
        int fc = healthBarColor(frac);
        bgBatch.rect(bx, by, bx + (int)(bw * frac), by + bh, fc);

        drawScanBar(ctx, tr, 4, 62, 122, target);

        bgBatch.submit(ctx);
        fgBatch.submit(ctx);
        shadows = Performance.hudShadows();
        if (scanVisible) {
            scanLabel.draw(ctx, tr, scanText, scanX, scanY, 0xFFCCCCCC, shadows);
        }
        int nameColor = target.field_6235 > 0 ? 0xFFFF6666 : 0xFFFFFFFF;
        nameText.draw(ctx, tr, nameLine, 4, 3, nameColor, shadows);
        lineText.draw(ctx, tr, statLine, 4, 15, DamageWarning.hudColor(Theme.current.negative), shadows);

        float myHp = c.field_1724 == null ? 0 : c.field_1724.method_6032();
        float hpDiff = myHp - hp;
        int dc = hpDiff > 0 ? DamageWarning.hudColor(Theme.current.positive) : DamageWarning.hudColor(Theme.current.negative);
        subText.draw(ctx, tr, subLine, 4, 37, dc, shadows);

        if (target.field_6235 > 0 && lastHitDmg > 0f) {
            extraText.draw(ctx, tr, "Last hit: -" + fmt1(lastHitDmg), 4, 49, 0xFFFF8888, shadows);
        }
        if (target instanceof class_1657) {
            armorText.draw(ctx, tr, "Armor: " + target.method_6096(), 80, 49, 0xFFAAAAAA, shadows);
        }
        iconDebug(ctx, tr, target, 68);
    }

    private void renderMini(class_332 ctx, class_327 tr, class_310 c, class_1309 target) {
        float hp = target.method_6032();
        float maxHp = target.method_6063();
        float frac = hp / maxHp;
        boolean shadows;
        int w = panelW(tr, target, 2);

        scanVisible = false;

        bgBatch.begin(ctx);
        fgBatch.begin(ctx);

        bgBatch.rect(0, 0, w, 22, 0x8C101014);

        bgBatch.rect(0, 0, w, 1, DamageWarning.hudColor(Theme.current.accent.getRGB()));

        drawScanBar(ctx, tr, 4, 10, w - 8, target);

        int fc = healthBarColor(frac);
        int bx = 4, by = 14, bw = w - 8, bh = 3;
        bgBatch.rect(bx, by, bx + bw, by + bh, 0xFF333333);
        bgBatch.rect(bx, by, bx + (int)(bw * frac), by + bh, fc);

        bgBatch.submit(ctx);
        fgBatch.submit(ctx);
        shadows = Performance.hudShadows();
        if (scanVisible) {
            scanLabel.draw(ctx, tr, scanText, scanX, scanY, 0xFFCCCCCC, shadows);
        }
        int nameColor = target.field_6235 > 0 ? 0xFFFF6666 : 0xFFFFFFFF;
        nameText.draw(ctx, tr, nameLine, 4, 3, nameColor, shadows);
        rightText.draw(ctx, tr, rightLine, w - tr.method_1727(rightLine) - 4, 3, fc, shadows);
    }

    private static int attackTargetId = -1;
    private static int attackAge = 0;

    private static final Random rng = new Random();
    private final Map<Integer, Float> previousHp = new HashMap<>();
    private float hitTilt;
    private float hitFlash;
    private float lastHitDmg;

    public static void onAttack(class_1309 target) {
        class_310 c = class_310.method_1551();
        attackTargetId = target.method_5628();
        attackAge = c.field_1724 != null ? c.field_1724.field_6012 : 0;
    }

    private final List<DamageNumber> damageNumbers = new ArrayList<>();

    private static class_1309 cachedTarget;

    private static final class DamageNumber {
        final String text;
        final int maxAge;
        float x, y, vx, vy, tilt, vTilt;
        int age;
        DamageNumber(String text, float x, float y, float vx, float vy, float tilt, float vTilt, int maxAge) {
            this.text = text; this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.tilt = tilt; this.vTilt = vTilt; this.maxAge = maxAge;
        }
    }

    public void renderPreview(class_332 context, class_327 tr) {
        if (!isVisible()) return;
        TargetInfoMod mod = getMod();
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        int mode = (int) mod.getSetting("mode").value;
        int hudX = (int) mod.getSetting("x").value;
        int hudY = (int) mod.getSetting("y").value;

        updateHitFeedback(client.field_1724);

        renderMode(context, tr, client, client.field_1724, mode, hudX, hudY, 1.0f);
    }

    private static int cachedTargetAge = -1;
    private static class_638 cachedTargetWorld;

    private static final float LOW_HEALTH_FRACTION = 0.3F;

    public static int healthBarColor(float frac) {
        if (frac > 0.6f) {
            return DamageWarning.hudColor(Theme.current.positive);
        }
        if (frac > LOW_HEALTH_FRACTION) {
            return DamageWarning.hudColor(0xFFFFFF55);
        }
        return DamageWarning.hudColor(Theme.current.negative);
    }

    public static boolean isLowHealth(class_1297 entity) {
        if (entity instanceof class_1309 living) {
            float max = living.method_6063();
            if (max <= 0.0F) return false;
            return (living.method_6032() / max) <= LOW_HEALTH_FRACTION;
        }
        return false;
    }

    public static class_1309 getCurrentTarget() {
        class_310 c = class_310.method_1551();
        if (c.field_1724 == null || c.field_1687 == null) return null;
        return findTargetStatic(c);
    }

    private static class_1309 findTargetStatic(class_310 c) {

        int age = c.field_1724.field_6012;
        if (age == cachedTargetAge && c.field_1687 == cachedTargetWorld) return cachedTarget;
        cachedTargetAge = age;
        cachedTargetWorld = c.field_1687;
        ScanManager sm = ScanManager.get();

        UUID focusUuid = sm.getFocusUuid();
        if (focusUuid != null) {
            for (class_1297 e : c.field_1687.method_18112()) {
                if (e instanceof class_1657 p && p.method_5667().equals(focusUuid) && p.method_5805()) {
                    cachedTarget = p;
                    return p;
                }
            }
        }

        if (sm.isFocusAll()) {
            class_1309 best = null;
            double bestDist = Double.MAX_VALUE;
            for (class_1297 e : c.field_1687.method_18112()) {
                if (e instanceof class_1657 p && p.method_5805() && p != c.field_1724 && sm.contains(p.method_5667())) {
                    double d = c.field_1724.method_5739(p);
                    if (d < bestDist) { bestDist = d; best = p; }
                }
            }
            if (best != null) { cachedTarget = best; return best; }
        }

        calridor.module.visual.TargetInfoMod mod = (calridor.module.visual.TargetInfoMod)
                calridor.CalridorClient.getInstance().getModuleManager().getModule("TargetInfo");
        if (mod != null && mod.getSetting("showscan").asBoolean()) {
            Collection<PlayerProfile> profiles = sm.all();
            for (PlayerProfile prof : profiles) {
                if (prof.visible) {
                    for (class_1297 e : c.field_1687.method_18112()) {
                        if (e instanceof class_1657 p && p.method_5667().equals(prof.uuid) && p.method_5805()) {
                            cachedTarget = p;
                            return p;
                        }
                    }
                }
            }
        }
        class_1309 best = null;
        calridor.module.misc.AntiBot ab = (calridor.module.misc.AntiBot)
                calridor.CalridorClient.getInstance().getModuleManager().getModule("AntiBot");
        double bestDist = Double.MAX_VALUE;
        assert c.field_1687 != null;
        for (class_1297 e : c.field_1687.method_18112()) {
            if (e instanceof class_1309 le && le != c.field_1724 && le.method_5805()
                    && (ab == null || !ab.isEnabled() || ab.isTargetValid(le))
                    && !Focus.isEntityHidden(e)) {
                assert c.field_1724 != null;
                double d = c.field_1724.method_5739(le);
                if (d < bestDist) { bestDist = d; best = le; }
            }
        }
        cachedTarget = best;
        return best;
    }

    private class_1309 findTarget(class_310 c) { return findTargetStatic(c); }

    private class_1309 findClosest(class_310 c) { return findTarget(c); }

    private static boolean isVisible(class_310 c, class_1297 target) {
        if (c.field_1724 == null || c.field_1687 == null) return true;
        class_243 eye = c.field_1724.method_33571();
        class_243 tpos = target.method_5829().method_1005();
        class_3965 result = c.field_1687.method_17742(new class_3959(
                eye, tpos, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, c.field_1724));
        return result.method_17783() == class_239.class_240.field_1333;
    }
}
