// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: only what Zenbeto calls, written from its callers.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
