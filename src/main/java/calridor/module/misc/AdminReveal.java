package calridor.module.misc;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1934;
import net.minecraft.class_634;
import net.minecraft.class_640;

import calridor.module.Category;
import calridor.util.ChatUtil;

/**
 * Reveals staff by the game mode the tab list reports: each player listed in creative mode is
 * named in chat once, and again if they leave creative and come back.
 */
public class AdminReveal extends calridor.module.Module {

    private final Set<String> revealed = new HashSet<>();
    private int ticks;

    public AdminReveal() {
        super("AdminReveal", "Names players the tab list shows in creative mode", Category.MISC);
    }

    @Override
    public void onDisable() {
        revealed.clear();
    }

    @Override
    public void onTick() {
        // The tab list is scanned once a second.
        if (++ticks % 20 != 0) return;
        class_634 handler = mc.method_1562();
        if (handler == null) return;
        Set<String> creative = new HashSet<>();
        for (class_640 entry : handler.method_2880()) {
            if (entry.method_2958() != class_1934.field_9220 || entry.method_2966() == null) continue;
            String name = entry.method_2966().name();
            creative.add(name);
            if (revealed.add(name)) ChatUtil.send("\u00A7c" + name + " \u00A77is in creative mode");
        }
        revealed.retainAll(creative);
    }
}
