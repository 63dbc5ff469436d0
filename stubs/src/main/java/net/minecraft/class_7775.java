package net.minecraft;

import org.joml.Vector3fc;

/** Stand-in of the host (Minecraft's Baker, intermediary class_7775): implemented by the mod. */
public interface class_7775 {
    /** getModel */
    class_10819 method_45872(class_2960 id);

    /** getSpriteGetter */
    class_9826 method_65732();

    /** compute(ResolvableCacheKey) */
    <T> T method_68549(class_10897<T> key);

    class_10889 method_76673();

    /** the vector interner */
    class_12356 method_76674();

    /** ResolvableCacheKey */
    interface class_10897<T> {
        T compute(class_7775 baker);
    }

    /** interns the vectors of baked geometry */
    interface class_12356 {
        Vector3fc method_76675(float x, float y, float z);

        Vector3fc method_76676(Vector3fc vec);
    }
}
