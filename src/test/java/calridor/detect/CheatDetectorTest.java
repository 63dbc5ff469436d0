/*
 * Tests the CheatDetector module in two halves. First it feeds packets for the player Alex hitting
 * Sam into the client connection, ticks the client, and reads reports from chat and from
 * ScanManager's profiles. Then it builds PlayerProfile objects by hand and calls the triggerbot
 * checks and the violation bookkeeping directly, to show their thresholds at the edges. The module
 * stays on for the class, and fresh stops every scan, turns autoscan off and clears the Record
 * before each test.
 */
package calridor.detect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_2616;
import net.minecraft.class_3966;
import net.minecraft.class_742;
import net.minecraft.class_8143;

import calridor.CalridorClient;
import calridor.detect.checks.TriggerbotHitAccuracy;
import calridor.detect.checks.TriggerbotReachCluster;
import calridor.module.misc.CheatDetectorMod;
import standin.Record;
import standin.Start;

/** CheatDetector: damage and swing packets in through the connection, reports out in chat; then the checks' rules. */
class CheatDetectorTest {
    @TempDir
    static Path dir;
    static CheatDetectorMod cd;
    static class_742 alex, sam;

    @BeforeAll
    static void boot() throws Exception {
        Start.boot(dir.toFile(), "Tester");
        cd = (CheatDetectorMod) CalridorClient.getInstance().getModuleManager().getModule("CheatDetector");
        cd.setEnabled(true);
        // Alex and Sam are picked from the world's players by name, and the rest of the class
        // assumes both were found.
        for (var e : Start.client.field_1687.entities)
            if (e instanceof class_742 p) {
                if (p.method_5477().getString().equals("Alex")) alex = p;
                if (p.method_5477().getString().equals("Sam")) sam = p;
            }
        alex.method_5814(1.5, 64, 1.0); // 3.2 blocks short of Sam's hitbox, looking at it along +Z
    }

    @BeforeEach
    void fresh() {
        cd.getSetting("autoscan").value = 0;
        ScanManager.get().stopAll();
        Record.lines.clear();
    }

    static void receive(Object packet) {
        Start.client.method_1562().connection.receive((net.minecraft.class_2596<?>) packet);
    }

    /** n hits of Alex on Sam, a tick apart. */
    static void alexHitsSam(int n) {
        for (int i = 0; i < n; i++) {
            // Each round sends a class_2616 for Alex, then a class_8143 with Sam's id first and
            // Alex's second; the tick after the pair spaces the hits one tick apart.
            receive(new class_2616(alex.method_5628(), 0));
            receive(new class_8143(sam.method_5628(), alex.method_5628()));
            Start.tick(1);
        }
    }

    static boolean chatHas(String s) {
        return Record.of("chat").stream().anyMatch(l -> l.contains(s));
    }

    @Test
    void autoscanReportsAReachCluster() {
        // With autoscan on, one tick is enough for both nearby players to be under scan.
        cd.getSetting("autoscan").value = 1;
        // A flag level of 3 lets the twenty hits raise a report; it goes back to 12 at the end for
        // the other tests.
        cd.getSetting("tb_flagvl").value = 3;
        Start.tick(1);
        assertTrue(ScanManager.get().contains(alex.method_5667()) && ScanManager.get().contains(sam.method_5667()));
        alexHitsSam(20);
        Start.tick(20);
        assertTrue(ScanManager.get().byName("Alex").vl("tb.reach") > 0);
        // The chat report must name Alex, say Failed and show boundary=20/20 for the twenty hits.
        assertTrue(chatHas("Alex") && chatHas("Failed") && chatHas("boundary=20/20"), Record.of("chat").toString());
        cd.getSetting("tb_flagvl").value = 12;
    }

    @Test
    void middleClickStartsAndStopsAScan() {
        // With Sam as the aimed-at target, two calls to method_1511 must start a scan and then
        // stop it.
        Start.client.field_1765 = new class_3966(sam);
        Start.client.method_1511();
        assertTrue(ScanManager.get().contains(sam.method_5667()) && chatHas("Started scanning \u00a7rSam"));
        Start.client.method_1511();
        assertFalse(ScanManager.get().contains(sam.method_5667()));
        assertTrue(chatHas("Stopped scanning \u00a7rSam"));
        // The target is cleared so later tests start with none.
        Start.client.field_1765 = null;
    }

