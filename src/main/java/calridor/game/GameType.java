package calridor.game;

/**
 * The game modes. {@link #wireKey} is the mode's key on the wire; each mode
 * supplies its rules via {@link #rules()}.
 */
public enum GameType {

    /**
     * Order is display name, wire key, min players, max players, description. KEEPUP allows a
     * session of one.
     */
    TENNIS("Tennis", "tennis", 2, 4,
            "A particle ball you knock back and forth. Your racket is drawn for you - just swing."),
    KEEPUP("Keep Up", "keepup", 1, 6,
            "The ball drops from above your head. Hit it up, keep it off the ground, beat your streak."),
    CATCH("Catch", "catch", 2, 6,
            "Run to intercept the ball instead of hitting it, then throw it back with a click.");

    /** Display name for chat. */
    public final String displayName;

    /** Wire key. */
    public final String wireKey;

    /** Minimum players for a session. */
    public final int minPlayers;

    /** Total players one session can hold. */
    public final int maxPlayers;

    /** One-line description. */
    public final String description;

    private GameType(String displayName, String wireKey, int minPlayers, int maxPlayers,
                     String description) {
        this.displayName = displayName;
        this.wireKey = wireKey;
        this.minPlayers = minPlayers;
        this.maxPlayers = maxPlayers;
        this.description = description;
    }

    /** Parse a wire key (case-insensitive), null for anything unknown. */
    public static GameType of(String wireKey) {
        if (wireKey == null) return null;
        for (GameType t : values()) {
            // Matching ignores case, so "TENNIS" and "tennis" both resolve.
            if (t.wireKey.equalsIgnoreCase(wireKey)) return t;
        }
        return null;
    }

    /** A fresh rules instance for this mode. */
    public GameRules rules() {
        switch (this) {
            // Each call builds a new instance. GameSession calls this once and keeps the result.
            case TENNIS: return new TennisRules();
            case KEEPUP: return new KeepUpRules();
            case CATCH:  return new CatchRules();
            // Reached only if a constant is added without a case here.
            default: throw new IllegalStateException("no rules for " + this);
        }
    }
}
