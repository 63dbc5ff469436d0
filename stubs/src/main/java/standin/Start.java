/*
 * Drives the mod without the game: boot builds the client and its world and starts the
 * entrypoints, then main turns each input line into ticks, key events, voice frames, file drops or
 * chat.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_11908;
import net.minecraft.class_2338;
import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in of the host's start (what Fabric and the game do, and no more): makes the client with a
 * world holding the local player and two other players a few blocks in front of it, starts the
 * {@code client} entrypoint that fabric.mod.json names, then reads standard input:
 * {@code key <glfw code>} presses and releases a key, {@code tick [n]} runs n client ticks,
 * {@code voice [name]} hands the voice chat plugin one second of a tone that player speaks,
 * {@code drop <path>} drops a file on the window (to the open screen),
 * {@code quit} ends, and any other line is typed chat sent through the client's chat send path.
 * Arguments: game folder (default ./run) and player name (default Player).
 */
public final class Start {
    public static class_310 client;

    private Start() {}

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "run");
        String name = args.length > 1 ? args[1] : "Player";
        try {
            boot(dir, name);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] the entrypoint class is missing: " + e.getMessage());
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.equals("quit")) break;
            String[] w = line.split("\\s+");
            if (w[0].equals("tick")) tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            else if (w[0].equals("key") && w.length > 1) key(Integer.parseInt(w[1]));
            else if (w[0].equals("voice")) voice(w.length > 1 ? w[1] : "Alex");
            else if (w[0].equals("drop") && w.length > 1) drop(java.nio.file.Path.of(line.substring(4).strip()));
            else if (!line.isEmpty()) chat(line);
        }
        System.exit(0);
    }

    /** Makes the client and its world (the three players in the server's player list), then starts the mod as Fabric does. */
    public static class_310 boot(File gameDir, String name) throws Exception {
        System.setProperty("org.lwjgl.util.NoChecks", "true"); // no window: GLFW answers "not initialised"
        gameDir.mkdirs();
        client = new class_310(gameDir, name);
        class_638 world = new class_638();
        class_746 player = new class_746(world, name);
        player.method_5814(0.5, 64, 0.5);
        client.join(world, player);
        client.method_1562().playerList.put(player.method_5667(), new net.minecraft.class_640(player.method_7334()));
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 6; z++) world.method_8501(new class_2338(x, 63, z), class_2246.field_10540.method_9564());
        String[] others = {"Alex", "Sam"};
        for (int i = 0; i < others.length; i++) {
            class_742 other = new class_742(world, others[i].equals(name) ? others[i] + "2" : others[i]);
            other.method_5814(0.5 + i, 64, 3.5 + i);
            world.entities.add(other);
            client.method_1562().playerList.put(other.method_5667(), new net.minecraft.class_640(other.method_7334()));
        }
        try (InputStream in = Start.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            JsonObject entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
            // Only the first client entrypoint is started, it must be a plain string, and no main
            // entrypoints run first; Fabric starts every client entrypoint of every mod, also
            // accepts the object form with a value field, and runs main entrypoints before client
            // ones.
            String entry = entrypoints.getAsJsonArray("client").get(0).getAsString();
            ((ClientModInitializer) Class.forName(entry).getDeclaredConstructor().newInstance()).onInitializeClient();
            // the voice chat mod loads its plugins from their own entrypoint once the game runs
            for (JsonElement e : entrypoints.has("voicechat") ? entrypoints.getAsJsonArray("voicechat") : new JsonArray())
                VoiceChat.load((VoicechatPlugin) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance());
        }
        return client;
    }

    /** n client ticks, each followed by a frame. */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            client.method_1574();
            client.method_1523(true);
        }
    }

    /** One second of a 440 Hz tone from the named player, as 20 ms voice chat frames. */
    public static void voice(String name) {
        VoiceChat.connect(true);
        for (var e : client.field_1687.entities) {
            if (!(e instanceof class_742 p) || !p.method_5477().getString().equals(name)) continue;
            for (int f = 0; f < 50; f++) {
                short[] pcm = new short[960];
                for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 960 + i) / 48000.0));
                VoiceChat.hear(p.method_5667(), pcm);
            }
        }
    }

    /** A file dropped on the game window: the open screen gets it, as the game hands it on. */
    public static void drop(java.nio.file.Path file) {
        if (client.field_1755 != null) client.field_1755.method_29638(java.util.List.of(file.toAbsolutePath()));
    }

    /** Presses and releases a key through the keyboard's key event. */
    public static void key(int code) {
        long window = client.method_22683().method_4490();
        client.field_1774.method_1466(window, 1, new class_11908(code, 0, 0));
        client.field_1774.method_1466(window, 0, new class_11908(code, 0, 0));
    }

    /** A typed chat line, sent as the chat screen sends it. */
    public static void chat(String line) {
        if (line.startsWith("/")) client.method_1562().method_45730(line.substring(1));
        else client.method_1562().method_45729(line);
    }
}
