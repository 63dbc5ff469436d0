/*
 * An accept thread gives each socket its own daemon thread. HTTP routes answer one request and
 * then close the socket, while relay connections loop over WebSocket frames. All relay state is
 * read and changed only while holding this server's monitor, so frame handlers run one at a time.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Stand-in of the mod's cloud server (not the real service): a small working replacement on this
 * machine's loopback, written from the mod's callers. One port serves the HTTP routes (release
 * history, {@code /updates.json} and the release download from a folder of {@code <version>.jar}
 * files with their {@code <version>.md} changelogs; cosmetics profiles and shared music tracks, kept in memory;
 * skins from a folder of {@code <name>.png}; uuids computed from the name; the account approval
 * from the names given at start) and, at {@code /relay}, the WebSocket relay: JSON frames with a
 * {@code "type"}, routed to the named user, party or jam, IRC broadcast, friends, DMs, configs,
 * accents, game scores and the cosmetics sync list. Nothing is kept on disk.
 * <p>
 * {@code java standin.cloud.CloudServer <port> <releasesDir> <skinsDir> [approvedName...]}; its standard
 * input takes the operator's lines {@code send <name> <json frame>}, handed to that user as the cloud's own frame.
 */
public final class CloudServer {

    private static final int MAX_PER_SECOND = 40;

