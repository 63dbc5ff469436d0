package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in of the host (Minecraft's NativeImage, intermediary class_1011): an ARGB pixel array in
 * plain Java memory, no native memory and no GPU.
 */
public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStb is ignored and the pixels always start as zeros in a Java array; Minecraft uses the
     * flag to choose between zeroed and unzeroed native memory.
     */
    public class_1011(int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read(InputStream): decodes a PNG. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        // Decodes through ImageIO, so any format ImageIO reads is accepted, while Minecraft
        // decodes through STB.
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image");
        class_1011 out = new class_1011(img.getWidth(), img.getHeight(), true);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    /** read(byte[]) */
    public static class_1011 method_49277(byte[] bytes) throws IOException {
        return method_4309(new ByteArrayInputStream(bytes));
    }

    /** getWidth */
    public int method_4307() { return width; }

    /** getHeight */
    public int method_4323() { return height; }

    /** getColorArgb */
    public int method_61940(int x, int y) { return pixels()[index(x, y)]; }

    /** setColorArgb */
    public void method_61941(int x, int y, int argb) { pixels()[index(x, y)] = argb; }

    /** copyRect(target, srcX, srcY, destX, destY, width, height, flipX, flipY) */
    public void method_47594(class_1011 target, int srcX, int srcY, int destX, int destY,
                             int w, int h, boolean flipX, boolean flipY) {
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                int sx = srcX + (flipX ? w - 1 - dx : dx);
                int sy = srcY + (flipY ? h - 1 - dy : dy);
                target.method_61941(destX + dx, destY + dy, method_61940(sx, sy));
            }
        }
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }

    @Override
    public void close() { pixels = null; }
}
