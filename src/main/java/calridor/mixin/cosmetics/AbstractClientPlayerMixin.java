/*
 * Replaces the cape and elytra textures in the skin that getSkin returns, but only when the client
 * instance exists and mc.method_18854() returns true. The handler compares this player with the
 * client's own player: the local path takes the texture ID from CapeManager, and the remote path
 * asks CosmeticsSync for the ID under the player's UUID. Both paths rebuild a class_8685 from the
 * base's first, fourth and fifth components plus two new assets made from that ID. Each path keeps
 * a one-entry cache, so repeated calls with the same base object and ID return the same rebuilt
 * value.
 */
package calridor.mixin.cosmetics;

import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.cosmetics.CapeManager;
import calridor.cosmetics.CosmeticsSync;

/**
 * Mixin for AbstractClientPlayer — supplies cape/elytra textures.
 * <p>
 * Targets {@code getSkin}.
 * <ul>
 *   <li><b>LOCAL player</b>: cape from {@link CapeManager}; cache keyed on (base, capeId).</li>
 *   <li><b>REMOTE players</b>: cape ID received from {@link CosmeticsSync}.
 *       Players without a synced cape keep the default behaviour.</li>
 * </ul>
 */
@Mixin(class_742.class)
public class AbstractClientPlayerMixin {

    /**
     * The local cache holds the last base skin, its rebuilt skin and the cape ID. Matches are
     * checked by reference, so an equal but newly created base or ID misses the cache.
     */
    @Unique private class_8685 calridor$cachedBase;
    @Unique private class_8685 calridor$cachedModified;
    @Unique private class_2960 calridor$cachedCapeId;

    /**
     * A separate cache for the remote path, held on the same player instance; a miss overwrites
     * its ID and base before the rebuilt skin is stored.
     */
    @Unique private class_8685 calridor$remoteBase;
    @Unique private class_8685 calridor$remoteModified;
    @Unique private class_2960 calridor$remoteCapeId;

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void calridor$onGetSkin(CallbackInfoReturnable<class_8685> cir) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        if (!mc.method_18854()) return;

        class_8685 base = cir.getReturnValue();
        if (base == null) return;

        class_742 self = (class_742) (Object) this;

        // The reference check against mc.field_1724 sends only the client's own player to the
        // local path.
        if (self == mc.field_1724) {
            calridor$local(base, cir);
        } else {
            calridor$remote(self, base, cir);
        }
    }

    @Unique
    private void calridor$remote(class_742 self, class_8685 base,
                                  CallbackInfoReturnable<class_8685> cir) {
        CosmeticsSync sync = CosmeticsSync.getInstance();
        if (!sync.isActive()) return;

        class_2960 capeId = sync.getCapeFor(self.method_5667());
        // Returning without setReturnValue leaves the original return value in place.
        if (capeId == null) return;

        // Cache hit — same peer cape still
        if (capeId == calridor$remoteCapeId && base == calridor$remoteBase
                && calridor$remoteModified != null) {
            cir.setReturnValue(calridor$remoteModified);
            return;
        }

        calridor$remoteCapeId = capeId;
        calridor$remoteBase = base;

        // Both assets pass capeId as both constructor arguments, so the cape and the elytra use
        // the same texture.
        class_12079.class_12081 capeAsset   = new class_12079.class_10726(capeId, capeId);
        class_12079.class_12081 elytraAsset = new class_12079.class_10726(capeId, capeId);
        calridor$remoteModified = new class_8685(
                base.comp_1626(), capeAsset, elytraAsset, base.comp_1629(), base.comp_1630());
        cir.setReturnValue(calridor$remoteModified);
    }

    @Unique
    private void calridor$local(class_8685 base, CallbackInfoReturnable<class_8685> cir) {
        class_2960 capeId = CapeManager.getInstance().getSelectedTextureId();
        if (capeId == null) return;

        // Cache hit?
        if (base == calridor$cachedBase && capeId == calridor$cachedCapeId
                && calridor$cachedModified != null) {
            cir.setReturnValue(calridor$cachedModified);
            return;
        }

        class_12079.class_12081 capeAsset   = new class_12079.class_10726(capeId, capeId);
        class_12079.class_12081 elytraAsset = new class_12079.class_10726(capeId, capeId);

        class_8685 modified = new class_8685(
                base.comp_1626(), capeAsset, elytraAsset, base.comp_1629(), base.comp_1630());

        // The cache fields are written only after the new skin is built; the non-null check on
        // calridor$cachedModified is what makes the first call a miss.
        calridor$cachedBase = base;
        calridor$cachedCapeId = capeId;
        calridor$cachedModified = modified;

        cir.setReturnValue(modified);
    }
}
