package calridor.ui.hud;

/**
 * Retained label for a 3D world nametag. The text is rebuilt only when needed
 * and the stored quads are submitted again; the cached width supports
 * background sizing.
 */
public final class Nametag {
    public String name = "";
    public int width;
    /**
     * Each nametag owns a HudText, so its label cache is not shared with other tags.
     */
    public final HudText text = new HudText();
}
