/*
 * Declares only the settings for a circle crosshair with arrows pointing at nearby players; it has
 * no drawing code of its own, just setting ids, ranges and defaults.
 */
package calridor.module.visual;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class CrosshairMod extends Module {
    public CrosshairMod() {
        super("Crosshair", "Circle crosshair with player-pointing arrows", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("hidevanilla", "Hide Vanilla", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Suppress Minecraft's own crosshair"));
        // Radius runs from 2 to 15 px and thickness from 1 to 5 px.
        addSetting(new Setting("radius", "Radius", 4, 2, 15, 1, Setting.Type.SLIDER)
                .tip("Circle radius in pixels"));
        addSetting(new Setting("thickness", "Thickness", 2, 1, 5, 1, Setting.Type.SLIDER)
                .tip("Circle line thickness"));
        addSetting(new Setting("color", "Color", 0xFFFFFFFF, 0, 0xFFFFFFFF, 1, Setting.Type.SLIDER)
                .tip("Circle colour"));
        // Multiplies the chosen colour's opacity; the 0.05 floor keeps it from reaching zero.
        addSetting(new Setting("opacity", "Opacity", 1.0, 0.05, 1.0, 0.05, Setting.Type.SLIDER)
                .tip("Opacity multiplier"));
        addSetting(new Setting("dyncolor", "Dynamic Color", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Recolour when aimed at an entity"));
        // Visible only while Dynamic Color is on.
        addSetting(new Setting("hovercol", "Hover Color", 0xFFFF4040, 0, 0xFFFFFFFF, 1, Setting.Type.SLIDER)
                .tip("Colour while aimed at an entity")
                .visible(() -> getSetting("dyncolor").asBoolean()));
        addSetting(new Setting("arrows", "Player Arrows", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Arrows around the circle pointing at nearby players"));
        // Range, arrow colour and arrow count are shown only while Player Arrows is on.
        addSetting(new Setting("arrowdist", "Arrow Range", 48, 8, 160, 4, Setting.Type.SLIDER)
                .tip("Max distance for player arrows")
                .visible(() -> getSetting("arrows").asBoolean()));
        addSetting(new Setting("arrowcol", "Arrow Color", 0xFFFF3030, 0, 0xFFFFFFFF, 1, Setting.Type.SLIDER)
                .tip("Arrow colour")
                .visible(() -> getSetting("arrows").asBoolean()));
        addSetting(new Setting("arrowmax", "Max Arrows", 6, 1, 16, 1, Setting.Type.SLIDER)
                .tip("Max arrows visible at once")
                .visible(() -> getSetting("arrows").asBoolean()));
    }
}
