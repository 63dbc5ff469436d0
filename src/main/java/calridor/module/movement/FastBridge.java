package calridor.module.movement;

import net.minecraft.class_1747;
import net.minecraft.class_2338;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.PlaceManager;

/**
 * While bridging (on the ground, walking backwards, holding a block), sneaks at a block's edge and
 * places the block under you, then lets go of sneak once you stand on it.
 */
public class FastBridge extends calridor.module.Module {

    private boolean sneaking;

    public FastBridge() {
        super("FastBridge", "Sneaks and places at the edge while bridging", Category.MOVEMENT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("place", "Auto Place", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Place the block under you at the edge"));
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        class_2338 below = mc.field_1724.method_24515().method_10074();
        boolean edge = mc.field_1724.method_24828() && mc.field_1690.field_1881.method_1434()
                && mc.field_1724.method_6047().method_7909() instanceof class_1747
                && mc.field_1687.method_8320(below).method_26215();
        if (edge != sneaking) {
            mc.field_1690.field_1832.method_23481(edge);
            sneaking = edge;
        }
        if (edge && getSetting("place").asBoolean()) PlaceManager.place(below, false, true);
    }

    @Override
    public void onDisable() {
        if (sneaking) mc.field_1690.field_1832.method_23481(false);
        sneaking = false;
    }
}
