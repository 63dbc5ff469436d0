package calridor.cloud;

import static calridor.Clicks.pump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_3966;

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
    void friendRequestIsAccepted() throws Exception {
        Peer carol = Peer.online("Carol");
        SocialManager.getInstance().addFriend("Carol");
        assertEquals(me, carol.next("friend-request").get("from").getAsString());
        carol.send("{\"type\":\"friend-respond\",\"name\":\"" + me + "\",\"accept\":true}");
        pump("the friendship", () -> SocialManager.getInstance().getFriends().stream().anyMatch(f -> f.name.equals("Carol")));
        carol.close();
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
