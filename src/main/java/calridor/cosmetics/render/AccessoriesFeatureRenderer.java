package calridor.cosmetics.render;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_10209;
import net.minecraft.class_11659;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_7920;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;

import calridor.CalridorClient;
import calridor.cosmetics.Accessory;
import calridor.cosmetics.Attachment;
import calridor.cosmetics.CosmeticsSync;
import calridor.cosmetics.EquippedCosmetic;
import calridor.cosmetics.HasCosmeticsRenderState;
import calridor.cosmetics.model.CosmeticModel;
import calridor.module.ModuleManager;
import calridor.module.Setting;

/**
 * Feature layer that draws every accessory equipped on a player render state,
 * attached to the matching part of the biped model.
 *
 * <p>Each accessory is placed by its {@link Attachment} anchor plus its own
 * offset, then scaled, rotated and translated by the per-slot values from the
 * synced profile (remote players) or the Cosmetics module settings (local player).
 */
public class AccessoriesFeatureRenderer extends class_3887<class_10034, class_572<class_10034>> {

    private final class_310 mc = class_310.method_1551();

    /**
     * Built once and shared by every draw: a half turn (pi radians) about Y. It must not be
     * changed in place.
     */
    private static final Quaternionf SELF_Y_ROT = new Quaternionf(new AxisAngle4f(3.1415927F, 0.0F, 1.0F, 0.0F));

    public AccessoriesFeatureRenderer(class_3883<class_10034, class_572<class_10034>> context) {
        super(context);
    }

    /**
     * Resolve {@code [sx, sy, sz, px, py, pz, rx, ry, rz]} for an accessory
     * model. Reads from the synced {@link CosmeticsSync.Profile} for remote players and
     * from {@link calridor.module.ModuleManager}'s {@code Cosmetics} module
     * settings for the local player. Returns {@code null} when the accessory
     * should not be drawn (module off, no profile, wing mode disabled).
     */
    private float[] getModelScale(CosmeticsSync.Profile prof, boolean isSelf, boolean tail) {
        if (prof != null) {
            // A wingMode below 1 hides every accessory for that player, in both the main and the
            // tail slot.
            if (prof.wingMode < 1) return null;
            double sx=prof.scaleX, sy=prof.scaleY, sz=prof.scaleZ;
            double px=prof.posX,  py=prof.posY,  pz=prof.posZ;
            double rx=prof.rotX,  ry=prof.rotY,  rz=prof.rotZ;
            boolean autoAlign=prof.autoAlign;
            // The tail slot replaces scale and position outright. It never takes a rotation.
            if (tail) {
                sx=prof.tailScaleX; sy=prof.tailScaleY; sz=prof.tailScaleZ;
                px=prof.tailPosX;   py=prof.tailPosY;   pz=prof.tailPosZ;
                autoAlign=prof.tailAutoAlign;
                rx=0; ry=0; rz=0; // sync does not carry tail rotation; use 0
            }
            // The position is applied in scaled units (see renderAccessory), so X is recomputed to
            // land at a fixed spot whatever the scale. Y keeps the user value as an added offset.
            // With sx=1, px=-0.01. With sy=1 and py=0, py=0.39.
            if (autoAlign) {
                px = 0.49 / sx - 0.5;
                py = 0.67 / sy - 0.28 + py;
            }
            return new float[]{(float)sx,(float)sy,(float)sz,(float)px,(float)py,(float)pz,(float)rx,(float)ry,(float)rz};
        }
        // A remote player with no synced profile draws nothing. Only the local player falls back
        // to the module settings.
        if (!isSelf) return null;
        ModuleManager mm = CalridorClient.getInstance().getModuleManager();
        if (mm == null) return null;
        calridor.module.Module mod = mm.getModule("Cosmetics");
        if (mod == null || !mod.isEnabled()) return null;
        String scaleId = tail ? "tailScale" : "scale";
        String posId = tail ? "tailPos" : "pos";
        Setting auto = mod.getSetting(tail ? "tailAutoAlign" : "autoAlign");
        Setting sx = mod.getSetting(scaleId+"X");
        Setting sy = mod.getSetting(scaleId+"Y");
        Setting sz = mod.getSetting(scaleId+"Z");
        Setting px = mod.getSetting(posId+"X");
        Setting py = mod.getSetting(posId+"Y");
        Setting pz = mod.getSetting(posId+"Z");
        // Missing settings fall back to a scale of 1 and an offset of 0.
        float scaleX = sx!=null ? (float)sx.value : 1.0f;
        float scaleY = sy!=null ? (float)sy.value : 1.0f;
        float posX   = px!=null ? (float)px.value : 0.0f;
        float posY   = py!=null ? (float)py.value : 0.0f;
        // Same formula as the synced branch, so the local and remote views line up.
        if (auto != null && auto.asBoolean()) {
            posX = 0.49f / scaleX - 0.5f;
            posY = 0.67f / scaleY - 0.28f + posY;
        }
        float rotX=0, rotY=0, rotZ=0;
        if (!tail) {
            Setting rx = mod.getSetting("rotX");
            Setting ry = mod.getSetting("rotY");
            Setting rz = mod.getSetting("rotZ");
            if (rx != null) rotX=(float)rx.value;
            if (ry != null) rotY=(float)ry.value;
            if (rz != null) rotZ=(float)rz.value;
        }
        // Same order as the synced branch: scale XYZ, position XYZ, rotation XYZ in degrees.
        return new float[]{scaleX, scaleY, sz!=null?(float)sz.value:1f, posX, posY, pz!=null?(float)pz.value:0f, rotX, rotY, rotZ};
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 commandQueue,
                            int light, class_10034 state, float limbAngle, float limbDistance) {
        // Nothing is drawn when this state flag is set.
        if (state.field_53461) return;
        // Resolve the entity UUID to pick between local settings and the synced profile
        UUID uuid = state instanceof HasCosmeticsRenderState chs ? chs.calridor$getEntityUuid() : null;
        // Without a UUID, the local player cannot be told apart from remote players, so nothing is
        // drawn.
        if (uuid == null) return;
        boolean isSelf = mc.field_1724 != null && uuid.equals(mc.field_1724.method_5667());
        CosmeticsSync sync = CosmeticsSync.getInstance();
        // A profile is only looked up for other players while sync is active. The local player
        // always reads module settings.
        CosmeticsSync.Profile prof = !isSelf && sync.isActive() ? sync.getProfile(uuid) : null;
        if (state instanceof HasCosmeticsRenderState chs) {
            List<EquippedCosmetic> accessories = chs.calridor$getAccessories();
            if (accessories == null || accessories.isEmpty()) return;

            // Opened after the empty check so the matching call after the loop always closes it. A
            // return between the two would leave it open.
            class_10209.method_64146().method_15396("accessories");
            class_572<?> model = method_17165();

            // Slim arms are narrower; used below to shift mirrored arm accessories.
            boolean slim = false;
            if (state instanceof class_10055 ps && ps.field_53520 != null) {
                slim = ps.field_53520.comp_1629() == class_7920.field_41122;
            }

            // Equipped order is render order: later accessories draw on top.
            for (EquippedCosmetic equipped : accessories) {
                Accessory accessory = equipped.accessory();
                CosmeticModel cm = accessory.definition.getModel();
                // Models that are still loading are skipped for this frame and drawn once ready.
                if (cm == null || !cm.isReady()) continue;
                if (!accessory.canRenderOn(state)) continue;
                float[] scale = getModelScale(prof, isSelf, equipped.tail());
                // Null means this slot is hidden for this player.
                if (scale == null) continue;
                renderAccessory(matrices, commandQueue, light, model, accessory, slim, scale);
            }

            class_10209.method_64146().method_15407();
        }
    }

