/*
 * Keeps weak references to cosmetic models and textures by id, so the cache itself does not keep
 * them alive, and prunes stale ids a little at a time. Each gc call inspects one id in idList,
 * round robin, and drops it only when both its model and its texture have been collected. On
 * removal it also passes the id to method_4615 on the method_1531 object of the client instance.
 */
package calridor.cosmetics.model;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public class ModelCache {
    private final Map<class_2960, WeakReference<CosmeticModel>> modelCache = new HashMap<>();
    private final Map<class_2960, WeakReference<class_1044>> textureCache = new HashMap<>();
    /**
     * put and putTexture each append, so an id stored as both a model and a texture appears twice.
     */
    private final List<class_2960> idList = new ArrayList<>();
    private int gcIndex = 0;

    public void put(class_2960 id, CosmeticModel model) {
        modelCache.put(id, new WeakReference<>(model));
        idList.add(id);
    }

    public CosmeticModel get(class_2960 id) {
        WeakReference<CosmeticModel> ref = modelCache.get(id);
        return ref != null ? ref.get() : null;
    }

    public void putTexture(class_2960 id, class_1044 texture) {
        textureCache.put(id, new WeakReference<>(texture));
        idList.add(id);
    }

    public class_1044 getTexture(class_2960 id) {
        WeakReference<class_1044> ref = textureCache.get(id);
        return ref != null ? ref.get() : null;
    }

    public void gc() {
        if (idList.isEmpty()) return;
        // Advances before reading, so the first call checks index 1; with three ids the order is
        // 1, 2, 0; the modulo keeps the index in range after a removal shrinks the list.
        gcIndex = (gcIndex + 1) % idList.size();
        class_2960 id = idList.get(gcIndex);

        WeakReference<CosmeticModel> modelRef = modelCache.get(id);
        WeakReference<class_1044> texRef = textureCache.get(id);

        // A missing reference counts as not dead, so an id with only a model or only a texture is
        // never pruned.
        boolean modelDead = modelRef != null && modelRef.get() == null;
        boolean texDead = texRef != null && texRef.get() == null;

        if (modelDead && texDead) {
            modelCache.remove(id);
            textureCache.remove(id);
            idList.remove(gcIndex);
            class_310.method_1551().method_1531().method_4615(id);
        }
    }
}
