package calridor.music;

/**
 * One song in the library. {@code key} is the sound name for vanilla tracks and the content
 * sha256 for imports; {@code durationMs} is -1 while unknown.
 */
public record MusicTrack(String key, Kind kind, String title, String group, String file,
                         float volume, long durationMs) {

    public enum Kind { VANILLA, IMPORTED }

    public boolean knownLength() { return this.durationMs > 0; }

    /** The duration as {@code m:ss}, or {@code --:--} while unknown. */
    public String length() {
        if (!this.knownLength()) return "--:--";
        long s = this.durationMs / 1000;
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    /** The now-playing label: vanilla titles are vague on their own, so they carry their group. */
    public String display() {
        return this.kind == Kind.VANILLA ? this.title + " \u2022 " + this.group : this.title;
    }

    /** {@code <key>/<offset ms>}, read back by {@link MusicLibrary#openSeeked}. */
    public String playbackPath(long offsetMs) { return this.key + "/" + Math.max(0L, offsetMs); }

    public MusicTrack withDuration(long ms) {
        return new MusicTrack(this.key, this.kind, this.title, this.group, this.file, this.volume, ms);
    }
}