    private void renderAccessory(
            class_4587 matrices,
            class_11659 commandQueue,
            int light,
            class_572<?> model,
            Accessory accessory,
            boolean slim,
            float[] scale
    ) {
        class_630 part = resolveModelPart(model, accessory.attachment);
        // Skip when the anchor part is hidden.
        if (part == null || !part.field_3665) return;

        class_243 off = accessory.attachment.offset(
                accessory.offsetX,
                accessory.offsetY,
                accessory.offsetZ
        );

        // Paired with the pop at the end, so each accessory's transforms stay local to it.
        matrices.method_22903();

        // follow the pose of the attached model part
        part.method_22703(matrices);
        matrices.method_22905(1f, -1f, -1f); // flip Y and Z axes of the model part space

        // self-mirror
        if (accessory.mirrored) {
            matrices.method_22905(-1f, 1f, 1f);
        }

        // rotate 180 degrees around Y
        matrices.method_22907(SELF_Y_ROT);

        matrices.method_22904(off.field_1352, off.field_1351, off.field_1350); // offset
        matrices.method_22904(-0.5, -0.25, -0.5); // shift the block model onto the attach bone

        // apply scale transformation
        matrices.method_22905(scale[0], scale[1], scale[2]);

        // apply rotation transformation
        float rx = scale[6];
        float ry = scale[7];
        float rz = scale[8];
        // Applied in X, Y, Z order. Changing the order changes the result when more than one angle
        // is set. Zero angles are skipped so no quaternion is built.
        if (rx != 0) matrices.method_22907(new Quaternionf(new AxisAngle4f((float)Math.toRadians(rx), 1,0,0)));
        if (ry != 0) matrices.method_22907(new Quaternionf(new AxisAngle4f((float)Math.toRadians(ry), 0,1,0)));
        if (rz != 0) matrices.method_22907(new Quaternionf(new AxisAngle4f((float)Math.toRadians(rz), 0,0,1)));

        // apply position transformation
        float px = scale[3];
        float py = scale[4];
        float pz = scale[5];
        // This is applied after scale and rotation, so px..pz are in scaled, rotated units. With
        // sx=2, auto-align gives px=-0.255, a real shift of -0.51.
        matrices.method_46416(px, py, pz);

        // shift mirrored accessories on slim models toward the narrower arm
        if (accessory.mirrored && slim) {
            // 0.03125 is 1/32 of a block. Left-arm items move +X and right-arm items move -X.
            float shift = (accessory.attachment == Attachment.LEFT_ARM) ? 0.03125f : -0.03125f;
            matrices.method_22904(shift, 0.0, 0.0);
        }

        class_1921 rt = accessory.definition.getRenderLayer();
        commandQueue.method_73484(
                matrices,
                rt,
                accessory.definition.getModel().getBakedBlockStateModel(),
                1.0f, 1.0f, 1.0f, // color multiplier
                light,
                class_4608.field_21444, // OverlayTexture.NO_OVERLAY
                0
        );

        matrices.method_22909();
    }

    private class_630 resolveModelPart(class_572<?> model, Attachment attach) {
        // No default branch: every Attachment constant needs a case here, or this switch will not
        // compile.
        return switch (attach) {
            case HEAD -> model.field_3398;
            case BODY -> model.field_3391;
            case LEFT_ARM -> model.field_27433;
            case RIGHT_ARM -> model.field_3401;
            case LEFT_LEG -> model.field_3397;
            case RIGHT_LEG -> model.field_3392;
        };
    }
}
