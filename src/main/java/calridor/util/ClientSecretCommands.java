/*
 * Drives three client effects: a kick that shows a BanScreen before disconnecting, a timed
 * crosshair hide, and a timed white flash. The handlers only store end times in static fields.
 * shouldHideCrosshair and getFlashAlpha compare those times with the clock on every poll, so the
 * effects lapse on their own.
 */
package calridor.util;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import calridor.ui.BanScreen;

public class ClientSecretCommands {
  private static long flashEndTime = 0;
  private static final int FLASH_FADE_OUT_TIME = 500;
  private static long crosshairHideEndTime = 0;

  public static void handleKick(String reason) {
    System.out.println("[calridor] ClientSecretCommands.handleKick called with reason: " + reason);
    class_310 mc = class_310.method_1551();
    if (mc == null) {
      return;
    }
    // The screen change runs through execute. The 3-second wait runs on a separate thread so
    // execute's thread is not blocked, and the disconnect is then queued back through execute.
    mc.execute(() -> {
      mc.method_1507(new BanScreen("You have been kicked.", reason));

      // Show the screen for a moment before disconnecting
      new Thread(() -> {
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }

        mc.execute(() -> {
          mc.method_73360(class_2561.method_43470("Kicked: " + reason));
        });
      }).start();
    });
  }

  public static void handleHideCrosshair(double seconds) {
    System.out.println("[calridor] ClientSecretCommands.handleHideCrosshair called with seconds: " + seconds);
    crosshairHideEndTime = System.currentTimeMillis() + (long) (seconds * 1000);
  }

  public static void handleFlash(double seconds) {
    System.out.println("[calridor] ClientSecretCommands.handleFlash called with seconds: " + seconds);
    // The fade is added after the requested time: seconds = 2 gives 2000 ms at full opacity, then
    // a 500 ms fade.
    flashEndTime = System.currentTimeMillis() + (long) (seconds * 1000) + FLASH_FADE_OUT_TIME;
  }

  public static boolean shouldHideCrosshair() {
    return System.currentTimeMillis() < crosshairHideEndTime;
  }

  public static float getFlashAlpha() {
    long now = System.currentTimeMillis();
    if (now >= flashEndTime) {
      return 0.0f;
    }

    long fadeStart = flashEndTime - FLASH_FADE_OUT_TIME;
    if (now >= fadeStart) {
      // For example, 125 ms before the end gives 125 / 500 = 0.25 alpha.
      float progress = (float) (flashEndTime - now) / (float) FLASH_FADE_OUT_TIME;
      return Math.max(0.0f, Math.min(1.0f, progress));
    }

    return 1.0f;
  }
}
