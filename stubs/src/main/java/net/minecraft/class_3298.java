package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in of the host (Minecraft's Resource, intermediary class_3298): a classpath resource. */
public class class_3298 {
    private final String path;

    class_3298(String path) {
        this.path = path;
    }

    /** Resource.getInputStream. */
    public InputStream method_14482() throws IOException {
        // Reads the classpath, not resource packs.
        InputStream in = class_3298.class.getClassLoader().getResourceAsStream(path);
        if (in == null) throw new FileNotFoundException(path);
        return in;
    }
}
