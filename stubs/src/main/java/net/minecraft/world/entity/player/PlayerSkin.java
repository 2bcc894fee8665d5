// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerSkin: only what Zenbeto calls, written from its callers.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** A player's skin: the texture its face is drawn from. */
public record PlayerSkin(Identifier texture) {
}
