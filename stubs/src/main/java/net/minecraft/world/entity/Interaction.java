// Stand-in for Minecraft's net.minecraft.world.entity.Interaction: only what Zenbeto calls, written from its callers.
package net.minecraft.world.entity;

/** An invisible box players can hit or use; its width and height are set by the host. */
public class Interaction extends Entity {
    public Interaction(int id) {
        super(EntityType.INTERACTION, id);
    }

    public Interaction(int id, float width, float height) {
        this(id);
        this.width = width;
        this.height = height;
    }
}
