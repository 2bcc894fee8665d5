// Stand-in for Minecraft's net.minecraft.client.gui.Hud: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.PlayerTabOverlay;

public class Hud {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }
}
