package net.minecraft;

/** Stand-in of the host (Minecraft's EntityAnimationS2CPacket, intermediary class_2616): data holder. */
public class class_2616 implements class_2596<class_2547> {
    private final int entityId;
    private final int animationId;

    public class_2616(int entityId, int animationId) {
        this.entityId = entityId;
        this.animationId = animationId;
    }

    public int method_11269() { return entityId; }

    public int method_11267() { return animationId; }

    /** apply: handed to the play network handler */
    @Override
    public void method_65081(class_2547 listener) {
        // Any other listener only gets the packet logged, unlike the real packet, which always
        // goes to the handler.
        if (listener instanceof class_634 handler) handler.method_11160(this);
        else class_2596.super.method_65081(listener);
    }

    @Override
    public String toString() { return "class_2616 entity=" + entityId + " animation=" + animationId; }
}
