// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: only what Zenbeto calls, written from its callers.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    /** A chunk fully loaded; the only kind the client holds. */
    public static final ChunkStatus FULL = new ChunkStatus();
}
