package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in of the host (Minecraft's ClientPlayerEntity, intermediary class_746): data holder, no game logic. */
public class class_746 extends class_742 {
    /** input */
    public class_744 field_3913;
    /** networkHandler */
    public class_634 field_3944;

    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    public class_746(class_638 world, String name) {
        super(world, name);
    }

    /** tick: fires the tick handlers of this class and its supers once, then sends the movement packet. */
    @Override
    public void method_5773() {
        if (standin.Hooks.head(this, "tick")) return;
        method_5670();
        method_3136();
        standin.Hooks.tail(this, "tick");
    }

    /** sendMovementPackets */
    public void method_3136() {
        if (standin.Hooks.head(this, "sendMovementPackets")) return;
        // A position packet is sent on every call, even without movement. Minecraft sends only
        // what changed and picks among position, look and on-ground packets.
        if (field_3944 != null) field_3944.method_52787(new class_2828.class_2829(x, y, z, onGround, horizontalCollision));
        standin.Hooks.tail(this, "sendMovementPackets");
    }

    /** swingHand(Hand) */
    @Override
    public void method_6104(class_1268 hand) {
        if (standin.Hooks.head(this, "swingHand", hand)) return;
        super.method_6104(hand);
        standin.Hooks.tail(this, "swingHand", hand);
    }

    /** shouldSlowDown */
    public boolean method_20623() {
        var cir = standin.Hooks.<Boolean>headReturnable(this, "shouldSlowDown");
        if (cir.isCancelled()) return cir.getReturnValue();
        return standin.Hooks.returnValue(this, "shouldSlowDown", method_5715());
    }

    /** getActiveItemSpeedMultiplier (name of the intermediary not known here) */
    public float method_67660() {
        var cir = standin.Hooks.<Float>headReturnable(this, "getActiveItemSpeedMultiplier");
        if (cir.isCancelled()) return cir.getReturnValue();
        return standin.Hooks.returnValue(this, "getActiveItemSpeedMultiplier", 0.2f);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        class_310 mc = class_310.method_1551();
        if (overlay || mc == null || mc.field_1705 == null) super.method_7353(message, overlay);
        else mc.field_1705.method_1743().method_1812(message);
    }

    @Override
    public void method_7346() {
        standin.Record.log("packet", "CloseHandledScreenC2SPacket syncId=" + field_7512.field_7763);
        super.method_7346();
        if (class_310.method_1551() != null) class_310.method_1551().method_1507(null);
    }
}
