package net.minecraft;

/** Stand-in of the host (Minecraft's ClientPlayerInteractionManager, intermediary class_636): records what is asked, no game logic. */
public class class_636 {
    /** interactBlock */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        var cir = standin.Hooks.<class_1269>headReturnable(this, "interactBlock", player, hand, hit);
        if (cir.isCancelled()) return cir.getReturnValue();
        standin.Record.log("interact", "block " + hand + " " + hit);
        return standin.Hooks.returnValue(this, "interactBlock", class_1269.field_5812, player, hand, hit);
    }

    /** interactItem */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        // This is only logged, and the item is not used.
        standin.Record.log("interact", "item " + hand);
        return class_1269.field_5812;
    }

    /** attackEntity */
    public void method_2918(class_1657 player, class_1297 target) {
        if (standin.Hooks.head(this, "attackEntity", player, target)) return;
        standin.Record.log("attack", String.valueOf(target));
        standin.Hooks.tail(this, "attackEntity", player, target);
    }

    /** attackBlock */
    public boolean method_2910(class_2338 pos, class_2350 direction) {
        // This is always true here. Minecraft returns false when breaking is restricted or the
        // block lies outside the world border.
        standin.Record.log("attack", "block " + pos + " " + direction);
        return true;
    }

    /** stopUsingItem */
    public void method_2897(class_1657 player) {
        standin.Record.log("interact", "stop using item");
    }

    /** clickSlot */
    public void method_2906(int syncId, int slot, int button, class_1713 actionType, class_1657 player) {
        standin.Record.log("interact", "click slot syncId=" + syncId + " slot=" + slot + " button=" + button + " " + actionType);
    }
}
