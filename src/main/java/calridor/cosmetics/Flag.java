/*
 * Accessory hide conditions, each with a distinct power-of-two mask so several can share one int.
 */
package calridor.cosmetics;

public enum Flag {
    HIDE_WITH_HELMET(1), HIDE_WITH_CHESTPLATE(2), HIDE_WITH_LEGGINGS(4),
    HIDE_WITH_BOOTS(8), HIDE_WITH_CLOAK(16), HIDE_WITH_ELYTRA(32), HIDE_WITH_PARROT(64);
    public final int mask;
    Flag(int mask) { this.mask = mask; }
}
