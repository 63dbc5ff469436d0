/*
 * Keeps the client's social state in one lazily created singleton. That state covers friends,
 * pending and blocked names, direct-message logs with unread counts, the current party and its
 * invites, name-to-UUID mappings, accent colors and received configs. Server events arrive through
 * the on* methods, which rewrite these collections and raise notifications or chat lines. User
 * actions such as sendDm, addFriend or createParty update local state where needed and then
 * forward a request through ServerBridge. Outgoing messages are stored at once as local echoes
 * with id 0, and mergeMessages later swaps each echo for its confirmed copy from history or sync
 * replies. Only friends, pending and blocked names, the own accent color and known UUIDs go to
 * social.json; chats, party data and attachment state live only in memory.
 */
package calridor.social;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_310;

import calridor.CalridorClient;
import calridor.cloud.CloudManager;
import calridor.cosmetics.CapeManager;
import calridor.module.client.ServerBridge;
import calridor.module.misc.MentionPing;
import calridor.ui.NotificationRenderer;
import calridor.util.ChatUtil;
import calridor.util.EmoteReplacer;

/**
 * Friends are keyed by lowercase UUID when one is known and by lowercase name otherwise, so most
 * lookups go through friendKey or uuidFor rather than reading the map by name.
 */
public final class SocialManager {

    /**
     * Set by getInstance on first use and not replaced afterwards.
     */
    private static SocialManager INSTANCE;

    /**
     * online, server and config are volatile so presence updates written in place are visible to
     * other threads reading the same object; name and uuid can also change when onPresence or
     * rememberUuid sees a rename.
     */
    public static final class Friend {
        public String name;
        public String uuid;
        public volatile boolean online;
        public volatile String server = "";
        public volatile String config = "";
        Friend(String name, String uuid) { this.name = name; this.uuid = uuid; }
    }

    /**
     * Empties every in-memory collection and resets party, version, color and the history flag,
     * but writes nothing to disk; reset adds the save, so social.json then holds empty lists,
     * color 0 and an empty uuids object.
     */
    public void clearState() {
        friends.clear();
        pendingIn.clear();
        pendingOut.clear();
        blocked.clear();
        chats.clear();
        unread.clear();
        knownUuids.clear();
        nameToUuid.clear();
        uuidPending.clear();
        party = null;
        lastPartyVersion = 0L;
        partyInvites.clear();
        myColor = 0;
        avatarColors.clear();
        receivedConfigs.clear();
        processedConfigDrops.clear();
        attachmentSaveQueue.clear();
        historyToChat = false;
    }

    public void reset() {
        clearState();
        save();
    }

    /**
     * id 0 marks a local echo or locally created entry that has no server id; trimLog and
     * mergeMessages treat such entries specially. The attachment fields stay mutable so
     * applyAttachment and mergeMessages can fill in config content or cape data after the message
     * is stored.
     */
    public static final class Message {
        public final long id;
        public final String from;
        public final String text;
        public final long ts;
        public String configName;
        public String configContent;
        public String capeName;
        public String capeData;
        public String serverAddress;
        /**
         * The shorter constructors pass null for each missing attachment and server field, all
         * ending in the nine-argument form.
         */
        Message(long id, String from, String text, long ts) { this(id, from, text, ts, null, null, null, null); }
        Message(long id, String from, String text, long ts, String configName, String configContent) {
            this(id, from, text, ts, configName, configContent, null, null);
        }
        Message(long id, String from, String text, long ts, String configName, String configContent, String capeName, String capeData) {
            this(id, from, text, ts, configName, configContent, capeName, capeData, null);
        }
        Message(long id, String from, String text, long ts, String configName, String configContent, String capeName, String capeData, String serverAddress) {
            this.id = id; this.from = from; this.text = text; this.ts = ts;
            this.configName = configName; this.configContent = configContent;
            this.capeName = capeName; this.capeData = capeData;
            this.serverAddress = serverAddress;
        }
    }

    public static final class Member {
        public String name;
        public String uuid;
        public boolean online;
        public long joinedAt;
    }

    /**
     * members and messages are copy-on-write lists, so an iteration sees a snapshot even while
     * onPartyMsg appends; unread is raised by onPartyMsg and cleared by onPartyHistory.
     */
    public static final class Party {
        public String id;
        public String name;
        public String leader;
        public List<Member> members = new CopyOnWriteArrayList<>();
        public List<Message> messages = new CopyOnWriteArrayList<>();
        public volatile int unread;
        public long createdAt;
    }

    /**
     * expiresAt is compared with System.currentTimeMillis in getPartyInvites, so it is an epoch
     * time in milliseconds.
     */
    public static final class PartyInvite {
        public String from;
        public String partyName;
        public int memberCount;
        public long expiresAt;
    }

    /**
     * Insertion-ordered; the key is the lowercase UUID or, without one, the lowercase name, while
     * the Friend keeps the name in its display case.
     */
    private final Map<String, Friend> friends = new LinkedHashMap<>();
    /**
     * pendingIn, pendingOut and blocked hold lowercase names only, as every writer lowercases
     * before adding.
     */
    private final Set<String> pendingIn = new LinkedHashSet<>();
    private final Set<String> pendingOut = new LinkedHashSet<>();
    private final Set<String> blocked = new LinkedHashSet<>();

    /**
     * Keyed by lowercase peer name; each list is held near MAX_LOG_MESSAGES by trimLog.
     */
    private final Map<String, List<Message>> chats = new LinkedHashMap<>();
    private final Map<String, Integer> unread = new LinkedHashMap<>();

    /**
     * knownUuids maps lowercase name to the UUID as received, while nameToUuid maps lowercase name
     * to lowercase UUID and is the map uuidFor checks first.
     */
    private final Map<String, String> knownUuids = new LinkedHashMap<>();
    private final Map<String, String> nameToUuid = new LinkedHashMap<>();
    /**
     * Names with a UUID lookup in flight, so requestUuidIfNeeded starts at most one lookup per
     * name at a time.
     */
    private final Set<String> uuidPending = new LinkedHashSet<>();
    /**
     * Set by requestHistory or requestHistoryToChat and read by onDmHistory to decide whether a
     * history reply is also printed to chat.
     */
    private volatile boolean historyToChat;

    /**
     * Replaced as a whole by onPartySync; readers copy it to a local first because another call
     * can set it to null between two reads.
     */
    private volatile Party party;
    private final List<PartyInvite> partyInvites = new CopyOnWriteArrayList<>();
    /**
     * Highest sync version applied for the current party id; 0 means none applied yet.
     */
    private volatile long lastPartyVersion;

    /**
     * 24-bit RGB accent, where 0 means no color.
     */
    private volatile int myColor;
    /**
     * Lowercase name to 24-bit accent; names without an entry read as 0 in colorFor.
     */
    private final Map<String, Integer> avatarColors = new ConcurrentHashMap<>();

    private final Gson gson = new Gson();

    private SocialManager() {}

    public static SocialManager getInstance() {
        if (INSTANCE == null) INSTANCE = new SocialManager();
        return INSTANCE;
    }

