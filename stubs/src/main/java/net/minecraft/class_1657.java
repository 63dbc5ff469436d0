package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in of the host (Minecraft's PlayerEntity, intermediary class_1657): data holder, no game logic. */
public class class_1657 extends class_1309 {
    public final GameProfile profile;
    public final class_1661 inventory = new class_1661(this);
    public final class_1656 abilities = new class_1656();
    public final class_1796 itemCooldownManager = new class_1796();
    public boolean spectator;
    public int lastAttackedTicks = 100;
    /**
     * The game derives this from the attack speed attribute as 20 divided by its value (5 at the
     * default speed of 4); here it is a plain field.
     */
    public float attackCooldownProgressPerTick = 5f;
    /** playerScreenHandler */
    public final class_1723 field_7498 = new class_1723(inventory);
    /** currentScreenHandler */
    public class_1703 field_7512 = field_7498;

    public class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        this.name = profile.name();
        this.uuid = profile.id();
        this.eyeHeight = 1.62f;
    }

    /** The offline-mode UUID of a player name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void method_5670() {
        super.method_5670();
        // Ticking only advances the attack cooldown counter; none of the game's own player tick
        // logic runs.
        lastAttackedTicks++;
    }

    /** getEntityInteractionRange */
    public double method_55754() {
        var cir = standin.Hooks.<Double>headReturnable(this, "getEntityInteractionRange");
        if (cir.isCancelled()) return cir.getReturnValue();
        return standin.Hooks.returnValue(this, "getEntityInteractionRange", method_45325(class_5134.field_47759));
    }

    /** getBlockInteractionRange */
    public double method_55755() {
        var cir = standin.Hooks.<Double>headReturnable(this, "getBlockInteractionRange");
        if (cir.isCancelled()) return cir.getReturnValue();
        return standin.Hooks.returnValue(this, "getBlockInteractionRange", method_45325(class_5134.field_47758));
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.method_5438(inventory.selectedSlot) : super.method_6118(slot);
    }

    public GameProfile method_7334() { return profile; }
    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }
    public class_1796 method_7357() { return itemCooldownManager; }
    @Override
    public boolean method_7325() { return spectator; }
    /** isCreative */
    public boolean method_68878() { return abilities.field_7477; }
    /** isUsingSpyglass: the stand-in holds no spyglass use. */
    public boolean method_31550() { return false; }

    /** getAttackCooldownProgressPerTick */
    public float method_7279() { return attackCooldownProgressPerTick; }
    /** getAttackCooldownProgress */
    public float method_7261(float baseTime) {
        return Math.max(0f, Math.min(1f, (lastAttackedTicks + baseTime) / method_7279()));
    }
    /** resets the attack cooldown */
    public void method_75203() {
        lastAttackedTicks = 0;
        standin.Record.log("attack", name + " attack cooldown reset");
    }

    /** sendMessage(Text, overlay) */
    public void method_7353(class_2561 message, boolean overlay) {
        standin.Record.log(overlay ? "title" : "chat", message.getString());
    }

    /** closeHandledScreen */
    public void method_7346() {
        field_7512 = field_7498;
    }
}
