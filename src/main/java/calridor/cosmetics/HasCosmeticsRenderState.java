package calridor.cosmetics;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_10042;
import net.minecraft.class_1309;

/**
 * Render states that carry the cosmetics and UUID taken from an entity when the state is
 * extracted.
 */
public interface HasCosmeticsRenderState {
    void calridor$extractCosmeticsOf(class_10042 state, class_1309 entity);
    List<EquippedCosmetic> calridor$getAccessories();
    /** UUID of the entity baked into this render state. */
    UUID calridor$getEntityUuid();
}
