package calridor.game;

import static calridor.Clicks.pump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.Clicks;
import calridor.cloud.CloudFixture.Peer;
import calridor.cloud.CloudManager;
import calridor.game.GameRules.Outcome;
import calridor.module.Module;
import calridor.module.client.ServerBridge;
import calridor.ui.clickgui.GameSelectionScreen;
import standin.Record;
import standin.Start;
import standin.cloud.CloudServer;

/** Games through the menu key and the menu's buttons, with a relay peer, then the rules that score a round. */
class GamesTest {
    @TempDir
    static Path dir;
    static CloudServer cloud;
    static Module games;

    @BeforeAll
    static void boot() throws Exception {
        cloud = CloudServer.start(URI.create(CloudManager.ENDPOINT).getPort(), dir, dir, "Tester");
        Start.boot(dir.resolve("game").toFile(), "Tester");
        games = CalridorClient.getInstance().getModuleManager().getModule("Games");
        games.setEnabled(true);
        games.getSetting("opengames").value = 71; // G
        pump("the approval", CloudManager::cosmeticsSync);
        pump("the relay", ServerBridge::isConnected);
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }


    @Test
    void menuKeyStartsAKeepUpRoundThatEndsOnTheGround() {
        Start.key(71);
        GameSelectionScreen screen = assertInstanceOf(GameSelectionScreen.class, Start.client.field_1755);
        Clicks.settle();
        Start.key(264); // Down: Keep Up, whose START button is below the fold of the small window
        Start.key(257); // Enter starts it
        GameSession s = GameEngine.get().local();
        assertNotNull(s);
        assertEquals(GameType.KEEPUP, s.type);
        assertTrue(Record.of("chat").stream().anyMatch(l -> l.contains("Keep Up started")));
        pump("the menu to close", () -> Start.client.field_1755 == null);
        pump("the ball to land", () -> GameEngine.get().local() == null);
        assertTrue(Record.of("chat").stream().anyMatch(l -> l.contains("Keep Up over \u2014 \u00a7f0 \u00a7ehits\u00a78 (ground)")), Record.of("chat").toString());
    }

    /** The peer's next game frame of event e (others are skipped). */
    static JsonObject event(Peer p, String e) throws InterruptedException {
        for (JsonObject m; ; ) if (e.equals((m = p.next("game")).get("e").getAsString())) return m;
    }

    @Test
    void aPeersTennisGameNearbyIsAnnouncedAndJoinedAndTheirHitMovesTheBall() throws Exception {
        Peer alex = Peer.online("Alex");
        String head = "{\"type\":\"game\",\"g\":\"alexgame\",\"k\":\"tennis\",\"ep\":1,";
        alex.send(head + "\"e\":\"spawn\",\"q\":1,\"t\":1,\"w\":\"" + GameEnv.worldKey() + "\",\"host\":\"Alex\",\"own\":\"Alex\","
                + "\"ox\":0.5,\"oy\":64,\"oz\":3.5,\"p\":[\"Alex\"],\"x\":0.5,\"y\":65.5,\"z\":3.5,\"vx\":0,\"vy\":0,\"vz\":0}");
        pump("the announcement", () -> GameEngine.get().byId("alexgame") != null && GameEngine.get().byId("alexgame").announced);
        GameSession s = GameEngine.get().byId("alexgame");
        pump("the auto-join", () -> s.isParticipant("Tester"));
        assertEquals("Tester", event(alex, "join").get("who").getAsString()); // joined once within the radius
        assertEquals(s, GameEngine.get().local());
        alex.send(head + "\"e\":\"hit\",\"q\":2,\"t\":20,\"by\":\"Alex\",\"hits\":1,\"x\":2.5,\"y\":66,\"z\":2.5,\"vx\":0,\"vy\":0,\"vz\":0}");
        pump("Alex's hit", () -> "Alex".equals(s.lastHitter));
        assertEquals(1, s.hits);
        assertEquals(2.5, s.ball.x, 0.5);
        assertEquals(2.5, s.ball.z, 0.5);
        alex.send(head + "\"e\":\"point\",\"win\":\"Tester\",\"r\":\"the ball left the court\"}");
        pump("Alex's point", () -> Record.of("chat").stream().anyMatch(l -> l.contains("Point to")));
        assertEquals(1, s.scoreOf("Tester"));
        GameEngine.get().drop(s, null);
        alex.close();
    }

