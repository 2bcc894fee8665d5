// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: only what Zenbeto calls, written from its callers.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;

/** One row of the tab list. */
public class PlayerInfo {
    private final GameProfile profile;
    private Component tabListDisplayName;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    /** Host. */
    public void setTabListDisplayName(Component name) {
        tabListDisplayName = name;
    }
}
