package calridor.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_310;

import calridor.module.client.ServerBridge;
import calridor.ui.NotificationRenderer;
import calridor.util.ChatUtil;
import calridor.util.Log;

/**
 * Listening together. One member hosts the jam; everyone else mirrors the
 * host's playback position.
 *
 * <p>The control messages are JSON objects relayed between players:
 * {@code hello} / {@code sync} / {@code stop} / {@code join-ok} / {@code join} /
 * {@code leave} / {@code end} / {@code decline}, plus the {@code invite} flow in
 * front of all of that. Imported tracks the listener does not have are shared
 * through {@link MusicShare}.
 */
public final class MusicJam {

	/** Room cap, enforced on the host. */
	public static final int MAX_MEMBERS = 8;

	/** How long one {@code hello} waits for its answer before another is sent. */
	private static final long PROBE_TIMEOUT_MS = 4_000;

	/** {@code hello} attempts before a silent relay is given up on. */
	private static final int MAX_PROBE_ATTEMPTS = 2;

	/**
	 * While playing, the host republishes at least this often. It always resends
	 * the full {@code sync} snapshot.
	 */
	private static final long HEARTBEAT_MS = 12_000;

	/**
	 * A listener re-seeks when it drifts from the host's position by more
	 * than this.
	 */
	private static final long RESYNC_MS = 3_000;

	/** Generous for any real track: positions beyond it are clamped. */
	private static final long MAX_POSITION_MS = 24L * 60L * 60L * 1_000L;

	public enum Relay {
		/** No {@code hello} answered yet; commands still flow optimistically. */
		UNKNOWN,
		/** The relay answered {@code hello}. */
		READY,
		/** Probed and silent: the relay does not support jams. */
		OUTDATED
	}

	private static final MusicJam INSTANCE = new MusicJam();

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String ID_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";

	private volatile Relay relay = Relay.UNKNOWN;
	/** When the current {@code hello} went out; {@code 0} = nothing in flight. */
	private volatile long probeSentAtMs;
	/** Probes sent without an answer; reset by {@link #recheckRelay}. */
	private volatile int probeAttempts;
	/** Raised once per outdated state so the notification is not repeated ({@link #takeOutdatedWarning}). */
	private volatile boolean outdatedWarned;

	/** Off silences every jam popup and chat line. */
	public volatile boolean notifyEnabled = true;
	/** Uploads imported tracks the host plays so the room can fetch them. */
	public volatile boolean shareEnabled = true;

	/** {@code null} when not in a jam; otherwise the session id all messages carry. */
	private String jamId;

	/** {@code true} for the host, {@code false} for a listener. Meaningless without {@link #jamId}. */
	private boolean hosting;
	private String hostName = "";

	/** The room as the {@code join-ok} / {@code join} messages describe it. */
	private final List<String> members = new ArrayList<>();

	/**
	 * Senders of invitations not yet answered, in arrival order, with the jam id
	 * of each at the same index in {@link #pendingJams}, so two players inviting
	 * at once do not erase each other.
	 */
	private final List<String> pendingInvites = new ArrayList<>();
	private final List<String> pendingJams = new ArrayList<>();

	/** The host's monotonic {@code sync} counter. */
	private int seq;

	/**
	 * -1 stands for "nothing published yet". After a reset, the next tick sees a changed transport
	 * and publishes.
	 */
	private long lastTransport = -1;
	private long lastPublishMs;

	/**
	 * The position the last accepted {@code sync} described, stamped with the local
	 * clock so local time since then can be added to {@link #syncAtMs} without
	 * waiting for the next message.
	 */
	private long syncAtMs;
	private long syncLocalMs;
	private boolean syncPlaying;

	/**
	 * Keys of every track this host has shared with the room: each is uploaded
	 * once per jam, not on every resync.
	 */
	private final List<String> shared = new ArrayList<>();
	/** Downloads in flight, so a repeated {@code sync} does not start another one. */
	private final Set<String> fetching = new HashSet<>();
	/** Downloads that failed, so each is reported only once. */
	private final Set<String> fetchFailures = new HashSet<>();

	private MusicJam() {
	}

	public static MusicJam get() {
		return INSTANCE;
	}

	// State accessors for the UI.

	public boolean active() {
		return this.jamId != null;
	}

	public boolean hosting() {
		return this.hosting && this.jamId != null;
	}

	public String jamId() {
		return this.jamId;
	}

	public String hostName() {
		return this.hostName;
	}

	public List<String> members() {
		return List.copyOf(this.members);
	}

