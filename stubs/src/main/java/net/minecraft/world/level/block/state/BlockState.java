// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what Zenbeto calls, written from its callers.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/** A block: its id, its map colour, whether it is a fluid. */
public class BlockState {
    private final String id;
    private final MapColor mapColor;
    private final boolean fluid;

    public BlockState(String id, MapColor mapColor, boolean fluid) {
        this.id = id;
        this.mapColor = mapColor;
        this.fluid = fluid;
    }

    public String id() {
        return id;
    }

    public boolean isAir() {
        // Any non-fluid block coloured NONE counts as air here, unlike Minecraft, where being air
        // is a property of the block.
        return mapColor == MapColor.NONE && !fluid;
    }

    public MapColor getMapColor(Level level, BlockPos pos) {
        return mapColor;
    }

    public FluidState getFluidState() {
        return fluid ? FluidState.FLUID : FluidState.EMPTY;
    }

    @Override
    public String toString() {
        return id;
    }
}
