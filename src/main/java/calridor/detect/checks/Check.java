/*
 * Base type for detection checks. Each subclass fixes an id and display name, decides from module
 * settings whether it runs, and turns a PlayerProfile into a CheckResult.
 */
package calridor.detect.checks;

import calridor.detect.CheckResult;
import calridor.detect.PlayerProfile;
import calridor.module.misc.CheatDetectorMod;

public abstract class Check {
    private final String id;
    private final String displayName;

    protected Check(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }

    /**
     * Five known ids map to grouped labels such as AimAssist (A); any other id falls back to the
     * display name.
     */
    public String shortLabel() {
        return switch (id) {
            case "tb.reach" -> "Triggerbot (A)";
            case "tb.aimsnap" -> "Triggerbot (B)";
            case "tb.hitacc" -> "Triggerbot (C)";
            case "tb.timing" -> "Triggerbot (D)";
            case "aa.lock" -> "AimAssist (A)";
            default -> displayName;
        };
    }

    /**
     * The base returns an empty string unless a subclass overrides it.
     */
    public String description() { return ""; }

    public abstract boolean enabled(CheatDetectorMod mod);

    public abstract CheckResult evaluate(PlayerProfile p, CheatDetectorMod mod);
}