    /**
     * Resolves social.json inside a calridor folder under the directory from
     * class_310.method_1551().field_1697; save creates that folder when it is missing.
     */
    private static Path file() {
        return class_310.method_1551().field_1697.toPath().resolve("calridor").resolve("social.json");
    }

    /**
     * Returns early when the file is missing or parses to null, and swallows any read or parse
     * error, leaving earlier state in place. Friends are rebuilt from the saved names with the
     * saved uuids map deciding each key, so a friend saved as Alex with uuids {alex: ABC} comes
     * back keyed abc.
     */
    public void load() {
        try {
            Path f = file();
            if (!Files.exists(f)) return;
            JsonObject m = gson.fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
            if (m == null) return;
            friends.clear();
            knownUuids.clear();
            nameToUuid.clear();
            // The uuids block is read before the friend list because each friend's key depends on
            // it.
            if (m.has("uuids") && m.get("uuids").isJsonObject()) {
                JsonObject u = m.getAsJsonObject("uuids");
                for (String k : u.keySet()) knownUuids.put(k.toLowerCase(), u.get(k).getAsString());
            }
            for (String name : names(m, "friends")) {
                String lowerName = name.toLowerCase();
                String uuid = knownUuids.getOrDefault(lowerName, "");
                Friend friend = new Friend(name, uuid);
                friends.put(uuid.isEmpty() ? lowerName : uuid.toLowerCase(), friend);
                if (!uuid.isEmpty()) {
                    nameToUuid.put(lowerName, uuid.toLowerCase());
                }
            }
            readNames(m, "pendingIn", pendingIn);
            readNames(m, "pendingOut", pendingOut);
            readNames(m, "blocked", blocked);
            // Masking keeps only the low 24 bits, so a stored 0xFF112233 loads as 0x112233.
            if (m.has("color")) myColor = m.get("color").getAsInt() & 0xFFFFFF;
            // Every known name gets a nameToUuid entry, not only friends, so uuidFor also resolves
            // non-friends seen earlier.
            for (Map.Entry<String, String> entry : knownUuids.entrySet()) {
                String lowerName = entry.getKey();
                String lowerUuid = entry.getValue().toLowerCase();
                nameToUuid.put(lowerName, lowerUuid);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Writes friends by display name only; their UUIDs survive through the uuids object, which
     * load uses to rebuild the keys. Errors are printed and not rethrown, so callers never see a
     * failed write.
     */
    public void save() {
        try {
            JsonObject m = new JsonObject();
            JsonArray fa = new JsonArray();
            for (Friend f : friends.values()) fa.add(f.name);
            m.add("friends", fa);
            m.add("pendingIn", toArray(pendingIn));
            m.add("pendingOut", toArray(pendingOut));
            m.add("blocked", toArray(blocked));
            m.addProperty("color", myColor);
            JsonObject uuids = new JsonObject();
            for (Map.Entry<String, String> e : knownUuids.entrySet()) uuids.addProperty(e.getKey(), e.getValue());
            m.add("uuids", uuids);
            Path f = file();
            Files.createDirectories(f.getParent());
            Files.writeString(f, gson.toJson(m), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Treats the server list as complete: friends, pending, blocked and nameToUuid are cleared and
     * refilled, while knownUuids is kept. Entries without a name are skipped, the server's pending
     * and sent arrays fill pendingIn and pendingOut, and the result is saved at once.
     */
    public void onFriendList(JsonObject m) {
        friends.clear();
        pendingIn.clear();
        pendingOut.clear();
        blocked.clear();
        nameToUuid.clear();

        if (m.has("accepted") && m.get("accepted").isJsonArray()) {
            for (JsonElement el : m.getAsJsonArray("accepted")) {
                JsonObject o = el.getAsJsonObject();

                String name = o.has("name") ? o.get("name").getAsString() : "";
                if (name.isEmpty()) continue;
                String uuid = o.has("uuid") ? o.get("uuid").getAsString() : "";
                Friend friend = new Friend(name, uuid);
                // A friend with a UUID is keyed by it and gets a nameToUuid entry; otherwise the
                // lowercase name is the key.
                if (!uuid.isEmpty()) {
                    String lowerUuid = uuid.toLowerCase();
                    friends.put(lowerUuid, friend);
                    nameToUuid.put(name.toLowerCase(), lowerUuid);
                } else {
                    friends.put(name.toLowerCase(), friend);
                }
                friend.online = o.has("online") && o.get("online").getAsBoolean();
                friend.server = o.has("server") ? o.get("server").getAsString() : "";
                friend.config = o.has("config") ? o.get("config").getAsString() : "";
            }
        }
        readNames(m, "pending", pendingIn);
        readNames(m, "sent", pendingOut);
        readNames(m, "blocked", blocked);
        save();
    }

    /**
     * Records the sender in pendingIn and saves before notifying; the notification appears when
     * the Social module's notifrequests setting is on or cannot be read.
     */
    public void onFriendRequest(String from) {
        String lowerFrom = from.toLowerCase();
        String uuid = knownUuids.getOrDefault(lowerFrom, "");
        pendingIn.add(lowerFrom);
        save();
        if (notifSetting("notifrequests", true)) {
            push("Friend Request", from + " wants to be friends");
        }
    }

    /**
     * Branches are tested in order, stage checks mixed with error checks, so the first match wins.
     * Stage accepted adds the friend if absent and clears both pending entries; its error already
     * friends only swaps the notification for a yellow chat line. The last branch covers any other
     * failure with a non-empty error and drops the outgoing request; a reply matching nothing
     * changes nothing.
     */
    public void onFriendResult(boolean ok, String name, String stage, String error) {
        String key = name.toLowerCase();
        if ("accepted".equals(stage)) {
            // friendKey tries the UUID key first, so a friend stored under either key is found and
            // not added twice; save runs here only when a friend was added.
            if (friends.get(friendKey(name)) == null) {
                String uuid = knownUuids.getOrDefault(key, "");
                friends.put(uuid.isEmpty() ? key : uuid.toLowerCase(), new Friend(name, uuid));
                if (!uuid.isEmpty()) nameToUuid.put(key, uuid.toLowerCase());
                save();
            }
            pendingIn.remove(key);
            pendingOut.remove(key);
            if ("already friends".equals(error)) {
                ChatUtil.send("§eYou are already friends with " + name);
            } else {
                push("Friends", "You are now friends with " + name);
            }
        } else if ("declined".equals(stage)) {
            pendingIn.remove(key);
            save();
        } else if ("declined".equals(error)) {
            pendingOut.remove(key);
            save();
            push("Friends", name + " declined your request");
        } else if ("already requested".equals(error)) {
            ChatUtil.send("§eYou already have a pending request to " + name);
        } else if ("requested".equals(stage)) {
            pendingOut.add(key);
            save();
            ChatUtil.send("§7[§bFriends§7] §fRequest sent to §b" + name);
        } else if ("no request".equals(error)) {
            pendingIn.remove(key);
            pendingOut.remove(key);
            save();
            ChatUtil.send("§cFriend: " + name + " (no request)");
        } else if (!ok && error != null && !error.isEmpty()) {
            pendingOut.remove(key);
            save();
            ChatUtil.send("§cFriend: " + name + " (" + error + ")");
        }
    }

    /**
     * Server-side counterpart of removeFriend: drops the friend under its UUID or name key and any
     * pending entry, then saves and notifies.
     */
    public void onFriendRemoved(String name) {
        friends.remove(friendKey(name));
        pendingIn.remove(name.toLowerCase());
        pendingOut.remove(name.toLowerCase());
        save();
        push("Friends", name + " is no longer your friend");
    }

    /**
     * Updates a friend's online flag, server and config from a presence event, first looking the
     * name up as a key, which matches friends stored under their lowercase name. Three cases
     * follow: a name-keyed friend with a UUID, a name-keyed friend without one, and no name-keyed
     * friend but a UUID in the event. With neither a match nor a UUID nothing changes. Nothing
     * here calls save, so UUIDs learned from presence reach disk only at a later save.
     */
    public void onPresence(String name, boolean online, String server, String config, String uuid) {
        Friend f = friends.get(name.toLowerCase());
        String lowerName = name.toLowerCase();
        if (f != null && !f.uuid.isEmpty()) {

            // Re-keys the entry under the incoming name and records its stored UUID for that name.
            if (!f.name.equalsIgnoreCase(name)) {

                friends.remove(f.name.toLowerCase());
                f.name = name;
                friends.put(f.name.toLowerCase(), f);
                nameToUuid.put(lowerName, f.uuid.toLowerCase());
                knownUuids.put(lowerName, f.uuid);
            }
            f.online = online;
            f.server = server;
            f.config = config;
            // A UUID in the event overwrites the stored one and is remembered for this name.
            if (uuid != null && !uuid.isEmpty()) {
                f.uuid = uuid;
                knownUuids.put(lowerName, uuid);
                nameToUuid.put(lowerName, uuid.toLowerCase());
            }
            return;
        } else if (f != null) {

            // With a UUID in the event, a friend already stored under that UUID takes the update;
            // otherwise this name-keyed friend moves to the UUID key.
            if (uuid != null && !uuid.isEmpty()) {
                String lowerUuid = uuid.toLowerCase();
                Friend fByUuid = friends.get(lowerUuid);
                if (fByUuid != null) {

                    // A changed name drops the old name's UUID mappings before recording the new
                    // ones, so uuidFor stops resolving the old name.
                    if (!fByUuid.name.equalsIgnoreCase(name)) {

                        nameToUuid.remove(fByUuid.name.toLowerCase());
                        knownUuids.remove(fByUuid.name.toLowerCase());

                        fByUuid.name = name;
                        friends.put(lowerUuid, fByUuid);
                        nameToUuid.put(lowerName, lowerUuid);
                        knownUuids.put(lowerName, uuid);
                    }
                    fByUuid.online = online;
                    fByUuid.server = server;
                    fByUuid.config = config;
                    fByUuid.uuid = uuid;
                } else {

                    // Moves the friend from its name key to its UUID key, so key alex becomes key
                    // abc-123 for UUID ABC-123.
                    f.name = name;
                    f.uuid = uuid;
                    f.online = online;
                    f.server = server;
                    f.config = config;
                    friends.remove(name.toLowerCase());
                    friends.put(uuid.toLowerCase(), f);
                    nameToUuid.put(lowerName, uuid.toLowerCase());
                    knownUuids.put(lowerName, uuid);
                }
            } else {

                f.online = online;
                f.server = server;
                f.config = config;
            }
            return;
        } else if (uuid != null && !uuid.isEmpty()) {

            // No name-keyed friend: the UUID decides, either updating the friend stored under it,
            // renamed if needed, or adding a new friend entry for this presence.
            String lowerUuid = uuid.toLowerCase();
            Friend fByUuid = friends.get(lowerUuid);
            if (fByUuid != null) {

                if (!fByUuid.name.equalsIgnoreCase(name)) {

                    nameToUuid.remove(fByUuid.name.toLowerCase());
                    knownUuids.remove(fByUuid.name.toLowerCase());
                    fByUuid.name = name;
                    nameToUuid.put(lowerName, lowerUuid);
                    knownUuids.put(lowerName, uuid);
                }
                fByUuid.online = online;
                fByUuid.server = server;
                fByUuid.config = config;
                fByUuid.uuid = uuid;
            } else {

                Friend newFriend = new Friend(name, uuid);
                newFriend.online = online;
                newFriend.server = server;
                newFriend.config = config;
                friends.put(lowerUuid, newFriend);
                nameToUuid.put(lowerName, lowerUuid);
                knownUuids.put(lowerName, uuid);
            }
        }
    }

    /**
     * Appends an incoming message to the sender's log, skipping it when its non-zero id is already
     * there so a repeated delivery counts once. Each accepted message adds one to the peer's
     * unread count, created at 1 by merge.
     */
    public void onDm(String from, String text, long id, long ts, String configName, String configContent, String capeName, String capeData, String serverAddress) {
        String key = from.toLowerCase();
        List<Message> log = chats.computeIfAbsent(key, k -> new ArrayList<>());
        if (id != 0 && log.stream().anyMatch(m -> m.id == id)) return;
        log.add(new Message(id, from, text, ts, configName, configContent, capeName, capeData, serverAddress));
        trimLog(log);
        unread.merge(key, 1, Integer::sum);
        if (notifSetting("notifdms", true)) {
            // Shows the text or, when it is null or empty, names the attachment kind in the order
            // server, cape, config; anything over 40 characters is cut to 40 plus an ellipsis, so
            // a 55-character message shows its first 40.
            String detail = text != null && !text.isEmpty() ? text
                    : serverAddress != null ? "invited you to a server"
                    : capeName != null ? "sent you a cape" : "sent you a config";
            push("DM", from + ": " + (detail.length() > 40 ? detail.substring(0, 40) + "…" : detail));
        }
    }

    /**
     * An offline error keeps the local echo and only says the message arrives later. Any other
     * error removes the first own echo with id 0 whose text matches, or the first own echo at all
     * when text is null, then reports the error.
     */
    public void onDmFail(String target, String error, String text) {
        if ("offline".equals(error)) {
            ChatUtil.send("§7[§bDM§7] §f" + target + " §7is offline — the message will arrive when they log in");
            return;
        }

        String key = target.toLowerCase();
        List<Message> log = chats.get(key);
        if (log != null) {
            String me = ownName();
            Iterator<Message> it = log.iterator();
            while (it.hasNext()) {
                Message m = it.next();
                if (m.id == 0 && m.from != null && m.from.equalsIgnoreCase(me)
                        && (text == null || Objects.equals(m.text, text))) {
                    it.remove();
                    break;
                }
            }
        }
        ChatUtil.send("§cDM to §f" + target + "§c failed: §f" + error);
    }

    /**
     * When the peer already has messages the reply is merged, so echoes and duplicate ids are
     * handled; otherwise the reply list becomes the log. Unread for the peer is cleared either
     * way. Only the reply's own messages are printed, and only when historyToChat is set.
     */
    public void onDmHistory(String peer, JsonArray msgs) {
        List<Message> list = new ArrayList<>();
        if (msgs != null) {
            for (JsonElement el : msgs) {
                list.add(messageFrom(el.getAsJsonObject()));
            }
        }
        String key = peer.toLowerCase();

        List<Message> existing = chats.get(key);
        if (existing != null && !existing.isEmpty()) {
            mergeMessages(existing, list);
        } else {
            chats.put(key, list);
        }
        unread.remove(key);
        if (!historyToChat) return;
        if (!list.isEmpty()) {
            ChatUtil.send("§7[§bDM§7] §f-- history with §b" + peer + " §7(" + list.size() + ") --");
            String me = ownName();
            for (Message m : list) {
                String who = m.from.equalsIgnoreCase(me) ? "§7you" : m.from;
                ChatUtil.send("§7[§bDM§7] §8" + fmtTime(m.ts) + " §f" + who + "§7: §f" + m.text);
            }
        } else {
            ChatUtil.send("§7[§bDM§7] §8No messages with " + peer + " yet");
        }
    }

    /**
     * Emote replacement runs once and the same replaced text is stored in the echo, shown in chat
     * and sent, so indexOfEcho can later match the server's copy by text. The echo has id 0 and
     * the current time, and is stored before the server is contacted.
     */
    public void sendDm(String peer, String text, String configName, String configContent, String capeName, String capeData, String serverAddress) {
        String key = peer.toLowerCase();

        String replacedText = EmoteReplacer.replace(text);
        List<Message> sentLog = chats.computeIfAbsent(key, k -> new ArrayList<>());
        sentLog.add(new Message(0, ownName(), replacedText, System.currentTimeMillis(), configName, configContent, capeName, capeData, serverAddress));
        trimLog(sentLog);
        // Null or empty text is shown as nothing, followed by any attachment tags.
        String shown = replacedText != null && !replacedText.isEmpty() ? replacedText : "";
        ChatUtil.send("§7[§bDM§7] §7you §8-> §f" + peer + "§7: §f" + shown
                + (configName != null ? " §8[cfg " + configName + "]" : "")
                + (capeName != null ? " §8[cape " + capeName + "]" : "")
                + (serverAddress != null ? " §8[server " + serverAddress + "]" : ""));
        ServerBridge.sendDm(peer, replacedText, configName, configContent, capeName, capeData, serverAddress);
    }
    /**
     * The shorter overloads pass null for each missing trailing field.
     */
    public void sendDm(String peer, String text, String configName, String configContent, String capeName, String capeData) {
        sendDm(peer, text, configName, configContent, capeName, capeData, null);
    }

    public void sendDm(String peer, String text, String configName, String configContent) {
        sendDm(peer, text, configName, configContent, null, null, null);
    }

    public void sendDm(String peer, String text) {
        sendDm(peer, text, null, null, null, null, null);
    }

    /**
     * Both history requests set historyToChat before sending, so the next onDmHistory reply
     * follows whichever call came last.
     */
    public void requestHistory(String peer) {
        historyToChat = false;
        ServerBridge.sendDmHistory(peer);
    }

    public void requestHistoryToChat(String peer) {
        historyToChat = true;
        ServerBridge.sendDmHistory(peer);
    }

    /**
     * Clears the local count before telling the server the peer's messages were read.
     */
    public void markRead(String peer) {
        unread.remove(peer.toLowerCase());
        ServerBridge.sendDmRead(peer);
    }

    /**
     * A missing or null party leaves the party. Otherwise a sync is applied only when its version
     * beats lastPartyVersion, which resets to 0 when the party id changes. With a mark of 5,
     * version 5 is ignored and 6 applied; a sync without a version reads as 0 and is ignored even
     * after a reset.
     */
    public void onPartySync(JsonObject m) {
        boolean hasParty = m.has("party") && !m.get("party").isJsonNull();
        if (!hasParty) {
            party = null;
            lastPartyVersion = 0;
            return;
        }
        JsonObject p = m.getAsJsonObject("party");
        String pid = p.has("id") ? p.get("id").getAsString() : "";
        Party old = party;
        if (old == null || !pid.equals(old.id)) lastPartyVersion = 0;
        long version = m.has("version") ? m.get("version").getAsLong() : 0;
        if (version <= lastPartyVersion) return;
        lastPartyVersion = version;

        // A fresh Party is built each time, so its unread starts at 0 and its members come only
        // from this sync.
        Party np = new Party();
        np.id = pid;
        np.name = p.has("name") ? p.get("name").getAsString() : "";
        np.leader = p.has("leader") ? p.get("leader").getAsString() : "";
        np.createdAt = p.has("createdAt") ? p.get("createdAt").getAsLong() : 0;
        if (m.has("members") && m.get("members").isJsonArray()) {
            for (JsonElement el : m.getAsJsonArray("members")) {
                JsonObject o = el.getAsJsonObject();
                Member mem = new Member();
                mem.name = o.has("name") ? o.get("name").getAsString() : "";
                mem.uuid = o.has("uuid") ? o.get("uuid").getAsString() : "";
                mem.online = o.has("online") && o.get("online").getAsBoolean();
                mem.joinedAt = o.has("joinedAt") ? o.get("joinedAt").getAsLong() : 0;
                np.members.add(mem);
            }
        }

        List<Message> incoming = new ArrayList<>();
        if (m.has("messages") && m.get("messages").isJsonArray()) {
            for (JsonElement el : m.getAsJsonArray("messages")) {
                incoming.add(messageFrom(el.getAsJsonObject()));
            }
        }
        // For the same party the old message list is merged and reused, keeping local echoes; a
        // different party starts from the incoming list alone.
        if (old != null && pid.equals(old.id)) {
            mergeMessages(old.messages, incoming);
            np.messages = old.messages;
        } else {
            np.messages = incoming;
        }
        party = np;
    }

    /**
     * Ignored outside a party; otherwise appended, counted as unread and notified without checking
     * a setting, using the same 40-character cut as DMs.
     */
    public void onPartyMsg(String from, String text, long mid, long ts, String configName, String configContent, String capeName, String capeData, String serverAddress) {
        Party p = party;
        if (p == null) return;
        p.messages.add(new Message(mid, from, text, ts, configName, configContent, capeName, capeData, serverAddress));
        p.unread++;
        String detail = text != null && !text.isEmpty() ? text
                : serverAddress != null ? "shared a server invite"
                : capeName != null ? "shared a cape" : "shared a config";
        push("Party", from + ": " + (detail.length() > 40 ? detail.substring(0, 40) + "…" : detail));
    }

    /**
     * removeIf drops every own echo with matching text, or every own echo when text is null, not
     * only the first as onDmFail does.
     */
    public void onPartyMsgFail(String text) {
        Party p = party;
        if (p == null) return;
        String me = ownName();
        p.messages.removeIf(m -> m.id == 0 && m.from != null && m.from.equalsIgnoreCase(me)
                && (text == null || Objects.equals(m.text, text)));
        ChatUtil.send("§cParty message blocked: §f" + (text != null && !text.isEmpty() ? text : "blocked by moderation"));
    }

    /**
     * Merges the reply into the party log, clears unread, and prints the reply's messages to chat
     * without checking historyToChat.
     */
    public void onPartyHistory(JsonArray msgs) {
        Party p = party;
        if (p == null) return;
        List<Message> incoming = new ArrayList<>();
        if (msgs != null) {
            for (JsonElement el : msgs) incoming.add(messageFrom(el.getAsJsonObject()));
        }
        mergeMessages(p.messages, incoming);
        p.unread = 0;
        if (!incoming.isEmpty()) {
            ChatUtil.send("§7[§bParty§7] §f-- " + p.name + " history (" + incoming.size() + ") --");
            String me = ownName();
            for (Message msg : incoming) {
                String who = msg.from.equalsIgnoreCase(me) ? "§7you" : msg.from;
                ChatUtil.send("§7[§bParty§7] §8" + fmtTime(msg.ts) + " §f" + who + "§7: §f" + msg.text);
            }
        } else {
            ChatUtil.send("§7[§bParty§7] §8No messages yet");
        }
    }

    /**
     * Keeps one invite per sender by dropping earlier ones, matched case-insensitively.
     */
    public void onPartyInviteReceived(String from, String partyName, int memberCount, long expiresAt) {
        partyInvites.removeIf(i -> i.from != null && i.from.equalsIgnoreCase(from));
        PartyInvite inv = new PartyInvite();
        inv.from = from; inv.partyName = partyName; inv.memberCount = memberCount; inv.expiresAt = expiresAt;
        partyInvites.add(inv);
        push("Party Invite", from + " invited you to " + partyName);
    }

    public Party getParty() { return party; }
    public boolean isInParty() { return party != null; }
    /**
     * Compares the leader name case-insensitively with ownName; with no own name known this is
     * false unless the leader is empty.
     */
    public boolean isPartyLeader() {
        Party p = party;
        return p != null && p.leader != null && p.leader.equalsIgnoreCase(ownName());
    }

    public void createParty() { ServerBridge.sendPartyCreate(); }
    /**
     * Clears party state locally before the server request, so the client stops showing the party
     * at once.
     */
    public void leaveParty() { party = null; lastPartyVersion = 0; ServerBridge.sendPartyLeave(); ChatUtil.send("§7[§bParty§7] §fYou left the party"); }
    public void disbandParty() { ServerBridge.sendPartyDisband(); }
    public void invite(String name) {
        if (name == null || name.trim().isEmpty()) return;
        ServerBridge.sendPartyInvite(name.trim());
        ChatUtil.send("§7[§bParty§7] §fInvited §b" + name.trim());
    }
    public void kick(String name) { ServerBridge.sendPartyKick(name); }
    public void promote(String name) { ServerBridge.sendPartyPromote(name); }
    /**
     * Drops invites whose expiresAt is at or before now, then returns a copy.
     */
    public List<PartyInvite> getPartyInvites() {
        long now = System.currentTimeMillis();
        partyInvites.removeIf(i -> i.expiresAt <= now);
        return new ArrayList<>(partyInvites);
    }
    public void acceptInvite(String from) { ServerBridge.sendPartyAccept(from); }
    /**
     * Decline removes the invite locally, while acceptInvite leaves it until it expires or a sync
     * follows.
     */
    public void declineInvite(String from) {
        partyInvites.removeIf(i -> i.from != null && i.from.equalsIgnoreCase(from));
        ServerBridge.sendPartyDecline(from);
    }
    /**
     * Echo handling matches sendDm, but the party log is not trimmed here, and with no party the
     * send stops with a chat line.
     */
    public void sendPartyMsg(String text, String configName, String configContent, String capeName, String capeData, String serverAddress) {
        Party p = party;
        if (p == null) { ChatUtil.send("§cYou are not in a party"); return; }

        String replacedText = EmoteReplacer.replace(text);
        p.messages.add(new Message(0, ownName(), replacedText, System.currentTimeMillis(), configName, configContent, capeName, capeData, serverAddress));
        ChatUtil.send("§7[§bParty§7] §7you§7: §f" + replacedText
                + (configName != null ? " §8[cfg " + configName + "]" : "")
                + (capeName != null ? " §8[cape " + capeName + "]" : "")
                + (serverAddress != null ? " §8[server " + serverAddress + "]" : ""));
        ServerBridge.sendPartyMsg(replacedText, configName, configContent, capeName, capeData, serverAddress);
    }

    public void sendPartyMsg(String text, String configName, String configContent, String capeName, String capeData) {
        sendPartyMsg(text, configName, configContent, capeName, capeData, null);
    }

    public void sendPartyMsg(String text, String configName, String configContent) {
        sendPartyMsg(text, configName, configContent, null, null, null);
    }

    public void sendPartyMsg(String text) { sendPartyMsg(text, null, null, null, null, null); }
    public void requestPartyHistory() { ServerBridge.sendPartyHistoryReq(); }

    /**
     * Ids the user asked to download whose content has not arrived yet, guarded by the set's own
     * monitor; DM and party ids share this set.
     */
    private final Set<Long> attachmentSaveQueue = new LinkedHashSet<>();

    public boolean isAttachmentPending(long id) {
        synchronized (attachmentSaveQueue) { return attachmentSaveQueue.contains(id); }
    }

    /**
     * Saves at once when the message already carries config content or cape data; otherwise queues
     * the id and asks the server, whose reply reaches applyAttachment through onDmAttachment or
     * onPartyAttachment.
     */
    public void downloadAttachment(String peer, long id, boolean party) {
        Message m = findMessage(peer, id, party);
        if (m == null) return;
        boolean have = (m.configName != null && m.configContent != null && !m.configContent.isEmpty())
                || (m.capeName != null && m.capeData != null && !m.capeData.isEmpty());
        if (have) {
            saveMessageAttachments(m);
            return;
        }
        synchronized (attachmentSaveQueue) { attachmentSaveQueue.add(id); }
        if (party) ServerBridge.sendPartyAttach(id);
        else ServerBridge.sendDmAttach(peer, id);
    }

    /**
     * Replies for messages no longer in the log are dropped without saving.
     */
    public void onDmAttachment(String peer, long id, String configName, String configContent, String capeName, String capeData) {
        Message m = findMessage(peer, id, false);
        if (m != null) applyAttachment(m, configName, configContent, capeName, capeData);
    }

    public void onPartyAttachment(long id, String configName, String configContent, String capeName, String capeData) {
        Message m = findMessage(null, id, true);
        if (m != null) applyAttachment(m, configName, configContent, capeName, capeData);
    }

    /**
     * Linear search by id; a DM lookup lowercases peer, so it needs a non-null peer, while a party
     * lookup ignores it.
     */
    private Message findMessage(String peer, long id, boolean party) {
        if (party) {
            Party p = this.party;
            if (p != null) for (Message m : p.messages) if (m.id == id) return m;
            return null;
        }
        List<Message> log = chats.get(peer.toLowerCase());
        if (log != null) for (Message m : log) if (m.id == id) return m;
        return null;
    }

    /**
     * Each attachment is replaced only when the reply names it, so an empty cape name keeps any
     * cape already on the message. Removing the id and testing the result in one synchronized step
     * means a second reply for the same id saves nothing.
     */
    private void applyAttachment(Message m, String configName, String configContent, String capeName, String capeData) {
        if (configName != null && !configName.isEmpty()) { m.configName = configName; m.configContent = configContent; }
        if (capeName != null && !capeName.isEmpty()) { m.capeName = capeName; m.capeData = capeData; }
        boolean wasQueued;
        synchronized (attachmentSaveQueue) { wasQueued = attachmentSaveQueue.remove(m.id); }
        // only save to disk when the user explicitly asked for this attachment
        if (wasQueued) saveMessageAttachments(m);
    }

    /**
     * Each kind is saved under a unique name through its manager and that name printed; the single
     * Downloaded notification appears only when at least one save returned a name.
     */
    private void saveMessageAttachments(Message m) {
        boolean any = false;
        if (m.configName != null && m.configContent != null && !m.configContent.isEmpty()) {
            CalridorClient tc = CalridorClient.getInstance();
            if (tc != null && tc.getConfigManager() != null) {
                String saved = tc.getConfigManager().saveConfigTextUnique(m.configName, m.configContent);
                if (saved != null) {
                    ChatUtil.send("§7[§bConfig§7] §fDownloaded §b" + saved + "§f — §8.config load " + saved + "§f to apply");
                    any = true;
                }
            }
        }
        if (m.capeName != null && m.capeData != null && !m.capeData.isEmpty()) {
            String saved = CapeManager.getInstance().saveReceivedCapeUnique(m.capeName, m.capeData);
            if (saved != null) {
                ChatUtil.send("§7[§bCape§7] §fDownloaded §b" + saved);
                any = true;
            }
        }
        if (any) push("Downloaded", "Saved to your files");
    }

    public int getMyColor() { return myColor; }
    /**
     * The own name reads myColor directly; others come from avatarColors, with 0 for unknown, null
     * or empty names.
     */
    public int colorFor(String name) {
        if (name == null || name.isEmpty()) return 0;
        if (name.equalsIgnoreCase(ownName())) return myColor;
        Integer c = avatarColors.get(name.toLowerCase());
        return c == null ? 0 : c;
    }
    /**
     * Masks to 24 bits, mirrors the value into avatarColors under the own name, or removes it for
     * 0, then saves and sends it to the server; with no own name known only myColor is stored.
     */
    public void setMyColor(int color) {
        myColor = color & 0xFFFFFF;
        String me = ownName();
        if (!me.isEmpty()) {
            if (myColor == 0) avatarColors.remove(me.toLowerCase());
            else avatarColors.put(me.toLowerCase(), myColor);
        }
        save();
        ServerBridge.sendAccent(myColor);
    }
    /**
     * A color of 0 after masking removes the entry; an update for the own name also sets myColor
     * but is not saved.
     */
    public void onAccent(String name, int color) {
        if (name == null || name.isEmpty()) return;
        color &= 0xFFFFFF;
        if (color == 0) avatarColors.remove(name.toLowerCase());
        else avatarColors.put(name.toLowerCase(), color);
        if (name.equalsIgnoreCase(ownName())) myColor = color;
    }
    /**
     * Only adds or overwrites: non-objects, entries without a name and color 0 are skipped, so
     * names missing from the sync keep their old colors.
     */
    public void onAccentSync(JsonArray colors) {
        if (colors == null) return;
        for (JsonElement el : colors) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String name = o.has("name") ? o.get("name").getAsString() : "";
            int color = o.has("color") ? o.get("color").getAsInt() : 0;
            if (!name.isEmpty() && color != 0) avatarColors.put(name.toLowerCase(), color & 0xFFFFFF);
        }
    }
    public void pushAccent() { ServerBridge.sendAccent(myColor); }

    /**
     * onConfigReceived fills both name and fileName with the saved file name.
     */
    public static final class ReceivedConfig {
        public final String from;
        public final String name;
        public final String fileName;
        public final long ts;
        ReceivedConfig(String from, String name, String fileName, long ts) {
            this.from = from; this.name = name; this.fileName = fileName; this.ts = ts;
        }
    }

    private final List<ReceivedConfig> receivedConfigs = new ArrayList<>();
    private final Set<Long> processedConfigDrops = new LinkedHashSet<>();
    private static final int MAX_RECEIVED_CONFIGS = 100;
    private static final int MAX_PROCESSED_DROPS = 500;
    /**
     * Soft cap used by trimLog, which may keep more when the oldest entry is an echo.
     */
    private static final int MAX_LOG_MESSAGES = 400;

    /**
     * LinkedHashSet keeps insertion order, so the iterator's first element is the oldest id;
     * adding a 501st id evicts the first one added.
     */
    private void rememberProcessedDrop(long dropId) {
        synchronized (processedConfigDrops) {
            processedConfigDrops.add(dropId);
            while (processedConfigDrops.size() > MAX_PROCESSED_DROPS) {
                processedConfigDrops.remove(processedConfigDrops.iterator().next());
            }
        }
    }

    private boolean hasProcessedDrop(long dropId) {
        synchronized (processedConfigDrops) { return processedConfigDrops.contains(dropId); }
    }

    /**
     * Drops from the front, keeping the 100 most recently added entries.
     */
    private void addReceivedConfig(ReceivedConfig rc) {
        synchronized (receivedConfigs) {
            receivedConfigs.add(rc);
            while (receivedConfigs.size() > MAX_RECEIVED_CONFIGS) receivedConfigs.remove(0);
        }
    }

    /**
     * A non-zero dropId is handled once: it is checked and then recorded before saving, so a
     * repeat is ignored even if this save fails. The name keeps only letters, digits, underscore,
     * dot and hyphen, so my cfg! becomes my_cfg_, and an empty result becomes config.
     */
    public void onConfigReceived(String from, String name, String content, long ts, long dropId) {

        if (dropId != 0) {
            if (hasProcessedDrop(dropId)) return;
            rememberProcessedDrop(dropId);
        }
        String safe = name.replaceAll("[^A-Za-z0-9_.-]", "_");
        if (safe.isEmpty()) safe = "config";
        String saved;
        try {
            saved = CalridorClient.getInstance().getConfigManager().saveConfigTextUnique(safe, content);
        } catch (Throwable t) {
            ChatUtil.send("§cCould not save received config: §f" + t.getMessage());
            return;
        }

        // The read acknowledgement, the received record and the log entry follow only a successful
        // save; the log entry has id 0 and carries the saved name with the full content.
        ServerBridge.sendConfigRead(from);
        addReceivedConfig(new ReceivedConfig(from, saved, saved, ts));

        List<Message> cfgLog = chats.computeIfAbsent(from.toLowerCase(), k -> new ArrayList<>());
        cfgLog.add(new Message(0, from, "", ts, saved, content));
        trimLog(cfgLog);
        unread.merge(from.toLowerCase(), 1, Integer::sum);
        push("Config", from + " sent you \"" + saved + "\"");
        ChatUtil.send("§7[§bConfig§7] §fReceived §b" + saved + "§f from §b" + from + "§f — §8.config load " + saved + "§f to apply");
    }

    /**
     * Sends the current export from the config manager; name is only passed along as the label.
     */
    public void sendConfigTo(String friend, String name) {
        String content = CalridorClient.getInstance().getConfigManager().exportConfig();
        if (content == null || content.isEmpty()) {
            ChatUtil.send("§cNo config to send");
            return;
        }
        ChatUtil.send("§7[§bConfig§7] §fSending config to §b" + friend + "§f...");
        ServerBridge.sendConfig(friend, name, content);
    }

    public List<ReceivedConfig> getReceivedConfigs() {
        synchronized (receivedConfigs) { return new ArrayList<>(receivedConfigs); }
    }

    /**
     * Marks the request as outgoing and saves before the server answers; onFriendResult later
     * keeps or clears the entry.
     */
    public void addFriend(String name) {
        if (name == null || name.trim().isEmpty()) return;
        String n = name.trim();
        pendingOut.add(n.toLowerCase());
        save();
        ServerBridge.sendFriendAdd(n);
    }

    /**
     * Changes nothing locally; pendingIn is updated when the result arrives in onFriendResult.
     */
    public void respondFriend(String name, boolean accept) {
        ServerBridge.sendFriendRespond(name, accept);
    }

    /**
     * Local removal and save happen before the server is told.
     */
    public void removeFriend(String name) {
        friends.remove(friendKey(name));
        pendingIn.remove(name.toLowerCase());
        pendingOut.remove(name.toLowerCase());
        save();
        ServerBridge.sendFriendRemove(name);
        ChatUtil.send("§7[§bFriends§7] §fRemoved §b" + name);
    }

    /**
     * Blocking also drops the friend and any pending request for that name before saving and
     * informing the server.
     */
    public void block(String name) {
        blocked.add(name.toLowerCase());
        friends.remove(friendKey(name));
        pendingIn.remove(name.toLowerCase());
        pendingOut.remove(name.toLowerCase());
        save();
        ServerBridge.sendBlock(name);
        ChatUtil.send("§7[§bFriends§7] §fBlocked §b" + name);
    }

    public void unblock(String name) {
        blocked.remove(name.toLowerCase());
        save();
        ServerBridge.sendUnblock(name);
        ChatUtil.send("§7[§bFriends§7] §fUnblocked §b" + name);
    }

    /**
     * Each getter returns a copy, so callers can iterate while the sets change.
     */
    public List<Friend> getFriends() { return new ArrayList<>(friends.values()); }
    public List<String> getPendingIn() { return new ArrayList<>(pendingIn); }
    public List<String> getPendingOut() { return new ArrayList<>(pendingOut); }
    public List<String> getBlocked() { return new ArrayList<>(blocked); }

    /**
     * nameToUuid yields a lowercase UUID, while the knownUuids fallback yields the case as
     * received, so callers lowercase it before using it as a key.
     */
    public String uuidFor(String name) {
        if (name == null || name.isEmpty()) return "";
        String lowerName = name.toLowerCase();
        String uuid = nameToUuid.get(lowerName);
        if (uuid != null && !uuid.isEmpty()) return uuid;
        return knownUuids.getOrDefault(lowerName, "");
    }

    /**
     * Records the mapping, and when a friend stored under this UUID has another name, renames it
     * and drops the old name's mappings; it always saves after a valid pair.
     */
    public void rememberUuid(String name, String uuid) {
        if (name == null || uuid == null || name.isEmpty() || uuid.isEmpty()) return;
        String lowerName = name.toLowerCase();
        String lowerUuid = uuid.toLowerCase();
        knownUuids.put(lowerName, uuid);
        nameToUuid.put(lowerName, lowerUuid);
        Friend existing = friends.get(lowerUuid);
        if (existing != null && !existing.name.equalsIgnoreCase(name)) {
            String oldLowerName = existing.name.toLowerCase();
            nameToUuid.remove(oldLowerName);
            knownUuids.remove(oldLowerName);
            existing.name = name;
            nameToUuid.put(lowerName, lowerUuid);
            knownUuids.put(lowerName, uuid);
        }
        save();
    }

    /**
     * Finds only friends stored under a UUID key; name-keyed friends give an empty string.
     */
    public String getNameForUuid(String uuid) {
        if (uuid == null || uuid.isEmpty()) return "";
        Friend f = friends.get(uuid.toLowerCase());
        return f != null ? f.name : "";
    }

    /**
     * Returns null for friends stored only by name, since the lookup goes through the UUID key.
     */
    public Friend getFriend(String name) {
        if (name == null || name.isEmpty()) return null;
        String uuid = uuidFor(name);
        if (uuid.isEmpty()) return null;
        return friends.get(uuid.toLowerCase());
    }

    /**
     * Skips names already resolved as a name-keyed friend with a UUID, names in knownUuids and
     * names already being looked up.
     */
    public void requestUuidIfNeeded(String name) {
        if (name == null || name.isEmpty()) return;
        String key = name.toLowerCase();
        Friend f = friends.get(key);
        if (f != null && !f.uuid.isEmpty()) return;
        if (knownUuids.containsKey(key)) return;
        if (!uuidPending.add(key)) return;
        // The callback clears the pending mark even when the lookup fails, so a later call can
        // retry.
        CloudManager.resolveUuid(name, uuid -> {
            uuidPending.remove(key);
            if (uuid != null && !uuid.isEmpty()) rememberUuid(name, uuid);
        });
    }

    public boolean isFriend(String name) { return friends.containsKey(friendKey(name)); }

    /**
     * Uses the UUID key only when a friend is actually stored under it; otherwise falls back to
     * the lowercase name.
     */
    private String friendKey(String name) {
        String uuid = uuidFor(name);
        if (!uuid.isEmpty() && friends.containsKey(uuid.toLowerCase())) return uuid.toLowerCase();
        return name.toLowerCase();
    }
    public boolean isBlocked(String name) { return blocked.contains(name.toLowerCase()); }

    public List<String> getChatPeers() { return new ArrayList<>(chats.keySet()); }
    /**
     * Returns the live log, or an immutable empty list for an unknown peer.
     */
    public List<Message> getChat(String peer) { return chats.getOrDefault(peer.toLowerCase(), Collections.emptyList()); }
    public int getUnread(String peer) { return unread.getOrDefault(peer.toLowerCase(), 0); }
    public int totalUnread() { int n = 0; for (int v : unread.values()) n += v; return n; }

    /**
     * Reads a boolean setting of the Social module, returning def when the client, module or
     * setting is missing or reading throws.
     */
    private static boolean notifSetting(String id, boolean def) {
        try {
            CalridorClient tc = CalridorClient.getInstance();
            if (tc == null || tc.getModuleManager() == null) return def;
            calridor.module.Module m = tc.getModuleManager().getModule("Social");
            if (m == null || m.getSetting(id) == null) return def;
            return m.getSetting(id).asBoolean();
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Every social notification uses the success type and also calls MentionPing.playSocial.
     */
    private static void push(String prefix, String detail) {
        NotificationRenderer.push(prefix, detail,
                NotificationRenderer.Type.SUCCESS, true);
        MentionPing.playSocial();
    }

    /**
     * Yields an empty string on any failure, which makes own-name comparisons fail and indexOfEcho
     * return -1.
     */
    public static String ownName() {
        try { return CloudManager.playerName(); } catch (Throwable t) { return ""; }
    }

    /**
     * Formats as hours and minutes in the default time zone, with a new formatter per call.
     */
    private static String fmtTime(long ts) {
        try { return new SimpleDateFormat("HH:mm").format(new Date(ts)); }
        catch (Throwable t) { return ""; }
    }

    private static String fmtDuration(long ms) {
        if (ms <= 0) return "expired";
        long mins = ms / 60_000L;
        if (mins < 60) return mins + "m";
        long hours = mins / 60;
        if (hours < 24) return hours + "h " + (mins % 60) + "m";
        long days = hours / 24;
        return days + "d " + (hours % 24) + "h";
    }

    // drops the oldest confirmed messages, stopping at an unconfirmed local echo (id 0)
    private static void trimLog(List<Message> log) {
        // With 402 entries whose first two are confirmed, both are removed; if the first is an
        // echo, none are.
        while (log.size() > MAX_LOG_MESSAGES) {
            Message oldest = log.get(0);
            if (oldest.id == 0L) break;
            log.remove(0);
        }
    }

    /**
     * Trims first, then collects the ids already present so duplicates are skipped. Each new
     * confirmed own message replaces its matching echo in place, and other new messages are
     * appended. A final sort fixes the order.
     */
    private static void mergeMessages(List<Message> into, List<Message> incoming) {

        trimLog(into);

        String me = ownName();
        Set<Long> known = new HashSet<>();
        for (Message m : into) if (m.id != 0L) known.add(m.id);
        for (Message inc : incoming) {
            // Entries without an id, or whose id is already present or seen earlier in this reply,
            // are skipped.
            if (inc.id == 0L || !known.add(inc.id)) continue;

            int echo = indexOfEcho(into, inc, me);
            if (echo >= 0) {
                Message e = into.get(echo);

                // Config content or cape data held by the echo is carried onto the confirmed copy
                // whenever that copy names an attachment of that kind.
                if (inc.configName != null && e.configContent != null) inc.configContent = e.configContent;
                if (inc.capeName != null && e.capeData != null) inc.capeData = e.capeData;
                into.set(echo, inc);
            } else {
                into.add(inc);
            }
        }

        // confirmed messages by id first, then unconfirmed ones by time
        into.sort((a, b) -> {
            // For [echo ts 9, id 7, echo ts 4, id 3] the result is [id 3, id 7, echo ts 4, echo ts
            // 9].
            boolean az = a.id == 0, bz = b.id == 0;
            if (az == bz) return az ? Long.compare(a.ts, b.ts) : Long.compare(a.id, b.id);
            return az ? 1 : -1;
        });
    }

    /**
     * Matches only when the own name is known and the incoming message is from it, returning the
     * first own echo with equal text, config name and cape name.
     */
    private static int indexOfEcho(List<Message> into, Message inc, String me) {
        if (me == null || me.isEmpty()) return -1;
        if (inc.from == null || !inc.from.equalsIgnoreCase(me)) return -1;
        for (int i = 0; i < into.size(); i++) {
            Message m = into.get(i);
            if (m.id == 0L && m.from != null && m.from.equalsIgnoreCase(me)
                    && Objects.equals(m.text, inc.text)
                    && Objects.equals(m.configName, inc.configName)
                    && Objects.equals(m.capeName, inc.capeName)) return i;
        }
        return -1;
    }

    /**
     * Returns name and content, with content defaulting to empty, or null when the config object
     * or its name is missing.
     */
    private static String[] parseConfig(JsonObject o) {
        if (!o.has("config") || !o.get("config").isJsonObject()) return null;
        JsonObject c = o.getAsJsonObject("config");
        String n = c.has("name") ? c.get("name").getAsString() : "";
        String t = c.has("content") ? c.get("content").getAsString() : "";
        return n.isEmpty() ? null : new String[]{n, t};
    }

    /**
     * Same shape as parseConfig, with data in place of content.
     */
    private static String[] parseCape(JsonObject o) {
        if (!o.has("cape") || !o.get("cape").isJsonObject()) return null;
        JsonObject c = o.getAsJsonObject("cape");
        String n = c.has("name") ? c.get("name").getAsString() : "";
        String d = c.has("data") ? c.get("data").getAsString() : "";
        return n.isEmpty() ? null : new String[]{n, d};
    }

    /**
     * Returns null when the server object or its address is missing or empty.
     */
    private static String parseServer(JsonObject o) {
        if (!o.has("server") || !o.get("server").isJsonObject()) return null;
        JsonObject s = o.getAsJsonObject("server");
        String a = s.has("address") ? s.get("address").getAsString() : "";
        return a.isEmpty() ? null : a;
    }

    /**
     * Missing fields default to id 0, empty from and text and ts 0, so a message without an id is
     * treated like a local echo downstream.
     */
    private static Message messageFrom(JsonObject o) {
        long id = o.has("id") ? o.get("id").getAsLong() : 0L;
        String from = o.has("from") ? o.get("from").getAsString() : "";
        String text = o.has("text") ? o.get("text").getAsString() : "";
        long ts = o.has("ts") ? o.get("ts").getAsLong() : 0L;
        String[] cfg = parseConfig(o);
        String[] cp = parseCape(o);
        return new Message(id, from, text, ts,
                cfg == null ? null : cfg[0], cfg == null ? null : cfg[1],
                cp == null ? null : cp[0], cp == null ? null : cp[1],
                parseServer(o));
    }

    /**
     * Collects only primitive entries of the array under key; a missing key or a non-array gives
     * an empty list.
     */
    private static List<String> names(JsonObject m, String key) {
        List<String> out = new ArrayList<>();
        if (m.has(key) && m.get(key).isJsonArray()) {
            for (JsonElement el : m.getAsJsonArray(key)) if (el.isJsonPrimitive()) out.add(el.getAsString());
        }
        return out;
    }

    /**
     * Lowercases each name as it is added to the target set.
     */
    private static void readNames(JsonObject m, String key, Set<String> into) {
        for (String s : names(m, key)) into.add(s.toLowerCase());
    }

    /**
     * Writes the set in its iteration order, which for the LinkedHashSet fields is insertion
     * order.
     */
    private static JsonArray toArray(Set<String> set) {
        JsonArray a = new JsonArray();
        for (String s : set) a.add(s);
        return a;
    }
}
