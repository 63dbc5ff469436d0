package calridor.module.misc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.ui.NotificationRenderer;

public class Focus extends Module {
    private static Focus instance;
    private final Set<Integer> threatIds = new HashSet();
    private final Set<Integer> hiddenIds = new HashSet();
    private final Map<Integer, Integer> hideTimers = new HashMap();
    private int lastAttackTargetId = -1;
    private int combatTicks;
    private boolean notified;

    public Focus() {
        super("Focus", "During combat, hides irrelevant players to improve FPS", Category.MISC);
        instance = this;
    }

    public static boolean isEntityHidden(class_1297 entity) {
        if (instance != null && instance.isEnabled()) {
            return instance.hiddenIds.contains(entity.method_5628());
        } else {
            return false;
        }
    }

    public static float getCombatProgress() {
        if (instance != null && instance.isEnabled()) {
            if (instance.mc.field_1724 == null) {
                return 0.0F;
            }
            int timeout = (int)instance.getSetting("combattimeout").value;
            return timeout <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, 1.0F - (float)instance.combatTicks / (float)timeout));
        } else {
            return 0.0F;
        }
    }

    protected void initSettings() {
        this.addSetting((new Setting("hideifnotattacked", "Hide If Not Attacked", 1.0, 0, 1, 1, Setting.Type.BOOLEAN)).tip("In combat, hide players you haven't attacked"));
        this.addSetting((new Setting("hideifnotattacking", "Hide If Not Attacking You", 1.0, 0, 1, 1, Setting.Type.BOOLEAN)).tip("In combat, hide players that haven't attacked you"));
        this.addSetting((new Setting("hidedistance", "Hide Distance", 1.0, 0, 1, 1, Setting.Type.BOOLEAN)).tip("In combat, hide players beyond distance"));
        this.addSetting((new Setting("dist", "Threat Distance", 16, 4, 48, 2, Setting.Type.SLIDER)).tip("Players within this range are always visible").visible(() -> this.getSetting("hidedistance").asBoolean()));
        this.addSetting((new Setting("combattimeout", "Combat Timeout", 100, 20, 300, 10, Setting.Type.SLIDER)).tip("Ticks after last combat action to exit combat mode"));
        this.addSetting((new Setting("gracep", "Grace Period", 20, 0, 100, 5, Setting.Type.SLIDER)).tip("Per-player grace ticks before hiding. Prevents flickering"));
    }

    public void onEnable() {
        this.threatIds.clear();
        this.hiddenIds.clear();
        this.hideTimers.clear();
        this.lastAttackTargetId = -1;
        this.combatTicks = 0;
        this.notified = false;
    }

    public void onAttack(class_1309 target) {
        this.combatTicks = 0;
        if (target instanceof class_1657) {
            class_1657 p = (class_1657)target;
            this.lastAttackTargetId = p.method_5628();
            this.threatIds.add(p.method_5628());
            this.hideTimers.remove(p.method_5628());
        }

    }

    public void onHurt() {
        this.combatTicks = 0;
        if (this.mc.field_1724 != null) {
            class_1282 src = this.mc.field_1724.method_6081();
            if (src != null) {
                Object attacker = src.method_5529();
                if (attacker instanceof class_1657) {
                    class_1657 p = (class_1657)attacker;
                    this.threatIds.add(p.method_5628());
                    this.hideTimers.remove(p.method_5628());
                }
            }

        }
    }

    private boolean hasActiveSettings() {
        return this.getSetting("hideifnotattacked").asBoolean() || this.getSetting("hideifnotattacking").asBoolean() || this.getSetting("hidedistance").asBoolean();
    }

    public void onTick() {
        if (this.mc.field_1724 != null && this.mc.field_1687 != null) {
            this.hiddenIds.clear();
            if (!this.hasActiveSettings()) {
            } else {
                int grace = (int)this.getSetting("gracep").value;
                double range = this.getSetting("dist").value;
                if (this.mc.field_1724.field_6012 % 20 == 0) {
                    int timeout = (int)this.getSetting("combattimeout").value;
                    this.threatIds.removeIf((id) -> {
                        class_1297 ent = this.mc.field_1687.method_8469(id);
                        return ent == null || !ent.method_5805() || this.mc.field_1724.method_5858(ent) > (double)timeout * (double)timeout * 0.25;
                    });
                }

                this.hideTimers.values().removeIf((v) -> v > 300);
                int timeout = (int)this.getSetting("combattimeout").value;
                boolean inCombat = this.mc.field_1724.field_6235 > 0;
                if (inCombat) {
                    this.combatTicks = 0;
                } else {
                    ++this.combatTicks;
                }
                if (this.combatTicks >= timeout) {
                    return;
                }

                boolean hideDist = this.getSetting("hidedistance").asBoolean();
                class_1297 currentTarget = this.mc.field_1724.method_6052();

                for(class_1297 e : this.mc.field_1687.method_18112()) {
                    if (e instanceof class_1657 && e != this.mc.field_1724) {
                        int id = e.method_5628();
                        double distSq = this.mc.field_1724.method_5858(e);
                        boolean isThreat = e == currentTarget || id == this.lastAttackTargetId || this.threatIds.contains(id);
                        boolean inRange = hideDist && distSq <= (range + 0.5) * (range + 0.5);
                        if (!isThreat && !inRange) {
                            int t = this.hideTimers.getOrDefault(id, 0) + 1;
                            this.hideTimers.put(id, t);
                            if (t >= grace) {
                                this.hiddenIds.add(id);
                            }
                        }
                    }
                }

                this.hideTimers.keySet().removeIf((eid) -> this.mc.field_1687.method_8469(eid) == null);
                if (!this.notified && !this.hiddenIds.isEmpty()) {
                    NotificationRenderer.push("Focus", "Hiding " + this.hiddenIds.size() + " players", NotificationRenderer.Type.INFO);
                    this.notified = true;
                }

            }
        }
    }
}
