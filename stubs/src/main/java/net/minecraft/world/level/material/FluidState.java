// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: whether a block holds a fluid.
package net.minecraft.world.level.material;

public record FluidState(boolean fluid) {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState FLUID = new FluidState(true);

    public boolean isEmpty() {
        return !fluid;
    }
}
