// Stand-in for Minecraft's net.minecraft.world.level.Level: only what Zenbeto calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;

public abstract class Level {
    /** A dimension's key; keys are compared by identity. */
    public record Dimension(Identifier identifier) {
    }

    public static final Dimension OVERWORLD = new Dimension(Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    public static final Dimension NETHER = new Dimension(Identifier.fromNamespaceAndPath("minecraft", "the_nether"));
    public static final Dimension END = new Dimension(Identifier.fromNamespaceAndPath("minecraft", "the_end"));

    private final Dimension dimension;

    protected Level(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension dimension() {
        return dimension;
    }

    public abstract boolean isClientSide();
}
