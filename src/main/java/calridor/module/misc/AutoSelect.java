package calridor.module.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3965;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.lwjgl.glfw.GLFW;

import calridor.CalridorClient;
import calridor.config.ConfigManager;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.BlockList;
import calridor.util.ChatUtil;
import calridor.util.Log;
import calridor.util.MiningWatch;

/**
 * Swaps to the fastest hotbar tool for the block you are looking at.
 *
 * <h2>Detection</h2>
 * With "Skip Denied" on, every tick of mining is fed to {@link MiningWatch}, and a block it judges
 * the server to have refused is not switched for again for a while.
 *
 * <h2>Persistent lists</h2>
 * The whitelist and blacklist are saved to the config through {@link calridor.config.ConfigManager}
 * and saved again whenever they change.
 *
 * <p>A list is written down two ways. With the module on, pressing the "Add Block" or "Remove Block"
 * keybind adds or removes whatever is looked at. The {@code .autoselect} command does the same from
 * the chat box, and works with the module off too.
 */
public class AutoSelect extends calridor.module.Module {

    /**
     * These values follow the order of the Mode options in initSettings ("All", "Whitelist",
     * "Blacklist"). Reordering either one makes every mode check read the wrong list.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_WHITELIST = 1;
    public static final int MODE_BLACKLIST = 2;

    /** What {@link #addToList}, {@link #removeFromList} and {@link #clearList} did. */
    public enum ListResult {
        ADDED, REMOVED, ALREADY_THERE, NOT_THERE, UNKNOWN_BLOCK, NO_MODE, CLEARED, EMPTY
    }

    /**
     * Config keys the lists are saved under. Renaming one leaves the list already saved under the
     * old key unread.
     */
    private static final String WHITELIST_KEY = "autoselect.whitelist";
    private static final String BLACKLIST_KEY = "autoselect.blacklist";

    private int lastSwitchedSlot = -1;
    private int cooldownTicks = 0;

    /** Slot we decided on while waiting for the cooldown to finish. */
    private int targetSlot = -1;

    /** Watch for the server quietly refusing a block, so AutoSelect stops retrying there. */
    private final MiningWatch watch = new MiningWatch();
    /**
     * Advanced only in feedWatch, so it counts only ticks spent with "Skip Denied" on. Refusals
     * are judged against this count, not wall time.
     */
    private int watchTick;
    /**
     * Compared by identity, not by contents, to tell whether the same stack object is still in
     * hand on the next tick.
     */
    private class_1799 lastHandStack;
    private class_638 lastWorld;

    /**
     * One cached parse per config key, so the per-tick list checks avoid re-reading the config
     * line.
     */
    private final Map<String, Listed> lists = new HashMap<>();
    /**
     * Key states from the last poll, kept so a held key edits the list once.
     */
    private boolean addDown;
    private boolean removeDown;

    public AutoSelect() {
        super("AutoSelect", "Automatically selects the best tool for breaking the targeted block", Category.MISC);
    }

    @Override
    protected void initSettings() {
        // When Max Delay is not above Min Delay, Min Delay alone is used.
        addSetting(new Setting("mindelay", "Min Delay", 0.0, 0.0, 10.0, 1.0,
            Setting.Type.SLIDER).tip("Minimum switch delay in ticks"));
        addSetting(new Setting("maxdelay", "Max Delay", 0.0, 0.0, 10.0, 1.0,
            Setting.Type.SLIDER).tip("Maximum switch delay in ticks"));
        addSetting(new Setting("onlybreakable", "Only Breakable", 1.0, 0.0, 1.0, 1.0,
            Setting.Type.BOOLEAN).tip("Only switch for a block that can actually be broken. Skips "
                + "bedrock, barriers, portals, command blocks, grass, water, and anywhere the hand "
                + "is already enough"));
        addSetting(new Setting("skipdenied", "Skip Denied", 1.0, 0.0, 1.0, 1.0,
            Setting.Type.BOOLEAN).tip("Remember a block the server refused to break (a claim, a "
                + "region plugin) and stop switching there for a minute. A slow server can be "
                + "mistaken for a refusal, which costs a missed switch and never a wrong tool"));
        // The option index is compared against MODE_ALL, MODE_WHITELIST and MODE_BLACKLIST, so
        // these options must stay in that order.
        addSetting(new Setting("mode", "Mode", 0.0, "All", "Whitelist", "Blacklist")
            .tip("All = every breakable block. Whitelist = only the blocks you list. Blacklist = "
                + "everything except the blocks you list")
            .onChanged(this::warnIfListIsEmpty));
        addSetting(new Setting("addblock", "Add Block", 0.0, 0.0, 0.0, 1.0,
            Setting.Type.KEYBIND)
            .tip("Look at a block and press this to add it to the list the mode is on. Needs the "
                + "module on; the .autoselect command works either way")
            .visible(this::modeSelected));
        addSetting(new Setting("rmblock", "Remove Block", 0.0, 0.0, 0.0, 1.0,
            Setting.Type.KEYBIND)
            .tip("Look at a block and press this to take it off the list the mode is on")
            .visible(this::modeSelected));
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1761 == null) return;

