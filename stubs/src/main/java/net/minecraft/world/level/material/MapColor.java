// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: only what Zenbeto calls, written from its callers.
package net.minecraft.world.level.material;

/** The colour a block shows on maps (RGB); NONE for blocks maps skip. */
public class MapColor {
    public enum Brightness {
        /**
         * These factors are applied with rounding, while Minecraft multiplies by 180, 220 or 255
         * and divides by 255, so a 255 channel at NORMAL gives 219 here but 220 there.
         */
        LOW(0.7f), NORMAL(0.86f), HIGH(1f);

        final float factor;

        Brightness(float factor) {
            this.factor = factor;
        }
    }

    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor PLANT = new MapColor(0x007C00);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    public static final MapColor FIRE = new MapColor(0xFF0000);

    public final int col;

    public MapColor(int rgb) {
        col = rgb & 0xFFFFFF;
    }

    /** The colour shaded for a brightness, as opaque ARGB (0 for NONE). */
    public int calculateARGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int r = Math.round((col >> 16 & 0xFF) * brightness.factor);
        int g = Math.round((col >> 8 & 0xFF) * brightness.factor);
        int b = Math.round((col & 0xFF) * brightness.factor);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