    private final ServerSocket server;
    private final Path releases, skins;
    private final Set<String> approved = new LinkedHashSet<>();
    private final Set<Socket> sockets = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final Map<String, Conn> online = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, List<JsonObject>> dms = new HashMap<>();
    private final Map<String, Party> parties = new HashMap<>();
    private final Map<String, Jam> jams = new HashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Map<String, Map<String, Integer>> boards = new HashMap<>();
    private final Map<String, byte[]> tracks = new HashMap<>();
    private long nextId = 1;

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 3) {
            System.err.println("usage: CloudServer <port> <releasesDir> <skinsDir> [approvedName...]");
            System.exit(2);
        }
        CloudServer s = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]),
                java.util.Arrays.copyOfRange(args, 3, args.length));
        System.out.println("[cloud] stand-in cloud on http://127.0.0.1:" + s.port());
        // the operator's lines: send <name> <json frame>
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.strip().split("\\s+", 3);
            try {
                if (w.length == 3 && w[0].equals("send")) System.out.println("[cloud] " + (s.sendTo(w[1], w[2]) ? "sent to " : "offline: ") + w[1]);
                else if (!w[0].isEmpty()) System.out.println("[cloud] usage: send <name> <json frame>");
            } catch (RuntimeException e) {
                System.out.println("[cloud] bad frame: " + e.getMessage());
            }
        }
        Thread.currentThread().join(); // its threads are daemons: serve until killed
    }

    /** Starts listening on the loopback; {@link #stop()} ends it. */
    public static CloudServer start(int port, Path releases, Path skins, String... approvedNames) throws IOException {
        return new CloudServer(port, releases, skins, approvedNames);
    }

    private CloudServer(int port, Path releases, Path skins, String[] approvedNames) throws IOException {
        this.releases = releases;
        this.skins = skins;
        for (String n : approvedNames) approved.add(n.toLowerCase());
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Sockets of a server stopped a moment ago can hold the port for a few milliseconds more.
        for (int tries = 0; ; tries++) {
            try {
                server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                break;
            } catch (java.net.BindException e) {
                if (tries == 20) throw e;
                try { Thread.sleep(100); } catch (InterruptedException i) { throw e; }
            }
        }
        daemon("cloud-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    daemon("cloud-conn", () -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public int port() { return server.getLocalPort(); }

    /** The operator's send: hands a JSON frame (kick, hide-crosshair, flash...) to the named user; false when offline. */
    public synchronized boolean sendTo(String name, String json) {
        return send(name.toLowerCase(), JsonParser.parseString(json).getAsJsonObject());
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- HTTP ----

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] request = line(in).split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int c = l.indexOf(':');
                if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
            }
            URI uri = URI.create(request[1]);
            if (uri.getPath().equals("/relay") && "websocket".equalsIgnoreCase(h.get("upgrade"))) {
                relay(in, out, h.get("sec-websocket-key"));
                return;
            }
            // Only a body sized by Content-Length is read; a chunked request body, which HTTP/1.1
            // servers accept, is not decoded here.
            byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
            Object[] r = route(request[0], uri.getPath(), query(uri.getRawQuery()), body);
            byte[] data = r[1] instanceof byte[] b ? b : r[1].toString().getBytes(StandardCharsets.UTF_8);
            // Every response closes the connection after one exchange, unlike HTTP/1.1, which
            // keeps connections open by default, and the reason phrase is always "-".
            out.write(("HTTP/1.1 " + r[0] + " -\r\nContent-Type: " + (r[1] instanceof byte[] ? "application/octet-stream" : "application/json")
                    + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.flush();
        } catch (Exception ignored) {
        } finally {
            sockets.remove(s);
        }
    }

    /** {status, JsonObject or byte[]} */
    private Object[] route(String method, String path, Map<String, String> q, byte[] body) throws Exception {
        String name = q.getOrDefault("name", "");
        JsonObject o = new JsonObject();
        if (path.startsWith("/api/music/")) {
            String sha = path.substring(11);
            synchronized (this) {
                if (method.equals("GET")) return tracks.containsKey(sha) ? new Object[]{200, tracks.get(sha)} : notFound();
                if (!method.equals("PUT") || !sha.equals(java.util.HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(body)))) return new Object[]{400, error("content does not match its hash")};
                tracks.put(sha, body);
                return new Object[]{200, o};
            }
        }
        switch (method + " " + path) {
            case "GET /updates.json" -> {
                List<JsonObject> all = releaseList();
                return all.isEmpty() ? notFound() : new Object[]{200, all.get(0)};
            }
            case "GET /api/updates/history" -> {
                JsonArray a = new JsonArray();
                releaseList().stream().limit(Long.parseLong(q.getOrDefault("limit", "60"))).forEach(a::add);
                o.add("updates", a);
            }
            case "GET /api/updates/download" -> {
                Path jar = releases.resolve(q.getOrDefault("version", "") + ".jar").normalize();
                if (!jar.getParent().equals(releases.normalize()) || !Files.isRegularFile(jar)) return notFound();
                return new Object[]{200, Files.readAllBytes(jar)};
            }
            case "GET /api/cosmetics/approval" -> {
                o.addProperty("name", name);
                o.addProperty("approved", approved.contains(name.toLowerCase()));
            }
            case "GET /api/cosmetics/profile" -> {
                synchronized (this) {
                    JsonObject p = profiles.get(name.toLowerCase());
                    return p == null ? notFound() : new Object[]{200, p};
                }
            }
            case "POST /api/cosmetics/upload" -> {
                JsonObject in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                String who = str(in, "name");
                if (!approved.contains(who.toLowerCase())) return new Object[]{403, error("not approved")};
                in.addProperty("updated", System.currentTimeMillis());
                synchronized (this) {
                    profiles.put(who.toLowerCase(), in);
                    syncList();
                }
                o.addProperty("updated", in.get("updated").getAsLong());
            }
            case "GET /api/uuid" -> {
                o.addProperty("name", name);
                o.addProperty("uuid", uuid(name));
            }
            case "GET /api/skin" -> {
                Path png = null;
                if (Files.isDirectory(skins)) try (Stream<Path> files = Files.list(skins)) {
                    png = files.filter(f -> f.getFileName().toString().equalsIgnoreCase(name + ".png")).findFirst().orElse(null);
                }
                if (png == null) return notFound();
                o.addProperty("name", name);
                o.addProperty("skin", Base64.getEncoder().encodeToString(Files.readAllBytes(png)));
            }
            default -> { return notFound(); }
        }
        return new Object[]{200, o};
    }

    private static Object[] notFound() { return new Object[]{404, error("not found")}; }

    private static JsonObject error(String e) {
        JsonObject o = new JsonObject();
        o.addProperty("error", e);
        return o;
    }

    /** Releases in the folder, newest first; the newest is the active one. */
    private List<JsonObject> releaseList() throws IOException {
        List<JsonObject> out = new ArrayList<>();
        if (!Files.isDirectory(releases)) return out;
        List<Path> jars;
        try (Stream<Path> files = Files.list(releases)) {
            jars = files.filter(f -> f.toString().endsWith(".jar")).toList();
        }
        for (Path jar : jars) {
            String v = jar.getFileName().toString().replaceAll("\\.jar$", "");
            Path notes = releases.resolve(v + ".md");
            JsonObject e = new JsonObject();
            e.addProperty("version", v);
            e.addProperty("changelog", Files.exists(notes) ? Files.readString(notes) : "");
            e.addProperty("releaseDate", LocalDate.ofInstant(Files.getLastModifiedTime(jar).toInstant(), ZoneOffset.UTC).toString());
            out.add(e);
        }
        out.sort(Comparator.comparing((JsonObject e) -> str(e, "version"), CloudServer::compareVersions).reversed());
        for (int i = 0; i < out.size(); i++) out.get(i).addProperty("active", i == 0);
        return out;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(num(x, i), num(y, i));
            if (c != 0) return c;
        }
        return a.compareTo(b);
    }

    private static int num(String[] p, int i) {
        try { return i < p.length ? Integer.parseInt(p[i].replaceAll("\\D", "")) : 0; } catch (NumberFormatException e) { return 0; }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("eof");
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static String uuid(String name) {
        // This is the offline-mode UUID that Minecraft derives from a name, not the UUID of a
        // Mojang account with that name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    // ---- WebSocket ----

    private final class Conn {
        final OutputStream out;
        String key = "", name = "";
        long windowStart;
        int windowCount;

        Conn(OutputStream out) { this.out = out; }

        synchronized void send(JsonObject m) {
            try { frame(out, 1, m.toString().getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        }

        synchronized void close() {
            try { frame(out, 8, new byte[0]); out.close(); } catch (IOException ignored) { }
        }
    }

    private void relay(InputStream in, OutputStream out, String key) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Conn c = new Conn(out);
        try {
            for (String text; (text = readMessage(in, c)) != null; ) {
                JsonObject m;
                try { m = JsonParser.parseString(text).getAsJsonObject(); } catch (Exception e) { continue; }
                synchronized (this) {
                    try { handle(c, m); } catch (Exception e) { System.out.println("[cloud] bad frame from " + c.name + ": " + e); }
                }
            }
        } finally {
            synchronized (this) { gone(c); }
        }
    }

    /** The next text message, answering pings; null once the peer closes. */
    private static String readMessage(InputStream in, Conn c) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) return null;
            long len = b1 & 127;
            if (len >= 126) {
                byte[] l = in.readNBytes(len == 126 ? 2 : 8);
                len = 0;
                for (byte x : l) len = len << 8 | (x & 255);
            }
            // Frames are taken whether masked or not, while RFC 6455 has a server close the
            // connection when a client frame arrives unmasked.
            byte[] mask = (b1 & 128) != 0 ? in.readNBytes(4) : null;
            byte[] p = in.readNBytes((int) len);
            if (p.length < len) return null;
            if (mask != null) for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
            // The RSV bits are not checked, although RFC 6455 fails the connection when they are
            // set without a negotiated extension, and binary messages are returned as UTF-8 text
            // just like text messages.
            switch (b0 & 15) {
                // The peer's close is answered with an empty close frame, without echoing back the
                // status code that RFC 6455 endpoints typically return.
                case 8 -> { c.close(); return null; }
                case 9 -> { synchronized (c) { frame(c.out, 10, p); } }
                case 0, 1, 2 -> {
                    msg.write(p);
                    if ((b0 & 128) != 0) return msg.toString(StandardCharsets.UTF_8);
                }
                default -> { }
            }
        }
    }

    private static void frame(OutputStream out, int op, byte[] p) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(0x80 | op);
        if (p.length < 126) h.write(p.length);
        else if (p.length < 65536) { h.write(126); h.write(p.length >> 8); h.write(p.length); }
        else { h.write(127); for (int i = 7; i >= 0; i--) h.write(i > 3 ? 0 : p.length >> (8 * i)); }
        out.write(h.toByteArray());
        out.write(p);
        out.flush();
    }

    // ---- relay state ----

    private static final class Account {
        String name;
        final Set<String> friends = new LinkedHashSet<>(), requests = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        boolean visible = true, friendsOnly;
        String server = "", config = "";
        int color;
        String party;
        final List<JsonObject> inbox = new ArrayList<>(), drops = new ArrayList<>();
    }

    private static final class Party {
        String id, name, leader;
        long createdAt, version;
        final Map<String, Long> members = new LinkedHashMap<>(), invites = new HashMap<>();
        final List<JsonObject> messages = new ArrayList<>();
    }

    private static final class Jam {
        String host;
        final Set<String> members = new LinkedHashSet<>();
    }

    private Account account(String name) {
        Account a = accounts.computeIfAbsent(name.toLowerCase(), k -> new Account());
        if (a.name == null) a.name = name;
        return a;
    }

    private boolean send(String key, JsonObject m) {
        Conn c = online.get(key);
        if (c != null) c.send(m);
        return c != null;
    }

    private static JsonObject msg(String type, Object... kv) {
        JsonObject m = obj(kv);
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        for (Map.Entry<String, JsonElement> e : m.entrySet()) out.add(e.getKey(), e.getValue());
        return out;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject m = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) m.add((String) kv[i], e);
            else if (v instanceof Number n) m.addProperty((String) kv[i], n);
            else if (v instanceof Boolean b) m.addProperty((String) kv[i], b);
            else if (v != null) m.addProperty((String) kv[i], v.toString());
        }
        return m;
    }

    private void handle(Conn c, JsonObject m) {
        String type = str(m, "type");
        if (c.key.isEmpty()) {
            if (type.equals("auth") && str(m, "name").matches("\\w{1,16}")) login(c, str(m, "name"));
            return;
        }
        if ((type.equals("game") || type.equals("music") || type.equals("lb")) && !allow(c)) return;
        String me = c.key, to = str(m, "to"), t = (to.isEmpty() ? str(m, "name") : to).toLowerCase();
        if (t.matches("\\w{1,16}")) account(to.isEmpty() ? str(m, "name") : to);
        Account a = accounts.get(me);
        if (!type.equals("game")) System.out.println("[cloud] " + c.name + " -> " + type + (t.isEmpty() ? "" : " " + t));
        switch (type) {
            case "irc" -> {
                for (Conn o : online.values()) if (o != c) o.send(msg("irc", "from", c.name, "channel", str(m, "channel"), "text", str(m, "text")));
            }
            case "tell", "kiss", "meow" -> {
                m.addProperty("from", c.name);
                if (!send(t, m)) notice(c, to + " is offline");
            }
            case "presence-mode" -> { a.visible = bool(m, "visible"); a.server = str(m, "server"); a.config = str(m, "config"); presence(me); }
            case "dm-policy" -> a.friendsOnly = bool(m, "friendsOnly");
            case "friend-add" -> friendAdd(c, a, t);
            case "friend-respond" -> friendRespond(c, a, t, bool(m, "accept"));
            case "friend-remove" -> unfriend(a, t);
            case "block" -> { unfriend(a, t); a.blocked.add(t); a.requests.remove(t); account(t).requests.remove(me); }
            case "unblock" -> a.blocked.remove(t);
            case "dm" -> dm(c, a, t, m);
            case "dm-history" -> {
                JsonArray out = new JsonArray();
                for (JsonObject x : dms.getOrDefault(pair(me, str(m, "peer")), List.of())) out.add(strip(x));
                c.send(msg("dm-history", "peer", str(m, "peer"), "messages", out));
            }
            case "dm-read" -> { }
            case "dm-attach" -> {
                for (JsonObject x : dms.getOrDefault(pair(me, str(m, "peer")), List.of()))
                    if (x.get("id").getAsLong() == m.get("id").getAsLong()) c.send(attachment("dm-attach", x, str(m, "peer")));
            }
            case "accent" -> {
                a.color = m.get("color").getAsInt() & 0xFFFFFF;
                for (Conn o : online.values()) if (o != c) o.send(msg("accent", "name", c.name, "color", a.color));
            }
            case "config" -> {
                if (!a.friends.contains(t)) { notice(c, to + " is not your friend"); return; }
                JsonObject drop = msg("config", "from", c.name, "name", str(m, "name"), "content", str(m, "content"),
                        "ts", System.currentTimeMillis(), "dropId", nextId++);
                account(t).drops.add(drop);
                send(t, drop);
            }
            case "config-read" -> a.drops.removeIf(d -> str(d, "from").equalsIgnoreCase(str(m, "from")));
            case "party-create" -> {
                if (a.party != null) { sync(parties.get(a.party)); return; }
                Party p = new Party();
                p.id = "p" + nextId++;
                p.name = c.name + "'s party";
                p.leader = me;
                p.createdAt = System.currentTimeMillis();
                p.members.put(me, p.createdAt);
                parties.put(p.id, p);
                a.party = p.id;
                sync(p);
            }
            case "party-leave" -> leaveParty(me);
            case "party-disband" -> {
                Party p = parties.get(a.party);
                if (p == null || !p.leader.equals(me)) return;
                for (String k : new ArrayList<>(p.members.keySet())) leaveParty(k);
            }
            case "party-invite" -> {
                Party p = parties.get(a.party);
                if (p == null) return;
                p.invites.put(t, System.currentTimeMillis() + 300_000L);
                if (!send(t, msg("party-invite", "from", c.name, "partyName", p.name, "memberCount", p.members.size(),
                        "expiresAt", p.invites.get(t)))) notice(c, str(m, "name") + " is offline");
            }
            case "party-accept", "party-decline" -> {
                Account inviter = accounts.get(str(m, "from").toLowerCase());
                Party p = inviter == null ? null : parties.get(inviter.party);
                Long until = p == null ? null : p.invites.remove(me);
                if (until == null || until < System.currentTimeMillis()) {
                    if (type.equals("party-accept")) notice(c, "That party invite has expired");
                } else if (type.equals("party-accept")) {
                    if (a.party != null) leaveParty(me);
                    p.members.put(me, System.currentTimeMillis());
                    a.party = p.id;
                    sync(p);
                }
            }
            case "party-kick", "party-promote" -> {
                Party p = parties.get(a.party);
                if (p == null || !p.leader.equals(me) || !p.members.containsKey(t) || t.equals(me)) return;
                if (type.equals("party-kick")) leaveParty(t);
                else { p.leader = t; sync(p); }
            }
            case "party-msg" -> {
                Party p = parties.get(a.party);
                if (p == null) { c.send(msg("party-msg-fail", "text", str(m, "text"))); return; }
                JsonObject x = stored(c, m);
                p.messages.add(x);
                JsonObject out = strip(x);
                out.addProperty("type", "party-msg");
                for (String k : p.members.keySet()) if (!k.equals(me)) send(k, out);
            }
            case "party-history" -> {
                Party p = parties.get(a.party);
                JsonArray out = new JsonArray();
                if (p != null) for (JsonObject x : p.messages) out.add(strip(x));
                c.send(msg("party-history", "messages", out));
            }
            case "party-attach" -> {
                Party p = parties.get(a.party);
                if (p != null) for (JsonObject x : p.messages)
                    if (x.get("id").getAsLong() == m.get("id").getAsLong()) c.send(attachment("party-attach", x, null));
            }
            case "game" -> {
                if (str(m, "g").equals("score")) {
                    boards.computeIfAbsent(str(m, "board"), k -> new HashMap<>()).merge(c.name, m.get("v").getAsInt(), Math::max);
                    return;
                }
                m.addProperty("from", c.name);
                for (Conn o : online.values()) if (o != c) o.send(m);
            }
            case "lb" -> {
                JsonArray out = new JsonArray();
                boards.getOrDefault(str(m, "mode"), Map.of()).entrySet().stream()
                        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(10)
                        .forEach(e -> out.add(obj("name", e.getKey(), "best", e.getValue())));
                c.send(msg("lb", "mode", str(m, "mode"), "entries", out));
            }
            case "music" -> music(c, m);
            // no speech recognition here: the transcript request is answered without text
            case "voice" -> c.send(msg("voice", "id", m.get("id").getAsLong(), "ok", true));
            default -> { }
        }
    }

    private boolean allow(Conn c) {
        long now = System.currentTimeMillis();
        if (now - c.windowStart > 1000) { c.windowStart = now; c.windowCount = 0; }
        if (++c.windowCount == MAX_PER_SECOND + 1) c.send(msg("slow-down"));
        return c.windowCount <= MAX_PER_SECOND;
    }

    private void notice(Conn c, String text) {
        c.send(msg("irc", "from", "", "channel", "main", "text", text));
    }

    private void login(Conn c, String name) {
        c.key = name.toLowerCase();
        Conn old = online.put(c.key, c);
        if (old != null) old.close();
        Account a = account(name);
        a.name = c.name = name;
        c.send(friendList(a));
        JsonArray colors = new JsonArray();
        for (Account x : accounts.values()) if (x.color != 0) colors.add(obj("name", x.name, "color", x.color));
        c.send(msg("accent-sync", "colors", colors));
        Party p = parties.get(a.party);
        if (p != null) sync(p); else c.send(msg("party", "party", null));
        for (JsonObject x : a.inbox) c.send(x);
        a.inbox.clear();
        for (JsonObject d : a.drops) c.send(d);
        presence(c.key);
        syncList();
        System.out.println("[cloud] " + name + " connected");
    }

    private void gone(Conn c) {
        if (c.key.isEmpty() || online.get(c.key) != c) return;
        online.remove(c.key);
        System.out.println("[cloud] " + c.name + " left");
        presence(c.key);
        Party p = parties.get(accounts.get(c.key).party);
        if (p != null) sync(p);
        for (Jam j : new ArrayList<>(jams.values())) if (j.members.contains(c.key)) leaveJam(c.name, c.key, j, jamId(j));
        syncList();
    }

    // ---- friends ----

    private JsonObject friendList(Account a) {
        JsonArray accepted = new JsonArray(), pending = new JsonArray(), sent = new JsonArray(), blocked = new JsonArray();
        for (String f : a.friends) {
            Account x = accounts.get(f);
            boolean on = online.containsKey(f) && x.visible;
            accepted.add(obj("name", x.name, "uuid", uuid(x.name), "online", on, "server", on ? x.server : "", "config", on ? x.config : ""));
        }
        for (String r : a.requests) pending.add(accounts.get(r).name);
        for (Map.Entry<String, Account> e : accounts.entrySet()) if (e.getValue().requests.contains(a.name.toLowerCase())) sent.add(e.getValue().name);
        for (String b : a.blocked) blocked.add(account(b).name);
        return msg("friends", "accepted", accepted, "pending", pending, "sent", sent, "blocked", blocked);
    }

    private void result(String key, boolean ok, String name, String stage, String error) {
        send(key, msg("friend-result", "ok", ok, "name", name, "stage", stage, "error", error));
    }

    private void friendAdd(Conn c, Account a, String t) {
        Account b = account(t);
        if (t.equals(c.key)) result(c.key, false, b.name, "", "that is you");
        else if (b.blocked.contains(c.key) || a.blocked.contains(t)) result(c.key, false, b.name, "", "blocked");
        else if (a.friends.contains(t)) result(c.key, true, b.name, "accepted", "already friends");
        else if (a.requests.contains(t)) friendRespond(c, a, t, true);
        else if (b.requests.contains(c.key)) result(c.key, false, b.name, "", "already requested");
        else {
            b.requests.add(c.key);
            result(c.key, true, b.name, "requested", "");
            send(t, msg("friend-request", "from", c.name));
        }
    }

    private void friendRespond(Conn c, Account a, String t, boolean accept) {
        Account b = account(t);
        if (!a.requests.remove(t)) { result(c.key, false, b.name, "", "no request"); return; }
        if (accept) {
            a.friends.add(t);
            b.friends.add(c.key);
            result(c.key, true, b.name, "accepted", "");
            result(t, true, a.name, "accepted", "");
            presence(c.key);
            presence(t);
        } else {
            result(c.key, true, b.name, "declined", "");
            result(t, false, a.name, "", "declined");
        }
    }

    private void unfriend(Account a, String t) {
        String me = a.name.toLowerCase();
        if (a.friends.remove(t) | account(t).friends.remove(me)) send(t, msg("friend-removed", "name", a.name));
    }

    /** Tells a user's friends whether they are online (and visible), and then their server and config. */
    private void presence(String key) {
        Account a = accounts.get(key);
        boolean on = online.containsKey(key) && a.visible;
        for (String f : a.friends) send(f, msg("presence", "name", a.name, "online", on, "server", on ? a.server : "", "config", on ? a.config : "", "uuid", uuid(a.name)));
    }

    // ---- DMs and party messages ----

    private static String pair(String a, String b) {
        a = a.toLowerCase();
        b = b.toLowerCase();
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private JsonObject stored(Conn c, JsonObject m) {
        JsonObject x = obj("id", nextId++, "from", c.name, "text", str(m, "text"), "ts", System.currentTimeMillis());
        for (String k : new String[]{"config", "cape", "server"}) if (m.has(k)) x.add(k, m.get(k));
        return x;
    }

    /** The message as others first see it: attachment names without their content. */
    private static JsonObject strip(JsonObject x) {
        JsonObject o = x.deepCopy();
        if (o.has("config")) o.getAsJsonObject("config").remove("content");
        if (o.has("cape")) o.getAsJsonObject("cape").remove("data");
        return o;
    }

    private static JsonObject attachment(String type, JsonObject x, String peer) {
        return msg(type, "peer", peer, "id", x.get("id").getAsLong(), "config", x.get("config"), "cape", x.get("cape"));
    }

    private void dm(Conn c, Account a, String t, JsonObject m) {
        Account b = account(t);
        String error = b.blocked.contains(c.key) ? "blocked" : b.friendsOnly && !b.friends.contains(c.key) ? "friends only" : null;
        if (t.equals(c.key)) error = "that is you";
        if (error != null) { c.send(msg("dm-fail", "to", b.name, "error", error, "text", str(m, "text"))); return; }
        JsonObject x = stored(c, m);
        dms.computeIfAbsent(pair(c.key, t), k -> new ArrayList<>()).add(x);
        JsonObject out = strip(x);
        out.addProperty("type", "dm");
        if (!send(t, out)) {
            b.inbox.add(out);
            c.send(msg("dm-fail", "to", b.name, "error", "offline", "text", str(m, "text")));
        }
    }

    private void sync(Party p) {
        p.version++;
        JsonArray members = new JsonArray(), messages = new JsonArray();
        for (Map.Entry<String, Long> e : p.members.entrySet()) {
            String n = accounts.get(e.getKey()).name;
            members.add(obj("name", n, "uuid", uuid(n), "online", online.containsKey(e.getKey()), "joinedAt", e.getValue()));
        }
        for (JsonObject x : p.messages.subList(Math.max(0, p.messages.size() - 50), p.messages.size())) messages.add(strip(x));
        JsonObject info = obj("id", p.id, "name", p.name, "leader", accounts.get(p.leader).name, "createdAt", p.createdAt);
        JsonObject out = msg("party", "version", p.version, "party", info, "members", members, "messages", messages);
        for (String k : p.members.keySet()) send(k, out);
    }

    private void leaveParty(String key) {
        Account a = accounts.get(key);
        Party p = parties.get(a.party);
        a.party = null;
        send(key, msg("party", "party", null));
        if (p == null) return;
        p.members.remove(key);
        if (p.members.isEmpty()) { parties.remove(p.id); return; }
        if (p.leader.equals(key)) p.leader = p.members.keySet().iterator().next();
        sync(p);
    }

    // ---- music jams ----

    private String jamId(Jam j) {
        for (Map.Entry<String, Jam> e : jams.entrySet()) if (e.getValue() == j) return e.getKey();
        return "";
    }

    private void music(Conn c, JsonObject m) {
        String e = str(m, "e"), id = str(m, "jam"), me = c.key;
        Jam j = jams.get(id);
        JsonObject out = m.deepCopy();
        out.addProperty("from", c.name);
        switch (e) {
            case "hello" -> c.send(msg("music", "e", "hello", "from", "cloud"));
            case "invite" -> {
                if (id.isEmpty()) return;
                if (j == null) { j = new Jam(); j.host = me; j.members.add(me); jams.put(id, j); }
                if (!j.host.equals(me)) return;
                String to = str(m, "to");
                if (!send(to.toLowerCase(), out)) c.send(msg("music", "e", "decline", "jam", id, "from", to, "who", to, "reason", "offline"));
            }
            case "invite-ok" -> {
                if (j == null || !j.host.equals(str(m, "to").toLowerCase())) return;
                String host = accounts.get(j.host).name;
                if (!bool(m, "ok")) { send(j.host, msg("music", "e", "decline", "jam", id, "from", c.name, "reason", "declined")); return; }
                j.members.add(me);
                JsonArray names = new JsonArray();
                for (String k : j.members) names.add(accounts.get(k).name);
                send(j.host, msg("music", "e", "join", "jam", id, "from", c.name, "members", names));
                c.send(msg("music", "e", "join-ok", "jam", id, "from", host, "host", host, "members", names));
            }
            case "sync", "stop" -> {
                if (j != null && j.host.equals(me)) for (String k : j.members) if (!k.equals(me)) send(k, out);
            }
            case "leave", "end" -> { if (j != null) leaveJam(c.name, me, j, id); }
            default -> { }
        }
    }

    private void leaveJam(String name, String key, Jam j, String id) {
        j.members.remove(key);
        boolean host = j.host.equals(key);
        for (String k : j.members) send(k, host ? msg("music", "e", "end", "jam", id, "from", name, "reason", "host")
                : msg("music", "e", "leave", "jam", id, "from", name));
        if (host || j.members.isEmpty()) jams.remove(id);
    }

    // ---- cosmetics sync list ----

    private void syncList() {
        JsonArray players = new JsonArray();
        for (Conn o : online.values()) {
            JsonObject p = profiles.get(o.key);
            players.add(obj("name", o.name, "updated", p == null ? 0L : p.get("updated").getAsLong()));
        }
        JsonObject out = msg("sync-list", "players", players);
        for (Conn o : online.values()) o.send(out);
    }

    private static String str(JsonObject m, String k) {
        JsonElement e = m.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject m, String k) {
        JsonElement e = m.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
