package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/** Stand-in of the host (Minecraft's ResourceManager, intermediary class_3300): serves {@code assets/<ns>/<path>} from the classpath. */
public class class_3300 {
    /** ResourceFactory.getResource. */
    public Optional<class_3298> method_14486(class_2960 id) {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        // Checks only the classpath, while the game searches the enabled resource packs.
        return class_3300.class.getClassLoader().getResource(path) == null ? Optional.empty() : Optional.of(new class_3298(path));
    }

    /** ResourceFactory.open. */
    public InputStream open(class_2960 id) throws IOException {
        Optional<class_3298> resource = method_14486(id);
        if (resource.isEmpty()) throw new FileNotFoundException(String.valueOf(id));
        return resource.get().method_14482();
    }
}