    @Test
    void scanCommandAutoStopsOnAFlagAndFocuses() {
        // With the arguments 0 1, the scan must end by itself once the hits below raise a flag,
        // and a finish line is posted.
        Start.chat(".scan start Alex 0 1");
        assertTrue(chatHas("Scanning \u00a7fAlex"), Record.of("chat").toString());
        alexHitsSam(20);
        Start.tick(20);
        assertFalse(ScanManager.get().contains(alex.method_5667()));
        assertTrue(chatHas("Scan finished for \u00a78Alex"), Record.of("chat").toString());
        Start.chat(".scan focus Sam");
        assertEquals(sam.method_5667(), ScanManager.get().getFocusUuid());
        // An unknown name gets a reply that names it.
        Start.chat(".scan focus nobody");
        assertTrue(chatHas("No player called \u00a7fnobody"));
    }

    @Test
    void antiFalseCountsOnlyHitsInAFight() {
        Start.chat(".scan start Alex");
        alexHitsSam(1);
        assertEquals(0, ScanManager.get().byName("Alex").attributedHits); // first hit on Sam: no fight yet
        alexHitsSam(2);
        PlayerProfile p = ScanManager.get().byName("Alex");
        // Of the three hits on Sam only the second and third count, since the first one started
        // the fight.
        assertEquals(2, p.attributedHits);
        assertEquals(2, p.swings); // the first swing came before any hit
    }

    static PlayerProfile profile(double... dists) {
        PlayerProfile p = new PlayerProfile(UUID.randomUUID(), "X", 0);
        // Every sample differs only in its third argument, d, so a check reading distances sees
        // exactly the given ones.
        for (double d : dists) p.hits.add(new HitSample(0, 1, d, 0, 0, false, false, 0, 0));
        return p;
    }

    @Test
    void reachClusterNeedsTightFarHits() {
        TriggerbotReachCluster reach = new TriggerbotReachCluster();
        double[] tight = new double[20], spread = new double[20], far = new double[20];
        for (int i = 0; i < 20; i++) {
            // tight alternates 3.0 and 3.1, an sd of 0.05; spread alternates 2.9 and 4.0 around a
            // mean of 3.45, an sd of 0.55; far is nineteen hits at 3.0 and one at 9.0.
            tight[i] = 3.0 + (i % 2) * 0.1;
            spread[i] = i % 2 == 0 ? 2.9 : 4.0;
            far[i] = i < 19 ? 3.0 : 9.0;
        }
        assertTrue(reach.evaluate(profile(tight), cd).flagged());
        assertFalse(reach.evaluate(profile(spread), cd).flagged());          // sd 0.55 > 0.25
        assertEquals(19, reach.evaluate(profile(far), cd).sampleSize());     // past 8 blocks is dropped
        // With the 9.0 hit dropped, the remaining nineteen at 3.0 still raise no flag.
        assertFalse(reach.evaluate(profile(far), cd).flagged());
    }

    @Test
    void hitAccuracyThresholdIsInclusive() {
        TriggerbotHitAccuracy acc = new TriggerbotHitAccuracy();
        PlayerProfile p = profile();
        // 30 hits on 40 swings is exactly 75 percent and flags, while 29 of 40, 72.5 percent, does
        // not, so the limit is inclusive.
        p.swings = 40;
        p.attributedHits = 30;
        assertTrue(acc.evaluate(p, cd).flagged());
        p.attributedHits = 29;
        assertFalse(acc.evaluate(p, cd).flagged());
        p.swings = 29;
        // The reported sample size follows the swing count, 29 here.
        assertEquals(29, acc.evaluate(p, cd).sampleSize());
    }

    @Test
    void violationLevelsCapAndDecay() {
        PlayerProfile p = profile();
        p.addVl("tb.reach", 95);
        // 95 plus 10 stops at the cap of 100.
        p.addVl("tb.reach", 10);
        p.addVl("aa.lock", 1);
        assertEquals(100, p.vl("tb.reach"));
        // decay(2, 0.5) takes tb.reach from 100 to 99 and aa.lock from 1 to 0 here.
        p.decay(2, 0.5);
        assertEquals(99, p.totalVl("tb."));
        assertEquals(0, p.vl("aa.lock"));
        // One check under tb. still counts as flagged, and none under aa.
        assertEquals(1, p.flaggedChecks("tb."));
        assertEquals(0, p.flaggedChecks("aa."));
    }
}
