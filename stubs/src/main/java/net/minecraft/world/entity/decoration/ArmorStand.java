// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: only what Zenbeto calls, written from its callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
    public ArmorStand(int id) {
        super(EntityType.ARMOR_STAND, id);
    }
}
