/*
 * Routes cloud chat into local chat and plays small reactions to incoming events. Outgoing text
 * goes through ServerBridge and is echoed by addMessage under the name "You", which keeps it from
 * pinging. Incoming messages, private tells, kisses and meows each print a tagged chat line, and
 * kisses and meows add particles or a sound. The channel and hidden flag are static, so all
 * callers share one value.
 */
package calridor.module.client;

import java.util.Random;

import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3417;

import calridor.module.Category;
import calridor.module.misc.MentionPing;
import calridor.util.ChatUtil;

public class IRC extends calridor.module.Module {
    /**
     * Volatile, so a write on one thread is seen by readers on others; it is only set and read
     * through setHidden and isHidden.
     */
    private static volatile boolean hidden = false;
    /** Channel the plain chat box talks on. */
    private static volatile String channel = "main";
    private static final Random RNG = new Random();

    public IRC() {
        super("IRC", "Chat with other calridor users over the cloud", Category.CLIENT);
    }

    public static String getChannel() { return channel; }
    /**
     * Null, empty or blank names are ignored and the current channel stays; others are trimmed, so
     * "  dev " becomes "dev".
     */
    public static void setChannel(String c) {
        if (c != null && !c.trim().isEmpty()) channel = c.trim();
    }

    @Override
    public void onDisable() {
        // Turning the module off drops back to the default channel.
        channel = "main";
    }

    public static void addMessage(String from, String channel, String text) {
        // The channel tag is left out for null, empty or "main", and the sender part for null or
        // empty; from "x", channel "dev" and text "hi" give "[dev] x: hi".
        String line = (channel != null && !channel.isEmpty() && !channel.equals("main") ? "[" + channel + "] " : "")
                + (from != null && !from.isEmpty() ? from + ": " : "") + text;
        // Ping for messages from others; your own send must not ping back.
        if (from != null && !from.isEmpty() && !from.equals("You"))
            MentionPing.playIrc();
        // Any failure while printing is swallowed, so a message arriving when chat is unavailable
        // cannot throw into the caller.
        try { ChatUtil.send("\u00A77[\u00A7bIRC\u00A77] \u00A7f" + line); } catch (Throwable ignored) {}
    }

    public static void send(String channel, String text) {
        if (text == null || text.isEmpty()) return;
        // The line is echoed even when sending fails, marked as not connected, so the user still
        // sees what they typed.
        boolean ok = ServerBridge.sendIrc(channel, text);
        addMessage("You", channel, text + (ok ? "" : " \u00A77(not connected)"));
    }

    /** Chat-box path: goes to the current channel. */
    public static void send(String text) { send(channel, text); }

    public static void onTell(String from, String text) {
        MentionPing.playIrc();
        try { ChatUtil.send("\u00A77[\u00A7bIRC\u00A77] \u00A77[priv] \u00A7f" + from + ": " + text); } catch (Throwable ignored) {}
    }

    public static void onKiss(String from) {
        try { ChatUtil.send("\u00A77[\u00A7bIRC\u00A77] \u00A7dYou have been kissed by \u00A7f" + from); } catch (Throwable ignored) {}
        spawnKissEffect(from);
    }

    public static void onMeow(String from) {
        try { ChatUtil.send("\u00A77[\u00A7bIRC\u00A77] \u00A76" + (from != null && !from.isEmpty() ? from : "Someone") + " meowed at you! \u00A7d:3"); } catch (Throwable ignored) {}
        spawnMeowSound();
    }

    public static void spawnMeowSound() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        mc.field_1724.method_5783(class_3417.field_15051, 1.0f, 1.0f);
    }

    public static void spawnKissEffect(String otherName) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        class_1657 other = null;
        // Finds the first other player in the loaded world whose name matches ignoring case; a
        // null name matches none, so the hearts fall back to the own head.
        for (class_1657 p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724) continue;
            if (p.method_5477().getString().equalsIgnoreCase(otherName)) { other = p; break; }
        }
        if (other == null) {
            // Fallback: spawn at self head
            spawnHeartAtHead(mc.field_1724);
            return;
        }
        // Half the time hearts arc between both players; otherwise a small cluster appears over
        // each head.
        if (RNG.nextBoolean()) {
            spawnHeartsBetween(mc.field_1724, other);
        } else {
            spawnHeartAtHead(mc.field_1724);
            spawnHeartAtHead(other);
        }
    }

    private static void spawnHeartsBetween(class_1657 a, class_1657 b) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_243 p1 = a.method_5829().method_1005();
        class_243 p2 = b.method_5829().method_1005();
        int steps = 10;
        // Eleven points from t = 0 to t = 1 along the line between the two box centers; the sine
        // term lifts the middle, so at t = 0.5 a heart sits 0.3 + 0.4 = 0.7 above the straight
        // line.
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = p1.field_1352 + (p2.field_1352 - p1.field_1352) * t;
            double y = p1.field_1351 + (p2.field_1351 - p1.field_1351) * t + 0.3 + Math.sin(t * Math.PI) * 0.4;
            double z = p1.field_1350 + (p2.field_1350 - p1.field_1350) * t;
            mc.field_1687.method_8406(class_2398.field_11201, x, y, z, 0, 0, 0);
        }
    }

    private static void spawnHeartAtHead(class_1657 p) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_238 box = p.method_5829();
        // Hearts float above the top of the bounding box
        double h = box.field_1325;
        double cx = box.method_1005().field_1352;
        double cz = box.method_1005().field_1350;
        // One heart 0.6 above the box top at its center and two 0.8 above at 0.35 to either side,
        // each drifting upward at 0.05.
        mc.field_1687.method_8406(class_2398.field_11201, cx, h + 0.6, cz, 0, 0.05, 0);
        mc.field_1687.method_8406(class_2398.field_11201, cx + 0.35, h + 0.8, cz, 0, 0.05, 0);
        mc.field_1687.method_8406(class_2398.field_11201, cx - 0.35, h + 0.8, cz, 0, 0.05, 0);
    }

    public static void setHidden(boolean h) { hidden = h; }
    public static boolean isHidden() { return hidden; }
}
