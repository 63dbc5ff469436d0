package net.minecraft;

import java.util.List;

/** Stand-in of the host (Minecraft's SimpleBlockStateModel, intermediary class_10893): holds its one part. */
public class class_10893 implements class_1087 {
    private final class_10889 part;

    public class_10893(class_10889 part) {
        this.part = part;
    }

    @Override
    public void method_68513(class_5819 random, List<class_10889> parts) {
        parts.add(part);
    }

    /** Unbaked */
    public record class_10894(class_813 variant) {
        /** bake: the stand-in bakes no geometry, so the model has one empty part. */
        public class_1087 method_68521(class_7775 baker) {
            return new class_10893(new class_10889() {});
        }
    }
}
