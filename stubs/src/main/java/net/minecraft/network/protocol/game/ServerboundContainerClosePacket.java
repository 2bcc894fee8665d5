// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClosePacket: only what Zenbeto calls, written from its callers.
package net.minecraft.network.protocol.game;

public class ServerboundContainerClosePacket {
    private final int containerId;

    public ServerboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }

    @Override
    public String toString() {
        return "ServerboundContainerClosePacket[containerId=" + containerId + "]";
    }
}
