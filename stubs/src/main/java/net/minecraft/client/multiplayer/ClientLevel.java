// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what Zenbeto calls, written from its callers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

/** The world as this client knows it: its entities (players included), loaded chunks and scoreboard. */
public class ClientLevel extends net.minecraft.world.level.Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ChunkSource chunkSource = new ChunkSource();

    /** Gives out the loaded chunks. */
    public class ChunkSource {
        /** The loaded chunk, or null; {@code create} is ignored (the client only holds loaded chunks). */
        public LevelChunk getChunk(int cx, int cz, ChunkStatus status, boolean create) {
            return chunks.get(key(cx, cz));
        }
    }

    public ClientLevel() {
        this(OVERWORLD);
    }

    public ClientLevel(Dimension dimension) {
        super(dimension);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public int getMinY() {
        // The same for every dimension in this stub, unlike Minecraft, where the dimension type
        // sets the lowest build height.
        return LevelChunk.MIN_Y;
    }

    // ---- Entities ----

    /** Host side: an entity enters the level (one with the same id is replaced). */
    public void addEntity(Entity entity) {
        Entity old = entities.put(entity.getId(), entity);
        if (old != null && old != entity) old.setRemoved(true);
        entity.setRemoved(false);
    }

    /** Host side: the entity with that id leaves the level (it is marked removed). */
    public void removeEntity(int id) {
        Entity e = entities.remove(id);
        if (e != null) e.setRemoved(true);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities.values());
    }

    /** Entities whose box meets {@code box}, except {@code except}. */
    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && e.getBoundingBox().inflate(1e-7).intersects(box)) out.add(e);
        return out;
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    // ---- Chunks and blocks ----

    private static long key(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    /** Host side: the chunk at chunk coordinates, loaded (empty) if it was not. */
    public LevelChunk loadChunk(int cx, int cz) {
        return chunks.computeIfAbsent(key(cx, cz), k -> new LevelChunk(new ChunkPos(cx, cz)));
    }

    public void unloadChunk(int cx, int cz) {
        chunks.remove(key(cx, cz));
    }

    /** Air where no chunk is loaded. */
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk c = chunks.get(key(pos.getX() >> 4, pos.getZ() >> 4));
        return c == null ? net.minecraft.world.level.block.Blocks.AIR : c.getBlockState(pos);
    }

    /** Host side: puts a block (null removes it), loading its chunk. */
    public void setBlock(BlockPos pos, BlockState state) {
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
    }

    /** The first block (and, unless the context says NONE, fluid) the ray meets, or a miss at its end. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.from, d = ctx.to.subtract(ctx.from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        // Ray parameter (0..1) at the next cell boundary on each axis, and its step per cell.
        double tx = next(from.x, d.x), ty = next(from.y, d.y), tz = next(from.z, d.z);
        double dx = d.x == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double dy = d.y == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double dz = d.z == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double t = 0;
        while (t <= 1) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState s = getBlockState(pos);
            boolean fluid = !s.getFluidState().isEmpty();
            // Any non-air block counts as a full cube here, and the hit point is where the ray
            // enters its cell, unlike Minecraft, which tests the block's shape chosen by the clip
            // context.
            if (!s.isAir() && (!fluid || ctx.fluid != ClipContext.Fluid.NONE))
                return new BlockHitResult(from.add(d.scale(t)), pos, false);
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += dx;
                x += sx;
            } else if (ty <= tz) {
                t = ty;
                ty += dy;
                y += sy;
            } else {
                t = tz;
                tz += dz;
                z += sz;
            }
        }
        return new BlockHitResult(ctx.to, BlockPos.containing(ctx.to.x, ctx.to.y, ctx.to.z), true);
    }

    private static double next(double p, double d) {
        if (d == 0) return Double.MAX_VALUE;
        double cell = Math.floor(p);
        return ((d > 0 ? cell + 1 : cell) - p) / d;
    }
}
