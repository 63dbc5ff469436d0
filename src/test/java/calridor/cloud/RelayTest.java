package calridor.cloud;

import static calridor.Clicks.pump;
import static calridor.Clicks.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_3966;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.cloud.CloudFixture.Peer;
import calridor.cosmetics.CosmeticsSync;
import calridor.module.client.IRC;
import calridor.module.client.ServerBridge;
import calridor.social.SocialManager;
import calridor.ui.clickgui.SocialScreen;
import calridor.util.ClientSecretCommands;
import standin.Record;
import standin.Start;
import standin.cloud.CloudServer;

/** The mod's relay jobs, through its own path, against the stand-in cloud. */
class RelayTest {
    @TempDir
    static Path dir;
    static CloudServer server;
    static String me;

    @BeforeAll
    static void boot() throws Exception {
        server = CloudFixture.start(dir, dir);
        if (Start.client == null) Start.boot(dir.resolve("game").toFile(), "Alice");
        me = CloudManager.playerName();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void connected() {
        pump("the relay", ServerBridge::isConnected);
    }


    static void restart(String... approved) throws Exception {
        server.stop();
        server = CloudFixture.start(dir, dir, approved);
    }

    @Test
    void ircLineGoesBothWays() throws Exception {
        Peer bob = Peer.online("Bob");
        IRC.send("hello bob");
        JsonObject line = bob.next("irc");
        assertEquals(me, line.get("from").getAsString());
        assertEquals("hello bob", line.get("text").getAsString());
        bob.send("{\"type\":\"irc\",\"channel\":\"main\",\"text\":\"hi back\"}");
        pump("the IRC line", () -> Record.of("chat").stream().anyMatch(l -> l.contains("Bob: hi back")));
        bob.close();
    }

    @Test
    void friendRequestIsAcceptedAndTheFriendCanBeRemoved() throws Exception {
        Peer carol = Peer.online("Carol");
        SocialManager.getInstance().addFriend("Carol");
        assertEquals(me, carol.next("friend-request").get("from").getAsString());
        carol.send("{\"type\":\"friend-respond\",\"name\":\"" + me + "\",\"accept\":true}");
        pump("the friendship", () -> SocialManager.getInstance().getFriends().stream().anyMatch(f -> f.name.equals("Carol")));
        SocialManager.getInstance().removeFriend("Carol");
        assertTrue(SocialManager.getInstance().getFriends().stream().noneMatch(f -> f.name.equals("Carol")));
        carol.close();
    }

    @Test
    void aFriendsServerShowsInTheirDmAndJoinConnectsAndTheyHearOurs() throws Exception {
        Peer hank = Peer.online("Hank");
        SocialManager sm = SocialManager.getInstance();
        sm.addFriend("Hank");
        hank.next("friend-request");
        hank.send("{\"type\":\"friend-respond\",\"name\":\"" + me + "\",\"accept\":true}");
        hank.send("{\"type\":\"presence-mode\",\"visible\":true,\"server\":\"hank.example\",\"config\":\"pvp\"}");
        pump("Hank's server", () -> sm.getFriend("Hank") != null && "hank.example".equals(sm.getFriend("Hank").server));
        SocialScreen screen = new SocialScreen(null);
        Start.client.method_1507(screen);
        settle();
        for (Object h : hits(screen)) if (hover(h) && "Hank".equals(field(screen, "hoverTip"))) { click(screen, h); break; }
        Start.tick(1);
        for (Object h : hits(screen)) if ("Join hank.example".equals(part(h, 6))) click(screen, h);
        settle();
        List<Object> popup = hits(screen); // the confirm popup: a scrim over the screen, then its Join button
        int i = popup.size() - 1;
        while ((int) part(popup.get(i), 2) != screen.field_22789) i--;
        click(screen, popup.get(i + 1));
        assertTrue(Record.of("connect").contains("hank.example"));
        Start.client.method_1507(null);
        Start.tick(1);
        while (!"hank.example".equals(hank.next("presence").get("server").getAsString())) { }
        Start.client.currentServerEntry = null;
        hank.close();
    }

    /** The buttons the screen drew last: SocialScreen's records (x, y, w, h, clipTop, clipBot, tip, action). */
    private static List<Object> hits(class_437 screen) throws Exception {
        Field f = screen.getClass().getDeclaredField("hits");
        f.setAccessible(true);
        return List.copyOf((List<?>) f.get(screen));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object part(Object hit, int i) throws Exception {
        Method m = hit.getClass().getRecordComponents()[i].getAccessor();
        m.setAccessible(true);
        return m.invoke(hit);
    }

    /** Moves the cursor to the button's middle and draws a frame; true, so it can lead a condition. */
    private static boolean hover(Object hit) throws Exception {
        Start.client.field_1729.x = (int) part(hit, 0) + (int) part(hit, 2) / 2.0;
        Start.client.field_1729.y = (int) part(hit, 1) + (int) part(hit, 3) / 2.0;
        Start.tick(1);
        return true;
    }

    private static void click(class_437 screen, Object hit) throws Exception {
        screen.method_25402(new class_11909((int) part(hit, 0) + 1, (int) part(hit, 1) + 1, 0), false);
    }

    @Test
    void configAttachedToDmIsSaved() throws Exception {
        Peer dave = Peer.online("Dave");
        dave.send("{\"type\":\"dm\",\"to\":\"" + me + "\",\"text\":\"try this\",\"config\":{\"name\":\"davecfg\",\"content\":\"M:Reach=true\\n\"}}");
        SocialManager sm = SocialManager.getInstance();
        pump("the DM", () -> !sm.getChat("Dave").isEmpty());
        SocialManager.Message dm = sm.getChat("Dave").get(0);
        assertEquals("davecfg", dm.configName);
        sm.downloadAttachment("Dave", dm.id, false);
        var configs = CalridorClient.getInstance().getConfigManager();
        pump("the saved config", () -> configs.readConfig("davecfg") != null);
        assertTrue(configs.readConfig("davecfg").contains("M:Reach=true"));
        dave.close();
    }

    @Test
    void partyMessagesReachEachMember() throws Exception {
        Peer frank = Peer.online("Frank");
        SocialManager sm = SocialManager.getInstance();
        sm.createParty();
        pump("the party", sm::isInParty);
        sm.invite("Frank");
        frank.next("party-invite");
        frank.send("{\"type\":\"party-accept\",\"from\":\"" + me + "\"}");
        pump("Frank in the party", () -> sm.getParty().members.size() == 2);
        sm.sendPartyMsg("gg all");
        assertEquals("gg all", frank.next("party-msg").get("text").getAsString());
        frank.send("{\"type\":\"party-msg\",\"text\":\"gg frank\"}");
        pump("the party message", () -> sm.getParty().messages.stream().anyMatch(m -> "gg frank".equals(m.text)));
        sm.leaveParty();
        frank.close();
    }

    @Test
    void middleClickKissesAPlayerOnTheRelayAndAKissComesBack() throws Exception {
        Peer alex = Peer.online("Alex");
        pump("Alex on the sync list", () -> CosmeticsSync.getInstance().isConnected("Alex"));
        for (var e : Start.client.field_1687.entities) if ("Alex".equals(e.name)) Start.client.field_1765 = new class_3966(e);
        Start.client.method_1511();
        Start.client.field_1765 = null;
        assertEquals(me, alex.next("kiss").get("from").getAsString());
        alex.send("{\"type\":\"kiss\",\"to\":\"" + me + "\"}");
        pump("the kiss", () -> Record.of("chat").stream().anyMatch(l -> l.contains("kissed by \u00a7fAlex")));
        alex.close();
    }

    @Test
    void accentColourIsSavedAndSentAndFriendsOnlyRefusesAStrangersDm() throws Exception {
        Peer gina = Peer.online("Gina");
        SocialManager.getInstance().setMyColor(0x3366FF);
        assertEquals(0x3366FF, gina.next("accent").get("color").getAsInt());
        assertTrue(Files.readString(dir.resolve("game/calridor/social.json")).contains(String.valueOf(0x3366FF)));
        allowDms(1, gina);
        gina.send("{\"type\":\"dm\",\"to\":\"" + me + "\",\"text\":\"hi\"}");
        assertEquals("friends only", gina.next("dm-fail").get("error").getAsString());
        allowDms(0, gina);
        gina.close();
    }

    /** Sets Social's DM policy; the IRC line after it tells that the relay has it. */
    private static void allowDms(int mode, Peer peer) throws Exception {
        CalridorClient.getInstance().getModuleManager().getModule("Social").getSetting("allowdms").value = mode;
        Start.tick(1);
        IRC.send("policy set");
        peer.next("irc");
    }

    @Test
    void aFrameTheCloudOperatorSendsReachesTheClient() throws Exception {
        assertTrue(server.sendTo(me, "{\"type\":\"hide-crosshair\",\"seconds\":1}"));
        pump("the hidden crosshair", ClientSecretCommands::shouldHideCrosshair);
    }

    @Test
    void sendsQueuedOfflineGoOutOnReconnect() throws Exception {
        server.stop();
        pump("the link to drop", () -> !ServerBridge.isConnected());
        SocialManager.getInstance().sendDm("Erin", "sent while offline");
        assertTrue(ServerBridge.pendingCount() > 0);
        server = CloudFixture.start(dir, dir);
        pump("the reconnect", ServerBridge::isConnected);
        assertEquals(0, ServerBridge.pendingCount());
        Peer erin = new Peer("Erin");
        JsonObject dm = erin.next("dm");
        assertEquals(me, dm.get("from").getAsString());
        assertEquals("sent while offline", dm.get("text").getAsString());
        erin.close();
    }

    @Test
    void approvalIsRefusedForANameNotOnTheList() throws Exception {
        restart(me);
        CloudManager.init();
        pump("the approval", CloudManager::cosmeticsSync);
        restart("SomeoneElse");
        CloudManager.init();
        pump("the refusal", () -> !CloudManager.cosmeticsSync());
    }
}
