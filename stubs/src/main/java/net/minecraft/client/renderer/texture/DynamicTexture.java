// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: only what Zenbeto calls, written from its callers.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

/** Pixels the mod paints; what is drawn is the copy made by the last upload(). */
public class DynamicTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;
    private BufferedImage uploaded;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        // The pixels are copied into a Java image here instead of being sent to the GPU as in
        // Minecraft.
        BufferedImage copy = new BufferedImage(pixels.getWidth(), pixels.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < pixels.getHeight(); y++)
            for (int x = 0; x < pixels.getWidth(); x++) copy.setRGB(x, y, pixels.getPixel(x, y));
        uploaded = copy;
    }

    /** The uploaded picture, null before the first upload. */
    public BufferedImage image() {
        return uploaded;
    }

    @Override
    public String toString() {
        return label.get();
    }
}
