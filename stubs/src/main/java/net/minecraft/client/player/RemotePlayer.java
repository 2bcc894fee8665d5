// Stand-in for Minecraft's net.minecraft.client.player.RemotePlayer: another player seen by this client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(int id, GameProfile profile) {
        super(id, profile);
    }
}
