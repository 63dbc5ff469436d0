package calridor.module.visual;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import calridor.util.BuildInfo;

/**
 * Owns the window title the client displays.
 *
 * <p>While a title is set, any different title vanilla writes is replaced with
 * it straight away. With no title set, vanilla's own title updates are left
 * alone.
 */
public final class WindowNameManager {

	private static final WindowNameManager INSTANCE = new WindowNameManager();

	/** The title the client asserts, or {@code null} when the title is left to vanilla. */
	private volatile String currentTitle = null;

	private WindowNameManager() {
	}

	public static WindowNameManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets the title the client wants displayed.
	 *
	 * <p>{@code null} removes the title and hands the window back to vanilla's own
	 * title update, so the vanilla title is restored.
	 *
	 * @param title The new title, or {@code null} to stop asserting one.
	 */
	public void update(String title) {
		this.currentTitle = title;
		if (title != null) {
			this.apply();
		} else if (class_310.method_1551() != null) {
			// Clearing the title lets vanilla write its own title again; when the client instance
			// does not exist yet, there is no window to reset.
			class_310.method_1551().method_24288();
		}
	}

	/**
	 * Called whenever vanilla writes a window title.
	 *
	 * @param vanillaTitle The title vanilla is about to write.
	 */
	public void onVanillaTitleWrite(String vanillaTitle) {
		if (this.currentTitle == null) {
			// We hold no claim on the title; vanilla's update proceeds as usual.
			return;
		}

		// When our own write comes back through this hook, the equal title ends the round, so a
		// write never triggers another write.
		if (!this.currentTitle.equals(vanillaTitle)) {
			// Vanilla wrote a different title: put ours back at once.
			this.apply();
			return;
		}

		// Same title as ours; nothing to correct.
	}

	private void apply() {
		// Early in startup there may be no client or window yet. The title stays stored, and the
		// next vanilla write puts it in place.
		class_1041 window = class_310.method_1551() != null ? class_310.method_1551().method_22683() : null;
		if (window != null) {
			window.method_24286(this.currentTitle);
		}
	}

	/**
	 * The title the client claims over the window, built from {@link BuildInfo}.
	 *
	 * @return {@code "Calridor - vX"}, followed by the build name in parentheses
	 *         only when one is present.
	 */
	public static String composeTitle() {
		// Version "1.2" with an empty name gives "Calridor - v1.2". With name "beta" it gives
		// "Calridor - v1.2 ( beta )", spaces inside the parentheses included.
		return "Calridor - v" + BuildInfo.version()
				+ (BuildInfo.name().isEmpty() ? "" : " ( " + BuildInfo.name() + " )");
	}
}
