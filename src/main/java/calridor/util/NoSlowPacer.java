package calridor.util;

public final class NoSlowPacer {

    public enum Mode {
        FULL, PACED, BUDGET
    }

    public static final int DEFAULT_BURST = 8;
    public static final int DEFAULT_RECHARGE = 20;

    private Mode mode = Mode.FULL;
    private int burst = DEFAULT_BURST;
    private int recharge = DEFAULT_RECHARGE;
    private float strength = 1f;

    private int encounterTicks;
    private int credits = burst;
    private int cleanTicks;
    private boolean armed;
    private boolean spent;

    public void configure(Mode mode, int burst, int recharge) {
        this.configure(mode, burst, recharge, 1f);
    }

    public void configure(Mode mode, int burst, int recharge, float strength) {
        this.mode = mode;
        this.burst = Math.max(1, burst);
        this.recharge = Math.max(1, recharge);
        this.strength = Math.max(0f, Math.min(1f, strength));
        if (this.credits > this.burst) {
            this.credits = this.burst;
        }
    }

    public void reset() {
        this.encounterTicks = 0;
        this.credits = this.burst;
        this.cleanTicks = 0;
        this.armed = false;
        this.spent = false;
    }

    public boolean advance(boolean trigger) {
        if (this.spent) {
            this.cleanTicks = 0;
        } else if (++this.cleanTicks >= this.recharge) {
            this.cleanTicks = 0;
            if (this.credits < this.burst) {
                this.credits++;
            }
        }

        this.spent = false;

        if (!trigger) {
            this.encounterTicks = 0;
            this.armed = false;

            return false;
        }

        this.encounterTicks++;
        boolean paced = this.encounterTicks % 2 == 0;
        boolean fire = switch (this.mode) {
            case FULL -> true;
            case PACED -> paced;
            case BUDGET -> paced && this.credits > 0;
        };

        this.armed = fire;
        return this.armed;
    }

    public float consume() {
        if (!this.armed) {
            return 0f;
        }

        this.armed = false;

        if (this.strength <= 0f) {
            return 0f;
        }

        this.spent = true;
        if (this.mode == Mode.BUDGET && this.credits > 0) {
            this.credits--;
        }

        return this.strength;
    }

    public static float scaledMultiplier(float vanilla, float strength) {
        float s = Math.max(0f, Math.min(1f, strength));

        return vanilla + (1f - vanilla) * s;
    }

    public int credits() {
        return this.credits;
    }

    public float creditFraction() {
        return this.burst <= 0 ? 0f : (float) this.credits / this.burst;
    }
}
