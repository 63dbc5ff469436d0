package calridor.module.client;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;

import calridor.cloud.CloudManager;
import calridor.game.Ball;
import calridor.game.GameEngine;
import calridor.game.GameLeaderboard;
import calridor.game.GameNet;
import calridor.game.GameParticles;
import calridor.game.GameSession;
import calridor.game.GameType;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.render.RenderContext3D;
import calridor.ui.NotificationRenderer;
import calridor.ui.clickgui.GameSelectionScreen;
import calridor.util.ChatUtil;
import calridor.util.FastMath;

/**
 * Casual particle minigames with nearby calridor users.
 *
 * {@code Games} owns input, the keep-up hitbox marker and the HUD. The game state and
 * networking live in {@link GameEngine}, {@link GameSession} and {@link GameNet}.
 */
public class Games extends calridor.module.Module {

    /** Swing ticks requested when a rule has no precise hitbox (see onTick). */
    private static final int SWING_BUFFER_TICKS = 3;
    /** Ticks after picking up or dropping a ball during which throwing is ignored. */
    private static final int THROW_LOCKOUT_TICKS = 6;
    /** Collision radius assumed when a rule does not declare its own hitbox. */
    private static final double BALL_RADIUS = 0.55;

    /**
     * Packed ARGB ring colors. The meridians use the same white as the equator but with alpha 0xCC
     * instead of full 0xFF.
     */
    private static final int RING_PRIMARY = 0xFFFFFFFF;
    private static final int RING_SECONDARY = 0xCCFFFFFF;

    /**
     * Attack-key state from the previous tick. A click counts only on its rising edge: down now,
     * up last tick.
     */
    private boolean lastAttackDown;
    /**
     * Whether a ball was held on the previous tick. Any change in this resyncs the click state and
     * restarts the throw lockout.
     */
    private boolean holdingLast;
    private int tickCounter;
    /** Throwing stays locked until this tick ({@link #tickCounter}) - see onTick. */
    private int throwLockUntil;

