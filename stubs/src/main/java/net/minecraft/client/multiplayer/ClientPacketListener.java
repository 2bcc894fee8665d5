// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what Zenbeto calls, written from its callers.
package net.minecraft.client.multiplayer;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

/** The connection to the server: the tab list, and what the client sends and receives. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public void sendCommand(String command) {
        // Nothing reaches a server in this stub, since commands and packets are only shown as
        // lines, unlike Minecraft, which sends them over the connection.
        Minecraft.show("[sent] /" + command);
    }

    public void send(Object packet) {
        Minecraft.show("[sent] " + packet);
    }

    // ---- Host: what the server sends ----

    /** A tab-list row. */
    public PlayerInfo addPlayer(GameProfile profile) {
        PlayerInfo info = new PlayerInfo(profile);
        players.put(profile.id(), info);
        return info;
    }

    /** A tab-list row for a name, with a UUID made from it. */
    public PlayerInfo addPlayer(String name) {
        return addPlayer(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
    }

    public void removePlayer(String name) {
        players.values().removeIf(p -> p.getProfile().name().equals(name));
    }

    /** A system line (chat) or action-bar line (overlay). */
    public void handleSystemChat(Component message, boolean overlay) {
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
        Minecraft.getInstance().gui.addMessage(message, overlay);
    }

    /** Another player's chat line, shown as "<name> text". */
    public void handlePlayerChat(GameProfile sender, Component message) {
        ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(message, null, sender, null, Instant.now());
        Minecraft.getInstance().gui.addMessage(
                Component.literal("<" + sender.name() + "> " + message.getString()), false);
    }

    /** The server opens a container: a chest menu becomes the player's menu and its screen opens. */
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Every opened container becomes a chest menu here, unlike Minecraft, which builds the
        // menu type named by the packet.
        ChestMenu menu = new ChestMenu(packet.getContainerId(), packet.getRows());
        mc.player.containerMenu = menu;
        mc.gui.setScreen(new ContainerScreen(menu, mc.player.getInventory(), packet.getTitle()));
    }

    /** The items of an open container, slot by slot; ignored when that container is not open. */
    public void handleContainerContent(int containerId, List<ItemStack> items) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.containerMenu.containerId != containerId) return;
        for (int i = 0; i < items.size() && i < mc.player.containerMenu.slots.size(); i++) {
            mc.player.containerMenu.slots.get(i).set(items.get(i));
        }
    }
}
