// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: only what Zenbeto calls, written from its callers.
package net.minecraft.client.multiplayer;

public class ServerData {
    /**
     * Only the address is kept, unlike Minecraft, whose constructor also takes a name and a server
     * type.
     */
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
