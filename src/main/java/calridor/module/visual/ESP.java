package calridor.module.visual;

import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.module.misc.AntiBot;
import calridor.module.misc.Focus;
import calridor.render.RenderContext3D;
import calridor.ui.clickgui.Theme;
import calridor.ui.hud.TargetInfo;
import calridor.util.IgnoreManager;

public class ESP extends Module {

    private static final int LOW_HEALTH_RED = 0xFFFF5050;
    private static final int LOW_HEALTH_RED_GLOW = 0xFFFF0000;

    private static class_1297 findEntity = null;
    private static long findUntil = 0;
    private static final long FIND_DURATION_MS = 10_000;

    public static void setFindTarget(class_1297 entity) {
        findEntity = entity;
        findUntil = System.currentTimeMillis() + FIND_DURATION_MS;
    }

    public static class_1297 getFindTarget() {
        if (findEntity == null) return null;
        if (!findEntity.method_5805() || System.currentTimeMillis() > findUntil) {
            findEntity = null;
            findUntil = 0;
            return null;
        }
        return findEntity;
    }

    private AntiBot antiBot;

    private AntiBot getAntiBot() {
        if (antiBot == null) {
            antiBot = (AntiBot) CalridorClient.getInstance().getModuleManager().getModule("AntiBot");
        }
        return antiBot;
    }

