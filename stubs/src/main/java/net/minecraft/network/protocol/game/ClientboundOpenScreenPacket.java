// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket: only what Zenbeto calls, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** The server opens a chest-like container of {@code rows} rows of 9 slots. */
public class ClientboundOpenScreenPacket {
    private final int containerId;
    private final int rows;
    private final Component title;

    public ClientboundOpenScreenPacket(int containerId, int rows, Component title) {
        this.containerId = containerId;
        this.rows = rows;
        this.title = title;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getRows() {
        return rows;
    }

    public Component getTitle() {
        return title;
    }
}
