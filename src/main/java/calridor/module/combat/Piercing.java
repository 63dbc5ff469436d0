package calridor.module.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3966;

import calridor.module.Category;
import calridor.module.Setting;

public class Piercing extends calridor.module.Module {
    private class_239 originalHit;

    public Piercing() {
        super("Piercing", "Hit entities behind other entities", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("sort", "Sort By", 0, "HurtTime", "Health", "Distance").tip("Target sorting method"));
        addSetting(new Setting("range", "Range", 6, 1, 12, 0.5, Setting.Type.SLIDER).tip("Max raycast range"));
        addSetting(new Setting("throughblocks", "Through Blocks", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Allow hitting through walls"));
    }

    public void preHandleInput() {
        if (!isEnabled() || mc.field_1724 == null || mc.field_1687 == null) return;

        originalHit = mc.field_1765;

        boolean attackDown = mc.field_1690.field_1886.method_1434();

        if (!attackDown) return;

        class_1309 target = findPiercingTarget();
        if (target != null) {
            class_243 hitPos = target.method_5829().method_1005();
            class_3966 ehr = new class_3966(target, hitPos);
            mc.field_1765 = ehr;
            mc.field_1692 = target;
        }
    }

    public void postHandleInput() {
        if (!isEnabled() || originalHit == null) return;

        if (!mc.field_1690.field_1886.method_1434() && originalHit.method_17783() == class_239.class_240.field_1332) {
            mc.field_1765 = originalHit;
            mc.field_1692 = null;
        }
    }

    public class_1309 findPiercingTarget() {
        if (mc.field_1724 == null || mc.field_1687 == null) return null;

        class_243 eye = mc.field_1724.method_5836(1.0f);
        class_243 rot = mc.field_1724.method_5828(1.0f);
        double range = getSetting("range").value;
        class_243 end = eye.method_1019(rot.method_1021(range));

        boolean throughBlocks = getSetting("throughblocks").asBoolean();
        // Without through-blocks, stop the ray at the block under the crosshair
        if (!throughBlocks && mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            end = mc.field_1765.method_17784();
        }

        class_238 searchBox = mc.field_1724.method_5829()
                .method_18804(rot.method_1021(range))
                .method_1014(1.0);

        List<TargetHit> targets = new ArrayList<>();

        for (class_1297 entity : mc.field_1687.method_8390(class_1297.class, searchBox,
                e -> e != mc.field_1724 && e.method_5805() && e instanceof class_1309)) {

            class_1309 le = (class_1309) entity;
            class_238 box = le.method_5829().method_1014(0.1);
            Optional<class_243> hit = box.method_992(eye, end);

            if (hit.isEmpty()) continue;

            double dist = eye.method_1022(hit.get());
            if (dist > range) continue;

            targets.add(new TargetHit(le, hit.get(), dist));
        }

        if (targets.isEmpty()) return null;

        int sort = (int) getSetting("sort").value;
        switch (sort) {
            case 0: // HurtTime
                targets.sort(Comparator.comparingInt(a -> a.entity.field_6235));
                break;
            case 1: // Health
                targets.sort(Comparator.comparingDouble(a -> a.entity.method_6032()));
                break;
            default: // Distance
                targets.sort(Comparator.comparingDouble(a -> a.distance));
                break;
        }

        return targets.get(0).entity;
    }

    private record TargetHit(class_1309 entity, class_243 hitPos, double distance) {
    }
}
