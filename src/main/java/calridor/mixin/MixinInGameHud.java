package calridor.mixin;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.module.ModuleManager;
import calridor.module.combat.Angel;
import calridor.module.misc.AimRecorder;
import calridor.module.misc.Focus;
import calridor.module.misc.GhostMode;
import calridor.module.misc.Performance;
import calridor.module.movement.NoSlow;
import calridor.module.visual.ArrayListMod;
import calridor.module.visual.CrosshairMod;
import calridor.module.visual.DamageWarning;
import calridor.module.visual.ESP;
import calridor.module.visual.NoRender;
import calridor.module.visual.PredictionBox;
import calridor.module.visual.TargetInfoMod;
import calridor.module.visual.Visuals;
import calridor.ui.NotificationRenderer;
import calridor.ui.clickgui.CloseOverlay;
import calridor.ui.clickgui.Theme;
import calridor.ui.hud.CrosshairRenderer;
import calridor.ui.hud.HudManager;
import calridor.ui.hud.HudRectBatch;
import calridor.ui.hud.HudText;
import calridor.ui.hud.Nametag;
import calridor.ui.hud.ProjectionUtil;
import calridor.util.ClientSecretCommands;
import calridor.util.EntityCache;
import calridor.util.FastMath;

@Mixin(class_329.class)
public class MixinInGameHud {

    private NoRender cachedNoRender;
    private GhostMode cachedGhostMode;
    private Angel cachedAngel;
    private ESP cachedESP;
    private PredictionBox cachedPredictionBox;
    private Visuals cachedVisuals;
    private AimRecorder cachedAimRecorder;
    private TargetInfoMod cachedTargetInfo;
    private CrosshairMod cachedCrosshair;
    private CrosshairRenderer crosshairRenderer;
    private ArrayListMod cachedArrayList;

    private final HudRectBatch espBatch = new HudRectBatch();
    private final HudRectBatch predictionBatch = new HudRectBatch();
    private final HudRectBatch titleBatch = new HudRectBatch();
    private final HudRectBatch armorBatch = new HudRectBatch();
    private final HudRectBatch nametagBatch = new HudRectBatch();

    private final HudText titleText = new HudText();
    private final Map<Integer, Nametag> nametags = new HashMap<>();
    private String titleLine = "";
    private int titleWidth;
    private long titleUpdated;

    private final HudRectBatch angelBatch = new HudRectBatch();
    private final HudText angelText = new HudText();
    private String angelLine = "";
    private int angelWidth;
    private long angelUpdated;

    private boolean modulesCached;

    @Inject(method = "render", at = @At("TAIL"))
    private void onRender(class_332 context, class_9779 counter, CallbackInfo ci) {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;
        CloseOverlay.render(context, counter.method_60637(false));
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1690.field_1842 || mc.field_1755 != null) return;
        refreshCachedModules();

        boolean ghostOn = cachedGhostMode != null && cachedGhostMode.isEnabled();

        HudManager hud = CalridorClient.getInstance().getHudManager();
        ModuleManager mm = CalridorClient.getInstance().getModuleManager();

        if (!ghostOn) {
            hud.render(context, mc.field_1772);
            if (cachedArrayList != null) cachedArrayList.render(context, mc.field_1772);
            mm.onRender2D(context);
            renderAngel(context, mc);
            renderESP(context, mc);
            renderPrediction(context, mc);
            renderAimRecorderBar(context);
        }
        renderVisuals(context, mc);
        NotificationRenderer.render(context);

        if (ghostOn) {
            if (cachedGhostMode.getSetting("showfps").asBoolean()) hud.fpsCounter.render(context, mc.field_1772);
            hud.targetInfo.render(context, mc.field_1772);
            hud.keystrokes.render(context, mc.field_1772);
        }

