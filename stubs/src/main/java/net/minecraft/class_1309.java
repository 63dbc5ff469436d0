package net.minecraft;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** Stand-in of the host (Minecraft's LivingEntity, intermediary class_1309): data holder, no game logic. */
public class class_1309 extends class_1297 {
    /**
     * Here maxHealth is a plain field; Minecraft reads it from the max health attribute, so the
     * attributes map below does not change it.
     */
    public float health = 20f, maxHealth = 20f, absorption;
    public int armor;
    public float bodyYaw, headYaw;
    public boolean usingItem, gliding, climbing;
    public class_1268 activeHand = class_1268.field_5808;
    public class_1799 activeItem = class_1799.field_8037;
    public int itemUseTime;
    public class_1282 recentDamageSource;
    public class_1309 attacking;
    public class_12392 attackRange;
    public final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    public final Map<class_6880<class_1291>, class_1293> activeStatusEffects = new HashMap<>();
    public final Map<class_6880<class_1320>, class_1324> attributes = new HashMap<>();
    /** hurt time */
    public int field_6235;
    /** jumping cooldown */
    public int field_6228;
    /** hand swing progress */
    public float field_6251;
    /** hand swinging */
    public boolean field_6252;
    /** forward / sideways speed */
    public float field_6250, field_6212;

    public class_1309(class_1937 world) {
        super(world);
        eyeHeight = height * 0.85f;
    }

    @Override
    public void method_5670() {
        super.method_5670();
        if (field_6235 > 0) field_6235--;
        if (field_6228 > 0) field_6228--;
        if (usingItem) itemUseTime++;
    }

    /** jump */
    public void method_6043() {
        if (standin.Hooks.head(this, "jump")) return;
        // Minecraft's jump also applies jump boost, the block's jump factor and a sprint push;
        // this stub always sets the vertical velocity to 0.42.
        velocity = new class_243(velocity.field_1352, 0.42, velocity.field_1350);
        standin.Record.log("jump", name);
        standin.Hooks.tail(this, "jump");
    }

    /** swingHand(Hand) */
    public void method_6104(class_1268 hand) {
        field_6252 = true;
        field_6251 = 0f;
        standin.Record.log("swing", name + " " + hand);
    }

    /** getAttackRange (name of the intermediary not known here) */
    public class_12392 method_76714() {
        var cir = standin.Hooks.<class_12392>headReturnable(this, "getAttackRange");
        if (cir.isCancelled()) return cir.getReturnValue();
        return standin.Hooks.returnValue(this, "getAttackRange", attackRange);
    }

    public float method_6032() { return health; }
    public float method_6063() { return maxHealth; }
    public float method_6067() { return absorption; }
    public int method_6096() { return armor; }
    public boolean method_29504() { return health <= 0f; }
    @Override
    public boolean method_5805() { return super.method_5805() && health > 0f; }
    @Override
    public boolean method_5863() { return !method_31481(); }

    /** getBodyYaw / setBodyYaw / getHeadYaw / setHeadYaw */
    public float method_73188() { return bodyYaw; }
    public void method_5636(float yaw) { bodyYaw = yaw; }
    public float method_5791() { return headYaw; }
    public void method_5847(float yaw) { headYaw = yaw; }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5808 ? method_6047() : method_6079(); }
    /** getPreferredEquipmentSlot: the stand-in knows only the elytra as a chest item. */
    public class_1304 method_32326(class_1799 stack) {
        return stack.method_31574(class_1802.field_8833) ? class_1304.field_6174 : class_1304.field_6173;
    }

    public boolean method_6115() { return usingItem; }
    public class_1799 method_6030() { return activeItem; }
    public class_1268 method_6058() { return activeHand; }
    public int method_6048() { return itemUseTime; }
    /** stopUsingItem */
    public void method_6075() {
        if (usingItem) standin.Record.log("interact", name + " stops using " + activeItem);
        usingItem = false;
        activeItem = class_1799.field_8037;
        itemUseTime = 0;
    }
    public boolean method_6128() { return gliding; }
    public boolean method_6101() { return climbing; }
    public class_1282 method_6081() { return recentDamageSource; }
    public class_1309 method_6052() { return attacking; }

    public Collection<class_1293> method_6026() { return activeStatusEffects.values(); }
    public boolean method_6059(class_6880<class_1291> effect) { return activeStatusEffects.containsKey(effect); }
    public class_1293 method_6112(class_6880<class_1291> effect) { return activeStatusEffects.get(effect); }

    /** getAttributeInstance: made on first use with the attribute's default value. */
    public class_1324 method_5996(class_6880<class_1320> attribute) {
        // Minecraft gives null for an attribute the entity does not have; this stub always makes
        // an instance.
        return attributes.computeIfAbsent(attribute, class_1324::new);
    }
    public double method_45325(class_6880<class_1320> attribute) { return method_5996(attribute).method_6194(); }
}
