// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy: only what Zenbeto calls, written from its callers.
package net.minecraft.world.entity.monster;

public interface Enemy {
    
}
