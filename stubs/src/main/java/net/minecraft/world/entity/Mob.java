// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what Zenbeto calls, written from its callers.
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType type, int id) {
        super(type, id);
    }
}
