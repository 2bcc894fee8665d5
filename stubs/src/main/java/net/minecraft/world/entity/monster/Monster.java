// Stand-in for Minecraft's hostile mobs (net.minecraft.world.entity.monster.*): a plain hostile mob the host spawns.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class Monster extends Mob implements Enemy {
    public Monster(int id) {
        super(EntityType.ZOMBIE, id);
    }
}
