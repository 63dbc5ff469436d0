package calridor.util;

import net.minecraft.class_1268;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;

public class PlaceManager {

    private static final class_310 mc = class_310.method_1551();

    public static boolean place(class_2338 pos, class_2350 side, class_243 hitPos, boolean swing) {
        if (mc.field_1724 == null || mc.field_1761 == null || mc.field_1687 == null) {
            return false;
        }

        class_3965 hit = new class_3965(hitPos, side, pos, false);
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);

        if (swing) {
            mc.field_1724.method_6104(class_1268.field_5808);
        }

        return true;
    }

    public static boolean place(class_2338 pos, boolean rotate, boolean swing) {
        if (mc.field_1724 == null) {
            return false;
        }

        class_243 targetCenter = class_243.method_24953(pos);

        class_2350 side = getPlaceSide(pos);
        if (side == null) {
            return false;
        }

        class_243 hitPos = targetCenter.method_1031(
                side.method_10148() * 0.5,
                side.method_10164() * 0.5,
                side.method_10165() * 0.5
        );

        if (rotate) {
            float[] rots = RotationManager.getRotations(hitPos);
            mc.field_1724.method_36456(rots[0]);
            mc.field_1724.method_36457(rots[1]);
        }

        return place(pos, side, hitPos, swing);
    }

    public static boolean place(class_2338 pos, boolean swing) {
        return place(pos, false, swing);
    }

    public static boolean place(class_2338 pos) {
        return place(pos, false, true);
    }

    public static class_2350 getPlaceSide(class_2338 pos) {
        if (mc.field_1687 == null) {
            return null;
        }

        for (class_2350 d : class_2350.values()) {
            if (!mc.field_1687.method_8320(pos.method_10093(d)).method_45474()) {
                return d.method_10153();
            }
        }

        return class_2350.field_11036;
    }

    public static int findBlockInHotbar() {
        for (int i = 0; i < 9; i++) {
            class_1799 stack = mc.field_1724.method_31548().method_5438(i);
            if (stack.method_7909() instanceof class_1747) {
                return i;
            }
        }

        return -1;
    }

    public static boolean hasBlockInHotbar() {
        return findBlockInHotbar() != -1;
    }

    public static void switchToSlot(int slot) {
        if (slot < 0 || slot >= 9) {
            return;
        }

        mc.field_1724.method_31548().method_61496(slot);
    }

    public static int getBlockCount() {
        int count = 0;
        for (int i = 0; i < 36; i++) {
            class_1799 stack = mc.field_1724.method_31548().method_5438(i);
            if (stack.method_7909() instanceof class_1747) {
                count += stack.method_7947();
            }
        }

        return count;
    }
}
