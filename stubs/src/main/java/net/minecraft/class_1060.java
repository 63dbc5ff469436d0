package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the host (Minecraft's TextureManager, intermediary class_1060): a map of registered textures. */
public class class_1060 {
    /**
     * For an unknown id, Minecraft's getTexture loads and registers a resource texture instead of
     * giving null.
     */
    public final Map<class_2960, class_1044> textures = new HashMap<>();

    /** registerTexture(Identifier, AbstractTexture): a texture already under the id is closed. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** getTexture(Identifier): null when nothing is registered under the id. */
    public class_1044 method_4619(class_2960 id) { return textures.get(id); }

    /** destroyTexture(Identifier) */
    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) old.close();
    }
}
