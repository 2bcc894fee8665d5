// Stand-in for Fabric API's net.fabricmc.fabric.api.client.event.player.ClientPlayerBlockBreakEvents: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ClientPlayerBlockBreakEvents {
    public static final Event<After> AFTER = new Event<>(list -> (level, player, pos, state) -> {
        for (After l : list) l.afterBlockBreak(level, player, pos, state);
    });

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(ClientLevel level, LocalPlayer player, BlockPos pos, BlockState state);
    }
}
