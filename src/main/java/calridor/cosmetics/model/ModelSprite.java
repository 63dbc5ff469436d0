/*
 * Presents one standalone image as a sprite for model baking: it names the block atlas but reports
 * its four bound values as 0 and 1 and passes coordinates through unchanged, so model UV fractions
 * fall straight onto the image.
 */
package calridor.cosmetics.model;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_2960;
import net.minecraft.class_7764;
import net.minecraft.class_7771;

public class ModelSprite extends class_1058 {
    private final int width;
    private final int height;

    private static final class_2960 BLOCK_ATLAS = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");

    public ModelSprite(class_2960 textureId, class_1011 image) {
        // Contents are built from the id and the image at offset 0,0, using the image's
        // method_4307 and method_4323 values as the dimensions.
        super(
            BLOCK_ATLAS,
            new class_7764(textureId, new class_7771(image.method_4307(), image.method_4323()), image),
            0, 0,
            image.method_4307(),
            image.method_4323(),
            0
        );
        this.width = image.method_4307();
        this.height = image.method_4323();
    }

    @Override
    public float method_4594() { return 0; }

    @Override
    public float method_4577() { return 1; }

    @Override
    public float method_4593() { return 0; }

    @Override
    public float method_4575() { return 1; }

    /**
     * Returns its input, so a fraction such as 0.25 stays 0.25 instead of being mapped into an
     * atlas region.
     */
    @Override
    public float method_4580(float frame) { return frame; }

    @Override
    public float method_4570(float frame) { return frame; }

    public int method_35806() { return 0; }

    public int method_35807() { return 0; }

    public class_2960 method_45852() { return BLOCK_ATLAS; }
}
