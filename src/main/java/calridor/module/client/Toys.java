package calridor.module.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3417;

import calridor.game.Ball;
import calridor.game.BallPhysics;
import calridor.game.GameParticles;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.ui.NotificationRenderer;
import calridor.ui.clickgui.ToySelectionScreen;

/**
 * Throwable particle toys. A toy picked in the toy menu is armed: the main hand shows
 * {@link #TOY_STICK}, and the next attack-key press throws it. The toy flies with the game ball
 * physics, trails its particles and bursts where it lands; a stronger toy bursts bigger.
 */
public class Toys extends calridor.module.Module {

    public enum ToyType {
        HEART_BOMB("Heart Bomb", "Pops into a cloud of hearts", 1, class_2398.field_11201),
        SPARKLER("Sparkler", "Showers glowing sparks where it lands", 2, class_2398.field_11207, class_2398.field_28479),
        SMOKE_BOMB("Smoke Bomb", "Leaves a thick puff of smoke and ash", 3, class_2398.field_11237, class_2398.field_22247),
        FIREBALL("Fireball", "Bursts into flame and soul fire", 4, class_2398.field_11240, class_2398.field_22246),
        VOID_ORB("Void Orb", "Collapses into a swirl of portal particles", 5, class_2398.field_11214, class_2398.field_22249);

        public final String name;
        public final String description;
        /** 1..5: burst size, and the rarity the menu shows. */
        public final int power;
        final class_2394[] particles;

        ToyType(String name, String description, int power, class_2394... particles) {
            this.name = name;
            this.description = description;
            this.power = power;
            this.particles = particles;
        }
    }

    /** Shown in the main hand while a toy is armed. */
    public static final class_1799 TOY_STICK = new class_1799(class_1802.field_8600);

    private static final int FLIGHT_TICKS = 60;

    private static Toys instance;

    private record Flight(ToyType type, Ball ball) {}

    private final List<Flight> flights = new ArrayList<>();
    private final Random rng = new Random();
    private ToyType armed;
    private boolean lastAttackDown;

    public Toys() {
        super("Toys", "Pick a particle toy and throw it", Category.CLIENT);
        instance = this;
        // Thrown toys keep flying while a screen is open.
        setWorksInGui(true);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("opentoys", "Open Toys", 0, 0, 0, 1, Setting.Type.KEYBIND)
                .tip("Open the toy menu"));
        addSetting(new Setting("speed", "Throw Speed", 1.2, 0.4, 3.0, 0.1, Setting.Type.SLIDER)
                .tip("How hard toys are thrown"));
    }

    public static boolean isArmedStatic() {
        return instance != null && instance.isEnabled() && instance.armed != null;
    }

    /** Arms a toy (switching the module on); the next attack-key press throws it. */
    public void select(ToyType toy) {
        if (toy == null) return;
        if (!isEnabled()) setEnabled(true);
        armed = toy;
        // The click that picked the toy must be released before a press throws it.
        lastAttackDown = true;
        NotificationRenderer.push("Toys", toy.name + " armed", NotificationRenderer.Type.INFO);
    }

    @Override
    public void onSettingKeybind(Setting s) {
        if (s != null && "opentoys".equals(s.id) && mc.field_1755 == null) mc.method_1507(new ToySelectionScreen(null));
    }

    @Override
    public void onDisable() {
        armed = null;
        flights.clear();
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        boolean down = mc.field_1690.field_1886.method_1434();
        boolean pressed = down && !lastAttackDown;
        lastAttackDown = down;
        if (pressed && armed != null && mc.field_1755 == null) throwArmed();

        for (Iterator<Flight> it = flights.iterator(); it.hasNext(); ) {
            Flight f = it.next();
            Ball b = f.ball();
            double px = b.x, py = b.y, pz = b.z;
            b.step();
            if (b.expired() || BallPhysics.hitBlockOnPath(mc.field_1687, mc.field_1724, px, py, pz, b)) {
                int power = f.type().power;
                GameParticles.scatter(f.type().particles, rng, 0.4 + 0.3 * power, 6 + 6 * power,
                        b.x, b.y, b.z, 0.05 * power);
                it.remove();
            } else {
                GameParticles.spawn(f.type().particles[0], b.x, b.y, b.z, 0, 0, 0);
            }
        }
    }

    private void throwArmed() {
        class_243 eye = mc.field_1724.method_33571();
        class_243 look = mc.field_1724.method_5828(1.0f);
        double speed = getSetting("speed").value;
        flights.add(new Flight(armed, new Ball(eye.field_1352, eye.field_1351, eye.field_1350,
                look.field_1352 * speed, look.field_1351 * speed, look.field_1350 * speed).withLife(FLIGHT_TICKS)));
        armed = null;
        mc.field_1724.method_5783(class_3417.field_14873, 0.8f, 0.9f + rng.nextFloat() * 0.2f);
        mc.field_1724.method_75203(); // the throw animation
    }
}