    public Games() {
        super("Games", "Casual particle minigames with nearby calridor users", Category.CLIENT);
        pushSettings();
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("opengames", "Open Games", 0, 0, 0, 1, Setting.Type.KEYBIND)
                .tip("Open the games menu"));
        addSetting(new Setting("radius", "Beacon Radius", 30, 8, 64, 1, Setting.Type.SLIDER)
                .tip("How close a game must be before it notifies and points at it"));
        addSetting(new Setting("trail", "Ball Trail", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Draw a particle trail behind the ball"));
        addSetting(new Setting("density", "Density", 6, 1, 16, 1, Setting.Type.SLIDER)
                .tip("Particles spawned each tick of the ball trail"));
        addSetting(new Setting("hud", "HUD", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Show the current game status on screen"));
        addSetting(new Setting("marker", "Ball Marker", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Draw a ringed 3D ball around the keep-up ball - its rings show the real hitbox"));
        addSetting(new Setting("notify", "Notify", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Announce games that start nearby"));
    }

    private boolean approved() {
        return CloudManager.cosmeticsSync();
    }

    @Override
    public void onRender3D(RenderContext3D ctx) {
        if (!getSetting("marker").asBoolean()) return;
        GameSession s = GameEngine.get().local();
        // The marker is drawn only for a local keep-up game whose ball is loose. A held ball gets
        // no marker.
        if (s == null || s.type != GameType.KEEPUP || s.holderName != null) return;
        Ball b = s.ball;
        if (b == null) return;
        if (!GameParticles.inRange(b.x, b.y, b.z)) return;
        float t = ctx.getTickDelta();
        // Interpolates between the last and current ball position by the render tick delta. For
        // example, prevX 10, x 11 and t 0.25 give 10.25. Without a valid previous position the
        // marker sits on the current one.
        double x = s.prevValid ? s.prevX + (b.x - s.prevX) * t : b.x;
        double y = s.prevValid ? s.prevY + (b.y - s.prevY) * t : b.y;
        double z = s.prevValid ? s.prevZ + (b.z - s.prevZ) * t : b.z;
        class_243 center = new class_243(x, y, z);
        // The rings show exactly where a touch counts, so what you see is what you hit.
        double radius = s.rules.hitboxRadius() > 0 ? s.rules.hitboxRadius() : BALL_RADIUS;
        // Spin advances 0.05 radians per session tick, with t filling in the fraction within a
        // frame. The rotation therefore follows game ticks, not frame rate.
        double spin = (s.tick + t) * 0.05;
        // One equator that tips and wobbles, plus meridians that rotate around it, so the
        // ball reads as a sphere rather than a flat circle facing the camera.
        class_243 tilt = new class_243(FastMath.sin(spin * 0.6) * 0.15, 1.0, FastMath.cos(spin * 0.6) * 0.15).method_1029();
        ctx.drawOutlinedCircle(center, tilt, radius, 32, RING_PRIMARY, 1.5f);
        for (int i = 0; i < 4; i++) {
            // Four meridians 45 degrees apart cover half a turn. Each circle passes through both
            // sides of the sphere, so together they span all of it.
            double theta = spin + i * (Math.PI / 4);
            class_243 meridian = new class_243(FastMath.cos(theta), 0, FastMath.sin(theta));
            ctx.drawOutlinedCircle(center, meridian, radius, 28, RING_SECONDARY, 1.5f);
        }
    }

    /**
     * Copies the settings into the shared engine. onTick calls this every tick, so slider changes
     * take effect without a separate listener.
     */
    public void pushSettings() {
        GameEngine engine = GameEngine.get();
        engine.radius = getSetting("radius").value;
        engine.particleDensity = getSetting("density").asInt();
        engine.notifyEnabled = getSetting("notify").asBoolean();
        boolean trails = getSetting("trail").asBoolean();
        // Beacons are cleared only on the on-to-off switch of the trail setting, not on every tick
        // it stays off.
        if (engine.trailsEnabled && !trails) engine.clearBeacons();
        engine.trailsEnabled = trails;
    }

    @Override
    public void onSettingKeybind(Setting s) {
        if (s == null || !"opengames".equals(s.id)) return;
        if (!approved()) {
            ChatUtil.send("\u00A7cGames requires cosmetics sync approval to be used");
            NotificationRenderer.push("Games", "Not approved", NotificationRenderer.Type.INFO);
            return;
        }
        // The menu opens only when no other screen is shown.
        if (mc.field_1755 == null) mc.method_1507(new GameSelectionScreen(null));
    }

    @Override
    public void onEnable() {
        // Ignore a click that was already held when the module switched on.
        lastAttackDown = mc.field_1690 != null && mc.field_1690.field_1886.method_1434();
        holdingLast = GameEngine.get().localHolding() != null;
        // The counter restarts at zero, so the lockout below lasts THROW_LOCKOUT_TICKS ticks from
        // enabling.
        tickCounter = 0;
        // Block throwing right after the module is enabled.
        throwLockUntil = THROW_LOCKOUT_TICKS;
        pushSettings();
        GameLeaderboard.recheckIfOutdated();
    }

    @Override
    public void onDisable() {
        lastAttackDown = false;
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        pushSettings();
        tickCounter++;

        // Tell the player when the relay is too old for multiplayer games.
        if (GameLeaderboard.takeOutdatedWarning()) {
            ChatUtil.send("\u00A7eGames: the cloud relay is out of date, so other players cannot"
                    + " see your games. \u00A77Solo play and the games menu still work; the relay"
                    + " has to be updated for multiplayer.");
            NotificationRenderer.push("Games", "Relay out of date",
                    NotificationRenderer.Type.WARNING);
        }

        GameEngine engine = GameEngine.get();
        GameSession held = engine.localHolding();
        boolean holdingNow = held != null;
        if (holdingNow != holdingLast) {
            // The held state just changed: resync the click state so an old click does not
            // count, and lock throwing for a few ticks.
            lastAttackDown = mc.field_1690.field_1886.method_1434();
            throwLockUntil = tickCounter + THROW_LOCKOUT_TICKS;
            holdingLast = holdingNow;
            // Returning here means the tick on which the held state changes never counts as a
            // press.
            return;
        }
        boolean down = mc.field_1690.field_1886.method_1434();
        boolean pressed = down && !lastAttackDown;
        lastAttackDown = down;
        if (!pressed) return;

        if (held != null) {
            // Only throw when left-click is aimed at empty air, so it never fights normal
            // block breaking or attacking an entity, outside the pickup/drop lockout, and
            // only once the attack cooldown has fully recovered.
            if (tickCounter >= throwLockUntil && aimingAtAir()
                    && mc.field_1724.method_7261(0) >= 0.999f) {
                throwHeld(held);
            }
            return;
        }

        GameSession mine = engine.local();
        // Without a held ball, a click only matters in a local game whose rules hit on click.
        if (mine == null || !mine.rules.hitOnClick()) return;
        // A precise hitbox gets a single swing tick; open play gets a short burst.
        engine.requestSwing(mine, mine.rules.hitboxRadius() > 0 ? 1 : SWING_BUFFER_TICKS);
    }

    /** True when the crosshair is over empty air rather than a block or entity. */
    private boolean aimingAtAir() {
        class_239 hit = mc.field_1765;
        // A missing hit result is treated as air.
        return hit == null || hit.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Order matters here. The rules build the thrown ball first, then the holder is cleared and
     * the thrower recorded. Only after that is the throw sent, so the message carries the new
     * ball.
     */
    private void throwHeld(GameSession session) {
        if (mc.field_1724 == null || session.ball == null) return;
        class_243 look = mc.field_1724.method_5828(1.0f);
        String me = mc.field_1724.method_5477().getString();
        session.ball = session.rules.onThrow(session, session.ball, mc.field_1724, look);
        session.holderName = null;
        session.lastHitter = me;
        // Record the throw as the latest event of this session.
        session.adoptEvent(session.epoch, session.tick, me);
        GameNet.sendThrow(session, me, session.ball);
        mc.field_1724.method_5783(class_3417.field_14873, 0.8f,
                0.95f + (mc.field_1724.method_59922().method_43057() - 0.5f) * 0.15f);
        mc.field_1724.method_75203(); // the throw animation
    }

    @Override
    public void onRender2D(class_332 ctx) {
        if (!getSetting("hud").asBoolean()) return;
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        GameSession session = GameEngine.get().local();
        if (session == null) return;
        String line = GameEngine.hudLine(session);
        if (line.isEmpty()) return;
        class_327 tr = mc.field_1772;
        int w = tr.method_1727(line);
        // The line is centered horizontally. The backdrop pads 6 px on each side and 4 px above,
        // and ends 12 px below the text top.
        int x = (ctx.method_51421() - w) / 2;
        int y = 12;
        ctx.method_25294(x - 6, y - 4, x + w + 6, y + 12, 0x99000000);
        ctx.method_25303(tr, line, x, y, 0xFFFFFFFF);
        if (session.type == GameType.KEEPUP) {
            int best = GameLeaderboard.best(GameLeaderboard.BOARD_KEEPUP, mc.field_1724.method_5477().getString());
            // A best of zero means no recorded score, so the sub-line is left out.
            if (best > 0) {
                String sub = "best " + best;
                int sw = tr.method_1727(sub);
                ctx.method_25303(tr, sub, (ctx.method_51421() - sw) / 2, y + 13, 0xFF9A9AAB);
            }
        }
    }
}
