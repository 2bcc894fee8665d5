// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what Zenbeto calls, written from its callers.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        /** The highest block that is not air. */
        WORLD_SURFACE
    }
}
