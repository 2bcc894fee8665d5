// Stand-in for Fabric API's net.fabricmc.fabric.api.event.player.AttackEntityCallback: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

@FunctionalInterface
public interface AttackEntityCallback {
    /** The first listener that does not PASS decides; all PASS gives PASS. */
    Event<AttackEntityCallback> EVENT = new Event<>(list -> (player, world, hand, entity, hit) -> {
        for (AttackEntityCallback l : list) {
            InteractionResult r = l.interact(player, world, hand, entity, hit);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    /** {@code hand} is unused by the mod; the host passes the string "main_hand". */
    InteractionResult interact(Player player, Level world, Object hand, Entity entity, EntityHitResult hit);
}
