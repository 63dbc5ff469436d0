package calridor.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_310;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.module.client.Targeting;
import calridor.module.misc.AntiBot;
import calridor.module.misc.Focus;

public final class TargetManager {
    private static final class_310 mc = class_310.method_1551();

    private TargetManager() {
    }

    /** Valid enemies within {@code range}, nearest first. */
    public static List<class_1309> getAll(double range) {
        return getAll(range, TargetManager::isValid);
    }

    /** Living entities other than us within {@code range} that pass {@code filter}, nearest first. */
    public static List<class_1309> getAll(double range, Predicate<class_1309> filter) {
        List<class_1309> out = new ArrayList<>();
        if (mc.field_1724 == null || mc.field_1687 == null) return out;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof class_1309 le) || le == mc.field_1724 || !le.method_5805()) continue;
            if (mc.field_1724.method_5739(le) > range || !filter.test(le)) continue;
            out.add(le);
        }
        out.sort(Comparator.comparingDouble(l -> mc.field_1724.method_5739(l)));
        return out;
    }

    /** The nearest living entity within {@code range} that passes {@code filter}, or null. */
    public static class_1309 getClosest(double range, Predicate<class_1309> filter) {
        List<class_1309> all = getAll(range, filter);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The enemy filters Targeting applies: ignore list, team, AntiBot while enabled, Focus. */
    public static boolean isValid(class_1309 e) {
        if (e instanceof class_1657 p) {
            if (IgnoreManager.isIgnored(p)) return false;
            Targeting t = Targeting.get();
            boolean ignoreTeam = t == null || t.getSetting("ignoreteam").asBoolean();
            if (ignoreTeam && mc.field_1724 != null && mc.field_1724.method_5722(p)) return false;
        }
        CalridorClient client = CalridorClient.getInstance();
        Module ab = client == null || client.getModuleManager() == null
                ? null : client.getModuleManager().getModule("AntiBot");
        if (ab instanceof AntiBot bot && bot.isEnabled() && !bot.isTargetValid(e)) return false;
        return !Focus.isEntityHidden(e);
    }
}
