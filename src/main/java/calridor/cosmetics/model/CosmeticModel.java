/*
 * Holds one cosmetic model through two stages: setModel parses JSON into an unbaked model and
 * stores its bounding box, and setSprite then bakes it with a ModelBakery that supplies that
 * sprite. setSprite does nothing until setModel has succeeded, so the calls must come in that
 * order. Errors in either stage are swallowed and only printed in developer mode. isReady turns
 * true once a baked part has been stored.
 */
package calridor.cosmetics.model;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_10889;
import net.minecraft.class_10893;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_5819;
import net.minecraft.class_793;
import net.minecraft.class_813;

public class CosmeticModel {
    private class_793 unbakedModel;
    private class_10889 bakedPart;
    private class_10893 bakedBlockStateModel;
    private class_238 boundingBox;

    public synchronized void setModel(InputStream jsonStream, class_238 box) {
        try {
            // A parse failure leaves the previous model and box in place.
            this.unbakedModel = class_793.method_3437(new InputStreamReader(jsonStream, StandardCharsets.UTF_8));
            this.boundingBox = box;
        } catch (Exception e) {
            if (calridor.module.Module.isDeveloperMode()) e.printStackTrace();
        }
    }

    public synchronized void setSprite(class_1058 sprite) {
        if (unbakedModel == null) return;

        try {
            ModelBakery bakery = new ModelBakery(unbakedModel, sprite);
            // The id is fixed; ModelBakery answers every model lookup with the same parsed model,
            // whatever id is asked for.
            class_813 variant = new class_813(class_2960.method_60655("calridor", "cosmetic_model"));
            class_10893.class_10894 unbaked = new class_10893.class_10894(variant);
            class_1087 stateModel = unbaked.method_68521(bakery);

            List<class_10889> parts = new ArrayList<>();
            // Only the first collected part is kept; if none is produced the fields keep their
            // earlier values and isReady can stay false.
            stateModel.method_68513(class_5819.method_43047(), parts);
            if (!parts.isEmpty()) {
                this.bakedPart = parts.getFirst();
                // Handed back so the bakery's method_76673 returns this part from now on.
                bakery.setBakedPart(this.bakedPart);
                this.bakedBlockStateModel = new class_10893(this.bakedPart);
            }
        } catch (Exception e) {
            if (calridor.module.Module.isDeveloperMode()) e.printStackTrace();
        }
    }

    public synchronized class_10889 getBakedPart() {
        return bakedPart;
    }

    public class_10893 getBakedBlockStateModel() {
        // Built lazily when a part exists but the wrapper does not yet.
        if (bakedBlockStateModel == null && bakedPart != null) {
            bakedBlockStateModel = new class_10893(bakedPart);
        }
        return bakedBlockStateModel;
    }

    public class_238 getBoundingBox() {
        return boundingBox;
    }

    public boolean isReady() {
        return bakedPart != null;
    }
}
