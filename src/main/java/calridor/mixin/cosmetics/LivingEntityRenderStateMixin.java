package calridor.mixin.cosmetics;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_10042;
import net.minecraft.class_1309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import calridor.CalridorClient;
import calridor.cosmetics.CosmeticsManager;
import calridor.cosmetics.CosmeticsSync;
import calridor.cosmetics.EquippedCosmetic;
import calridor.cosmetics.HasCosmeticsRenderState;
import calridor.module.ModuleManager;
import calridor.module.Setting;
import calridor.module.visual.Cosmetics;

/**
 * Enriches {@link class_10042} with {@link HasCosmeticsRenderState}.
 * <p>
 * For the local player the equipped wings/tail are taken from the Cosmetics
 * module and pushed to {@link CosmeticsManager}; when the module is disabled
 * the equipped state is cleared. For other players the IDs broadcast through
 * {@link CosmeticsSync} are used when the "others" setting is on.
 */
@Mixin(class_10042.class)
public abstract class LivingEntityRenderStateMixin implements HasCosmeticsRenderState {

    @Unique private List<EquippedCosmetic> calridor$accessories = Collections.emptyList();
    @Unique private UUID calridor$entityUuid;

    @Override
    public void calridor$extractCosmeticsOf(class_10042 state, class_1309 entity) {
        calridor$entityUuid = entity.method_5667();
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            calridor$accessories = Collections.emptyList();
            return;
        }
        boolean isSelf = entity.method_5667().equals(mc.field_1724.method_5667());
        CosmeticsManager cm = CosmeticsManager.getInstance();

        if (isSelf) {
            calridor$resolveSelf(state, entity, cm);
            return;
        }

        // Remote: if Cosmetics-others is off, nothing is rendered.
        ModuleManager mm = CalridorClient.getInstance().getModuleManager();
        if (mm == null) { calridor$accessories = Collections.emptyList(); return; }
        calridor.module.Module mod = mm.getModule("Cosmetics");
        if (mod == null || !mod.isEnabled()) {
            calridor$accessories = Collections.emptyList();
            return;
        }
        Setting others = mod.getSetting("others");
        if (others == null || !others.asBoolean()) {
            calridor$accessories = Collections.emptyList();
            return;
        }
        // Use the remote peer's wire-broadcast IDs directly.
        CosmeticsSync sync = CosmeticsSync.getInstance();
        CosmeticsSync.Profile prof = sync.isActive()
                ? sync.getProfile(entity.method_5667()) : null;
        if (prof != null && prof.wingMode >= 1 && prof.modelId != null && !prof.modelId.isEmpty()) {
            String wingId = CosmeticsManager.resolveBroadcastId(prof.modelId, entity);
            String tailId = (prof.tailModelId != null && !prof.tailModelId.isEmpty())
                    ? prof.tailModelId : null;
            calridor$accessories = cm.accessoriesForIds(wingId, tailId);
        } else {
            // No usable broadcast profile — default wings.
            calridor$accessories = cm.accessoriesForIds("wings", null);
        }
    }

    @Unique
    private void calridor$resolveSelf(class_10042 state, class_1309 entity, CosmeticsManager cm) {
        ModuleManager mm = CalridorClient.getInstance().getModuleManager();
        calridor.module.Module mod = mm == null ? null : mm.getModule("Cosmetics");

        if (!(mod instanceof Cosmetics cosmetics) || !mod.isEnabled()) {
            // Module OFF → clear equipped state.
            cm.setEquipped(entity.method_5667(), null, null);
            calridor$accessories = Collections.emptyList();
            return;
        }

        // Wings, with the optional dragon environment override.
        String rawWing = cosmetics.wingModelId();
        Setting env = mod.getSetting("dragonEnv");
        boolean envOn = env != null && env.asBoolean();
        String wingId = CosmeticsManager.applyDragonEnvOverride(rawWing, entity, envOn);

        String tailId = cosmetics.tailModelId();

        cm.setEquipped(entity.method_5667(), wingId, tailId);
        calridor$accessories = cm.getEquippedAccessories(entity.method_5667());
    }

    @Override public List<EquippedCosmetic> calridor$getAccessories() { return calridor$accessories; }
    @Override public UUID calridor$getEntityUuid() { return calridor$entityUuid; }
}
