package calridor.module.misc;

import java.util.Optional;

import calridor.chatgame.AnagramSolver;
import calridor.chatgame.AutoGameMachine;
import calridor.chatgame.ChatQuestion;
import calridor.chatgame.ChatQuestionParser;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.Log;

/**
 * Answers the server's chat games for you.
 *
 * The module watches chat, recognises the two question shapes (unscramble a word, retype a
 * sentence), works out the answer and hands it to {@link AutoGameMachine}, which decides when to
 * send it, with thinking time, typing speed, jitter and optional deliberate misses.
 *
 * While the IRC module is on, chat does not reach the server, so the module stands down.
 */
public class AutoChatGame extends calridor.module.Module {

    /** Squared movement below which two position samples count as standing still. */
    private static final double STILL_EPS_SQ = 1.0E-4;

    private static final int MAX_CHAT = 256;
    private static final java.util.regex.Pattern COLOURS = java.util.regex.Pattern.compile("(?i)§.");
    private static final java.util.regex.Pattern CONTROL = java.util.regex.Pattern.compile("\\p{Cntrl}");
    // Our own tagged lines are never treated as a game question.
    private static final java.util.regex.Pattern OWN_LINE =
            java.util.regex.Pattern.compile("(?i)\\[tachibana\\]");

    private final AutoGameMachine machine = new AutoGameMachine();
    private final AutoGameMachine.Timings timings = new AutoGameMachine.Timings();
    private final java.util.Random rng = new java.util.Random();
    private AnagramSolver solver;

    // Last position we saw us at, for the "standing still" gate. NaN-seeded so the first sample never
    // counts as stillness.
    private double lastX = Double.NaN, lastY, lastZ;
    private boolean ircWarned;
    // What has already been written out, so a phase is chatted once on entry rather than on every tick.
    private AutoGameMachine.State reported = AutoGameMachine.State.IDLE;

    public AutoChatGame() {
        super("AutoChatGame", "Automatically answers the server's chat games", Category.MISC);

    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("mode", "Game Mode", 0, "Both", "Unscramble", "Type")
                .tip("Which question shapes to answer"));

