package net.minecraft;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.joml.Matrix4f;

import com.mojang.authlib.GameProfile;

import calridor.mixin.MinecraftClientAccessor;

/**
 * Stand-in of the host (Minecraft's MinecraftClient, intermediary class_310): data holder, no game logic.
 * The one client is made with {@link #class_310(File, String)}; {@link #join(class_638, class_746)}
 * puts a world and its player in it. {@link #method_1574()} (tick) and {@link #method_1523(boolean)}
 * (render) are what the game runs each tick and frame.
 */
public class class_310 implements Executor, MinecraftClientAccessor {
    private static class_310 instance;

    /** player */
    public class_746 field_1724;
    /** world */
    public class_638 field_1687;
    /** options */
    public final class_315 field_1690 = new class_315();
    /** targetedEntity */
    public class_1297 field_1692;
    /** runDirectory: the game folder */
    public final File field_1697;
    /** inGameHud */
    public class_329 field_1705;
    /** mouse */
    public final class_312 field_1729;
    /** keyboard */
    public final class_309 field_1774;
    /** currentScreen */
    public class_437 field_1755;
    /** interactionManager */
    public class_636 field_1761 = new class_636();
    /** crosshairTarget: null until the example (or a module) sets one */
    public class_239 field_1765;
    /** worldRenderer */
    public class_761 field_1769 = new class_761();
    /** attackCooldown */
    public int field_1771;
    /** textRenderer */
    public class_327 field_1772 = new class_327();
    /** gameRenderer */
    public class_757 field_1773 = new class_757();

    public final class_1041 window = new class_1041(854, 480, 2);
    public final class_9779 renderTickCounter = new class_9779();
    public final class_1060 textureManager = new class_1060();
    public final class_3300 resourceManager = new class_3300();
    public final class_1144 soundManager = new class_1144();
    public final class_1142 musicTracker = new class_1142();
    public final class_898 entityRenderDispatcher = new class_898();
    public final class_1071 skinProvider = new class_1071();
    public final class_320 session;
    public final GameProfile profile;
    public class_642 currentServerEntry;
    public int currentFps = 60;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    /** Makes the one client: the game folder and the player's name. */
    public class_310(File runDirectory, String playerName) {
        instance = this;
        this.field_1697 = runDirectory;
        this.session = new class_320(playerName);
        this.profile = new GameProfile(class_1657.offlineUuid(playerName), playerName);
        this.field_1729 = new class_312(this);
        this.field_1774 = new class_309(this);
        this.field_1705 = new class_329(this);
    }

    /** getInstance */
    public static class_310 method_1551() { return instance; }

    /**
     * Stand-in entry: joins the world with the player (sets field_1687 / field_1724, gives the player
     * a network handler and keyboard input if it has none, lists it in the world).
     */
    public void join(class_638 world, class_746 player) {
        field_1687 = world;
        field_1724 = player;
        if (player.field_3944 == null) player.field_3944 = new class_634();
        if (player.field_3913 == null) player.field_3913 = new class_743(field_1690);
        if (!world.entities.contains(player)) world.entities.add(player);
    }

    /** tick: runs the queued tasks, the input events (no screen open), the input and the entities of the world. */
    public void method_1574() {
        if (standin.Hooks.head(this, "tick")) return;
        runTasks();
        if (field_1771 > 0) field_1771--;
        if (field_1755 == null) method_1508();
        if (field_1687 != null) {
            field_1687.time++;
            if (field_1724 != null && field_1724.field_3913 != null) field_1724.field_3913.method_225();
            if (field_1724 != null && !field_1687.entities.contains(field_1724)) field_1724.method_5773();
            for (class_1297 e : new ArrayList<>(field_1687.entities)) if (!e.method_31481()) e.method_5773();
        }
        standin.Hooks.tail(this, "tick");
    }

    /** handleInputEvents */
    public void method_1508() {
        // Does nothing between the hooks; the real method turns key-binding presses into attacks,
        // item use and hotbar changes.
        if (standin.Hooks.head(this, "handleInputEvents")) return;
        standin.Hooks.tail(this, "handleInputEvents");
    }

    /** render(tick): the mouse, the world, the HUD (in a world) and the open screen. */
    public void method_1523(boolean tick) {
        if (standin.Hooks.head(this, "render", tick)) return;
        runTasks();
        field_1729.method_1606();
        float delta = renderTickCounter.method_60637(false);
        int w = window.method_4486(), h = window.method_4502();
        class_332 context = new class_332(w, h);
        if (field_1687 != null && field_1724 != null) {
            field_1773.method_3198(new class_4587(), delta);
            field_1769.method_22710(renderTickCounter, true, field_1773.method_19418(), new Matrix4f(), new Matrix4f());
            if (field_1705 != null) field_1705.method_1753(context, renderTickCounter);
        }
        if (field_1755 != null) field_1755.method_25394(context, (int) field_1729.x, (int) field_1729.y, delta);
        standin.Hooks.tail(this, "render", tick);
    }