        // Watch entries are positions in the old world and would match unrelated blocks in the new
        // one, so they are dropped and the tick count restarts.
        if (mc.field_1687 != lastWorld) {
            lastWorld = mc.field_1687;
            watch.clear();
            watchTick = 0;
        }

        // These run before the cooldown and mining checks, so the watch sees every tick and the
        // list keys work while a switch is pending.
        feedWatch();
        pollListKeys();
        updateListBadge();

        // While a delayed switch is pending nothing else is checked. The slot picked when the
        // delay began is selected once it runs out, even if the player has stopped mining or is
        // looking elsewhere.
        if (cooldownTicks > 0) {
            cooldownTicks--;
            if (cooldownTicks == 0 && targetSlot != -1) {
                // Cooldown finished, switch now
                mc.field_1724.method_31548().method_61496(targetSlot);
                lastSwitchedSlot = targetSlot;
                targetSlot = -1;
            }
            return;
        }

        // Only act while breaking
        if (!mc.field_1690.field_1886.method_1434()) return;

        if (mc.field_1765 == null || mc.field_1765.method_17783() != class_239.class_240.field_1332) return;

        class_3965 blockHit = (class_3965) mc.field_1765;
        class_2338 pos = blockHit.method_17777();
        class_2680 state = mc.field_1687.method_8320(pos);

        // Do nothing in creative or spectator mode
        if (mc.field_1724.method_7325() || mc.field_1724.method_68878()) return;

        // listed can be true only in Whitelist mode, so the breakability check below is skipped
        // only for whitelisted blocks.
        int mode = getSetting("mode").asInt();
        boolean listed = mode == MODE_WHITELIST && isListed(WHITELIST_KEY, state);
        if (mode == MODE_BLACKLIST && isListed(BLACKLIST_KEY, state)) return;
        if (mode == MODE_WHITELIST && !listed) return;

        // A whitelisted block is switched for even when it fails the breakability check.
        if (!listed && getSetting("onlybreakable").asBoolean() && !isBreakable(state, pos)) return;

        // Leave alone a block the server has been refusing to break.
        if (getSetting("skipdenied").asBoolean() && watch.isRefused(
            pos.method_10263(), pos.method_10264(), pos.method_10260(),
            class_7923.field_41175.method_10206(state.method_26204()), watchTick)) {
            return;
        }

        // -1 means no hotbar item beats the bare hand. A slot already selected needs no switch.
        int bestSlot = findBestTool(state);
        if (bestSlot == -1 || bestSlot == mc.field_1724.method_31548().method_67532()) return;

