package calridor.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2350;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_634;
import net.minecraft.class_640;

import calridor.ui.NotificationRenderer;
import calridor.util.ChatUtil;
import calridor.util.Log;

/**
 * Client-side game controller:
 *
 *  <ul>
 *   <li>A client takes part in at most one game at a time.</li>
 *   <li>Games are started from the game menu or a command; {@code /quitgame} or the
 *       Games menu leaves them.</li>
 *   <li>The "game started" notification only fires once you are within the nearby
 *       radius; starting a game sends spawn data to nearby players.</li>
 *   <li>Ownership of a running game passes to another participant when the owner
 *       goes quiet or walks away from the ball.</li>
 *   <li>Particles draw the ball, computed locally — only the spawn and hits are
 *       sent over the network.</li>
 * </ul>
 */
public final class GameEngine {

    private static final GameEngine INSTANCE = new GameEngine();

    /** Points needed to win a Tennis match. */
    public static final int WIN_POINTS = 3;

    // ---- timings ----
    private static final int ALIVE_INTERVAL = 100;       // re-broadcast a live owner's state every ~5s
    /** How long a silent owner is tolerated before someone takes over. */
    private static final long OWNER_TIMEOUT_MS = 12_000L;
    /** An owner farther than this away from the ball may have walked off. */
    private static final double OWNER_MAX_DISTANCE = 48.0;
    /** A remote session we have not heard from in this long dies. */
    private static final long STALE_MS = 90_000L;
    /** Stagger ownership takeover so a group of survivors does not all claim at once. */
    private static final long ELECTION_STAGGER_MS = 2_000L;

    /**
     * Insertion order makes local() and nearest() prefer the earliest-registered session.
     */
    private final Map<String, GameSession> sessions = new LinkedHashMap<>();
    private final List<ProximityBeacon> beacons = new ArrayList<>();

    /** Reused candidate buffer to avoid allocating per tick. */
    private final List<class_1657> candidates = new ArrayList<>();
    private final Random rng = new Random();

    // Config handles (wired from GameModule). Defaults mirror the config defaults so
    // the engine behaves sensibly if a value ever arrives before the module applies it.
    public volatile int particleDensity = 6;
    public volatile boolean trailsEnabled = true;
    public volatile boolean notifyEnabled = true;
    public volatile double radius = 30.0;

    private GameEngine() {
    }

    public static GameEngine get() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------
    // Lookups
    // ------------------------------------------------------------------

    public Collection<GameSession> sessions() {
        return sessions.values();
    }

    public List<ProximityBeacon> beacons() {
        return beacons;
    }

    public GameSession byId(String id) {
        return id == null ? null : sessions.get(id);
    }

