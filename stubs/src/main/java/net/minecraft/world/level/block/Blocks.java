// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the few blocks the host builds terrain from.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    private static final Map<String, BlockState> BY_ID = new LinkedHashMap<>();

    /**
     * Each constant here is a block state; Minecraft's Blocks holds Block values.
     */
    public static final BlockState AIR = register("air", MapColor.NONE, false);
    public static final BlockState GRASS_BLOCK = register("grass_block", MapColor.GRASS, false);
    public static final BlockState DIRT = register("dirt", MapColor.DIRT, false);
    public static final BlockState STONE = register("stone", MapColor.STONE, false);
    public static final BlockState SAND = register("sand", MapColor.SAND, false);
    public static final BlockState WATER = register("water", MapColor.WATER, true);
    public static final BlockState LAVA = register("lava", MapColor.FIRE, true);
    public static final BlockState OAK_LOG = register("oak_log", MapColor.WOOD, false);
    public static final BlockState OAK_LEAVES = register("oak_leaves", MapColor.PLANT, false);
    public static final BlockState SNOW_BLOCK = register("snow_block", MapColor.SNOW, false);

    private static BlockState register(String path, MapColor color, boolean fluid) {
        BlockState b = new BlockState("minecraft:" + path, color, fluid);
        BY_ID.put(b.id(), b);
        return b;
    }

    /** Host side: the block with that id ("stone" or "minecraft:stone"), or null when unknown. */
    public static BlockState byId(String id) {
        // Minecraft's block registry gives air, not null, for an unknown id.
        return BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
    }
}
