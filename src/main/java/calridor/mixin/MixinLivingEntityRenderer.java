package calridor.mixin;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_10042;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.cosmetics.HasCosmeticsRenderState;
import calridor.module.combat.KillAura;
import calridor.module.misc.Focus;
import calridor.module.misc.SpinBot;
import calridor.module.misc.StreamerMode;
import calridor.module.visual.ESP;
import calridor.module.visual.Trajectories;
import calridor.util.ArmorHideState;

@Mixin(class_922.class)
public class MixinLivingEntityRenderer {

    @Unique
    private static final Map<class_10042, Boolean> hideMap = new IdentityHashMap<>();

    @Inject(method = "updateRenderState",
            at = @At("HEAD"))
    private void onUpdateStateHead(class_1309 entity, class_10042 state, float tickDelta, CallbackInfo ci) {
        if (hideMap.size() > 200) hideMap.clear();
        ArmorHideState.markSelf(state, entity == class_310.method_1551().field_1724);
        boolean hide = Focus.isEntityHidden(entity);
        hideMap.put(state, hide);
        if (hide) {
            state.field_53337 = null;
        }
    }

    @Inject(method = "render",
            at = @At("HEAD"),
            cancellable = true)
    private void onRenderHead(class_10042 state, class_4587 matrices, class_11659 cmdQueue, class_12075 camera, CallbackInfo ci) {
        Boolean hide = hideMap.remove(state);
        if (Boolean.TRUE.equals(hide)) {
            ci.cancel();
        }
    }

    @Inject(method = "updateRenderState",
            at = @At("TAIL"))
    private void onUpdateStateTail(class_1309 entity, class_10042 state, float tickDelta, CallbackInfo ci) {
        if (Boolean.TRUE.equals(hideMap.get(state))) return;
        if (state instanceof HasCosmeticsRenderState c) c.calridor$extractCosmeticsOf(state, entity);

        ESP esp = getESP();
        if (esp != null && esp.isEnabled() && (int)esp.getSetting("mode").value == 2) {
            int color = 0;
            boolean eligible = esp.shouldRenderEntity(entity)
                    && esp.shouldRenderFiltered(entity)
                    && esp.shouldRenderLegit(entity);

            if (eligible) {
                color = esp.getColorForGame(entity);
            } else {
                Trajectories traj = getTrajectories();
                if (traj != null && traj.isEnabled() && entity == traj.getAimTarget()) {
                    color = traj.getAimColor();
                }
            }
            state.field_61821 = color;
        }

        if (!(entity instanceof class_746)) return;
        StreamerMode sm = (StreamerMode) CalridorClient.getInstance()
                .getModuleManager().getModule("StreamerMode");
        if (sm != null && sm.isEnabled() && sm.shouldHideNametag()) {
            state.field_53337 = null;
        }
        SpinBot sb = (SpinBot) CalridorClient.getInstance()
                .getModuleManager().getModule("SpinBot");
        if (sb != null && sb.isEnabled()) {
            state.field_53446 = sb.getYaw(state.field_53446);
            state.field_53448 = sb.getPitch();
            return;
        }
        KillAura ka = (KillAura) CalridorClient.getInstance()
                .getModuleManager().getModule("KillAura");
        if (ka != null && ka.isEnabled() && ka.hasTarget()) {
            float[] rot = ka.getTargetRotation();
            if (rot != null) {
                state.field_53446 = rot[0];
                state.field_53447 = 0;
                state.field_53448 = rot[1];
            }
        }
    }

    private static ESP getESP() {
        if (CalridorClient.getInstance() == null ||
                CalridorClient.getInstance().isDestructed()) return null;
        if (CalridorClient.getInstance().getModuleManager() == null) return null;
        return (ESP) CalridorClient.getInstance()
                .getModuleManager().getModule("ESP");
    }

    private static Trajectories getTrajectories() {
        if (CalridorClient.getInstance() == null ||
                CalridorClient.getInstance().isDestructed()) return null;
        if (CalridorClient.getInstance().getModuleManager() == null) return null;
        return (Trajectories) CalridorClient.getInstance()
                .getModuleManager().getModule("Trajectories");
    }
}
