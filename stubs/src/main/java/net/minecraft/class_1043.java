package net.minecraft;

import java.util.function.Supplier;

/** Stand-in of the host (Minecraft's NativeImageBackedTexture, intermediary class_1043): holds its image; nothing is uploaded. */
public class class_1043 extends class_1044 {
    private final Supplier<String> nameSupplier;
    private class_1011 image;

    public class_1043(Supplier<String> nameSupplier, class_1011 image) {
        this.nameSupplier = nameSupplier;
        this.image = image;
    }

    /** upload: nothing to upload to; a disposed texture is reported, as the host does. */
    public void method_4524() {
        if (image == null) System.err.println("Trying to upload disposed texture " + nameSupplier.get());
    }

    /** getImage */
    public class_1011 method_4525() { return image; }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
    }

    @Override
    public String toString() { return "class_1043[" + nameSupplier.get() + "]"; }
}