        if (cachedCrosshair != null && cachedCrosshair.isEnabled() && !ClientSecretCommands.shouldHideCrosshair()) {
            if (crosshairRenderer == null) {
                crosshairRenderer = new CrosshairRenderer();
            }
            crosshairRenderer.render(context, cachedCrosshair);
        }
        float flashAlpha = ClientSecretCommands.getFlashAlpha();
        if (flashAlpha > 0) {
            int width = context.method_51421();
            int height = context.method_51443();
            int flashColor = (Math.round(flashAlpha * 255) << 24) | 0xFFFFFF;
            context.method_25294(0, 0, width, height, flashColor);
        }
    }

    private void refreshCachedModules() {
        if (modulesCached) return;

        ModuleManager mm = CalridorClient.getInstance().getModuleManager();
        if (mm == null) return;

        modulesCached = true;

        if (cachedGhostMode == null) cachedGhostMode = (GhostMode) mm.getModule("GhostMode");
        if (cachedNoRender == null) cachedNoRender = (NoRender) mm.getModule("NoRender");
        if (cachedESP == null) cachedESP = (ESP) mm.getModule("ESP");
        if (cachedPredictionBox == null) cachedPredictionBox = (PredictionBox) mm.getModule("PredictionBox");
        if (cachedVisuals == null) cachedVisuals = (Visuals) mm.getModule("Visuals");
        if (cachedAngel == null) cachedAngel = (Angel) mm.getModule("Angel");
        if (cachedAimRecorder == null) cachedAimRecorder = (AimRecorder) mm.getModule("AimRecorder");
        if (cachedTargetInfo == null) cachedTargetInfo = (TargetInfoMod) mm.getModule("TargetInfo");
        if (cachedCrosshair == null) cachedCrosshair = (CrosshairMod) mm.getModule("Crosshair");
        if (cachedArrayList == null) cachedArrayList = (ArrayListMod) mm.getModule("ArrayList");
    }

    private void renderESP(class_332 ctx, class_310 c) {
        if (cachedESP == null || !cachedESP.isEnabled() || !cachedESP.isSimpleMode()) return;
        float sw = c.method_22683().method_4486();
        float sh = c.method_22683().method_4502();
        float fov = (float) FastMath.toRadians((int) c.field_1690.method_41808().method_41753());
        float halfH = (float) FastMath.tan(fov / 2);
        double invScale = sh / (2 * halfH);
        float tickDelta = c.method_61966().method_60637(false);

        espBatch.begin(ctx);
        for (EntityCache.CachedEntity ce : EntityCache.getAll()) {
            if (!ce.isLiving) continue;
            class_1297 entity = ce.entity;
            if (!cachedESP.shouldRenderFiltered(entity)) continue;
            if (!cachedESP.shouldRenderEntity(entity)) continue;
            if (!cachedESP.shouldRenderLegit(entity)) continue;

            int color = cachedESP.getColorFor(entity);
            class_238 box = entity.method_5829();
            double h = box.method_17940();
            double w = box.method_17939() / 2;
            class_243 feet = entity.method_30950(tickDelta);
            class_243 head = feet.method_1031(0, h, 0);

            if (!ProjectionUtil.worldToScreen(feet.field_1352, feet.field_1351, feet.field_1350, projTop) ||
                !ProjectionUtil.worldToScreen(head.field_1352, head.field_1351, head.field_1350, projBot)) continue;

            double scale = 1.0 / projTop[2];
            double boxW = w * scale * invScale;
            double boxH = h * scale * invScale;
            int ix = (int) (projBot[0] - boxW);
            int iy = (int) projBot[1];
            int iw = (int) (boxW * 2);
            int ih = (int) boxH;
            if (iw < 4) iw = 4;
            if (ih < 4) ih = 4;
            espBatch.rect(ix, iy, ix + iw, iy + 1, color);
            espBatch.rect(ix, iy + ih, ix + iw, iy + ih + 1, color);
            espBatch.rect(ix, iy, ix + 1, iy + ih, color);
            espBatch.rect(ix + iw, iy, ix + iw + 1, iy + ih + 1, color);
        }
        espBatch.submit(ctx);
    }

    private final double[] projTop = new double[3];
    private final double[] projBot = new double[3];
    private long lastPing;

    private void renderPrediction(class_332 ctx, class_310 c) {
        if (cachedPredictionBox == null || !cachedPredictionBox.isEnabled()) return;
        float tickDelta = c.method_61966().method_60637(false);
        predictionBatch.begin(ctx);
        for (EntityCache.CachedEntity ce : EntityCache.getAll()) {
            if (!ce.isLiving) continue;
            class_238 box = cachedPredictionBox.getPredictedBox(ce.entity, tickDelta);
            if (box == null) continue;
            boolean hasTop = ProjectionUtil.worldToScreen(box.field_1323, box.field_1325, box.field_1321, projTop);
            boolean hasBot = ProjectionUtil.worldToScreen(box.field_1320, box.field_1322, box.field_1324, projBot);
            if (!hasTop || !hasBot) continue;
            int x1 = (int) Math.min(projTop[0], projBot[0]);
            int y1 = (int) Math.min(projTop[1], projBot[1]);
            int x2 = (int) Math.max(projTop[0], projBot[0]);
            int y2 = (int) Math.max(projTop[1], projBot[1]);
            predictionBatch.rect(x1, y1, x2, y1 + 1, 0xAA44FF44);
            predictionBatch.rect(x1, y2, x2, y2 + 1, 0xAA44FF44);
            predictionBatch.rect(x1, y1, x1 + 1, y2, 0xAA44FF44);
            predictionBatch.rect(x2, y1, x2 + 1, y2, 0xAA44FF44);
        }
        predictionBatch.submit(ctx);
    }

    private void renderVisuals(class_332 ctx, class_310 c) {
        if (cachedVisuals == null || !cachedVisuals.isEnabled()) return;
        if (cachedVisuals.getSetting("nametags").asBoolean()) renderNametags(ctx, c, cachedVisuals);
        if (cachedVisuals.getSetting("armor").asBoolean()) renderArmorHud(ctx, c);
        if (cachedVisuals.getSetting("title").asBoolean()) renderTitle(ctx, c, cachedVisuals);
    }

    private String pingDelta = "";
    private void renderTitle(class_332 ctx, class_310 c, Visuals v) {
        class_327 tr = c.field_1772;
        int x = 4, y = 4;
        int mode = (int) v.getSetting("titlemode").value;
        boolean showVer = v.getSetting("version").asBoolean();
        boolean showIP = v.getSetting("showip").asBoolean();
        if (mode == 0) {
            ctx.method_25303(tr, "Calridor", x, y, DamageWarning.hudColor(Theme.current.accent.getRGB()));
            if (showVer) ctx.method_25303(tr, " v1.3.262", x + tr.method_1727("Calridor"), y, 0xFF666688);
            return;
        }
        long refresh = Performance.hudRefreshMs() * 1_000_000L;
        long now = System.nanoTime();
        if (refresh <= 0 || titleUpdated == 0 || now - titleUpdated >= refresh) {
            titleUpdated = now;
            int fps = c.method_47599();
            long ping = c.method_1562() != null && c.method_1562().method_2871(c.field_1724.method_5667()) != null
                    ? c.method_1562().method_2871(c.field_1724.method_5667()).method_2959() : 0;
            int tick = c.field_1724.field_6012 % 20;
            if (c.field_1724.field_6012 % 20 == 0) {
                long diff = ping - lastPing;
                pingDelta = diff > 0 ? "+" + diff : String.valueOf(diff);
                lastPing = ping;
            }

            StringBuilder sb = new StringBuilder(128);
            sb.append("Calridor");
            if (showVer) sb.append(" | v1.3.262");
            sb.append(" | ").append(fps).append(" FPS");
            sb.append(" | ").append(ping).append("ms");
            if (!pingDelta.isEmpty()) sb.append(" (").append(pingDelta).append(")");
            if (showIP && c.method_1558() != null) sb.append(" | ").append(c.method_1558().field_3761);
            sb.append(" | ");
            if (tick < 10) sb.append('0');
            sb.append(tick).append('t');
            titleLine = sb.toString();
            titleWidth = tr.method_1727(titleLine);
        }

        int w = titleWidth;

        titleBatch.begin(ctx);
        titleBatch.rect(x - 2, y - 1, x + w + 4, y + 11, 0x90000000);
        float focusProg = Focus.getCombatProgress();

        if (v.getSetting("recordBar").asBoolean() && cachedAimRecorder != null && cachedAimRecorder.isEnabled()) {
            float prog = cachedAimRecorder.getProgress();
            int barW = w + 6;
            int bgC = 0x80444444;
            titleBatch.rect(x - 2, y + 10, x - 2 + barW, y + 12, bgC);
            int fillW = (int) (barW * prog);
            int barC = prog >= 1f ? 0xFF55FF55 : DamageWarning.hudColor(Theme.current.accent.getRGB());
            titleBatch.rect(x - 2, y + 10, x - 2 + fillW, y + 12, barC);
        } else if (focusProg > 0) {
            int barW = w + 6;
            int bgC = 0x80444444;
            titleBatch.rect(x - 2, y + 10, x - 2 + barW, y + 12, bgC);
            int fillW = (int) (barW * focusProg);
            titleBatch.rect(x - 2, y + 10, x - 2 + fillW, y + 12, DamageWarning.hudColor(Theme.current.accent.getRGB()));
        } else {
            NoSlow ns = NoSlow.getInstance();
            if (ns != null && ns.isEnabled() && ns.getSetting("render").asBoolean() && (int) ns.getSetting("mode").value != 0) {
                int barW = w + 6;
                titleBatch.rect(x - 2, y + 10, x - 2 + barW, y + 12, 0x80444444);
                int fillW = (int) (barW * ns.getNoSlowBarProgress());
                titleBatch.rect(x - 2, y + 10, x - 2 + fillW, y + 12, DamageWarning.hudColor(Theme.current.accent.getRGB()));
            } else {
                titleBatch.rect(x - 2, y + 10, x + w + 4, y + 12, DamageWarning.hudColor(Theme.current.accent.getRGB()));
            }
        }
        titleBatch.submit(ctx);
        titleText.draw(ctx, tr, titleLine, x + 2, y + 1,
            DamageWarning.hudColor(Theme.current.accent.getRGB()), Performance.hudShadows());
    }

    private void renderNametags(class_332 ctx, class_310 c, Visuals v) {
        boolean showHP = v.getSetting("healthbar").asBoolean();
        class_327 tr = c.field_1772;
        Nametag tag;
        if (nametags.size() > 256) nametags.clear();
        nametagBatch.begin(ctx);
        for (EntityCache.CachedEntity ce : EntityCache.getAll()) {
            class_1297 e = ce.entity;
            if (!(e instanceof class_1309 le) || le == c.field_1724 || !le.method_5805()) continue;
            if (Focus.isEntityHidden(e)) continue;
            class_238 box = e.method_5829();
            if (!ProjectionUtil.worldToScreen(e.method_23317(), box.field_1325 + 0.3, e.method_23321(), projTop)) continue;
            String name = le.method_5477().getString();
            float hp = le.method_6032(), maxHp = le.method_6063();
            tag = nametags.computeIfAbsent(e.method_5628(), id -> new Nametag());
            if (!name.equals(tag.name)) { tag.name = name; tag.width = tr.method_1727(name); }
            int nx = (int) projTop[0] - tag.width / 2, ny = (int) projTop[1];
            tag.text.draw(ctx, tr, name, nx, ny, 0xFFFFFFFF, Performance.hudShadows());

            if (showHP) {
                int bw = 50, bh = 3, bx = (int) projTop[0] - bw / 2, by = ny + 11;
                nametagBatch.rect(bx, by, bx + bw, by + bh, 0xFF333333);
                float frac = hp / maxHp;
                int fc = frac > 0.6 ? DamageWarning.hudColor(0xFF55FF55) : frac > 0.3 ? DamageWarning.hudColor(0xFFFFFF55) : DamageWarning.hudColor(0xFFFF5555);
                nametagBatch.rect(bx, by, bx + (int) (bw * frac), by + bh, fc);
            }
        }
        nametagBatch.submit(ctx);
    }

    private void renderArmorHud(class_332 ctx, class_310 c) {
        if (c.field_1724 == null) return;
        class_1661 inv = c.field_1724.method_31548();
        int x = c.method_22683().method_4486() / 2 + 10, y = c.method_22683().method_4502() - 55;
        armorBatch.begin(ctx);
        for (int i = 0; i < 4; i++) {
            class_1799 stack = inv.method_5438(39 - i);
            if (stack.method_7960()) continue;
            int dur = stack.method_7936() - stack.method_7919(), maxDur = stack.method_7936();
            float frac = maxDur > 0 ? (float) dur / maxDur : 1f;
            int color = frac > 0.6 ? DamageWarning.hudColor(Theme.current.positive) : frac > 0.3 ? DamageWarning.hudColor(0xFFFFFF55) : DamageWarning.hudColor(Theme.current.negative);
            armorBatch.rect(x + i * 18, y, x + i * 18 + 16, y + 1, color);
        }
        armorBatch.submit(ctx);
    }

    private void renderAngel(class_332 ctx, class_310 c) {
        if (cachedAngel == null || !cachedAngel.isEnabled() || !cachedAngel.getSetting("showhud").asBoolean()) return;
        float hd = cachedAngel.getHealthDiff(), reach = cachedAngel.getCurrentReach();
        int bt = cachedAngel.getBacktrackTicks();
        int hdc = hd > 0 ? DamageWarning.hudColor(0xFF55FF55) : hd < 0 ? DamageWarning.hudColor(0xFFFF5555) : DamageWarning.hudColor(0xFFAAAAAA);
        class_327 tr = c.field_1772;

        int x, y;
        if (cachedAngel.getSetting("abovetarget").asBoolean()) {
            if (cachedTargetInfo != null && cachedTargetInfo.isEnabled()) {
                x = (int) cachedTargetInfo.getSetting("x").value + 4;
                y = (int) cachedTargetInfo.getSetting("y").value - 11;
            } else {
                x = (int) cachedAngel.getSetting("x").value; y = (int) cachedAngel.getSetting("y").value;
            }
        } else {
            x = (int) cachedAngel.getSetting("x").value; y = (int) cachedAngel.getSetting("y").value;
        }

        long refresh = Performance.hudRefreshMs() * 1_000_000L;
        long now = System.nanoTime();
        if (refresh <= 0 || angelUpdated == 0 || now - angelUpdated >= refresh) {
            angelUpdated = now;
            angelLine = signed1(hd) + "HP  |  R:" + fmt1(reach) + "  |  BT:" + bt;
            angelWidth = tr.method_1727(angelLine);
        }

        int w = angelWidth;
        angelBatch.begin(ctx);
        angelBatch.rect(x, y - 1, x + w + 4, y + 10, 0x90000000);
        angelBatch.rect(x, y + 9, x + w + 4, y + 10, DamageWarning.hudColor(0xFFAAAAAA));
        angelBatch.submit(ctx);
        angelText.draw(ctx, tr, angelLine, x + 2, y + 1, hdc, Performance.hudShadows());
    }

    private static String signed1(float v) {
        return (v >= 0 ? "+" : "") + fmt1(v);
    }

    private static String fmt1(float v) {
        long scaled = Math.round(v * 10);
        boolean negative = scaled < 0;
        long abs = Math.abs(scaled);
        return (negative ? "-" : "") + (abs / 10) + "." + (abs % 10);
    }

    @Inject(method = "renderCrosshair", at = @At("HEAD"), cancellable = true)
    private void onRenderCrosshair(CallbackInfo ci) {
        if (cachedCrosshair != null && cachedCrosshair.isEnabled() && cachedCrosshair.getSetting("hidevanilla").asBoolean()) {
            ci.cancel();
        }
    }

    @Inject(method = "renderMiscOverlays", at = @At("HEAD"), cancellable = true)
    private void onRenderMiscOverlays(class_332 context, class_9779 counter, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (cachedNoRender != null && cachedNoRender.isEnabled()) {
            if (cachedNoRender.noFire() || cachedNoRender.noWater() || cachedNoRender.noPumpkin() || cachedNoRender.noPowder()) ci.cancel();
        }
    }

    @Inject(method = "renderVignetteOverlay", at = @At("HEAD"), cancellable = true)
    private void onRenderVignette(class_332 context, class_1297 entity, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (cachedNoRender != null && cachedNoRender.isEnabled() && cachedNoRender.noVignette()) ci.cancel();
    }

    @Inject(method = "renderSpyglassOverlay", at = @At("HEAD"), cancellable = true)
    private void onRenderSpyglass(class_332 context, float scale, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (cachedNoRender != null && cachedNoRender.isEnabled() && cachedNoRender.noSpyglass()) ci.cancel();
    }

    @Inject(method = "renderPortalOverlay", at = @At("HEAD"), cancellable = true)
    private void onRenderPortal(class_332 context, float darkness, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (cachedNoRender != null && cachedNoRender.isEnabled() && cachedNoRender.noPortal()) ci.cancel();
    }

    @Inject(method = "renderNauseaOverlay", at = @At("HEAD"), cancellable = true)
    private void onRenderNausea(class_332 context, float nausea, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (cachedNoRender != null && cachedNoRender.isEnabled() && cachedNoRender.noNausea()) ci.cancel();
    }

    @Inject(method = "renderSleepOverlay", at = @At("HEAD"), cancellable = true)
    private void onRenderSleep(class_332 context, class_9779 counter, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (cachedNoRender != null && cachedNoRender.isEnabled() && cachedNoRender.noSleep()) ci.cancel();
    }

    private void renderAimRecorderBar(class_332 ctx) {
        if (cachedAimRecorder != null && cachedAimRecorder.isEnabled()) {
            cachedAimRecorder.renderBar(ctx);
        }
    }
}
