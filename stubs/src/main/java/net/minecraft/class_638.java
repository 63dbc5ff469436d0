package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Stand-in of the host (Minecraft's ClientWorld, intermediary class_638): lists the entities put in it, no game logic. */
public class class_638 extends class_1937 {
    /** the entities of the world, the player among them once joined */
    public final List<class_1297> entities = new ArrayList<>();
    /** the world time in ticks; the client's tick advances it */
    public long time;
    /** the sky colour (ARGB) before the mod's changes */
    public int skyColor = 0xFF78A7FF;

    public class_638() {
        field_9236 = true;
    }

    /** getSkyColor(cameraPos, tickDelta) */
    public int method_23777(class_243 cameraPos, float tickDelta) {
        return standin.Hooks.returnValue(this, "getSkyColor", skyColor, cameraPos, tickDelta);
    }

    /** addParticle */
    @Override
    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {
        if (standin.Hooks.head(this, "addParticleClient", particle, x, y, z, vx, vy, vz)) return;
        super.method_8406(particle, x, y, z, vx, vy, vz);
    }

    /** addBlockBreakParticles(pos, state) */
    public void method_31595(class_2338 pos, class_2680 state) {
        if (standin.Hooks.head(this, "addBlockBreakParticles", pos, state)) return;
        standin.Record.log("particle", "block break " + state + " at " + pos);
    }

    /** getEntities */
    public Iterable<class_1297> method_18112() { return entities; }

    /** getPlayers */
    public List<class_742> method_18456() {
        List<class_742> out = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_742 p) out.add(p);
        return out;
    }

    /** getEntityById */
    @Override
    public class_1297 method_8469(int id) {
        for (class_1297 e : entities) if (e.method_5628() == id) return e;
        return null;
    }

    /** getOtherEntities(except, box) */
    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        // Spectators are kept here. Minecraft's two-argument form filters them out.
        return method_8390(class_1297.class, box, e -> e != except);
    }

    /** getEntitiesByClass(type, box, predicate) */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (!type.isInstance(e)) continue;
            class_238 b = e.method_5829();
            // Boxes that only touch at a face count as hits here, because an entity is skipped
            // only with a strict gap. Minecraft's Box.intersects needs real overlap.
            if (b.field_1320 < box.field_1323 || b.field_1323 > box.field_1320 || b.field_1325 < box.field_1322
                    || b.field_1322 > box.field_1325 || b.field_1324 < box.field_1321 || b.field_1321 > box.field_1324) continue;
            T t = type.cast(e);
            if (predicate.test(t)) out.add(t);
        }
        return out;
    }

    /** getTime */
    public long method_75260() { return time; }
}
