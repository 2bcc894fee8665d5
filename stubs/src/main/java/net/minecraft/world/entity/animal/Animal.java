// Stand-in for Minecraft's passive mobs (net.minecraft.world.entity.animal.*): a plain animal the host spawns.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class Animal extends Mob {
    public Animal(int id) {
        super(EntityType.PIG, id);
    }
}
