// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: only what Zenbeto calls, written from its callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    /**
     * A fixed default until setSkin in this stub, unlike Minecraft, which takes the skin from the
     * player's tab-list entry.
     */
    private PlayerSkin skin = new PlayerSkin(Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"));

    protected AbstractClientPlayer(int id, GameProfile profile) {
        super(id, profile);
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    public void setSkin(PlayerSkin skin) {
        this.skin = skin;
    }
}
