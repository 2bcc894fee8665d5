// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: only what Zenbeto calls, written from its callers.
package com.mojang.blaze3d.platform;

/** A width x height block of ARGB pixels. */
public class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * The clear flag is ignored; the Java array always starts zeroed, where Minecraft allocates
     * native memory.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }
}
