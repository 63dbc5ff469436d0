/*
 * Pairs an accessory with whether it renders in the tail slot.
 */
package calridor.cosmetics;

public record EquippedCosmetic(Accessory accessory, boolean tail) {}
