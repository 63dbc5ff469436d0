package calridor.game;

import static calridor.Clicks.pump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.Clicks;
import calridor.cloud.CloudManager;
import calridor.game.GameRules.Outcome;
import calridor.module.Module;
import calridor.ui.clickgui.GameSelectionScreen;
import standin.Record;
import standin.Start;
import standin.cloud.CloudServer;

/** Games (N1, N3) through the menu key and the menu's buttons, then the rules that score a round. */
class GamesTest {
    @TempDir
    static Path dir;
    static CloudServer cloud;
    static Module games;

    @BeforeAll
    static void boot() throws Exception {
        cloud = CloudServer.start(URI.create(CloudManager.ENDPOINT).getPort(), dir, dir, "Tester");
        Start.boot(dir.resolve("game").toFile(), "Tester");
        var mc = Start.client;
        mc.method_1562().playerList.put(mc.field_1724.method_5667(), new net.minecraft.class_640(mc.method_53462())); // the server lists us
        games = CalridorClient.getInstance().getModuleManager().getModule("Games");
        games.setEnabled(true);
        games.getSetting("opengames").value = 71; // G
        pump("the approval", CloudManager::cosmeticsSync);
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