	public Relay relay() {
		return this.relay;
	}

	public boolean relayOutdated() {
		return this.relay == Relay.OUTDATED;
	}

	/**
	 * Every invitation still waiting on an answer, oldest first.
	 *
	 * <p>Copied out so callers can iterate while accept and decline mutate the list.
	 */
	public List<String> pendingInvites() {
		synchronized (this.pendingInvites) {
			return List.copyOf(this.pendingInvites);
		}
	}

	/**
	 * The first pending invitation, or empty for none.
	 *
	 * @deprecated Answers only one invite; with two pending this hides one.
	 * Use {@link #pendingInvites} and pass the name to {@link #accept(String)} /
	 * {@link #decline(String)} so each invitation is answered individually.
	 */
	@Deprecated
	public String pendingInviteFrom() {
		List<String> all = this.pendingInvites();
		return all.isEmpty() ? "" : all.get(0);
	}

	// Session lifecycle (host/invite/join/leave).

	private static String localName() {
		class_310 mc = class_310.method_1551();
		return mc != null && mc.method_1548() != null ? mc.method_1548().method_1676() : "";
	}

	/** Sends the {@code hello} that learns whether the relay supports jams. Cheap; at most twice per retry. */
	public void probe() {
		if (this.relay != Relay.UNKNOWN) {
			return;
		}
		if (!ServerBridge.isConnected()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Timeline: hello at 0 s (attempt 1), a second hello once 4 s pass without an answer
		// (attempt 2), and OUTDATED once another 4 s pass.
		if (this.probeSentAtMs == 0L) {
			sendProbe(now);
		} else if (now - this.probeSentAtMs < PROBE_TIMEOUT_MS) {
			return;
		} else if (this.probeAttempts >= MAX_PROBE_ATTEMPTS) {
			this.relay = Relay.OUTDATED;
		} else {
			sendProbe(now);
		}
	}

	private void sendProbe(long now) {
		// A send that did not go out uses no attempt and sets no timer, so the next tick tries
		// again.
		if (!MusicNet.sendHello()) {
			return;
		}
		this.probeAttempts++;
		this.probeSentAtMs = now;
	}

	/**
	 * Forgets an {@link Relay#OUTDATED} verdict so the next {@link #probe} asks
	 * again.
	 */
	public void recheckRelay() {
		if (this.relay != Relay.OUTDATED) {
			return;
		}
		this.relay = Relay.UNKNOWN;
		this.probeSentAtMs = 0L;
		// The outdated warning flag is left as it is here.
		this.probeAttempts = 0;
	}

	/**
	 * One-shot: {@code true} on the first read after probing shows the relay is
	 * outdated, so the warning is shown once instead of on every action.
	 */
	public boolean takeOutdatedWarning() {
		if (this.relay != Relay.OUTDATED || this.outdatedWarned) {
			return false;
		}
		this.outdatedWarned = true;
		return true;
	}

	/**
	 * (Host) ask {@code player} to join the open session; no-op unless hosting
	 * with room. They must accept before they hear anything.
	 *
	 * @return {@code true} if an invite was sent.
	 */
	public boolean invite(String player) {
		if (player != null && !player.trim().isEmpty()) {
			if (this.active() && this.hosting) {
				String target = player.trim();
				// Inviting yourself is refused, ignoring case.
				if (target.equalsIgnoreCase(localName())) {
					return false;
				}

				// The count includes the host, so at most 7 others can be invited.
				if (this.members.size() >= MAX_MEMBERS) {
					this.notifyJam("Jam", "The room is full (" + MAX_MEMBERS + ")", NotificationRenderer.Type.WARNING);
					return false;
				}

				MusicNet.sendInvite(this.jamId, target);
				this.broadcastInfo("Invited " + target + " (they need to accept)");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Enters a jam as host (opening the session if needed) and invites
	 * {@code player}; returns the jam id, or null on failure (self, already in a
	 * foreign jam, room full). They must accept before they hear anything.
	 */
	public String host(String player) {
		if (player != null && !player.trim().isEmpty()) {
			String target = player.trim();
			if (target.equalsIgnoreCase(localName())) {
				return null;
			}

			// A session opens only when none is active. An existing listener session falls through
			// to the hosting check below.
			if (!this.active()) {
				this.jamId = newJamId();
				this.hosting = true;
				this.hostName = localName();
				this.members.clear();
				this.members.add(this.hostName);
				this.seq = 0;
				this.lastTransport = -1;
				this.lastPublishMs = 0L;
			}

			if (!this.hosting) {
				this.notifyJam("Jam", "You are listening to " + this.hostName + "'s jam - leave it first", NotificationRenderer.Type.WARNING);
				return null;
			}

			if (this.members.size() >= MAX_MEMBERS) {
				this.notifyJam("Jam", "The room is full (" + MAX_MEMBERS + ")", NotificationRenderer.Type.WARNING);
				return null;
			}

			// No member gate: the recipient must accept to hear anything.
			MusicNet.sendInvite(this.jamId, target);

			this.broadcastInfo("Invited " + target + " (they need to accept)");

			// An outdated relay means the invite went out but the jam cannot run; say so.
			if (this.relay == Relay.OUTDATED) {
				this.notifyJam("Jam", "Relay out of date", NotificationRenderer.Type.WARNING);
			}

			return this.jamId;
		} else {
			return null;
		}
	}

	/** Accepts the first pending invitation. */
	public void accept() {
		synchronized (this.pendingInvites) {
			if (this.pendingInvites.isEmpty()) {
				return;
			}
			// accept(String) takes the same monitor again inside removePending; Java monitors are
			// reentrant.
			accept(this.pendingInvites.get(0));
		}
	}

	/** Accept the pending invite from {@code from} specifically. */
	public void accept(String from) {
		if (from != null) {
			String jam = this.removePending(from);
			if (jam != null) {
				// The invitation is already removed at this point, so on an outdated relay it is
				// dropped without replying to the sender.
				if (this.relay == Relay.OUTDATED) {
					this.notifyJam("Jam", "Relay out of date", NotificationRenderer.Type.WARNING);
				} else {
					MusicNet.sendInviteOk(jam, from, true);
					this.jamId = jam;
					this.hosting = false;
					this.hostName = from;
					this.members.clear();
					this.members.add(from);
					String me = localName();
					// An empty local name is not added to the roster.
					if (!me.isEmpty()) {
						this.members.add(me);
					}

					this.lastTransport = -1;
					this.seq = 0;
					this.broadcastInfo("Joined " + from + "'s jam");
				}
			}
		}
	}

	/** Decline the first pending invite. */
	public void decline() {
		synchronized (this.pendingInvites) {
			if (this.pendingInvites.isEmpty()) {
				return;
			}
			decline(this.pendingInvites.get(0));
		}
	}

	/** Decline the pending invite from {@code from} specifically. */
	public void decline(String from) {
		if (from != null) {
			String jam = this.removePending(from);
			if (jam != null) {
				MusicNet.sendInviteOk(jam, from, false);
				this.broadcastInfo("Declined " + from);
			}
		}
	}

	/** Removes and returns the pending jam id for {@code from} (case-insensitive), or null. */
	private String removePending(String from) {
		synchronized (this.pendingInvites) {
			for (int i = 0; i < this.pendingInvites.size(); i++) {
				if (this.pendingInvites.get(i).equalsIgnoreCase(from)) {
					// Removing at the same index keeps pendingInvites and pendingJams aligned.
					this.pendingInvites.remove(i);
					return this.pendingJams.remove(i);
				}
			}

			return null;
		}
	}

	/**
	 * Leaves the jam, telling the relay so everyone else drops us from the
	 * roster. A host leaving ends the whole session for the room.
	 */
	public void leave() {
		if (this.jamId != null) {
			// The id and role are read before clear() erases them, because the message must still
			// name the jam.
			String jam = this.jamId;
			boolean wasHost = this.hosting;
			this.clear();
			if (wasHost) {
				MusicNet.sendEnd(jam);
				this.broadcastInfo("Jam ended");
			} else {
				MusicNet.sendLeave(jam);
				this.broadcastInfo("Left the jam");
			}
		}
	}

	/** Drops all local jam state without telling anyone. */
	private void clear() {
		this.jamId = null;
		this.hosting = false;
		this.hostName = "";
		this.members.clear();
		synchronized (this.pendingInvites) {
			this.pendingInvites.clear();
			this.pendingJams.clear();
		}

		// Drop pending fetches and memoized failures together: a fresh jam must be
		// able to retry a download that failed in the last one.
		this.shared.clear();
		this.fetching.clear();
		this.fetchFailures.clear();
		this.lastTransport = -1;
		this.lastPublishMs = 0L;
	}

	// Control-protocol handler and the host sync tick.

	/**
	 * Runs every client tick: probes the relay, and as host publishes a
	 * {@code sync} on transport movement (skip / seek / play / pause) or as a
	 * heartbeat while playing.
	 */
	public void tick() {
		this.probe();

		if (this.jamId == null || !this.hosting) {
			return;
		}

		MusicPlayer player = MusicPlayer.get();

		long transport = player.transport();

		long now = System.currentTimeMillis();

		boolean moved = transport != this.lastTransport;
		// While playing with no transport change, this publishes every 12 s. A paused or idle host
		// publishes only on change.
		boolean stale = now - this.lastPublishMs >= HEARTBEAT_MS;

		// Heartbeat even without a change, so listeners that missed a message still
		// converge; only while playing, so an idle player is not republished forever.
		if (moved || (stale && player.isPlaying())) {
			this.publish();
		}
	}

	/** Host: publishes one {@code sync} describing the current player state, or {@code stop} with no track. */
	public void publish() {
		if (this.jamId == null || !this.hosting) {
			return;
		}
		MusicPlayer player = MusicPlayer.get();
		this.lastTransport = player.transport();
		this.lastPublishMs = System.currentTimeMillis();
		MusicTrack track = player.current();
		if (track == null) {
			MusicNet.sendStop(this.jamId);
		} else {
			this.parkForRoom(track);
			// Pre-increment: the first sync of a session carries 1.
			MusicNet.sendSync(this.jamId, track, player.positionMs(), player.isPlaying(), ++this.seq);
		}
	}

	/**
	 * Uploads an imported track once per jam, when sharing is on and someone
	 * else is in the room, so listeners who do not have it can fetch it.
	 */
	private void parkForRoom(MusicTrack track) {
		// Two or more members means at least one listener besides the host.
		if (this.shareEnabled && this.members.size() >= 2) {
			if (track.kind() != MusicTrack.Kind.IMPORTED) {
				return;
			}

			if (this.shared.contains(track.key())) {
				return;
			}

			// The key is recorded before the upload finishes, so a failed upload is not retried
			// during this jam.
			this.shared.add(track.key());

			MusicShare.get().upload(track, problem -> {
				if (problem != null) {
					this.broadcastInfo("Could not share \"" + track.title() + "\": " + problem);
				} else {
					this.broadcastInfo("Shared \"" + track.title() + "\" with the room");
				}
			});
		}
	}

	/** Handles one parsed control message; failures are logged, never thrown. */
	public void handle(String from, JsonObject m) {
		if (from != null && m != null) {
			try {
				this.dispatch(from, m);
			} catch (Throwable t) {
				Log.warn("[Music] Jam message failed", t);
			}
		}
	}

	private void dispatch(String from, JsonObject m) {
		String event = str(m, "e");
		if (event == null) {
			return;
		}

		switch (event) {
			case "hello" -> {
				this.relay = Relay.READY;
				this.probeSentAtMs = 0L;
			}
			case "invite" -> this.onInvite(from, m);
			case "join-ok" -> this.onJoinOk(from, m);
			case "join" -> this.onJoin(from, m);
			case "leave" -> this.onLeave(from, m);
			case "decline" -> this.onDecline(from, m);
			case "end" -> this.onEnd(m);
			case "sync" -> this.onSync(from, m);
			case "stop" -> this.onStop(from);
		}
	}

	private void onInvite(String from, JsonObject m) {
		String jam = str(m, "jam");
		// A message without a jam id, or from an empty sender name, is ignored.
		if (jam != null && !from.isEmpty()) {
			// A client already in a jam declines at once instead of queueing the invite.
			if (this.active()) {
				MusicNet.sendInviteOk(jam, from, false);
				this.broadcastInfo("Declined " + from + " (you are already in a jam)");
				return;
			}

			// Queue every invitation, deduplicated by sender (a re-invite only updates the
			// jam id), so two invites never replace each other.
			synchronized (this.pendingInvites) {
				// Deduplication here is case-sensitive, unlike removePending.
				int existing = this.pendingInvites.indexOf(from);
				if (existing >= 0) {
					this.pendingJams.set(existing, jam);
				} else {
					this.pendingInvites.add(from);
					this.pendingJams.add(jam);
				}
			}

			this.notifyJam("Jam invite", from + " wants to listen together", NotificationRenderer.Type.INFO);
			if (class_310.method_1551().field_1724 != null) {
				ChatUtil.send("\u00A7d[Music] \u00A7f" + from + " invited you to a jam. \u00A78(.music jam accept / decline)");
			}
		}
	}

	private void onJoinOk(String from, JsonObject m) {
		String jam = str(m, "jam");
		// Only confirms a jam this client already accepted an invitation to.
		if (jam != null && this.jamId != null && !this.hosting && jam.equals(this.jamId)) {
			this.jamId = jam;
			this.hosting = false;
			String host = str(m, "host");
			this.hostName = host != null && !host.isEmpty() ? host : from;
			this.members.clear();
			this.members.addAll(names(m, "members"));
			// With no roster in the message, the host alone is listed.
			if (this.members.isEmpty()) {
				this.members.add(this.hostName);
			}

			this.lastTransport = -1;
			this.seq = 0;
			this.broadcastInfo("Listening with " + this.hostName);
		}
	}

	private void onJoin(String from, JsonObject m) {
		if (this.jamId != null && this.hosting) {
			// The host takes the relay's roster as given, then publishes so the newcomer gets the
			// current track right away.
			this.members.clear();
			this.members.addAll(names(m, "members"));
			if (this.members.isEmpty() && !from.isEmpty()) {
				this.members.add(from);
			}

			this.broadcastInfo(from + " joined");
			this.publish();
		}
	}

	private void onLeave(String from, JsonObject m) {
		if (this.jamId != null) {
			this.members.removeIf(name -> name.equalsIgnoreCase(from));

			this.broadcastInfo(from + " left");
		}
	}

	private void onDecline(String from, JsonObject m) {
		String reason = str(m, "reason");
		String who = str(m, "who");
		String name = who != null && !who.isEmpty() ? who : from;
		this.broadcastInfo(name + " could not join" + ("offline".equals(reason) ? " (not online)" : "declined".equals(reason) ? " (declined)" : ""));
	}

	private void onEnd(JsonObject m) {
		if (this.jamId != null) {
			String reason = str(m, "reason");

			String s;
			switch (reason == null ? "" : reason) {
				case "expired" -> s = "the session timed out";
				case "full" -> s = "the room was full";
				case "host" -> s = "the host left";
				default -> s = "the jam ended";
			}

			String detail = s;
			this.clear();
			MusicPlayer.get().suppressAutoAdvance = false;
			this.notifyJam("Jam over", detail, NotificationRenderer.Type.INFO);
		}
	}

	/** Host stopped: silence locally, keep the jam open so the host can play again. */
	private void onStop(String from) {
		if (this.jamId != null && !this.hosting) {
			// Only the recorded host may stop the listener's player.
			if (!from.equalsIgnoreCase(this.hostName)) {
				return;
			}
			MusicPlayer.get().stop();
		}
	}

	private void onSync(String from, JsonObject m) {
		if (this.jamId != null && !this.hosting) {
			if (from.equalsIgnoreCase(this.hostName)) {
				String key = str(m, "track");
				if (key != null && !key.isEmpty()) {
					// A missing "at" clamps to 0 rather than throwing out of a packet handler.
					// `playing` defaults to true when absent.
					boolean playing = !m.has("playing") || m.get("playing").getAsBoolean();
					long at = clampPosition(num(m, "at"));
					// The sync fields are stored before any fetch decision, so a download already
					// in flight picks up this newer position.
					this.syncAtMs = at;
					this.syncLocalMs = System.currentTimeMillis();
					this.syncPlaying = playing;
					// Follow what the host holds, fetching a shared import we do not have.
					String kind = str(m, "kind");
					String sha = str(m, "sha");
					MusicTrack track = MusicLibrary.get().byKey(key);
					// Only an imported track with a 64-character sha is fetched. Any other unknown
					// track is skipped.
					if (track == null && "imported".equals(kind) && sha != null && sha.length() == 64) {
						// add() returns false while a download for this sha is still running.
						if (!this.fetching.add(sha)) {
							// The download is still running; its result applies the position
							// from the latest sync, not from this message's.
							return;
						}

						String title = str(m, "title");
						MusicShare.get().fetch(sha, title, local -> this.onFetched(sha, title, local));
					} else if (track == null) {
						// A track this machine does not have and cannot fetch; playing some
						// other song instead would be wrong.
					} else {
						this.applySync(track, at, playing);
					}
				}
			}
		}
	}

	/**
	 * A follow-the-host download finished: play it if we are still listening,
	 * at the position projected from the newest sync.
	 */
	private void onFetched(String sha, String title, MusicTrack local) {
		this.fetching.remove(sha);
		if (this.jamId != null && !this.hosting) {
			if (local == null) {
				// Once per song, and only for the first few failures, so repeated syncs
				// do not spam.
				if (this.fetchFailures.add(sha) && this.fetchFailures.size() <= 4) {
					this.notifyJam("Jam", "Could not fetch \"" + (title != null ? title : "that song") + "\" - the host may still be uploading it", NotificationRenderer.Type.WARNING);
				}
			} else {
				// Position projected from the newest sync, not from the one that triggered this.
				this.applySync(local, this.projectedPosition(), this.syncPlaying);
			}
		}
	}

	/** Where the last accepted sync says the host is right now, extrapolated from its arrival time. */
	private long projectedPosition() {
		if (!this.syncPlaying) {
			return this.syncAtMs;
		} else {
			// Example: a sync at 60,000 ms while playing, read 2,500 ms later, gives 62,500 ms.
			// The max(0, ...) keeps a clock step backwards from moving the position back.
			long elapsed = Math.max(0L, System.currentTimeMillis() - this.syncLocalMs);
			return clampPosition(this.syncAtMs + elapsed);
		}
	}

	/** Converges the player on the host: change track, and re-seek on real drift. */
	private void applySync(MusicTrack track, long at, boolean playing) {
		MusicPlayer player = MusicPlayer.get();
		MusicTrack current = player.current();

		boolean sameTrack = current != null && current.key().equals(track.key());

		// A paused host pauses the same track here; a different local track is left alone.
		if (!playing) {
			if (sameTrack && player.isPlaying()) {
				player.pause();
			}
		} else if (!sameTrack) {
			player.play(track, at);
		} else if (!player.isPlaying() || Math.abs(player.positionMs() - at) > RESYNC_MS) {
			player.seek(at);
		}
	}

	// Helpers. Plain JSON via Gson; control messages are JSON objects.

	private static String newJamId() {
		StringBuilder sb = new StringBuilder("jam-");
		// "jam-" followed by 12 characters, each drawn from 36 symbols.
		for (int i = 0; i < 12; i++) {
			sb.append(ID_ALPHABET.charAt(RANDOM.nextInt(ID_ALPHABET.length())));
		}

		return sb.toString();
	}

	private static List<String> names(JsonObject m, String key) {
		List<String> out = new ArrayList<>();
		JsonElement element = m.get(key);
		if (element != null && element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();

			// At most 8 names are read, each trimmed and cut to 16 characters. A non-string entry
			// throws into handle()'s catch.
			for (int i = 0; i < Math.min(array.size(), MAX_MEMBERS); i++) {
				String name = array.get(i).getAsString().trim();
				if (!name.isEmpty()) {
					out.add(name.substring(0, Math.min(name.length(), 16)));
				}
			}

			return out;
		} else {
			return out;
		}
	}

	private static String str(JsonObject m, String key) {
		JsonElement element = m.get(key);
		if (element != null && !element.isJsonNull()) {
			String v = element.getAsString();
			// An empty string counts as missing, the same as an absent key or JSON null.
			return v != null && !v.isEmpty() ? v : null;
		} else {
			return null;
		}
	}

	private static double num(JsonObject m, String key) {
		JsonElement element = m.get(key);

		try {
			// Absent or non-numeric values become 0, so a bad "at" starts from the beginning.
			return element == null ? 0.0 : element.getAsDouble();
		} catch (Throwable t) {
			return 0.0;
		}
	}

	/**
	 * {@code sync.at} from a packet is unaudited input: negative, NaN or past any
	 * real track's end must reach the player as a sane position.
	 */
	private static long clampPosition(double at) {
		// NaN, infinities and negatives become 0. A value of 90,000,000 becomes 86,400,000, which
		// is 24 hours.
		return Double.isFinite(at) && !(at < 0) ? (long) Math.min(at, (double) MAX_POSITION_MS) : 0L;
	}

	/**
	 * A jam event as a popup plus, while the local player is in a world, a
	 * chat line.
	 */
	private void notifyJam(String title, String detail, NotificationRenderer.Type type) {
		if (this.notifyEnabled) {
			NotificationRenderer.push(title, detail, type);
			if (class_310.method_1551().field_1724 != null) {
				ChatUtil.send("\u00A7d[Music] \u00A7f" + detail);
			}
		}
	}

	/**
	 * A muted chat line for jam events; silent with notifications off or
	 * outside a world, so none of the call sites has to branch on it themselves.
	 */
	private void broadcastInfo(String detail) {
		if (this.notifyEnabled && detail != null && class_310.method_1551().field_1724 != null) {
			ChatUtil.send("\u00A7d[Music] \u00A77" + detail);
		}
	}
}
