/*
 * After vanilla update() places the camera, FreeCam's interpolated position, yaw, pitch and
 * optional roll replace it, and isThirdPerson can be forced true so the player model shows. Two
 * redirects inside update() swap the yaw and pitch read from the focused entity: with FreeCam on
 * they pass through, while FreeLook or SilentAura free-looking make the local player's camera use
 * angles stored on the entity through CameraOverriddenEntity. The yaw redirect seeds and resets
 * that stored anchor and the pitch redirect only reads it, so it depends on the yaw call running
 * first in the same update.
 */
package calridor.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.CalridorClient;
import calridor.module.combat.SilentAura;
import calridor.module.movement.FreeCam;
import calridor.module.movement.FreeLook;
import calridor.util.CameraOverriddenEntity;

/*
 * Camera mixin for FreeCam and FreeLook.
 * Override camera position at the end of update() and decouple rotation from the player.
 */
@Mixin(class_4184.class)
public abstract class MixinCamera {

    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow protected abstract void method_19325(float yaw, float pitch);
    @Shadow protected Quaternionf field_21518;

    @Inject(method = "update", at = @At("TAIL"))
    private void freecam$apply(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta, CallbackInfo ci) {
        FreeCam fc = getFreeCam();
        if (fc == null || !fc.isEnabled()) return;
        if (focusedEntity == null) return;
        // onFrame is called once per camera update, before the position and angle getters are read
        // with the same tickDelta.
        fc.onFrame(tickDelta);
        method_19327(fc.getX(tickDelta), fc.getY(tickDelta), fc.getZ(tickDelta));
        method_19325(fc.getCamYaw(tickDelta), fc.getCamPitch(tickDelta));
        float roll = fc.getCamRoll(tickDelta);
        // Roll is added as an extra Z rotation on field_21518 after the angles were set; a zero
        // roll skips the rotation.
        if (roll != 0f) field_21518.rotateZ((float) Math.toRadians(roll));
    }

    @Inject(method = "isThirdPerson", at = @At("RETURN"), cancellable = true)
    private void freecam$showPlayer(CallbackInfoReturnable<Boolean> cir) {
        FreeCam fc = getFreeCam();
        if (fc == null || !fc.isEnabled()) return;
        // Only ever forces true; when shouldRenderPlayer is false the vanilla result stands.
        if (fc.shouldRenderPlayer()) cir.setReturnValue(true);
    }

    /*
     * Apply the free look camera rotation without turning the player itself.
     */
    @Redirect(method = "update",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/Entity;getYaw(F)F"))
    private float freelook$redirectYaw(class_1297 entity, float tickDelta) {
        // FreeCam rewrites the rotation at the tail of update() anyway, so the real angle passes
        // through here.
        if (isFreeCamEnabled()) {
            return entity.method_5705(tickDelta);
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && entity == client.field_1724) {
            boolean freelooking = FreeLook.isActive() || SilentAura.isFreeLooking();
            CameraOverriddenEntity coe = (CameraOverriddenEntity) entity;
            if (!freelooking) {
                // Leaving free-look clears the anchor, so the next activation captures fresh
                // angles instead of reusing old ones.
                if (coe.freelook$hasAnchor()) {
                    coe.freelook$resetAnchor();
                }
                return entity.method_5705(tickDelta);
            }
            // With no anchor yet, the camera angles are seeded from the player's current yaw and
            // pitch, so the view does not jump when free-look begins.
            if (!coe.freelook$hasAnchor()) {
                coe.freelook$setCameraYaw(entity.method_5705(tickDelta));
                coe.freelook$setCameraPitch(entity.method_5695(tickDelta));
            }
            return coe.freelook$getCameraYaw();
        }
        return entity.method_5705(tickDelta);
    }

    @Redirect(method = "update",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/Entity;getPitch(F)F"))
    private float freelook$redirectPitch(class_1297 entity, float tickDelta) {
        if (isFreeCamEnabled()) {
            return entity.method_5695(tickDelta);
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && entity == client.field_1724) {
            // No anchor handling here; it returns the pitch the yaw redirect stored or seeded.
            if (!FreeLook.isActive() && !SilentAura.isFreeLooking()) {
                return entity.method_5695(tickDelta);
            }
            return ((CameraOverriddenEntity) entity).freelook$getCameraPitch();
        }
        return entity.method_5695(tickDelta);
    }

    private static boolean isFreeCamEnabled() {
        FreeCam fc = getFreeCam();
        return fc != null && fc.isEnabled();
    }

    /**
     * Kept after the first successful lookup and never cleared; while lookups return null, each
     * call tries again.
     */
    private static FreeCam cachedFreeCam;
    private static FreeCam getFreeCam() {
        if (cachedFreeCam == null) {
            if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return null;
            if (CalridorClient.getInstance().getModuleManager() == null) return null;
            cachedFreeCam = (FreeCam) CalridorClient.getInstance().getModuleManager().getModule("FreeCam");
        }
        return cachedFreeCam;
    }
}
