// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only what Zenbeto calls, written from its callers.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A loaded 16x16 column of blocks from MIN_Y up. Each column holds a ground (one block from MIN_Y up to a
 * top height) and, over it, the blocks placed one by one.
 */
public class LevelChunk {
    public static final int MIN_Y = -64, MAX_Y = 319;

    private final ChunkPos pos;
    private final BlockState[] ground = new BlockState[256];
    private final int[] groundTop = new int[256];
    private final Map<Integer, TreeMap<Integer, BlockState>> placed = new HashMap<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    private static int column(int x, int z) {
        return (z & 15) * 16 + (x & 15);
    }

    /** True when the chunk holds no block at all. */
    public boolean isEmpty() {
        // Minecraft's LevelChunk always answers false, and only its empty-chunk subclass answers
        // true; here the answer depends on what is stored.
        if (!placed.isEmpty()) return false;
        for (BlockState b : ground) if (b != null) return false;
        return true;
    }

    /** {@code pos} in world coordinates. */
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    public BlockState getBlockState(int x, int y, int z) {
        int c = column(x, z);
        TreeMap<Integer, BlockState> own = placed.get(c);
        // A placed block is returned at any y here, while Minecraft's chunk gives air outside its
        // build height.
        BlockState b = own == null ? null : own.get(y);
        if (b != null) return b;
        return ground[c] != null && y >= MIN_Y && y <= groundTop[c] ? ground[c] : Blocks.AIR;
    }

    /** Host side: puts a block (Blocks.AIR or null removes one); {@code pos} in world coordinates. */
    public void setBlockState(BlockPos pos, BlockState state) {
        placed.computeIfAbsent(column(pos.getX(), pos.getZ()), k -> new TreeMap<>())
                .put(pos.getY(), state == null ? Blocks.AIR : state);
    }

    /** Host side: every column becomes {@code block} from MIN_Y to {@code top}; blocks placed stay over it. */
    public void fill(BlockState block, int top) {
        for (int c = 0; c < 256; c++) {
            ground[c] = block;
            groundTop[c] = top;
        }
    }

    /** The y of the highest non-air block of column ({@code x}, {@code z}) (0-15 in the chunk), MIN_Y - 1 when none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int c = column(x, z);
        TreeMap<Integer, BlockState> own = placed.get(c);
        int y = ground[c] == null ? MIN_Y - 1 : groundTop[c];
        if (own != null && !own.isEmpty()) y = Math.max(y, own.lastKey());
        for (; y >= MIN_Y; y--) if (!getBlockState(x, y, z).isAir()) return y;
        return MIN_Y - 1;
    }
}
