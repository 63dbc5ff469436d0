package calridor.module.movement;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.NoSlowPacer;

/**
 * No slowdown while using items, and a paced bypass of cobweb slowdown: each tick spent in a web
 * advances {@link NoSlowPacer}, and the entity mixin applies whatever bypass it hands out.
 */
public class NoSlow extends calridor.module.Module {

    private static NoSlow instance;

    private final NoSlowPacer pacer = new NoSlowPacer();
    private boolean webThisTick;

    public NoSlow() {
        super("NoSlow", "Removes slowdown from using items and cobwebs", Category.MOVEMENT);
        instance = this;
    }

    public static NoSlow getInstance() { return instance; }

    @Override
    protected void initSettings() {
        addSetting(new Setting("grim", "Item Use", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("No slowdown while eating, drinking, blocking or drawing a bow"));
        addSetting(new Setting("mode", "Web Mode", 0, "Full", "Paced", "Budget")
                .tip("Full: every web tick\nPaced: every other web tick\nBudget: paced, spending credits that recharge"));
        addSetting(new Setting("burst", "Burst", NoSlowPacer.DEFAULT_BURST, 1.0, 20.0, 1.0, Setting.Type.SLIDER)
                .tip("Credits the budget holds")
                .visible(() -> getSetting("mode").asInt() == 2));
        addSetting(new Setting("recharge", "Recharge", NoSlowPacer.DEFAULT_RECHARGE, 1.0, 100.0, 1.0, Setting.Type.SLIDER)
                .tip("Clean ticks to win back one credit")
                .visible(() -> getSetting("mode").asInt() == 2));
        addSetting(new Setting("strength", "Strength", 1.0, 0.0, 1.0, 0.05, Setting.Type.SLIDER)
                .tip("How much of the web slowdown is removed"));
        addSetting(new Setting("render", "Render", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Show the web credits as a bar under the HUD title")
                .visible(() -> getSetting("mode").asInt() != 0));
    }

    public boolean isGrimActive() {
        return isEnabled() && getSetting("grim").asBoolean();
    }

    /** A web slowed us this tick; counted once per tick. */
    public void noteWebSlow() {
        if (webThisTick) return;
        webThisTick = true;
        advance(true);
    }

    /** Bypass strength for this web slowdown (0..1, ≤0 = none). */
    public float consumeWebBypass() {
        return pacer.consume();
    }

    public float getNoSlowBarProgress() {
        return pacer.creditFraction();
    }

    @Override
    public void onTick() {
        if (!webThisTick) advance(false);
        webThisTick = false;
    }

    @Override
    public void onEnable() {
        webThisTick = false;
        pacer.reset();
    }

    private void advance(boolean inWeb) {
        pacer.configure(NoSlowPacer.Mode.values()[getSetting("mode").asInt()], getSetting("burst").asInt(),
                getSetting("recharge").asInt(), getSetting("strength").asFloat());
        pacer.advance(inWeb);
    }
}