        addSetting(new Setting("onlystill", "Only Still", 1, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Only answer while you are standing still"));
        addSetting(new Setting("minstill", "Min Still Time", 0, 0f, 10f, 0.1f, Setting.Type.SLIDER)
                .tip("Seconds you must have been still before it answers")
                .visible(() -> getSetting("onlystill").asBoolean()).indent(1));

        addSetting(new Setting("thinking", "Thinking Time", 1.5, 0f, 10f, 0.1f, Setting.Type.SLIDER)
                .tip("Seconds spent \"reading\" the question before typing"));
        addSetting(new Setting("typing", "Typing Speed", 50, 0f, 500f, 5f, Setting.Type.SLIDER)
                .tip("Milliseconds per character typed"));
        addSetting(new Setting("jitter", "Timing Jitter", 15, 0f, 50f, 1f, Setting.Type.SLIDER)
                .tip("Percent of random variance on both timings, so no two rounds match"));

        addSetting(new Setting("miss", "Miss %", 0, 0f, 100f, 1f, Setting.Type.SLIDER)
                .tip("Chance of deliberately getting the first attempt wrong"));
        addSetting(new Setting("retry", "2nd Attempt", 1, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Follow a deliberate miss with the right answer")
                .visible(() -> getSetting("miss").asInt() > 0).indent(1));
        addSetting(new Setting("retrydelay", "Retry Delay", 3, 0.5f, 30f, 0.5f, Setting.Type.SLIDER)
                .tip("Seconds between the wrong answer and the right one")
                .visible(() -> getSetting("retry").asBoolean()).indent(2));

        addSetting(new Setting("notify", "Notify", 1, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Show what it answered, and warn when a scramble was ambiguous"));
        addSetting(new Setting("chatnotify", "Chat Notify", 1, 0f, 1f, 1f, Setting.Type.BOOLEAN)
                .tip("Say in your own chat when it starts thinking, when it starts typing, and what it finally answered"));
    }

    // === Entry points =============================================================

    /**
     * Called for incoming chat lines. The work is moved onto the client thread.
     */
    public static void onChatMessage(String text) {
        AutoChatGame mod = mod();
        if (mod == null || !mod.isEnabled()) return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null) return;
        mc.execute(() -> mod.accept(text));
    }

    private void accept(String raw) {
        if (raw == null || raw.isEmpty()) return;

        // A line with our own tag on it is not a game.
        if (OWN_LINE.matcher(COLOURS.matcher(raw).replaceAll("")).find()) return;

        // Nothing to do when our chat would not reach the server.
        if (!chatReachesServer()) return;

        Optional<ChatQuestion> found = ChatQuestionParser.parse(raw);
        if (found.isEmpty()) {
            // An end line settles an open round.
            if (ChatQuestionParser.isEnd(raw)) cancelRound();
            return;
        }

        ChatQuestion question = found.get();
        if (!wants(question.kind())) return;
        openRound(question);
    }

    /** The round is over. Cancels any pending answer and says so once. */
    private void cancelRound() {
        boolean pending = machine.state() != AutoGameMachine.State.IDLE;
        machine.reset();
        if (pending) chatNotify("§8round over - cancelled");
    }

    private void openRound(ChatQuestion question) {
        String answer = solve(question);
        if (answer == null) return;

        String decoy = decoy(question, answer);
        if (!machine.onQuestion(question, System.currentTimeMillis(), answer, decoy, timings())) return;

        warnIfAmbiguous(question, answer);
        Log.info("[AutoChatGame] " + question.kind() + " -> " + answer
                + (decoy == null ? "" : " (decoy " + decoy + ")"));
    }

    // === Solving ==================================================================

    private String solve(ChatQuestion q) {
        if (q.kind() == ChatQuestion.Kind.TYPE) return q.payload();

        AnagramSolver s = solver();
        Optional<String> best = s.solve(q.payload());
        if (best.isPresent()) return best.get();

        // Not in the dictionary: send a shuffle of the letters as a guess, and say so.
        String guess = AnagramSolver.shuffle(q.payload(), rng);
        Log.warn("[AutoChatGame] no dictionary match for \"" + q.payload() + "\", guessing");
        notify("no match, guessing", guess, calridor.ui.NotificationRenderer.Type.WARNING);
        return guess;
    }

    /**
     * A wrong answer for a deliberate miss, or null when none is available.
     */
    private String decoy(ChatQuestion q, String answer) {
        if (q.kind() == ChatQuestion.Kind.TYPE) return mangleSentence(q.payload());
        return solver().decoy(q.payload()).orElse(null);
    }

    private AnagramSolver solver() {
        if (solver == null) {
            solver = AnagramSolver.load();
            Log.info("[AutoChatGame] word list loaded: " + solver.size() + " words");
        }
        return solver;
    }

    private String mangleSentence(String sentence) {
        String[] words = sentence.split("\\s+");
        if (words.length < 2) return sentence + "!"; // one word: just add something

        if (words.length >= 3 && rng.nextBoolean()) {
            // Swap two different words; every word stays real.
            int i = rng.nextInt(words.length);
            int j = rng.nextInt(words.length - 1);
            if (j >= i) j++;
            String[] swapped = words.clone();
            swapped[i] = words[j];
            swapped[j] = words[i];
            return String.join(" ", swapped);
        }

        // Drop a word.
        int drop = rng.nextInt(words.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i == drop) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(words[i]);
        }
        return sb.toString();
    }

    private void warnIfAmbiguous(ChatQuestion q, String answer) {
        if (q.kind() != ChatQuestion.Kind.UNSCRAMBLE) return;
        java.util.List<String> others = solver().alternatives(q.payload());
        if (others.isEmpty()) return;
        // Still answered; list the other words the letters could make.
        notify(answer, String.join(", ", others), calridor.ui.NotificationRenderer.Type.WARNING);
    }

    // === Tick driver ==============================================================

    @Override
    public void onTick() {
        net.minecraft.class_310 client = mc;
        if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
            machine.reset();
            return;
        }

        if (hasScreenOpen()) return;

        AutoGameMachine.Send send = machine.tick(System.currentTimeMillis(), sampleStill(),
                (long) (getSetting("minstill").asFloat() * 1000f),
                getSetting("onlystill").asBoolean());

        announcePhase();

        if (send != null) dispatch(send);
    }

    /**
     * Say in chat when the thinking or typing phase starts, once per phase change.
     */
    private void announcePhase() {
        AutoGameMachine.State phase = machine.state();
        if (phase == reported) return;
        reported = phase;
        switch (phase) {
            case THINK -> chatNotify("§8thinking...");
            case TYPE -> chatNotify("§8typing...");
            default -> { }
        }
    }

    private boolean sampleStill() {
        net.minecraft.class_1657 p = mc.field_1724;
        if (p == null) return false;
        double x = p.method_23317(), y = p.method_23318(), z = p.method_23321();
        double dx = x - lastX, dy = y - lastY, dz = z - lastZ;
        lastX = x; lastY = y; lastZ = z;
        if (Double.isNaN(dx)) return false; // first sample ever: no evidence, no still
        return (dx * dx + dy * dy + dz * dz) < STILL_EPS_SQ;
    }

    @Override
    public void onEnable() {
        machine.reset();
        reported = AutoGameMachine.State.IDLE;
    }

    @Override
    public void onDisable() {
        machine.reset();
        reported = AutoGameMachine.State.IDLE;
        lastX = Double.NaN;
    }

    // === Send =====================================================================

    private void dispatch(AutoGameMachine.Send send) {
        net.minecraft.class_310 client = mc;
        if (client.method_1562() == null) { machine.reset(); return; }

        // Re-checked right before sending: if chat no longer reaches the server, drop the round.
        if (!chatReachesServer()) { machine.reset(); return; }

        String text = sanitise(send.text());
        if (text.isEmpty()) return; // nothing real left after sanitising: never send an empty line

        try {
            client.method_1562().method_45729(text);
        } catch (Throwable t) {
            Log.warn("[AutoChatGame] send failed: " + t);
            return;
        }

        String label = send.attempt() == 1
                ? (send.correct() ? "answered" : "missed on purpose")
                : "second attempt";
        Log.info("[AutoChatGame] " + label + ": " + text);
        notify(label, text, send.correct()
                ? calridor.ui.NotificationRenderer.Type.SUCCESS
                : calridor.ui.NotificationRenderer.Type.WARNING);
        // The same line into your own chat: green when correct, red otherwise.
        chatNotify((send.correct() ? "§a" : "§c") + label + ": §f" + text);
    }

    /**
     * Strips colour codes and control characters, collapses whitespace and clamps to the chat limit.
     */
    private static String sanitise(String s) {
        s = COLOURS.matcher(s).replaceAll("");
        s = CONTROL.matcher(s).replaceAll("");
        s = s.replaceAll("\\s+", " ").trim();
        return s.length() > MAX_CHAT ? s.substring(0, MAX_CHAT) : s;
    }

    /**
     * False while the IRC module is on, since it takes the chat instead of the server; warns once.
     */
    private boolean chatReachesServer() {
        try {
            calridor.CalridorClient tc = calridor.CalridorClient.getInstance();
            if (tc == null || tc.isDestructed() || tc.getModuleManager() == null) return false;
            calridor.module.Module irc = tc.getModuleManager().getModule("IRC");
            if (irc == null || !irc.isEnabled()) return true;
            if (!ircWarned) {
                ircWarned = true;
                Log.warn("[AutoChatGame] IRC is on and eats all chat - not answering");
                notify("IRC is on", "chat is going to IRC, not the server",
                        calridor.ui.NotificationRenderer.Type.WARNING);
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    // === Helpers ==================================================================

    private boolean wants(ChatQuestion.Kind kind) {
        return switch (getSetting("mode").asInt()) {
            case 1 -> kind == ChatQuestion.Kind.UNSCRAMBLE;
            case 2 -> kind == ChatQuestion.Kind.TYPE;
            default -> true;
        };
    }

    private AutoGameMachine.Timings timings() {
        timings.thinkMs = (long) (getSetting("thinking").asFloat() * 1000f);
        timings.typingMsPerChar = (long) getSetting("typing").asFloat();
        timings.jitterPct = getSetting("jitter").asInt();
        timings.missPct = getSetting("miss").asInt();
        timings.retry = getSetting("retry").asBoolean();
        timings.retryDelayMs = (long) (getSetting("retrydelay").asFloat() * 1000f);
        return timings;
    }

    private void notify(String head, String detail, calridor.ui.NotificationRenderer.Type type) {
        if (getSetting("notify").asBoolean()) {
            calridor.ui.NotificationRenderer.push("AutoChatGame", head + ": " + detail, type);
        }
    }

    /** Into the player's own chat. Gated by the setting. */
    private void chatNotify(String message) {
        if (getSetting("chatnotify").asBoolean()) calridor.util.ChatUtil.send(message);
    }

    private static AutoChatGame mod() {
        try {
            calridor.CalridorClient tc = calridor.CalridorClient.getInstance();
            if (tc == null || tc.isDestructed() || tc.getModuleManager() == null) return null;
            calridor.module.Module m = tc.getModuleManager().getModule("AutoChatGame");
            return m instanceof AutoChatGame acg ? acg : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
