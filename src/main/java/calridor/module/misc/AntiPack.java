package calridor.module.misc;

import net.minecraft.class_2596;
import net.minecraft.class_2720;

import calridor.module.Category;

public class AntiPack extends calridor.module.Module {
    public AntiPack() {
        super("AntiPack", "Blocks forced resource packs from servers", Category.MISC);
    }

    @Override
    public boolean onPacketReceive(class_2596<?> packet) {
        if (packet instanceof class_2720) {
            return true;
        }
        return false;
    }
}