        // Random delay between the min and max setting
        int minDelay = getSetting("mindelay").asInt();
        int maxDelay = getSetting("maxdelay").asInt();
        int delay = minDelay;
        // Draws uniformly from min to max inclusive. For example, min 2 and max 5 gives 2 +
        // floor(random × 4), which is 2 to 5.
        if (maxDelay > minDelay) delay = minDelay + (int) (Math.random() * (maxDelay - minDelay + 1));
        if (delay == 0) {
            // No delay, switch right away
            mc.field_1724.method_31548().method_61496(bestSlot);
            lastSwitchedSlot = bestSlot;
            return;
        }
        cooldownTicks = delay;
        targetSlot = bestSlot;
    }

    private int findBestTool(class_2680 state) {
        // Nothing mines air faster than anything else.
        if (state.method_26215()) return -1;

        int bestSlot = -1;
        // Items at speed 1.0 or lower are skipped, so only a tool faster than the bare hand can
        // win. Ties keep the lowest slot because the comparison is strict.
        float bestSpeed = 0;
        for (int i = 0; i < 9; i++) {
            class_1799 stack = mc.field_1724.method_31548().method_5438(i);
            if (stack.method_7960() || !hasUsableDurability(stack)) continue;
            float itemSpeed = stack.method_7924(state);
            if (itemSpeed <= 1.0f) continue;

            class_6880.class_6883<class_1887> entry = mc.field_1687.method_30349()
                .method_30530(class_7924.field_41265).method_46747(class_1893.field_9131);
            int efficiency = class_1890.method_8225(entry, stack);
            // Efficiency adds e² + 1 to the speed. For example, level 2 adds 5 and level 5 adds
            // 26; level 0 adds nothing.
            float totalSpeed = itemSpeed + (efficiency > 0 ? efficiency * efficiency + 1 : 0);
            if (totalSpeed > bestSpeed) { bestSpeed = totalSpeed; bestSlot = i; }
        }

        return bestSlot;
    }

    @Override
    public void onDisable() {
        // Forgetting the last held stack makes the first sample after re-enabling count as a
        // changed hand.
        watch.clear();
        lastHandStack = null;
        setArraylistDebug(null);
    }

    /** The chat line for what a list edit did. */
    public String describeListResult(ListResult result, String id) {
        return switch (result) {
            case ADDED -> "§aAdded §f" + id + " §ato the " + activeKeyName() + " §7("
                    + activeCount() + ")";
            case REMOVED -> "§aRemoved §f" + id + " §afrom the " + activeKeyName() + " §7("
                    + activeCount() + ")";
            case ALREADY_THERE -> "§e" + id + " is already on the " + activeKeyName();
            case NOT_THERE -> "§e" + id + " is not on the " + activeKeyName();
            case UNKNOWN_BLOCK -> "§cNo block called §f" + id;
            case NO_MODE -> "§eSet the mode to Whitelist or Blacklist first";
            case CLEARED -> "§aCleared the " + activeKeyName();
            case EMPTY -> "§eThe " + activeKeyName() + " is empty";
        };
    }

    /** The active list as a chat line. */
    public String describeList() {
        String key = activeKey();
        if (key == null) return "§7Mode is All - nothing is filtered";
        Listed list = listed(key);
        if (list.ids.isEmpty()) return "§7The " + activeKeyName() + " is empty";
        return "§b" + activeKeyName() + " §7(" + list.ids.size() + "): §f"
                + BlockList.write(list.ids);
    }

    /**
     * Writes a block onto the active list, saving it straight to the config.
     *
     * <p>The {@code .autoselect} command uses this, so the lists can be kept without the module
     * running. The "Add Block" setting does the same thing from a keypress.
     *
     * @return what happened, for the command to print
     */
    public ListResult addToList(String rawId) {
        String key = activeKey();
        if (key == null) return ListResult.NO_MODE;
        // Add rejects ids that name no block. Remove only rejects an empty id, so an entry whose
        // block no longer exists can still be taken off.
        String id = BlockList.normalise(rawId);
        if (resolve(id) == null) return ListResult.UNKNOWN_BLOCK;
        Listed list = listed(key);
        // False when the id is already on the list. Nothing is saved in that case.
        if (!BlockList.add(list.ids, id)) return ListResult.ALREADY_THERE;
        save(key, list);
        return ListResult.ADDED;
    }

    /**
     * Takes a block off the active list, saving the list straight back to the config.
     *
     * @return what happened, for the command to print
     */
    public ListResult removeFromList(String rawId) {
        String key = activeKey();
        if (key == null) return ListResult.NO_MODE;
        String id = BlockList.normalise(rawId);
        if (id.isEmpty()) return ListResult.UNKNOWN_BLOCK;
        Listed list = listed(key);
        if (!BlockList.remove(list.ids, id)) return ListResult.NOT_THERE;
        save(key, list);
        return ListResult.REMOVED;
    }

    /** Empties the active list, saving that back to the config. */
    public ListResult clearList() {
        String key = activeKey();
        if (key == null) return ListResult.NO_MODE;
        Listed list = listed(key);
        if (list.ids.isEmpty()) return ListResult.EMPTY;
        list.ids.clear();
        save(key, list);
        return ListResult.CLEARED;
    }

    /** The list the current mode reads, or {@code null} when the mode does not use one. */
    private String activeKey() {
        return switch (getSetting("mode").asInt()) {
            case MODE_WHITELIST -> WHITELIST_KEY;
            case MODE_BLACKLIST -> BLACKLIST_KEY;
            default -> null;
        };
    }

    private String activeKeyName() {
        return getSetting("mode").getModeName().toLowerCase();
    }

    private int activeCount() {
        String key = activeKey();
        return key == null ? 0 : listed(key).ids.size();
    }

    private boolean modeSelected() {
        return getSetting("mode").asInt() != MODE_ALL;
    }

    // ---- Persistence ----

    /**
     * Reads a list from the config, re-parsing only when the raw value has actually changed, since
     * this is called every tick.
     */
    private Listed listed(String key) {
        // When there is no config this reads an empty line, so the list reads as empty.
        String line = readList(key);
        Listed list = lists.get(key);
        if (list == null) {
            list = new Listed();
            lists.put(key, list);
        }
        // A from value of null never equals the line, which forces a re-parse. save relies on that
        // after a write.
        if (line.equals(list.from)) return list;

        list.ids.clear();
        list.ids.addAll(BlockList.parse(line));
        list.raw.clear();
        // Ids that name no block stay in ids, so they are listed and counted, but they are left
        // out of raw and never match.
        for (String id : list.ids) {
            class_2248 block = resolve(id);
            if (block != null) list.raw.add(class_7923.field_41175.method_10206(block));
        }
        list.from = line;
        return list;
    }

    private boolean isListed(String key, class_2680 state) {
        // Matching is by the block's registry number, so every state of a listed block matches.
        return listed(key).raw.contains(class_7923.field_41175.method_10206(state.method_26204()));
    }

    /** The block an id names, or {@code null} when it names none. */
    private static class_2248 resolve(String id) {
        if (id.isEmpty()) return null;
        class_2960 parsed = class_2960.method_12829(id);
        if (parsed == null) return null;
        return class_7923.field_41175.method_17966(parsed).orElse(null);
    }

    private static String readList(String key) {
        ConfigManager cm = config();
        return cm == null ? "" : cm.getRaw(key, "");
    }

    private static void save(String key, Listed list) {
        ConfigManager cm = config();
        if (cm == null) return; // no config to put the list in
        cm.putRaw(key, BlockList.write(list.ids));
        list.from = null; // the raw value is about to change; re-parse on next read
        list.raw.clear();
        cm.autoSave();
    }

    private static ConfigManager config() {
        CalridorClient client = CalridorClient.getInstance();
        return client == null ? null : client.getConfigManager();
    }

    /** One list, and the form of it that was last parsed. */
    private static final class Listed {
        /**
         * from is the config line ids was parsed from. ids holds the normalised ids in list order.
         * raw holds the registry numbers of the ids that resolve.
         */
        String from = null;
        final List<String> ids = new ArrayList<>();
        final Set<Integer> raw = new HashSet<>();
    }

    // ---- In-module list editing ----

    /**
     * Watches the add and remove keybinds and writes down whatever is looked at.
     *
     * <p>This is edge-triggered, so holding a key edits the list only once.
     */
    private void pollListKeys() {
        // With a screen open the keys are treated as released. A key still held when the screen
        // closes therefore fires once.
        if (hasScreenOpen()) {
            addDown = false;
            removeDown = false;
            return;
        }

        boolean add = isDown("addblock");
        boolean remove = isDown("rmblock");
        if (add && !addDown) editLookedAt(true);
        if (remove && !removeDown) editLookedAt(false);
        addDown = add;
        removeDown = remove;
    }

    private boolean isDown(String settingId) {
        int key = getSetting(settingId).asInt();
        // Zero or below means no key is bound.
        if (key <= 0 || key == -1) return false;
        // With no window, the handle is 0 and no key counts as down.
        long window = mc.method_22683() != null ? mc.method_22683().method_4490() : 0;
        return window != 0 && GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    /**
     * Edits the block being looked at on the list the mode reads, and says what was done.
     */
    private void editLookedAt(boolean add) {
        if (activeKey() == null) {
            ChatUtil.send(mc.field_1724, describeListResult(ListResult.NO_MODE, ""));
            return;
        }
        if (mc.field_1765 == null || mc.field_1765.method_17783() != class_239.class_240.field_1332) {
            ChatUtil.send(mc.field_1724, "§eLook at a block first");
            return;
        }
        class_2338 pos = ((class_3965) mc.field_1765).method_17777();
        class_2960 id = class_7923.field_41175.method_10221(mc.field_1687.method_8320(pos).method_26204());
        if (id == null) {
            ChatUtil.send(mc.field_1724, "§cThat block has no name to put on a list");
            return;
        }
        String name = id.toString();
        ListResult result = add ? addToList(name) : removeFromList(name);
        ChatUtil.send(mc.field_1724, describeListResult(result, name));
    }

    /**
     * Warns the player the moment they pick a list that is empty.
     */
    private void warnIfListIsEmpty() {
        // The mode callback can fire with no player present, for example from a settings screen
        // before joining.
        if (mc.field_1724 == null) return;
        if (!modeSelected() || activeCount() > 0) return;
        ChatUtil.send(mc.field_1724, describeListResult(ListResult.EMPTY, ""));
    }

    /**
     * Shows which list the mode reads and how many blocks are on it in the arraylist.
     */
    private void updateListBadge() {
        int mode = getSetting("mode").asInt();
        if (mode == MODE_ALL) {
            setArraylistDebug(null);
            return;
        }
        String key = mode == MODE_WHITELIST ? WHITELIST_KEY : BLACKLIST_KEY;
        String tag = mode == MODE_WHITELIST ? "WL:" : "BL:";
        // Called every tick; listed() only re-parses when the config line changed.
        setArraylistDebug(tag + listed(key).ids.size());
    }

    // ---- Breakability ----

    /**
     * Whether a block makes sense to switch for at all: not air, not replaceable, holding no fluid,
     * and not unbreakable.
     */
    private boolean isBreakable(class_2680 state, class_2338 pos) {
        if (state.method_26215() || state.method_45474()) return false;
        if (!state.method_26227().method_15769()) return false; // water, lava, waterlogged blocks
        // Unbreakable blocks report a negative hardness.
        return state.method_26214(mc.field_1687, pos) >= 0; // bedrock, barriers, portals, command blocks
    }

    /**
     * A damageable tool with ten or fewer uses left is not used.
     */
    private static boolean hasUsableDurability(class_1799 stack) {
        // Damageable stacks need more than 10 uses left. For example, with a maximum of 250,
        // damage 240 leaves 10 and is refused, while damage 239 leaves 11 and is allowed. A
        // non-damageable stack (maximum 0 or below) always passes.
        return stack.method_7936() <= 0 || stack.method_7936() - stack.method_7919() > 10;
    }

    /**
     * Lets the watch see this tick's mining.
     */
    private void feedWatch() {
        if (!getSetting("skipdenied").asBoolean()) return;
        // observe is called every tick, with a null sample when not mining. A true result is only
        // logged here.
        if (watch.observe(sample(), watchTick++)) {
            Log.info("[AutoSelect] the server will not give up this block; not switching here for a while");
        }
    }

    private MiningWatch.Sample sample() {
        // The hand is recorded before the early returns, so sameStack always compares against the
        // previous tick, even one that produced no sample.
        class_1799 hand = mc.field_1724.method_6047();
        boolean sameStack = hand == lastHandStack;
        lastHandStack = hand;

        if (!mc.field_1690.field_1886.method_1434()) return null;
        if (mc.field_1765 == null || mc.field_1765.method_17783() != class_239.class_240.field_1332) return null;

        class_2338 pos = ((class_3965) mc.field_1765).method_17777();
        class_2680 state = mc.field_1687.method_8320(pos);
        // Air and unbreakable blocks give no sample, matching the blocks findBestTool and
        // isBreakable never act on.
        if (state.method_26215() || state.method_26214(mc.field_1687, pos) < 0) return null;

        // Whether the held item is a usable tool for this block
        boolean surviving = !hand.method_7960() && hasUsableDurability(hand)
                && hand.method_7924(state) > 1.0f;
        long blockId = pos.method_10063();
        return new MiningWatch.Sample(blockId,
                class_7923.field_41175.method_10206(state.method_26204()), pos.method_10263(),
                pos.method_10264(), pos.method_10260(),
                expectedBreakTicks(state, pos), true, surviving, sameStack);
    }

    /** The expected break time in ticks, worked out from the client's own breaking code. */
    private int expectedBreakTicks(class_2680 state, class_2338 pos) {
        // delta is the break progress per tick. For example, 0.15 gives ceil(6.67) = 7 ticks. A
        // delta of 0 or below never finishes and returns 0. Deltas above 1 are held to 1 tick.
        float delta = state.method_26165(mc.field_1724, mc.field_1687, pos);
        if (delta <= 0.0f) return 0;
        return Math.max(1, (int) Math.ceil(1.0f / delta));
    }


}
