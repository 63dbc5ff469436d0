package calridor.game;

import net.minecraft.class_1799;
import net.minecraft.class_1802;

import calridor.module.client.Toys;

/**
 * Main-hand item overrides for the local player's game roles.
 */
public final class GameItems {

  /** Shown in hand while the local player holds the Catch ball. */
  public static final class_1799 CATCH_SNOWBALL = new class_1799(class_1802.field_8543);

  /** Shown in hand while the local player is in a Tennis game. */
  public static final class_1799 TENNIS_RACKET = new class_1799(class_1802.field_8250);

  private GameItems() {
  }

  /**
   * What the local player's main hand should show, or {@code null} to leave the hand
   * alone.
   */
  public static class_1799 handOverride() {
    // Priority: armed toy stick, then the held Catch ball, then the Tennis racket. Any failure
    // leaves the hand alone.
    try {
      if (Toys.isArmedStatic()) {
        return Toys.TOY_STICK;
      }
      GameEngine engine = GameEngine.get();
      if (engine.localHoldsBall()) {
        return CATCH_SNOWBALL;
      }
      if (!engine.localInTennis()) {
        return null;
      }
      return TENNIS_RACKET;
    } catch (Throwable t) {
      return null;
    }
  }
}
