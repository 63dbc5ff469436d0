package calridor.music;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;

/**
 * The one local player, with a queue. A track plays through the game's sound manager as a
 * stream under {@code calridor_music:<key>/<offset ms>}, so a seek or a resume is a replay at a
 * new offset. The position is kept by the clock from the moment playback started. Used on the
 * client thread.
 */
public final class MusicPlayer {

    private static final MusicPlayer INSTANCE = new MusicPlayer();

    /** Stop Minecraft's own background music while a song plays. */
    public volatile boolean suppressVanillaMusic;
    /** While true the end of a track does not advance the queue (a jam listener follows its host). */
    public volatile boolean suppressAutoAdvance;

    private final List<MusicTrack> queue = new ArrayList<>();
    private MusicTrack current;
    private boolean playing;
    /** The position when playback last started, or where it is paused. */
    private long offsetMs;
    private long startedAtMs;
    /** Moves on every play, seek, skip, pause and stop. */
    private long transport;
    private float volume = 1f;
    private Instance sound;

    private MusicPlayer() { }

    public static MusicPlayer get() { return INSTANCE; }

    public MusicTrack current() { return this.current; }

    public boolean isPlaying() { return this.playing; }

    public long transport() { return this.transport; }

    public long durationMs() { return this.current == null ? -1 : MusicLibrary.get().durationOf(this.current); }

    public long positionMs() {
        if (this.current == null) return 0;
        long at = this.playing ? this.offsetMs + System.currentTimeMillis() - this.startedAtMs : this.offsetMs;
        long d = this.durationMs();
        return d > 0 ? Math.min(at, d) : at;
    }

    /** 0..1, or 0 while the length is unknown. */
    public float progress() {
        long d = this.durationMs();
        return d > 0 ? (float) this.positionMs() / d : 0f;
    }

    /** Playback volume 0..1; the game's Music slider still applies. Takes effect from the next start. */
    public void setVolume(float volume) { this.volume = Math.max(0f, Math.min(1f, volume)); }

    public List<MusicTrack> queue() { return List.copyOf(this.queue); }

    public void enqueue(MusicTrack track) { if (track != null) this.queue.add(track); }

    public void removeFromQueue(MusicTrack track) {
        for (Iterator<MusicTrack> it = this.queue.iterator(); it.hasNext(); ) {
            if (it.next().key().equals(track.key())) { it.remove(); return; }
        }
    }

    public void clearQueue() { this.queue.clear(); }

    public void play(MusicTrack track) { this.play(track, 0); }

    public void play(MusicTrack track, long atMs) {
        if (track == null) return;
        this.current = track;
        MusicLibrary.get().requestDuration(track);
        this.start(atMs);
    }

    /** Plays the current track from {@code ms}, also out of a pause. */
    public void seek(long ms) {
        if (this.current == null) return;
        long d = this.durationMs();
        this.start(d > 0 ? Math.min(ms, d) : ms);
    }

    public void pause() {
        if (!this.playing) return;
        this.offsetMs = this.positionMs();
        this.playing = false;
        this.halt();
        this.transport++;
    }

    public void toggle() {
        if (this.playing) this.pause();
        else if (this.current != null) this.start(this.offsetMs);
        else this.next();
    }

    public void stop() {
        this.halt();
        this.current = null;
        this.playing = false;
        this.offsetMs = 0;
        this.transport++;
    }

    /** The head of the queue, otherwise the next track in library order. */
    public void next() {
        if (!this.queue.isEmpty()) this.play(this.queue.remove(0));
        else this.step(1);
    }

    /** The previous track in library order. */
    public void previous() { this.step(-1); }

    private void step(int by) {
        List<MusicTrack> all = MusicLibrary.get().tracks();
        if (all.isEmpty()) return;
        int at = -1;
        for (int i = 0; this.current != null && i < all.size(); i++) {
            if (all.get(i).key().equals(this.current.key())) { at = i; break; }
        }
        this.play(all.get(at < 0 ? 0 : Math.floorMod(at + by, all.size())));
    }

    /** Every client tick: silences vanilla music while playing and moves on at the end of a track. */
    public void tick() {
        if (!this.playing) return;
        class_310 mc = class_310.method_1551();
        if (this.suppressVanillaMusic && mc != null && mc.method_1538() != null) mc.method_1538().method_4859();
        long d = this.durationMs();
        if (d <= 0 || this.offsetMs + System.currentTimeMillis() - this.startedAtMs < d) return;
        if (!this.suppressAutoAdvance && !this.queue.isEmpty()) this.next();
        else this.stop();
    }

    private void start(long atMs) {
        this.halt();
        this.offsetMs = Math.max(0L, atMs);
        this.startedAtMs = System.currentTimeMillis();
        this.playing = true;
        this.transport++;
        class_1144 sounds = soundManager();
        if (sounds == null) return;
        this.sound = new Instance(this.current, this.offsetMs, this.volume);
        sounds.method_4873(this.sound);
    }

    private void halt() {
        class_1144 sounds = soundManager();
        if (this.sound != null && sounds != null) sounds.method_4870(this.sound);
        this.sound = null;
    }

    private static class_1144 soundManager() {
        class_310 mc = class_310.method_1551();
        return mc == null ? null : mc.method_1483();
    }

    /** A non-positional stream in the Music category, served by {@link MusicLibrary#soundSet}. */
    private static final class Instance implements class_1113 {
        private final class_1146 set;
        private final class_1111 sound;
        private final class_2960 id;
        private final float volume;

        Instance(MusicTrack track, long offsetMs, float volumeScale) {
            this.set = MusicLibrary.get().soundSet(track, offsetMs, volumeScale);
            this.id = class_2960.method_60655(MusicLibrary.NAMESPACE, track.playbackPath(offsetMs));
            this.volume = Math.max(0f, Math.min(1f, track.volume() * volumeScale));
            float v = this.volume;
            this.sound = new class_1111(this.id, x -> v, x -> 1f, 1, class_1111.class_1112.field_5474, true, false, 16);
        }

        @Override public class_2960 method_4775() { return this.id; }
        @Override public class_1146 method_4783(class_1144 manager) { return this.set; }
        @Override public class_1111 method_4776() { return this.sound; }
        @Override public class_3419 method_4774() { return class_3419.field_15253; }
        @Override public boolean method_4786() { return false; }
        @Override public boolean method_4787() { return true; }
        @Override public int method_4780() { return 0; }
        @Override public float method_4781() { return this.volume; }
        @Override public float method_4782() { return 1f; }
        @Override public double method_4784() { return 0; }
        @Override public double method_4779() { return 0; }
        @Override public double method_4778() { return 0; }
        @Override public class_1113.class_1114 method_4777() { return class_1113.class_1114.field_5478; }
        @Override public String toString() { return this.id + " volume=" + this.volume; }
    }
}
