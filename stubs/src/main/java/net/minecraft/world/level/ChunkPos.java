// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: a chunk's coordinates (block coordinate >> 4).
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
}
