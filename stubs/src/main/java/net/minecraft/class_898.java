package net.minecraft;

/** Stand-in of the host (Minecraft's EntityRenderManager, intermediary class_898): one renderer for living entities, one for the rest. */
public class class_898 {
    private final class_922<class_1309, class_10055, class_591> living = new class_922<>(new class_591(false)) {
        @Override
        public class_10055 method_55269() {
            return new class_10055();
        }
    };
    private final class_897<class_1297, class_10017> other = new class_897<>() {
        @Override
        public class_10017 method_55269() {
            return new class_10017();
        }
    };

    /** getRenderer */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends class_1297> class_897<? super T, ?> method_3953(T entity) {
        // Two shared renderers chosen by class; Minecraft keeps one per entity type.
        return (class_897) (entity instanceof class_1309 ? living : other);
    }
}