    @Test
    void catchStartsHeldAndAClickInTheAirThrowsItToThePeer() throws Exception {
        Peer alex = Peer.online("Alex");
        assertTrue(GameEngine.get().start(GameType.CATCH));
        JsonObject spawn = event(alex, "spawn");
        assertEquals("catch", spawn.get("k").getAsString());
        assertEquals("Tester", spawn.get("host").getAsString());
        GameSession s = GameEngine.get().local();
        assertEquals("Tester", s.holderName);
        Start.tick(10); // past the pick-up lockout
        Start.client.field_1690.field_1886.pressed = true;
        Start.tick(1);
        Start.client.field_1690.field_1886.pressed = false;
        JsonObject thrown = event(alex, "throw");
        assertEquals("Tester", thrown.get("by").getAsString());
        assertEquals(spawn.get("g"), thrown.get("g"));
        assertTrue(thrown.get("vz").getAsDouble() > 0, thrown.toString()); // along the look, +Z
        Start.chat("/quitgame"); // leaves, and is not sent to the server
        assertNull(GameEngine.get().local());
        assertFalse(Record.of("chat-send").contains("/quitgame"));
        alex.close();
    }

    @Test
    void leaderboardShowsTheScoreAPeerPosted() throws Exception {
        Peer alex = Peer.online("Alex");
        alex.send("{\"type\":\"game\",\"g\":\"score\",\"k\":\"keepup\",\"e\":\"score\",\"board\":\"game-keepup\",\"v\":7}");
        alex.send("{\"type\":\"lb\",\"mode\":\"game-keepup\"}");
        alex.next("lb"); // the score is on the board
        GameLeaderboard.requestAll(true);
        pump("the board", () -> GameLeaderboard.best(GameLeaderboard.BOARD_KEEPUP, "Alex") == 7);
        assertEquals("Alex", GameLeaderboard.rows(GameLeaderboard.BOARD_KEEPUP).get(0).name());
        alex.close();
    }

    static GameSession session(GameType type, String... players) {
        GameSession s = new GameSession("g", type, "w", players[0], true);
        for (String p : players) s.addParticipant(p);
        return s;
    }

    static Ball ball(int ticks) {
        Ball b = new Ball(0, 64, 0, 0, 0, 0).withLife(100);
        b.ticks = ticks;
        return b;
    }

    @Test
    void tennisScoresAPointOnGroundOrOutAndLosesAnOldBall() {
        TennisRules r = new TennisRules();
        GameSession s = session(GameType.TENNIS, "A", "B", "C");
        assertEquals(Outcome.POINT, r.onTick(s, ball(0), true, false));
        assertEquals(Outcome.POINT, r.onTick(s, ball(0), false, true));
        assertEquals(Outcome.LOST, r.onTick(s, ball(100), false, false));
        assertEquals(Outcome.CONTINUE, r.onTick(s, ball(99), false, false));
        // the point goes to the first other player after the last hitter; none without a hitter
        assertEquals("A", GameEngine.opponentOf(s, "B"));
        assertEquals("B", GameEngine.opponentOf(s, "A"));
        assertNull(GameEngine.opponentOf(s, null));
        assertNull(GameEngine.opponentOf(session(GameType.TENNIS, "A"), "A"));
        s.awardPoint("B");
        s.awardPoint("B");
        s.awardPoint("");
        assertEquals(2, s.scoreOf("B"));
        assertEquals(2, s.totalScore());
    }

    @Test
    void aBallThatStaysWithinReachIsCaughtAndOneLeavingTheThrowerIsNot() {
        var me = Start.client.field_1724;
        double x = me.method_23317(), y = me.method_23318(), z = me.method_23321();
        assertNotNull(BallPhysics.sweep(x, y + 1, z, new Ball(x, y + 0.9, z, 0, 0, 0),
                List.of(me), BallPhysics.CATCH_REACH), "a slow ball by the player");
        assertNull(BallPhysics.sweep(x + 0.7, y + 1.6, z, new Ball(x + 2, y + 1.6, z, 0, 0, 0),
                List.of(me), BallPhysics.CATCH_REACH), "a throw on its way out");
    }

    @Test
    void keepUpAndCatchEndOnTheGroundBeforeBounds() {
        GameSession s = session(GameType.KEEPUP, "A");
        assertEquals(Outcome.END, new KeepUpRules().onTick(s, ball(0), true, true));
        assertEquals(Outcome.LOST, new KeepUpRules().onTick(s, ball(0), false, true));
        CatchRules c = new CatchRules();
        GameSession k = session(GameType.CATCH, "A", "B");
        assertEquals(Outcome.END, c.onTick(k, ball(0), true, true));
        k.holderName = "A"; // a held ball ignores the ground and bounds
        assertEquals(Outcome.CONTINUE, c.onTick(k, ball(0), true, true));
        assertEquals(Outcome.LOST, c.onTick(k, ball(100), false, false));
        assertFalse(c.canContact(k, null, ball(0)));
        s.recordStreak("A", 5);
        s.recordStreak("A", 3);
        assertEquals(5, s.streaks.get("A"));
    }
}
