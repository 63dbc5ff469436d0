package calridor.module.misc;

import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1735;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.util.MovementBlocker;

public class ChestStealer extends Module {

    private int tickCounter;
    private int closeTimer;
    private boolean tookAny;

    public ChestStealer() {
        super("ChestStealer", "Automatically loots chests", Category.MISC);
        setWorksInGui(true);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("initdelay", "Initial Delay", 4, 0, 20, 1, Setting.Type.SLIDER)
                .tip("Ticks to wait before looting starts"));
        addSetting(new Setting("takedelay", "Take Delay", 2, 0, 10, 1, Setting.Type.SLIDER)
                .tip("Ticks between each item take"));
        addSetting(new Setting("closedelay", "Close Delay", 5, 0, 20, 1, Setting.Type.SLIDER)
                .tip("Ticks after chest emptied to close it"));
        addSetting(new Setting("autoopen", "Auto Close", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Automatically close the chest when empty"));
        addSetting(new Setting("block", "Block Movement", 0, "Off", "Packets", "Inputs")
                .tip("Block movement while looting: Packets = cancel movement packets, Inputs = block WASD input"));
    }

    @Override
    public void onEnable() {
        MovementBlocker.register("ChestStealer", (int) getSetting("block").value);
    }

    @Override
    public void onDisable() {
        MovementBlocker.unregister("ChestStealer");
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1761 == null)
            return;

        if (!(mc.field_1724.field_7512 instanceof class_1707 chest)) {
            tickCounter = 0;
            closeTimer = 0;
            tookAny = false;
            return;
        }

        int initDelay = (int) getSetting("initdelay").value;
        if (tickCounter < initDelay) {
            tickCounter++;
            return;
        }

        int chestSlots = chest.method_17388() * 9;
        int takeDelay = (int) getSetting("takedelay").value;
        boolean empty = true;

        for (int i = 0; i < chestSlots; i++) {
            class_1735 slot = chest.method_7611(i);
            if (!slot.method_7681())
                continue;
            empty = false;

            if (tickCounter % (takeDelay + 1) == 0) {
                // shift-click the first filled chest slot into the player inventory
                mc.field_1761.method_2906(chest.field_7763, i, 0, class_1713.field_7794, mc.field_1724);
                tookAny = true;
            }
            break;
        }

        tickCounter++;

        if (empty && tookAny && getSetting("autoopen").asBoolean()) {
            int closeDelay = (int) getSetting("closedelay").value;
            if (closeTimer >= closeDelay) {
                mc.field_1724.method_7346();
                tickCounter = 0;
                closeTimer = 0;
                tookAny = false;
            } else {
                closeTimer++;
            }
        }
    }
}
