/*
 * Supplies everything the class_7775 interface asks for from one parsed model and one sprite.
 * CosmeticModel creates one per bake, passes it to method_68521, then feeds the resulting part
 * back through setBakedPart. Every model lookup resolves to the same model, every texture lookup
 * to the same sprite, and computed values are memoized for the bakery's lifetime.
 */
package calridor.cosmetics.model;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_10419;
import net.minecraft.class_1058;
import net.minecraft.class_10813;
import net.minecraft.class_10819;
import net.minecraft.class_10889;
import net.minecraft.class_1100;
import net.minecraft.class_2960;
import net.minecraft.class_4730;
import net.minecraft.class_7775;
import net.minecraft.class_793;
import net.minecraft.class_9826;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class ModelBakery implements class_7775 {
    private final class_793 model;
    private final class_1058 sprite;
    /**
     * IdentityHashMap compares keys by reference, so each key instance is computed once per bakery
     * even if another key equals it.
     */
    private final Map<class_7775.class_10897<?>, Object> cache = new IdentityHashMap<>();
    private final Interner interner = new Interner();
    private class_10889 bakedPart;

    public ModelBakery(class_793 model, class_1058 sprite) {
        this.model = model;
        this.sprite = sprite;
    }

    public void setBakedPart(class_10889 part) {
        this.bakedPart = part;
    }

    public class_10889 getBakedPart() {
        return bakedPart;
    }

    @Override
    public class_10819 method_45872(class_2960 id) {
        // The id only feeds debugName; the returned object always yields the model passed to the
        // constructor, and its method_68038 returns null.
        return new class_10819() {
            @Override
            public class_1100 method_68031() {
                return ModelBakery.this.model;
            }

            @Override
            public class_10819 method_68038() {
                return null;
            }

            @Override
            public String debugName() {
                return id.toString();
            }
        };
    }

    @Override
    public class_10889 method_76673() {
        // Null until setBakedPart is called after baking.
        return bakedPart;
    }

    @Override
    public class_9826 method_65732() {
        // All three lookups ignore their arguments, so every texture name in the model JSON draws
        // from the one sprite.
        return new class_9826() {
            @Override
            public class_1058 method_65739(class_4730 spriteId, class_10813 simpleModel) {
                return ModelBakery.this.sprite;
            }

            @Override
            public class_1058 method_65740(String name, class_10813 simpleModel) {
                return ModelBakery.this.sprite;
            }

            @Override
            public class_1058 method_68061(class_10419 textures, String name, class_10813 simpleModel) {
                return ModelBakery.this.sprite;
            }
        };
    }

    @Override
    public class_7775.class_12356 method_76674() {
        return interner;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T method_68549(class_7775.class_10897<T> key) {
        // The key's compute receives this bakery, so it can reach the model, the sprite and other
        // cached values.
        return (T) cache.computeIfAbsent(key, k -> k.compute(this));
    }

    /**
     * Does no pooling: existing vectors are returned as given and each coordinate triple gets a
     * new Vector3f.
     */
    private static class Interner implements class_7775.class_12356 {
        @Override
        public Vector3fc method_76676(Vector3fc vec) {
            return vec;
        }

        @Override
        public Vector3fc method_76675(float x, float y, float z) {
            return new Vector3f(x, y, z);
        }
    }
}
