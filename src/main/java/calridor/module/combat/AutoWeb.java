package calridor.module.combat;

import net.minecraft.class_12180;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3965;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.client.Targeting;
import calridor.render.RenderContext3D;
import calridor.ui.clickgui.Theme;

public class AutoWeb extends calridor.module.Module {

    private int cooldown;
    private int prevHurtTime;
    private class_2338 lastPlacePos;
    private long lastPlaceTime;
    private class_2338 pendingPlacePos;
    private int pendingAimTicks;
    private AimAssist cachedAimAssist;

    public AutoWeb() {
        super("AutoWeb", "Automatically places webs to stop knockback or trap targets", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("keybind", "Keybind", 0.0, 0.0, 0.0, 1.0, Setting.Type.KEYBIND).tip("Key to toggle AutoWeb (default: None)"));
        addSetting(new Setting("mode", "Mode", 0.0, "Self", "Target").tip("Self = web yourself on knockback, Target = web enemies"));
        addSetting(new Setting("selftrigger", "Self Trigger", 0.0, "Hit", "Velocity", "Both")
            .tip("Hit = place when you take damage, Velocity = place while flying fast")
            .visible(() -> (int) getSetting("mode").value == 0));
        addSetting(new Setting("targettrigger", "Target Trigger", 0.0, "Attack", "Hold")
            .tip("Attack = web the target you hit, Hold = web nearest target while holding right click")
            .visible(() -> (int) getSetting("mode").value == 1));
        addSetting(new Setting("ahead", "Place Ahead", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
            .tip("Place the web one block in the knockback direction")
            .visible(() -> (int) getSetting("mode").value == 0));
        addSetting(new Setting("velocity", "Velocity Threshold", 0.4, 0.2, 1.0, 0.05, Setting.Type.SLIDER)
            .tip("Horizontal speed needed to trigger the Velocity placement")
            .visible(() -> (int) getSetting("mode").value == 0 && (int) getSetting("selftrigger").value >= 1));
        addSetting(new Setting("delay", "Delay", 2.0, 1.0, 10.0, 1.0, Setting.Type.SLIDER).tip("Ticks between placements"));
        addSetting(new Setting("range", "Range", 4.5, 2.0, 6.0, 0.5, Setting.Type.SLIDER).tip("Max distance to place a web"));
        addSetting(new Setting("fov", "FOV", 360.0, 0.0, 360.0, 5.0, Setting.Type.SLIDER).tip("Only target entities within this FOV (360 = no limit)")
            .visible(() -> (int) getSetting("mode").value == 1));
        addSetting(new Setting("yoffset", "Y Offset", 0.0, -1.0, 1.0, 1.0, Setting.Type.SLIDER).tip("Web height relative to feet (negative places below)"));
        addSetting(new Setting("chance", "Chance", 100.0, 0.0, 100.0, 5.0, Setting.Type.SLIDER).tip("Chance to web a target on attack")
            .visible(() -> (int) getSetting("mode").value == 1));
        addSetting(new Setting("switch", "Auto Switch", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Automatically switch to cobwebs"));
        addSetting(new Setting("switchback", "Switch Back", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Switch back to the previous slot after placing"));
        addSetting(new Setting("swing", "Swing", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Swing the arm when placing"));
        addSetting(new Setting("rotate", "Rotate", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Silent humanized rotation via AimAssist's aim function before placing"));
        addSetting(new Setting("highlight", "Highlight", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Show the last placement spot"));
    }

    @Override
    public void onEnable() {
        cooldown = 0;
        prevHurtTime = mc.field_1724 != null ? mc.field_1724.field_6235 : 0;
        lastPlacePos = null;
        pendingPlacePos = null;
        pendingAimTicks = 0;
    }

    @Override
    public void onDisable() {
        lastPlacePos = null;
        pendingPlacePos = null;
        pendingAimTicks = 0;
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (hasScreenOpen()) return;
        boolean selfMode = (int) getSetting("mode").value == 0;
        boolean hurtDetected = false;
        if (selfMode) {
            hurtDetected = mc.field_1724.field_6235 > prevHurtTime;
            prevHurtTime = mc.field_1724.field_6235;
        }

        if (pendingPlacePos != null) {
            pendingAimTicks++;
            float remaining = getAimAssist().rotateTo(class_243.method_24953(pendingPlacePos));
            if (remaining <= 1.5f || pendingAimTicks > 15) {
                doPlace(pendingPlacePos);
                pendingPlacePos = null;
                pendingAimTicks = 0;
            }
            return;
        }

        if (cooldown > 0) {
            cooldown--;
            return;
        }

        if (selfMode) {
            handleSelf(hurtDetected);
        } else {
            handleTarget();
        }
    }

    @Override
    public void onAttack(class_1309 target) {
        if (!isEnabled() || mc.field_1724 == null || mc.field_1687 == null) return;
        if ((int) getSetting("mode").value != 1) return;
        if ((int) getSetting("targettrigger").value != 0) return;
        if (cooldown > 0) return;
        if (target == null || !target.method_5805() || target == mc.field_1724) return;
        if (!isInFov(target)) return;
        if (Math.random() * 100.0 > getSetting("chance").value) return;
        class_2338 pos = targetFeetPos(target);
        if (isValidPlace(pos)) {
            tryPlace(pos);
        }
    }

    private void handleSelf(boolean hurtDetected) {
        int trigger = (int) getSetting("selftrigger").value;
        boolean fast = !mc.field_1724.method_24828() && horizontalSpeed() > getSetting("velocity").value;

        boolean wantHit = trigger == 0 || trigger == 2;
        boolean wantVel = trigger == 1 || trigger == 2;

        if ((hurtDetected && wantHit) || (fast && wantVel)) {
            class_2338 pos = selfFeetPos();
            if (isValidPlace(pos)) {
                tryPlace(pos);
            }
        }
    }

    private void handleTarget() {
        if ((int) getSetting("targettrigger").value != 1) return;
        if (!mc.field_1690.field_1904.method_1434()) return;
        class_1309 target = findTarget();
        if (target == null) return;
        class_2338 pos = targetFeetPos(target);
        if (isValidPlace(pos)) {
            tryPlace(pos);
        }
    }

    private class_2338 selfFeetPos() {
        class_2338 pos = mc.field_1724.method_24515();
        if (getSetting("ahead").asBoolean()) {
            class_243 v = mc.field_1724.method_18798();
            int ox = v.field_1352 > 0.1 ? 1 : (v.field_1352 < -0.1 ? -1 : 0);
            int oz = v.field_1350 > 0.1 ? 1 : (v.field_1350 < -0.1 ? -1 : 0);
            pos = pos.method_10069(ox, 0, oz);
        }
        return pos.method_10069(0, (int) getSetting("yoffset").value, 0);
    }

    private class_2338 targetFeetPos(class_1309 target) {
        return new class_2338(
            (int) Math.floor(target.method_23317()),
            (int) Math.floor(target.method_23318()),
            (int) Math.floor(target.method_23321())
        ).method_10069(0, (int) getSetting("yoffset").value, 0);
    }

    private class_1309 findTarget() {
        return Targeting.get().getTarget(getSetting("range").value);
    }

    private boolean isInFov(class_1309 entity) {
        double fov = getSetting("fov").value;
        if (fov >= 360) return true;
        class_243 look = mc.field_1724.method_5828(1.0f);
        class_243 to = entity.method_33571().method_1020(mc.field_1724.method_33571()).method_1029();
        double dot = class_3532.method_15350(look.method_1026(to), -1.0, 1.0);
        return Math.toDegrees(Math.acos(dot)) <= fov / 2.0;
    }

    private boolean isValidPlace(class_2338 pos) {
        if (mc.field_1687 == null) return false;
        if (!mc.field_1687.method_8320(pos).method_45474()) return false;
        class_2338 floor = pos.method_10074();
        class_2680 floorState = mc.field_1687.method_8320(floor);
        if (floorState.method_26215() || floorState.method_45474()) return false;
        double range = getSetting("range").value;
        return mc.field_1724.method_24515().method_10262(pos) <= range * range;
    }

    private boolean tryPlace(class_2338 pos) {
        if (getSetting("rotate").asBoolean()) {
            pendingPlacePos = pos;
            pendingAimTicks = 0;
            return true;
        }
        return doPlace(pos);
    }

    private boolean doPlace(class_2338 pos) {
        if (!getSetting("switch").asBoolean() && mc.field_1724.method_6047().method_7909() != class_1802.field_8786) return false;
        int slot = findWebSlot();
        if (slot == -1) return false;

        int prev = mc.field_1724.method_31548().method_67532();
        boolean switched = false;
        if (prev != slot) {
            mc.field_1724.method_31548().method_61496(slot);
            switched = true;
        }

        class_2338 floor = pos.method_10074();
        class_243 hitPos = new class_243(floor.method_10263() + 0.5, floor.method_10264() + 1.0, floor.method_10260() + 0.5);
        class_3965 hit = new class_3965(hitPos, class_2350.field_11036, floor, false);
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);

        if (getSetting("swing").asBoolean()) {
            mc.field_1724.method_6104(class_1268.field_5808);
        }

        if (switched && getSetting("switchback").asBoolean()) {
            mc.field_1724.method_31548().method_61496(prev);
        }

        lastPlacePos = pos;
        lastPlaceTime = System.currentTimeMillis();
        cooldown = (int) getSetting("delay").value;
        return true;
    }

    private AimAssist getAimAssist() {
        if (cachedAimAssist == null || cachedAimAssist != CalridorClient.getInstance().getModuleManager().getModule("AimAssist")) {
            cachedAimAssist = (AimAssist) CalridorClient.getInstance().getModuleManager().getModule("AimAssist");
        }
        return cachedAimAssist;
    }

    private int findWebSlot() {
        for (int i = 0; i < 9; i++) {
            if (mc.field_1724.method_31548().method_5438(i).method_7909() == class_1802.field_8786) {
                return i;
            }
        }
        return -1;
    }

    private double horizontalSpeed() {
        class_243 v = mc.field_1724.method_18798();
        return Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
    }

    @Override
    public void onRender3D(RenderContext3D ctx) {
        if (!getSetting("highlight").asBoolean() || lastPlacePos == null) return;
        if (System.currentTimeMillis() - lastPlaceTime > 500) return;
        class_238 box = new class_238(
            lastPlacePos.method_10263(), lastPlacePos.method_10264(), lastPlacePos.method_10260(),
            lastPlacePos.method_10263() + 1, lastPlacePos.method_10264() + 1, lastPlacePos.method_10260() + 1
        );
        class_12180.method_75541(box, Theme.accentBox(0.4f));
    }
}
