package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in of the host (Minecraft's ClientPlayNetworkHandler, intermediary class_634): holds the
 * player list and the connection; chat is recorded as "[chat-send] ...", packets go to the
 * connection, which records them as "[packet] ...".
 */
public class class_634 implements class_2547 {
    public final class_2535 connection = new class_2535();
    /** the player list, by uuid */
    public final Map<UUID, class_640> playerList = new LinkedHashMap<>();

    public class_634() {
        connection.listener = this;
    }

    /** sendChatMessage */
    public void method_45729(String content) {
        // This is only logged, where Minecraft signs the message and sends a chat packet.
        if (standin.Hooks.head(this, "sendChatMessage", content)) return;
        standin.Record.log("chat-send", content);
        standin.Hooks.tail(this, "sendChatMessage", content);
    }

    /** sendChatCommand */
    public void method_45730(String command) {
        if (standin.Hooks.head(this, "sendChatCommand", command)) return;
        standin.Record.log("chat-send", "/" + command);
    }

    /** sendPacket */
    public void method_52787(class_2596<?> packet) {
        connection.method_10743(packet);
    }

    /** getPlayerListEntry(uuid) */
    public class_640 method_2871(UUID uuid) { return playerList.get(uuid); }

    /** getPlayerListEntry(profile name) */
    public class_640 method_73471(String name) {
        for (class_640 e : playerList.values()) if (e.method_2966().name().equals(name)) return e;
        return null;
    }

    /** getPlayerList */
    public Collection<class_640> method_2880() { return playerList.values(); }

    /** onEntityDamage (intermediary name not certain) */
    public void method_53010(class_8143 packet) {
        if (standin.Hooks.head(this, "onEntityDamage", packet)) return;
        // Nothing is applied between the hooks, where Minecraft finds the entity and applies the
        // damage.
        standin.Hooks.tail(this, "onEntityDamage", packet);
    }

    /** onEntityAnimation */
    public void method_11160(class_2616 packet) {
        if (standin.Hooks.head(this, "onEntityAnimation", packet)) return;
        // Likewise, no animation is played on any entity.
        standin.Hooks.tail(this, "onEntityAnimation", packet);
    }
}