    /** doAttack: attacks what the crosshair targets, then swings the main hand. */
    public boolean method_1536() {
        // A miss or a null target leaves field_1771 unchanged, where the real doAttack sets a
        // 10-tick cooldown on a miss when attack speed is limited.
        if (field_1771 > 0 || field_1724 == null || field_1765 == null) return false;
        boolean hit = false;
        if (field_1765 instanceof class_3966 e) {
            field_1761.method_2918(field_1724, e.method_17782());
            hit = true;
        } else if (field_1765 instanceof class_3965 b && field_1765.method_17783() == class_239.class_240.field_1332) {
            hit = field_1761.method_2910(b.method_17777(), b.method_17780());
        }
        field_1724.method_6104(class_1268.field_5808);
        return hit;
    }

    @Override
    public boolean invokeDoAttack() { return method_1536(); }

    /** doItemPick */
    public void method_1511() {
        // Does nothing between the hooks; the real doItemPick puts the targeted block or entity
        // into the hotbar as an item.
        if (standin.Hooks.head(this, "doItemPick")) return;
        standin.Hooks.tail(this, "doItemPick");
    }

    /** reloadResources */
    public CompletableFuture<Void> method_1521() {
        var cir = standin.Hooks.<CompletableFuture<Void>>headReturnable(this, "reloadResources");
        if (cir.isCancelled()) return cir.getReturnValue();
        // Completes at once after a log line, while the real reload runs asynchronously over the
        // resource packs.
        standin.Record.log("reload", "resources");
        return standin.Hooks.returnValue(this, "reloadResources", CompletableFuture.completedFuture(null));
    }

    /** getWindowTitle */
    public String method_24287() {
        var cir = standin.Hooks.<String>headReturnable(this, "getWindowTitle");
        if (cir.isCancelled()) return cir.getReturnValue();
        // Always "Minecraft" unless a hook changes it; the real title adds the game version and
        // the singleplayer or multiplayer state.
        return standin.Hooks.returnValue(this, "getWindowTitle", "Minecraft");
    }

    /** updateWindowTitle */
    public void method_24288() { window.method_24286(method_24287()); }

    /** setScreen: the new screen is initialised with the window's scaled size. */
    public void method_1507(class_437 screen) {
        // The old screen gets no removed() call, and null stays null. The real setScreen calls
        // removed() on the old screen and opens the title screen when null is set with no world.
        field_1755 = screen;
        standin.Record.log("screen", screen == null ? "null" : screen.getClass().getSimpleName());
        if (screen != null) screen.method_25423(window.method_4486(), window.method_4502());
    }

    /** disconnect(reason): leaves the world. */
    public void method_73360(class_2561 reason) {
        standin.Record.log("disconnect", reason == null ? "" : reason.getString());
        field_1687 = null;
        field_1724 = null;
    }

    /** getNetworkHandler: the player's, null without a player */
    public class_634 method_1562() { return field_1724 == null ? null : field_1724.field_3944; }

    /** getWindow */
    public class_1041 method_22683() { return window; }

    /** getRenderTickCounter */
    public class_9779 method_61966() { return renderTickCounter; }

    /** getTextureManager */
    public class_1060 method_1531() { return textureManager; }

    /** getResourceManager */
    public class_3300 method_1478() { return resourceManager; }

    /** getSoundManager */
    public class_1144 method_1483() { return soundManager; }

    /** getMusicTracker */
    public class_1142 method_1538() { return musicTracker; }

    /** getSession */
    public class_320 method_1548() { return session; }

    /** getGameProfile */
    public GameProfile method_53462() { return profile; }

    /** getCurrentServerEntry */
    public class_642 method_1558() { return currentServerEntry; }

    /** getEntityRenderDispatcher */
    public class_898 method_1561() { return entityRenderDispatcher; }

    /** getSkinProvider */
    public class_1071 method_1582() { return skinProvider; }

    /** getCurrentFps */
    public int method_47599() { return currentFps; }

    /** isOnThread */
    public boolean method_18854() { return Thread.currentThread() == thread; }

    /** On the client thread the task runs at once, otherwise at the next tick or frame. */
    @Override
    public void execute(Runnable task) {
        if (method_18854()) {
            task.run();
            return;
        }
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    private void runTasks() {
        while (true) {
            Runnable r;
            synchronized (tasks) {
                r = tasks.poll();
            }
            if (r == null) return;
            r.run();
        }
    }
}
