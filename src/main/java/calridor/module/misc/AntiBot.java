package calridor.module.misc;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_640;

import calridor.module.Category;
import calridor.module.Setting;

public class AntiBot extends calridor.module.Module {

    public AntiBot() {
        super("AntiBot", "Filters out bots and NPCs from targeting", Category.MISC);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("tablist", "Tab List", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Filter entities not in the tab list"));
        addSetting(new Setting("ping", "Ping Check", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Filter entities with -1 ping (NPCs)"));
        addSetting(new Setting("hitbox", "Hitbox Check", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Filter entities with abnormal hitbox sizes"));
        addSetting(new Setting("invisible", "Invisible", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Filter invisible entities"));
        addSetting(new Setting("nonpc", "NPC Names", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Filter entities with NPC-style names"));
        addSetting(new Setting("stand", "Armor Stand", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Filter armor stands"));
        addSetting(new Setting("dead", "Dead Check", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Filter dead entities"));
        addSetting(new Setting("soleentity", "Sole Entity", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Only target if it's the only valid entity"));
        addSetting(new Setting("uuid", "UUID Check", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Filter entities with duplicate UUIDs"));
        addSetting(new Setting("filterteammates", "Filter Teammates", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Skip teammates when targeting"));
        addSetting(new Setting("valid", "Valid", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Makes sure the entities name doesn't include invalid characters"));
    }

    private final List<Character> INVALID_CHARS = Arrays.asList(' ', '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/', ':', ';', '<', '=', '>', '?', '@', '[', '\\', ']', '^', '`', '{', '|', '}', '~');

    public boolean isTargetValid(class_1297 entity) {
        if (!isEnabled()) return true;

        if (getSetting("soleentity").asBoolean() && isSoleEntity(entity)) return true;

        if (getSetting("stand").asBoolean() && entity instanceof class_1531) return false;
        if (entity instanceof class_1308) return false;

        if (entity instanceof class_1309 living) {
            if (!entity.method_5805()) return false;
            if (getSetting("dead").asBoolean() && living.method_6032() <= 0) return false;
            if (living.method_5767() && living.method_16914()) return false;

            if (entity instanceof class_1531 stand) {
                if (stand.method_6912()) return false;
                if (stand.method_5767() && stand.method_16914()) return false;
                if (!stand.method_5640(64)) return false;
                return false;
            }

            if (entity instanceof class_1657 player) {
                // Invisible with custom name
                if (living.method_5767() && living.method_16914()) return false;

                // Filter teammates
                if (getSetting("filterteammates").asBoolean() && mc.field_1724 != null && mc.field_1724.method_5722(player)) return false;

                // UUID check
                if (getSetting("uuid").asBoolean() && !validUuid(player)) return false;

                // Tab list check
                if (getSetting("tablist").asBoolean() && !isInTabList(player)) return false;

                // Ping check
                if (getSetting("ping").asBoolean() && !hasPing(player)) return false;

                // Hitbox check
                if (getSetting("hitbox").asBoolean() && !validHitbox(player)) return false;

                // Invisible check
                if (getSetting("invisible").asBoolean() && player.method_5767()) return false;

                // Invalid character check
                if (getSetting("valid").asBoolean() && isBadName(player)) return false;

                // NPC name check
                if (getSetting("nonpc").asBoolean() && isNpcName(player)) return false;

                return true;
            }

            return true;
        }

        return false;
    }

    private boolean isSoleEntity(class_1297 target) {
        if (mc.field_1724 == null || mc.field_1687 == null) return false;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e instanceof class_1309 && e != mc.field_1724 && e != target && e.method_5805()
                && mc.field_1724.method_5739(e) <= 50) {
                return false;
            }
        }
        return true;
    }

    private boolean validUuid(class_1657 player) {
        UUID id = player.method_5667();
        return id != null && id.version() == 4;
    }

    private boolean isInTabList(class_1657 player) {
        if (mc.method_1562() == null) return true;
        class_640 entry = mc.method_1562().method_2871(player.method_5667());
        return entry != null;
    }

    private boolean hasPing(class_1657 player) {
        if (mc.method_1562() == null) return true;
        class_640 entry = mc.method_1562().method_2871(player.method_5667());
        return entry != null && entry.method_2959() > 0;
    }

    private boolean validHitbox(class_1657 player) {
        class_238 box = player.method_5829();
        double w = box.method_17939();
        double h = box.method_17940();
        return Math.abs(w - 0.6) < 0.2 && Math.abs(h - 1.8) < 0.5
            && Math.abs(box.field_1322 - player.method_23318()) < 0.01;
    }

    private boolean isNpcName(class_1657 player) {
        String name = player.method_5477().getString().toLowerCase();
        return name.contains("npc") || name.contains("bot")
            || name.startsWith("[") || name.startsWith("\u00a7")
            || name.length() < 2 || name.length() > 16;
    }

    private boolean isBadName(class_1657 player) {
        String name = player.method_5477().getString().toLowerCase();
        for (Character c : INVALID_CHARS) {
            if (name.contains(c.toString())) return true;
        }
        return false;
    }

}
