package net.minecraft;

/** Stand-in of the host (Minecraft's EntityHitResult, intermediary class_3966): data holder. */
public class class_3966 extends class_239 {
    private final class_1297 entity;

    public class_3966(class_1297 entity) {
        this(entity, new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321()));
    }

    public class_3966(class_1297 entity, class_243 pos) {
        super(pos);
        this.entity = entity;
    }

    @Override
    public class_240 method_17783() { return class_240.field_1331; }

    /** getEntity */
    public class_1297 method_17782() { return entity; }

    @Override
    public String toString() { return "EntityHit[" + entity + " at " + pos + "]"; }
}