    public ESP() {
        super("ESP", "Renders boxes around entities through walls", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("mode", "Mode", 1.0, "Simple", "Hitbox", "Game")
                .tip("Simple=2D overlay, Hitbox=3D box, Game=glow effect"));
        addSetting(new Setting("filtermode", "Filter", 0.0, "All", "Target")
                .tip("All=all valid entities, Target=only targeted player"));
        addSetting(new Setting("skiptarget", "Skip Target", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("In All mode, skip the currently targeted player")
                .visible(() -> (int) getSetting("filtermode").value == 0));
        addSetting(new Setting("onlyignored", "Only Ignored", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Show only the players on your ignore list. Everything "
                        + "else goes, mobs included. The other filters still "
                        + "apply on top, so this narrows the ESP down rather "
                        + "than turning it into a tracker"));
        addSetting(new Setting("showignored", "Show Ignored", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Keep highlighting players on your ignore list, whatever "
                        + "the other filters say. Off by default: an ignored "
                        + "player is normally nobody's target, so there is "
                        + "nothing to draw")
                .visible(() -> !getSetting("onlyignored").asBoolean()));
        addSetting(new Setting("redlow", "Red At Low Health", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Draw anything whose TargetInfo health bar would be red "
                        + "in red, whatever the Color setting says"));
        addSetting(new Setting("color", "Color", 0.0,
                "Red", "Green", "Blue", "Yellow", "Rainbow", "White", "Black")
                .tip("ESP highlight color"));
        addSetting(new Setting("legit", "Legit", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Only render ESP if entity is visible (no wallhack)"));
        addSetting(new Setting("hitboxwidth", "Hitbox Width", 1.0, 0.1, 3.0, 1.0, Setting.Type.SLIDER)
                .tip("Width of the hitbox box in Hitbox mode")
                .visible(() -> (int) getSetting("mode").value == 1));
    }

    public int getColor() {
        int color = switch ((int) getSetting("color").value) {
            case 0 -> LOW_HEALTH_RED;
            case 1 -> 0xFF50FF50;    // Green
            case 2 -> 0xFF5050FF;    // Blue
            case 3 -> 0xFFFFFF50;    // Yellow
            case 4 -> Theme.current.accent.getRGB();
            case 5 -> 0xFFFFFFFF;    // White
            case 6 -> 0xFF000000;    // Black
            default -> LOW_HEALTH_RED;
        };
        if (DamageWarning.shouldAffect3D())
            return DamageWarning.hudColor(color);
        return color;
    }

    public int getColorForGame() {
        int color = switch ((int) getSetting("color").value) {
            case 0 -> LOW_HEALTH_RED_GLOW;
            case 1 -> 0xFF00FF00;    // Green
            case 2 -> 0xFF0000FF;    // Blue
            case 3 -> 0xFFFFFF00;    // Yellow
            case 4 -> Theme.current.accent.getRGB();
            case 5 -> 0xFFFFFFFF;    // White
            case 6 -> 0xFF222222;    // Black
            default -> LOW_HEALTH_RED_GLOW;
        };
        if (DamageWarning.shouldAffect3D())
            return DamageWarning.hudColor(color);
        return color;
    }

    public int getColorFor(class_1297 e) {
        return isLowHealthRed(e) ? LOW_HEALTH_RED : getColor();
    }

    public int getColorForGame(class_1297 e) {
        return isLowHealthRed(e) ? LOW_HEALTH_RED_GLOW : getColorForGame();
    }

    private boolean isLowHealthRed(class_1297 e) {
        return getSetting("redlow").asBoolean() && TargetInfo.isLowHealth(e);
    }

    /**
     * Whether {@code entity} is a player on the ignore list.
     */
    public static boolean isIgnored(class_1297 entity) {
        return entity instanceof class_1657 player
                && IgnoreManager.isIgnored(player);
    }

    /**
     * True when {@code entity} should be highlighted regardless of the
     * other ESP filters. The bypass only fires when the user has turned
     * "Show Ignored" on, which is off by default.
     */
    public boolean isForceHighlighted(class_1297 entity) {
        if (!getSetting("showignored").asBoolean()) return false;
        return isIgnored(entity);
    }

    public boolean shouldRenderEntity(class_1297 entity) {
        if (entity == mc.field_1724) return false;
        if (!entity.method_5805()) return false;
        if (!(entity instanceof class_1309)) return false;
        // Ignored players bypass the AntiBot and Focus filters below.
        if (isForceHighlighted(entity)) return true;

        AntiBot bot = getAntiBot();
        if (bot != null && bot.isEnabled() && !bot.isTargetValid(entity)) return false;
        if (Focus.isEntityHidden(entity)) return false;
        return true;
    }

    public boolean shouldRenderFiltered(class_1297 entity) {
        if (isForceHighlighted(entity)) return true;
        if (getSetting("onlyignored").asBoolean() && !isIgnored(entity)) return false;
        int filterMode = (int) getSetting("filtermode").value;
        boolean skipTarget = getSetting("skiptarget").asBoolean();
        class_1309 target = null;
        if (filterMode == 1 || skipTarget) {
            target = TargetInfo.getCurrentTarget();
        }
        if (filterMode == 1) {
            return entity == target;
        }
        if (filterMode == 0 && skipTarget && entity == target) {
            return false;
        }
        return true;
    }

    public boolean shouldRenderLegit(class_1297 entity) {
        if (isForceHighlighted(entity)) return true;
        return !getSetting("legit").asBoolean() || isVisible(entity);
    }

    public static boolean isVisible(class_1297 target) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return true;

        class_243 eyePos = client.field_1724.method_33571();
        class_243 targetPos = target.method_5829().method_1005();

        class_3965 raycast = client.field_1687.method_17742(
                new class_3959(
                        eyePos, targetPos,
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348,
                        client.field_1724
                )
        );
        return raycast.method_17783() == class_239.class_240.field_1333;
    }

    public boolean isSimpleMode() {
        return (int) getSetting("mode").value == 0;
    }

    @Override
    public void onTick() {
        int mode = (int) getSetting("mode").value;
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (!(entity instanceof class_1309)) continue;
            if (mode == 2) {
                class_1297 find = getFindTarget();
                boolean shouldGlow;
                if (find != null) {
                    shouldGlow = entity == find && shouldRenderEntity(entity) && shouldRenderLegit(entity);
                } else {
                    shouldGlow = shouldRenderFiltered(entity) && shouldRenderEntity(entity) && shouldRenderLegit(entity);
                }
                entity.method_5834(shouldGlow);
            } else {
                entity.method_5834(false);
            }
        }
    }

    @Override
    public void onDisable() {
        if (mc.field_1687 == null) return;
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity instanceof class_1309) {
                entity.method_5834(false);
            }
        }
    }

    @Override
    public void onRender3D(RenderContext3D ctx) {
        if ((int) getSetting("mode").value != 1) return;
        if (mc.field_1687 == null) return;
        float w = (float) getSetting("hitboxwidth").value;
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (!shouldRenderFiltered(entity)) continue;
            if (!shouldRenderEntity(entity)) continue;
            if (!shouldRenderLegit(entity)) continue;
            int col = getColorFor(entity);
            int transparent = (col & 0x00FFFFFF) | 0x4D000000;
            class_238 box = entity.method_5829();
        class_12180.method_75541(box, class_12179.method_75537(transparent, w, col));
        }
    }
}