    /** The one running game this client is currently a participant in, or null. */
    public GameSession local() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return null;
        }
        String me = mc.field_1724.method_5477().getString();
        for (GameSession s : sessions.values()) {
            if (s.running && s.isParticipant(me)) {
                return s;
            }
        }
        return null;
    }

    /** True when this client is in any game (so the start/join constraint applies). */
    public boolean inGame() {
        return local() != null;
    }

    /** The session we are currently HOLDING the ball in, if any. */
    public GameSession localHolding() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return null;
        }
        String me = mc.field_1724.method_5477().getString();
        for (GameSession s : sessions.values()) {
            if (s.running && me.equals(s.holderName)) {
                return s;
            }
        }
        return null;
    }

    /** True when WE are currently the player holding the ball. */
    public boolean localHoldsBall() {
        return localHolding() != null;
    }

    /** True when we are playing a Tennis match. */
    public boolean localInTennis() {
        GameSession s = local();
        return s != null && s.type == GameType.TENNIS;
    }

    /** The live session nearest to us, optionally of one game type. */
    public GameSession nearest(GameType type) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return null;
        }
        GameSession best = null;
        double bestDist = Double.MAX_VALUE;
        for (GameSession s : sessions.values()) {
            if (!s.running) {
                continue;
            }
            if (type != null && s.type != type) {
                continue;
            }
            // Distances are squared and used only for comparison. A session without a ball is
            // measured from its origin.
            double d = s.ball == null
                    ? mc.field_1724.method_5649(s.originX, s.originY, s.originZ)
                    : mc.field_1724.method_5649(s.ball.x, s.ball.y, s.ball.z);
            // The strict comparison keeps the earlier-registered session on a tie.
            if (d < bestDist) {
                bestDist = d;
                best = s;
            }
        }
        return best;
    }

    public ProximityBeacon beacon(String gameId) {
        for (ProximityBeacon b : beacons) {
            if (b.gameId.equals(gameId)) {
                return b;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // User actions
    // ------------------------------------------------------------------

    /** Start a new game of the given type. Returns false (with a message) if already in a game. */
    public boolean start(GameType type) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) {
            return false;
        }
        if (type == null) {
            return false;
        }
        if (inGame()) {
            ChatUtil.send("§cYou are already in a game. Use §f/quitgame§c or the Games menu to leave.");
            return false;
        }
        String me = mc.field_1724.method_5477().getString();
        String id = newId();
        GameSession session = new GameSession(id, type, GameEnv.worldKey(), me, true);
        session.ownerName = me;
        session.lastHeardMs = System.currentTimeMillis();
        // Gravity is set from the rules before holding, so a released ball already falls
        // correctly.
        session.ball = session.rules.spawn(session, mc.field_1724);
        session.ball.gravity = session.rules.gravity();
        // Games that start held put the ball in the starter's hand.
        if (session.rules.startsHeld()) {
            holdBall(session, mc.field_1724);
        }
        // The session is registered before the spawn is sent, so replies can find it by id.
        sessions.put(id, session);
        GameNet.sendSpawn(session);
        ChatUtil.send("§a" + type.displayName + " started §8(" + session.shortId() + ")§a. Nearby calridor users can see it.");
        NotificationRenderer.push("Games", type.displayName + " started", NotificationRenderer.Type.SUCCESS);
        return true;
    }

    /** Stop or leave the game you are in. */
    public boolean stop() {
        GameSession mine = local();
        if (mine == null) {
            ChatUtil.send("§cYou are not in a game.");
            return false;
        }
        leave(mine, true);
        return true;
    }

    /**
     * Leave the game you are in. If you are the host, hold the ball, or are the last
     * participant, the game ends; otherwise you are simply removed from it.
     */
    public void leave(GameSession session, boolean announce) {
        class_310 mc = class_310.method_1551();
        if (session == null) {
            return;
        }
        // With no player the name is empty, so the host and holder checks fail and only the
        // participant count can end the game.
        String me = mc != null && mc.field_1724 != null ? mc.field_1724.method_5477().getString() : "";
        // The game cannot go on without its host, the ball holder, or any players left.
        boolean irreplaceable = me.equals(session.hostName)
                || (session.holderName != null && session.holderName.equals(me))
                || session.participantCount() <= 1;
        if (irreplaceable) {
            GameNet.sendLeave(session, me);
            boolean iOwnIt = me.equals(session.ownerName);
            // Only the owner's finish is authoritative and broadcasts the end. Other clients just
            // end their own copy.
            finish(session, "left", null, session.hits, iOwnIt);
            return;
        }
        // The player is removed and the court is recomputed before the leave is sent, so local
        // state already matches what the message reports.
        session.removeParticipant(me);
        session.recomputeCourt();
        GameNet.sendLeave(session, me);
        if (announce) {
            ChatUtil.send("§7Left " + session.type.displayName + ".");
        }
    }

    /** Join an existing game. */
    public boolean join(String gameId) {
        class_310 mc = class_310.method_1551();
        GameSession s = byId(gameId);
        if (mc == null || mc.field_1724 == null || s == null || !s.running) {
            ChatUtil.send("§cThat game is no longer running.");
            return false;
        }
        if (inGame()) {
            ChatUtil.send("§cYou are already in a game.");
            return false;
        }
        String me = mc.field_1724.method_5477().getString();
        // Only the owner is refused here. Other participants are stopped by the in-game check
        // above.
        if (me.equals(s.ownerName)) {
            ChatUtil.send("§cYou are already in this game.");
            return false;
        }
        if (s.isFull()) {
            ChatUtil.send("§c" + s.type.displayName + " is full.");
            return false;
        }
        s.addParticipant(me);
        GameNet.sendJoin(s, me);
        ChatUtil.send("§aJoining " + s.type.displayName + "...");
        return true;
    }

    /**
     * Join a remote game automatically once we are within range of it. Each game is
     * tried at most once until its ownership changes.
     */
    private void tryAutoJoin(GameSession s, class_310 mc, String me) {
        // An empty name cannot join, and sessions we started are never auto-joined.
        if (me.isEmpty() || s.local || s.finished || s.autoJoinTried) {
            return;
        }
        if (inGame()) {
            return;
        }
        double distSq = s.ball == null ? mc.field_1724.method_5649(s.originX, s.originY, s.originZ)
                : mc.field_1724.method_5649(s.ball.x, s.ball.y, s.ball.z);
        // The range has a floor of 4 blocks and is compared squared: a radius of 30 means 900.
        double range = Math.max(4, radius);
        if (distSq > range * range) {
            return;
        }
        // A full game is marked as tried, so it is not tested again every tick. The flag is reset
        // only when ownership changes.
        if (s.isFull()) {
            // Not for us — but never try this game again.
            s.autoJoinTried = true;
            return;
        }
        s.autoJoinTried = true;
        s.addParticipant(me);
        GameNet.sendJoin(s, me);
        if (notifyEnabled) {
            NotificationRenderer.push("Games", "Auto-joined " + s.type.displayName,
                    NotificationRenderer.Type.INFO);
        }
    }

    // ------------------------------------------------------------------
    // Per-tick driver (client end tick)
    // ------------------------------------------------------------------

    public void tick() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        GameLeaderboard.tick();
        if (sessions.isEmpty() && beacons.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();

        // Beacons: realign to their session and handle the in-range edge. Pruned once
        // their session is gone or stopped.
        for (int i = beacons.size() - 1; i >= 0; i--) {
            ProximityBeacon beacon = beacons.get(i);
            GameSession session = sessions.get(beacon.gameId);
            if (session == null || !session.running) {
                beacons.remove(i);
                continue;
            }
            beacon.moveTo(session.originX, session.originY, session.originZ, session.lastHeardMs);
            beacon.tick(mc.field_1724, radius);
        }

        // This iterates over a copy, because ticking a session can finish or drop it, and that
        // removes it from the map while the loop is running.
        for (GameSession s : new ArrayList<>(sessions.values())) {
            try {
                tickSession(s, mc, now);
            } catch (Throwable t) {
                // A malformed or hostile session must never take down the client's tick.
                Log.warn("[Games] Session tick failed, dropping " + s.shortId(), t);
                // The session is dropped silently here. finish is not called, so no score or
                // outcome is broadcast for it.
                drop(s, null);
            }
        }
        // Draw the surviving balls.
        drawBallTrails(mc);
    }

    private void tickSession(GameSession s, class_310 mc, long now) {
        if (s.ball == null) {
            return;
        }
        // The tick counter advances even while the ball is held, so alive messages keep flowing
        // during a hold.
        s.tick++;
        String me = mc.field_1724.method_5477().getString();
        boolean participant = s.isParticipant(me);

        // A remote session we have not heard from for a long time is abandoned.
        if (!s.local && now - s.lastHeardMs > STALE_MS) {
            drop(s, s.type.displayName + " faded out");
            return;
        }

        if (!participant) {
            tryAutoJoin(s, mc, me);
        }

        // The host or the ball holder went offline: the game is over.
        if (sessionLeftWorld(s, mc)) {
            return;
        }

        boolean held = s.holderName != null;
        if (!held) {
            // History and the previous position are recorded before step, so the sweep and block
            // checks cover this tick's whole path.
            s.pushHistory(s.ball);
            // Remember where the ball was, so the sweep and the block checks know
            // where this tick's path started.
            s.prevX = s.ball.x;
            s.prevY = s.ball.y;
            s.prevZ = s.ball.z;
            s.prevValid = true;
            s.ball.step();
        }

        // Walls and ceiling redirect a bouncing ball; a ball that touches the floor
        // lands instead.
        boolean bouncedFloor = false;
        // A restitution of zero turns bouncing off. Landing is then tested against blocks on the
        // path instead.
        double restitution = s.rules.wallBounce();
        if (!held && restitution > 0.0) {
            BallPhysics.Bounce bounce = BallPhysics.bounceOff(mc.field_1687, mc.field_1724,
                    s.prevX, s.prevY, s.prevZ, s.ball, restitution);
            if (bounce != null) {
                // Only the floor side counts as a landing. Any other side keeps the redirected
                // ball.
                if (bounce.side() == class_2350.field_11036) {
                    bouncedFloor = true;   // touched the floor: fall through to the landing branch
                } else {
                    s.ball = bounce.ball();
                }
            }
        }

        // Ground contact and court exit are only checked for a LIVE ball, by its
        // owner — so a landing is detected once and never while held.
        boolean owner = me.equals(s.ownerName) && participant;
        boolean ground = false;
        boolean outOfBounds = false;
        if (owner && !held) {
            // A bouncing game lands on a floor bounce; a non-bouncing game lands on
            // any block on the path the ball travelled this tick.
            ground = restitution > 0.0 ? bouncedFloor
                    : BallPhysics.hitBlockOnPath(mc.field_1687, mc.field_1724, s.prevX, s.prevY, s.prevZ, s.ball);
            outOfBounds = s.outOfBounds(s.ball);
        }
        // Only the owner can see a landing. On other participants landed stays false, so their own
        // contact is still resolved.
        boolean landed = owner && (ground || outOfBounds);

        // Contact with anyone who is playing. A ball that LANDED this tick gets no
        // contact, so out means out.
        if (participant && !held && !landed) {
            resolveContact(s, mc);
        }

        if (owner) {
            GameRules.Outcome outcome = s.rules.onTick(s, s.ball, ground, outOfBounds);
            handleOutcome(s, outcome, ground);
            // Every 100th session tick is sent, about every 5 s at 20 ticks per second.
            if (s.tick % ALIVE_INTERVAL == 0) {
                GameNet.sendAlive(s);
            }
        } else if (participant) {
            watchOwner(s, me, now);
        }
    }

    /**
     * Resolve "your paddle meets the ball". TWO models, chosen by the rules:
     *
     *  - Reach games: the ball's path this tick is swept against the participants
     *    within the rules' reach.
     *  - HITBOX games: the ball must be aimed at, within the rules' hitbox radius
     *    and reach.
     *
     * In both, a block in the way refuses contact, and in click-to-hit games only a
     * buffered swing produces a hit.
     */
    private void resolveContact(GameSession s, class_310 mc) {
        // A positive hitbox radius selects the aimed model, and the sweep is never run for that
        // game.
        if (s.rules.hitboxRadius() > 0.0) {
            resolveAimedContact(s, mc);
            return;
        }
        candidates.clear();
        for (class_1657 p : mc.field_1687.method_18456()) {
            if (p == null || !p.method_5805()) {
                continue;
            }
            if (s.isParticipant(p.method_5477().getString())) {
                candidates.add(p);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        BallPhysics.Contact contact = BallPhysics.sweep(s.prevX, s.prevY, s.prevZ, s.ball,
                candidates, s.rules.reach());
        if (contact == null) {
            return;
        }
        class_1657 player = contact.player();
        String name = player.method_5477().getString();
        // Contact is only ever resolved for US. Everyone else's hits arrive over the wire.
        if (!name.equals(mc.field_1724.method_5477().getString())) {
            return;
        }
        // Post-hit grace: no instant back-to-back return off the same paddle.
        if (!s.contactReady(name)) {
            return;
        }
        if (!s.rules.canContact(s, player, s.ball)) {
            return;
        }
        // In click-to-hit games a ball passing through without a buffered swing is ignored, and
        // the swing stays buffered.
        if (s.rules.hitOnClick() && !s.hasSwing()) {
            return;
        }
        if (BallPhysics.hitBlockOnPath(mc.field_1687, player, s.prevX, s.prevY, s.prevZ, s.ball)) {
            return;
        }
        // A confirmed hit consumes the swing.
        if (s.rules.hitOnClick()) {
            s.consumeSwing();
            mc.field_1724.method_75203();
        }
        class_243 look = player.method_5828(1.0F);
        boolean isMe = name.equals(mc.field_1724.method_5477().getString());

        // A catch does not add to the hit count or the streak. It only moves the ball to the
        // catcher.
        if (s.rules.isCatch()) {
            Ball held = s.rules.onContact(s, s.ball, player, look);
            s.ball = held;
            s.holderName = name;
            s.lastHitter = name;
            s.markContact(name, s.rules.contactCooldownTicks());
            s.adoptEvent(s.epoch, s.tick, name);
            GameNet.sendCatch(s, name, held);
            if (isMe) {
                ChatUtil.send("§bCaught the ball§f. Left click in the air to throw it back.");
                playSound(mc, class_3417.field_15197, 0.6f, 1.4f);
            } else {
                ChatUtil.send("§7" + name + " caught the ball.");
            }
            return;
        }

        Ball next = s.rules.onContact(s, s.ball, player, look);
        s.ball = next;
        s.lastHitter = name;
        s.hits++;
        s.recordStreak(name, s.hits);
        s.markContact(name, s.rules.contactCooldownTicks());
        s.adoptEvent(s.epoch, s.tick, name);
        GameNet.sendHit(s, name, next);
        if (isMe) {
            playSound(mc, class_3417.field_14873, 0.55f, 1.25f);
            if (s.type == GameType.KEEPUP) {
                NotificationRenderer.push("Keep Up", "Hits: " + s.hits, NotificationRenderer.Type.INFO);
            }
        }
    }

    /**
     * Hitbox-style contact: the ball must be aimed at within the rules' hitbox
     * radius and reach, with no block on the ray. Only OUR OWN swings are
     * resolved — other players' hits reach us as events.
     */
    private void resolveAimedContact(GameSession s, class_310 mc) {
        class_1657 me = mc.field_1724;
        if (me == null || !me.method_5805()) {
            return;
        }
        if (!s.isParticipant(me.method_5477().getString())) {
            return;
        }
        String name = me.method_5477().getString();
        if (!s.contactReady(name)) {
            return;
        }
        if (!s.rules.canContact(s, me, s.ball)) {
            return;
        }
        if (s.rules.hitOnClick() && !s.hasSwing()) {
            return; // no swing, no hit
        }
        class_243 hit = BallPhysics.aimed(me, s.ball,
                s.rules.hitboxRadius(), s.rules.reach());
        if (hit == null) {
            return;
        }
        // The ray runs from the eye to the aimed point. Any block on it refuses the hit.
        if (BallPhysics.hitBlockOnRay(mc.field_1687, me, me.method_33571(), hit)) {
            return;
        }
        if (s.rules.hitOnClick()) {
            s.consumeSwing();
            mc.field_1724.method_75203();
        }
        class_243 look = me.method_5828(1.0F);
        Ball next = s.rules.onContact(s, s.ball, me, look);
        s.ball = next;
        s.lastHitter = name;
        s.hits++;
        s.recordStreak(name, s.hits);
        s.markContact(name, s.rules.contactCooldownTicks());
        s.adoptEvent(s.epoch, s.tick, name);
        GameNet.sendHit(s, name, next);
        playSound(mc, class_3417.field_14873, 0.55f, 1.25f);
        // Every aimed hit shows the running count, whatever the game type.
        NotificationRenderer.push(s.type.displayName, "Hits: " + s.hits,
                NotificationRenderer.Type.INFO);
    }

    /**
     * The ball ended its flight. Only the owner runs this, so the outcome is
     * decided — and broadcast — exactly once.
     */
    private void handleOutcome(GameSession s, GameRules.Outcome outcome, boolean ground) {
        if (outcome == GameRules.Outcome.CONTINUE) {
            return;
        }
        if (outcome == GameRules.Outcome.LOST) {
            finish(s, "lost", null, s.hits, true);
            return;
        }
        if (s.type == GameType.TENNIS) {
            // The point goes to the first other participant after the last hitter. With no hitter,
            // or only one player, there is nobody to award it to.
            String winner = opponentOf(s, s.lastHitter);
            if (winner == null) {
                // Nobody to award the point to: the match ends without a score.
                finish(s, "dropped", null, 0, true);
                return;
            }
            s.awardPoint(winner);
            String reason = ground ? "the ball hit the ground" : "the ball left the court";
            // With 3 points to win, the third point ends the match at once and no new serve
            // follows.
            if (s.scoreOf(winner) >= WIN_POINTS) {
                finish(s, "won", winner, s.scoreOf(winner), true);
            } else {
                GameNet.sendOutcome(s, "point", reason, winner, s.scoreOf(winner));
                ChatUtil.send("§bPoint to §f" + winner + "§8 (" + reason + ")§r §f" + s.scoresLine());
                serveAgain(s);
            }
            return;
        }
        // Non-Tennis games end on any non-continue outcome. The reason records whether the ground
        // or something else ended it.
        finish(s, ground ? "ground" : "lost", null, s.hits, true);
    }

    /** Re-arm a Tennis match after a point: same players, same score. */
    private void serveAgain(GameSession s) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }
        // The new ball spawns from whoever runs this, which is the owner, because only the owner
        // handles outcomes.
        s.ball = s.rules.spawn(s, mc.field_1724);
        s.ball.gravity = s.rules.gravity();
        // Clearing the hitter means a landing before anyone touches the new ball gives no point,
        // unless holdBall below sets the holder as hitter.
        s.lastHitter = null;
        if (s.rules.startsHeld()) {
            holdBall(s, mc.field_1724);
        } else {
            s.holderName = null;
        }
        // Only the new ball is sent, so scores and participants stay as they are on the other
        // clients.
        GameNet.sendSpawnBall(s);
    }

    // ------------------------------------------------------------------
    // Ball holding
    // ------------------------------------------------------------------

    /** Put the ball, at rest, at the holder's eye height. */
    private static void holdBall(GameSession s, class_1657 holder) {
        String me = holder.method_5477().getString();
        s.holderName = me;
        // A held serve that is dropped or sent out therefore counts against the server.
        s.lastHitter = me;   // the holder IS the hitter from the very first moment
        s.ball.vx = 0;
        s.ball.vy = 0;
        s.ball.vz = 0;
        s.ball.x = holder.method_23317();
        // x and z come from the holder's position and y from eye height, all at zero velocity.
        s.ball.y = holder.method_33571().field_1351;
        s.ball.z = holder.method_23321();
        // Resetting the tick count starts the ball's flight age fresh from this hold.
        s.ball.ticks = 0;
    }

    /** A swing fired: buffer it for the next contact. */
    public void requestSwing(GameSession session, int bufferTicks) {
        // A swing for a missing or stopped session is ignored.
        if (session != null && session.running) {
            session.requestSwing(bufferTicks);
        }
    }

    // ------------------------------------------------------------------
    // Outcome
    // ------------------------------------------------------------------

    /**
     * End a game: tell the table, show a summary, drop it. {@code score > 0}
     * submits a score record.
     */
    public void finish(GameSession s, String reason, String winner, int score, boolean authoritative) {
        if (s == null || s.finished) {
            return;
        }
        // The flag is set before anything is sent, so a second finish for the same session returns
        // at once. This holds even when the call comes back in through the network or a later
        // tick.
        s.finished = true;
        // A zero score, for example a Tennis match dropped with no point winner, never submits a
        // score record.
        if (score > 0) {
            GameNet.sendScore(s.type, score);
        }
        if (authoritative) {
            GameNet.sendOutcome(s, "end", reason, winner, score);
        }
        class_310 mc = class_310.method_1551();
        // With no player the name is empty, so only the local flag can show the summary.
        String me = mc.field_1724 == null ? "" : mc.field_1724.method_5477().getString();
        boolean wasPlaying = s.isParticipant(me)
                || (s.holderName != null && s.holderName.equals(me));
        // The local starter always sees the summary, even after being removed from the participant
        // list.
        if (wasPlaying || s.local) {
            String line = resultLine(s, reason, winner, score);
            ChatUtil.send(line);
            NotificationRenderer.push(s.type.displayName + " over",
                    summary(s, reason, winner, score), NotificationRenderer.Type.INFO);
        }
        // Every finish ends in drop, so a finished session never stays in the map.
        drop(s, null);
    }

    private String resultLine(GameSession s, String reason, String winner, int score) {
        if (s.type == GameType.TENNIS) {
            if ("won".equals(reason) && winner != null) {
                return "§a" + winner + " §fwins the match §8(" + s.scoresLine() + "§8)";
            }
            return "§7Tennis ended §8(" + (reason == null ? "stopped" : reason) + ")§r §f" + s.scoresLine();
        }
        if (s.type == GameType.KEEPUP) {
            // Exactly 1 hit is singular, so 0 shows as "0 hits".
            return "§eKeep Up over — §f" + score + " §ehit" + (score == 1 ? "" : "s")
                    + "§8 (" + (reason == null ? "ended" : reason) + ")";
        }
        return "§bCatch over §8(" + (reason == null ? "ended" : reason) + ")";
    }

    private String summary(GameSession s, String reason, String winner, int score) {
        if (s.type == GameType.KEEPUP) {
            return score + " hits";
        }
        if (s.type == GameType.TENNIS) {
            // A Tennis end without a winner is always summed up as a draw.
            return winner == null ? "draw" : winner + " won";
        }
        return reason == null ? "ended" : reason;
    }

    // ------------------------------------------------------------------
    // Ownership transfer
    // ------------------------------------------------------------------

    /**
     * A participant watches over a session whose owner should be driving it.
     * If the owner has gone quiet or has walked far from the ball, this participant
     * takes over after a wait staggered by a hash of the owner's and its own name,
     * so survivors do not all claim at once.
     */
    private void watchOwner(GameSession s, String me, long now) {
        if (!s.isParticipant(me)) {
            return;
        }
        boolean ownerGone = now - s.lastHeardMs > OWNER_TIMEOUT_MS;
        class_310 mc = class_310.method_1551();
        boolean ownerFar = false;
        // The far-owner check is skipped when the owner is already quiet. An owner not found among
        // loaded players never counts as far.
        if (!ownerGone && mc.field_1687 != null && s.ball != null) {
            for (class_1657 p : mc.field_1687.method_18456()) {
                if (p != null && p.method_5477().getString().equals(s.ownerName)) {
                    // The distance is compared squared: 48 blocks is 2304.
                    ownerFar = p.method_5649(s.ball.x, s.ball.y, s.ball.z) > OWNER_MAX_DISTANCE * OWNER_MAX_DISTANCE;
                    break;
                }
            }
        }
        if (!ownerGone && !ownerFar) {
            return;
        }
        // The stagger is 0, 1, 2 or 3 times 2 s, so a survivor claims 12, 14, 16 or 18 s after the
        // owner was last heard. floorMod keeps the bucket non-negative even when the summed hash
        // codes are negative or overflow.
        long stagger = Math.floorMod(s.ownerName.hashCode() + me.hashCode(), 4) * ELECTION_STAGGER_MS;
        long deadline = OWNER_TIMEOUT_MS + stagger;
        // The deadline is always measured from the last message heard, so even a far-away owner is
        // only replaced once at least 12 s have passed without word from it.
        if (now - s.lastHeardMs < deadline) {
            return;
        }
        claimOwnership(s, me, ownerGone ? "owner went quiet" : "owner left the ball behind");
    }

    /** Take over simulating a session. Broadcast so all follow. */
    public void claimOwnership(GameSession s, String newOwner, String why) {
        if (s == null || !s.running) {
            return;
        }
        // Raising the epoch makes every event from the new owner rank above anything the old owner
        // still sends, so a late message from the old owner cannot win.
        s.epoch++;
        s.autoJoinTried = false; // ownership changed: nearby players may try to auto-join again
        s.ownerName = newOwner;
        s.eventEpoch = s.epoch;
        s.eventTick = s.tick;
        s.eventBy = newOwner;
        // Resetting the heard time gives the new owner a full timeout before anyone judges it
        // silent in turn.
        s.lastHeardMs = System.currentTimeMillis();
        GameNet.sendOwner(s, newOwner);
        class_310 mc = class_310.method_1551();
        String me = mc.field_1724 == null ? "" : mc.field_1724.method_5477().getString();
        if (newOwner.equals(me)) {
            ChatUtil.send("§7Took over " + s.type.displayName + " (" + why + ").");
        }
    }

    // ------------------------------------------------------------------
    // Registration / lifecycle
    // ------------------------------------------------------------------

    /**
     * Whether the session's host, or the player holding the ball, is no longer in
     * the server's player list. Ends the game if so.
     */
    private boolean sessionLeftWorld(GameSession s, class_310 mc) {
        if (s.finished || !s.running) {
            return false;
        }
        class_634 handler = mc.method_1562();
        if (handler == null) {
            return false;
        }
        String gone = null;
        // The host is checked first. A missing host ends the game whatever the holder's state.
        if (isOffServer(handler, s.hostName)) {
            gone = s.hostName;
        } else if (s.holderName != null && !s.holderName.isEmpty()
                && isOffServer(handler, s.holderName)) {
            gone = s.holderName;
        }
        if (gone == null) {
            return false;
        }
        String me = mc.field_1724.method_5477().getString();
        boolean iOwnIt = me.equals(s.ownerName);
        finish(s, gone + " left", null, s.hits, iOwnIt);
        return true;
    }

    private static boolean isOffServer(class_634 handler, String name) {
        // A null or empty name never counts as off the server, so a session with no holder is not
        // ended by this check.
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (class_640 entry : handler.method_2880()) {
            if (entry.method_2966() != null && name.equals(entry.method_2966().name())) {
                return false;
            }
        }
        return true;
    }

    /** Register a session heard over the network, or refresh a known one. */
    public GameSession remoteOrCreate(String id, GameType type, String worldKey, String host, String owner,
                                      double ox, double oy, double oz, long now) {
        GameSession existing = sessions.get(id);
        // Refreshing a known session only updates the heard time and a non-empty owner. Type, host
        // and origin keep their first values.
        if (existing != null) {
            existing.lastHeardMs = now;
            if (owner != null && !owner.isEmpty()) {
                existing.ownerName = owner;
            }
            return existing;
        }
        GameSession s = new GameSession(id, type, worldKey, host, false);
        // A missing or empty owner falls back to the host.
        s.ownerName = owner == null || owner.isEmpty() ? host : owner;
        s.originX = ox;
        s.originY = oy;
        s.originZ = oz;
        s.lastHeardMs = now;
        sessions.put(id, s);
        return s;
    }

    /** Make sure a beacon exists for this session and check the in-range edge. */
    public void touchBeacon(GameSession s, String myName) {
        // Trails off means no beacon bookkeeping at all; the session itself tracks
        // whether it was announced.
        if (trailsEnabled) {
            ProximityBeacon beacon = beacon(s.id);
            if (beacon == null) {
                // At most 3 beacons are kept. The oldest, at index 0, is evicted first.
                if (beacons.size() >= 3) {
                    beacons.remove(0);
                }
                beacon = new ProximityBeacon(s.id, s.type, s.hostName, s.originX, s.originY, s.originZ, s.lastHeardMs);
                beacons.add(beacon);
            } else {
                beacon.moveTo(s.originX, s.originY, s.originZ, s.lastHeardMs);
            }
            // With trails on, the announced flag lives on the beacon. With trails off, it lives on
            // the session.
            if (!notifyEnabled || beacon.announced) {
                return;
            }
        } else if (!notifyEnabled || s.announced) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }
        double distSq = mc.field_1724.method_5649(s.originX, s.originY, s.originZ);
        // The same 4-block floor as auto-join applies. For example, a radius of 2 still acquires
        // within 4 blocks.
        double acquire = Math.max(4, radius);
        if (distSq > acquire * acquire) {
            return;
        }
        ProximityBeacon beacon = beacon(s.id);
        if (beacon != null) {
            beacon.inRange = true;
            beacon.announced = true;
        }
        s.announced = true;
        // For example, a squared distance of 200 gives 14.14, shown as 14m.
        int metres = (int) Math.round(Math.sqrt(distSq));
        NotificationRenderer.push("Games", s.hostName + " started " + s.type.displayName + " (" + metres + "m away)",
                NotificationRenderer.Type.INFO);
    }

    public void clearBeacons() {
        beacons.clear();
    }

    /**
     * Apply remote authority for the session's current event. An older event must
     * not claw the ball back after a newer one has been applied.
     */
    public boolean adoptEventState(GameSession s, int epoch, int tick, String sender, Ball incoming) {
        // Events are ordered by epoch, then tick, then sender. A stale or duplicate event is
        // refused here and changes nothing, not even the heard time.
        if (!s.isNewerEvent(epoch, tick, sender)) {
            return false;
        }
        s.adoptEvent(epoch, tick, sender);
        if (incoming != null) {
            // Gravity always comes from the local rules, never from the incoming ball.
            incoming.gravity = s.rules.gravity();
            if (s.ball == null) {
                s.ball = incoming;
            } else {
                // The existing ball instance is kept rather than replaced whenever one exists.
                s.ball.copyFrom(incoming);
            }
        }
        // The epoch only ever rises here. An event at the current epoch leaves the auto-join flag
        // alone.
        if (epoch > s.epoch) {
            s.epoch = epoch;
            // Ownership moved: allow another auto-join attempt.
            s.autoJoinTried = false;
        }
        s.lastHeardMs = System.currentTimeMillis();
        return true;
    }

    public void drop(GameSession s, String message) {
        if (s == null) {
            return;
        }
        // running is cleared before the session is removed, so code still holding a reference sees
        // it as stopped.
        s.running = false;
        sessions.remove(s.id);
        beacons.removeIf(b -> b.gameId.equals(s.id));
    }

    // ------------------------------------------------------------------
    // Rendering support — particles at the ball
    // ------------------------------------------------------------------

    /** Draw every in-flight ball of every live session with particles, computed locally. */
    private void drawBallTrails(class_310 mc) {
        if (sessions.isEmpty()) {
            return;
        }
        // Density is clamped to between 1 and 16 whatever the config holds.
        int density = Math.max(1, Math.min(16, particleDensity));
        for (GameSession s : sessions.values()) {
            Ball b = s.ball;
            if (b == null || !GameParticles.inRange(b.x, b.y, b.z)) {
                continue;
            }
            // A held ball gets no particles.
            if (s.holderName != null) {
                continue;
            }
            if (!trailsEnabled) {
                // Still show the ball itself so the game is playable, just no trail FX.
                GameParticles.spawn(ballPool(s.type)[0], b.x, b.y, b.z, 0, 0, 0);
                continue;
            }
            // Per-game flavour; density scales with the configured particle amount.
            GameParticles.scatter(ballPool(s.type), rng, 0.22, density, b.x, b.y, b.z, 0.02);
        }
    }

    /** The particle set used for a given game's ball, built lazily on first use. */
    private static class_2394[] POOL_TENNIS;
    private static class_2394[] POOL_KEEPUP;
    private static class_2394[] POOL_CATCH;

    private static class_2394[] ballPool(GameType type) {
        // A null type falls back to the Keep Up particles.
        if (type == null) {
            return keepupPool();
        }
        return switch (type) {
            case TENNIS -> POOL_TENNIS != null ? POOL_TENNIS
                    : (POOL_TENNIS = new class_2394[]{
                    class_2398.field_11207, class_2398.field_11205,
                    class_2398.field_11208});
            case KEEPUP -> keepupPool();
            case CATCH -> POOL_CATCH != null ? POOL_CATCH
                    : (POOL_CATCH = new class_2394[]{
                    class_2398.field_28013, class_2398.field_11230,
                    class_2398.field_11207});
        };
    }

    private static class_2394[] keepupPool() {
        return POOL_KEEPUP != null ? POOL_KEEPUP
                : (POOL_KEEPUP = new class_2394[]{
                class_2398.field_11211, class_2398.field_28479,
                class_2398.field_11207});
    }

    private static void playSound(class_310 mc, class_3414 event, float volume, float pitch) {
        if (mc.field_1724 == null || event == null) {
            return;
        }
        try {
            mc.field_1724.method_5783(event, volume, pitch);
        } catch (Throwable t) {
            Log.warn("[Games] Sound failed", t);
        }
    }

    /**
     * The first participant other than the hitter, or null when there is no hitter
     * or fewer than two participants.
     */
    public static String opponentOf(GameSession s, String hitter) {
        // Participants are searched in their stored order, so with three or more players the first
        // non-hitter wins.
        if (hitter == null || s.participants.size() < 2) {
            return null;
        }
        for (String p : s.participants) {
            if (!p.equals(hitter)) {
                return p;
            }
        }
        return null;
    }

    private static String newId() {
        // Twelve hex characters of a random UUID, which is 48 random bits.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** A short status line for the HUD. */
    public static String hudLine(GameSession s) {
        if (s == null) {
            return "";
        }
        if (s.type == GameType.KEEPUP) {
            return s.type.displayName + ": " + s.hits + " hits";
        }
        if (s.type == GameType.TENNIS) {
            StringBuilder sb = new StringBuilder(s.type.displayName).append(": ");
            sb.append("to ").append(WIN_POINTS).append(" §f");
            for (String p : s.participants) {
                sb.append(p).append(" ").append(s.scoreOf(p)).append("  ");
            }
            // trim removes the double space left after the last score.
            return sb.toString().trim();
        }
        return s.type.displayName + (s.holderName == null ? "" : ": " + s.holderName + " has it");
    }
}
