package calridor.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3966;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.CalridorClient;
import calridor.cosmetics.CosmeticsSync;
import calridor.detect.ScanManager;
import calridor.game.GameEngine;
import calridor.module.Module;
import calridor.module.client.IRC;
import calridor.module.client.ServerBridge;
import calridor.module.combat.AimAssist;
import calridor.module.combat.Piercing;
import calridor.module.combat.SilentAura;
import calridor.ui.hud.HudText;
import calridor.util.ChatUtil;
import calridor.util.RotationManager;

@Mixin(class_310.class)
public class MixinMinecraftClient {

    @Inject(method = "reloadResources()Ljava/util/concurrent/CompletableFuture;", at = @At("HEAD"))
    private void onReloadResources(CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        HudText.invalidateAll();
    }

    @Inject(method = "getWindowTitle", at = @At("RETURN"), cancellable = true)
    private void onGetWindowTitle(CallbackInfoReturnable<String> cir) {
        String t = cir.getReturnValue();
        cir.setReturnValue((ServerBridge.isConnected() ? "[1] " : "[0] ") + t);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTickHead(CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        CalridorClient.getInstance().getModuleManager().onTick();
        GameEngine.get().tick();
    }

    @Inject(method = "doItemPick", at = @At("HEAD"))
    private void onDoItemPick(CallbackInfo ci) {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return;

        class_1657 target = null;
        if (client.field_1765 instanceof class_3966 hit &&
                hit.method_17782() instanceof class_1657 p &&
                p != client.field_1724) {
            target = p;
        }

        if (target == null) {
            target = raycastPlayer(client, 256.0);
        }
        if (target == null) return;

        String name = target.method_5477().getString();

        if (CosmeticsSync.getInstance().isConnected(name)) {
            ServerBridge.sendKiss(name);
            IRC.spawnKissEffect(name);
            ChatUtil.send(client.field_1724, "§7[§bIRC§7] §dYou kissed §f" + name);
            return;
        }

        Module cd = CalridorClient.getInstance().getModuleManager().getModule("CheatDetector");
        if (cd == null || !cd.isEnabled()) return;
        if (!cd.getSetting("midclick").asBoolean()) return;

        if (ScanManager.get().contains(target.method_5667())) {
            ScanManager.get().stop(target.method_5667());
            ChatUtil.send(client.field_1724, "§8Stopped scanning §r" + name);
        } else {
            ScanManager.get().start(target);
            ChatUtil.send(client.field_1724, "§8Started scanning §r" + name);
        }
    }

    private static class_1657 raycastPlayer(class_310 client, double range) {
        class_243 origin = client.field_1724.method_5836(1.0f);
        class_243 dir = client.field_1724.method_5828(1.0f);
        class_1657 best = null;
        double bestDist = Double.MAX_VALUE;

        for (class_1657 p : client.field_1687.method_18456()) {
            if (p == client.field_1724 || !p.method_5805()) continue;
            double dist = rayBoxDist(origin, dir, p.method_5829());
            if (dist >= 0 && dist <= range && dist < bestDist) {
                bestDist = dist;
                best = p;
            }
        }
        return best;
    }

    // Slab test: distance along the ray to the box, or -1 if the ray misses it
    private static double rayBoxDist(class_243 origin, class_243 dir, class_238 box) {
        double tMin = -1e9;
        double tMax = 1e9;
        for (int axis = 0; axis < 3; axis++) {
            double o = axis == 0 ? origin.field_1352 : (axis == 1 ? origin.field_1351 : origin.field_1350);
            double d = axis == 0 ? dir.field_1352 : (axis == 1 ? dir.field_1351 : dir.field_1350);
            double min = axis == 0 ? box.field_1323 : (axis == 1 ? box.field_1322 : box.field_1321);
            double max = axis == 0 ? box.field_1320 : (axis == 1 ? box.field_1325 : box.field_1324);

            if (Math.abs(d) < 1e-7) {
                if (o < min || o > max) return -1;
            } else {
                double inv = 1.0 / d;
                double t1 = (min - o) * inv;
                double t2 = (max - o) * inv;
                if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) return -1;
            }
        }
        return tMax > 0 ? Math.max(0, tMin) : -1;
    }

    private float preYaw;
    private float prePitch;

    @Inject(method = "render", at = @At("HEAD"))
    private void onRenderPre(CallbackInfo ci) {
        class_310 c = class_310.method_1551();
        if (c.field_1724 == null) return;
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;

        preYaw = c.field_1724.method_36454();
        prePitch = c.field_1724.method_36455();
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void onRenderTail(CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;

        class_310 c = class_310.method_1551();
        if (c.field_1724 == null) return;

        SilentAura sa = (SilentAura) CalridorClient.getInstance()
                .getModuleManager().getModule("SilentAura");
        if (sa != null && sa.isEnabled() && c.field_1755 == null) {
            sa.applyAim();
        }

        AimAssist aa = (AimAssist) CalridorClient.getInstance()
                .getModuleManager().getModule("AimAssist");
        if (aa == null || !aa.isEnabled() || c.field_1755 != null) return;
        if (aa.isSilentRotating() || aa.isAimLocked()) return;

        if (aa.isNormalMode()) {
            float[] aim = aa.getAim(c);
            if (aim != null) {
                c.field_1724.method_36456(RotationManager.snapGrid(c.field_1724.method_36454() + aim[0]));
                c.field_1724.method_36457(RotationManager.snapPitch(
                        class_3532.method_15363(c.field_1724.method_36455() + aim[1], -89.5f, 89.5f)));
            }
        } else if (aa.isLockMode()) {
            float[] aim = aa.getLockAim(c);
            if (aim != null) {
                c.field_1724.method_36456(RotationManager.snapGrid(c.field_1724.method_36454() + aim[0]));
                c.field_1724.method_36457(RotationManager.snapPitch(
                        class_3532.method_15363(c.field_1724.method_36455() + aim[1], -89.5f, 89.5f)));
            }
        } else if (aa.isMagneticMode()) {
            float[] m = aa.getMagnetic(c, preYaw, prePitch);
            if (m != null) {
                c.field_1724.method_36456(m[0]);
                c.field_1724.method_36457(m[1]);
            }
        }
    }

    @Inject(method = "handleInputEvents", at = @At("HEAD"))
    private void onHandleInputEvents(CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;

        Piercing piercing = (Piercing) CalridorClient.getInstance()
                .getModuleManager().getModule("Piercing");
        if (piercing != null) {
            piercing.preHandleInput();
        }
        CalridorClient.getInstance().getModuleManager().onKeyboardTick();
    }

    @Inject(method = "handleInputEvents", at = @At("TAIL"))
    private void onHandleInputEventsPost(CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        Piercing piercing = (Piercing) CalridorClient.getInstance()
                .getModuleManager().getModule("Piercing");
        if (piercing != null) {
            piercing.postHandleInput();
        }
    }
}
