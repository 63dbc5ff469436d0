package net.minecraft;

import java.util.Set;

/** Stand-in of the host (Minecraft's DamageSource, intermediary class_1282): data holder. */
public class class_1282 {
    public final class_1297 source, attacker;
    public final Set<class_6862<?>> tags;

    public class_1282(class_1297 source, class_1297 attacker, class_6862<?>... tags) {
        this.source = source;
        this.attacker = attacker;
        // The tags are fixed when the source is built; Minecraft's isIn reads them from the damage
        // type's registry entry instead.
        this.tags = Set.of(tags);
    }

    /** getSource */
    public class_1297 method_5526() { return source; }
    /** getAttacker */
    public class_1297 method_5529() { return attacker; }
    /** isIn(TagKey) */
    public boolean method_48789(class_6862<?> tag) { return tags.contains(tag); }
}
