// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only what Zenbeto calls, written from its callers.
package net.minecraft.client.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;

/** The player this client plays. */
public class LocalPlayer extends AbstractClientPlayer {
    /** The player's entity id (host-spawned entities should use other ids). */
    public static final int ID = 1_000_000;

    public ClientPacketListener connection;

    public LocalPlayer(int id, GameProfile profile, ClientPacketListener connection) {
        super(id, profile);
        this.connection = connection;
    }

    /** Host side: the player named {@code name} (offline-style UUID, id {@link #ID}), added to {@code level}. */
    public LocalPlayer(ClientLevel level, String name) {
        this(ID, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name), null);
        level.addEntity(this);
    }

    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.addMessage(message, false);
    }

    public void sendOverlayMessage(Component message) {
        Minecraft.getInstance().gui.addMessage(message, true);
    }

    /** Tells the server the open container is closed, then closes its screen. */
    @Override
    public void closeContainer() {
        if (connection != null) connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
        Minecraft.getInstance().gui.setScreen(null);
    }
}
