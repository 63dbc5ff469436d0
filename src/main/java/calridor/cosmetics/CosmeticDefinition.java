/*
 * Names a cosmetic with an id, a model and a display name. It derives a texture id from the id and
 * lazily builds a render layer from that texture.
 */
package calridor.cosmetics;

import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;

import calridor.cosmetics.model.CosmeticModel;

public class CosmeticDefinition {
    private final String id;
    private final CosmeticModel model;
    private final String displayName;
    public final class_2960 textureId;
    private volatile class_1921 renderLayer;

    public CosmeticDefinition(String id, CosmeticModel model) {
        this(id, model, id);
    }

    public CosmeticDefinition(String id, CosmeticModel model, String displayName) {
        this.id = id;
        this.model = model;
        // A null or empty display name falls back to the id.
        this.displayName = displayName == null || displayName.isEmpty() ? id : displayName;
        // Dots become path segments, so id "hats.top" gives calridor:cosmetics/hats/top. A null
        // id throws here.
        this.textureId = class_2960.method_60655("calridor", "cosmetics/" + id.replace('.', '/'));
    }

    public String getDisplayName() {
        return displayName;
    }
    public String getId() {
        return id;
    }
    public CosmeticModel getModel() {
        return model;
    }
    public class_2960 getTextureId() {
        return textureId;
    }
    public class_1921 getRenderLayer() {
        // The volatile field is read once into a local; two threads that race may each build a
        // layer, and the last write is the one kept.
        class_1921 rl = renderLayer;
        if(rl == null) {
            rl = class_12249.method_75978(textureId);
            renderLayer = rl;
        }
        return rl;
    }
}
