// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: only what Zenbeto calls, written from its callers.
package com.mojang.blaze3d.platform;

/** A 1280x720 window at GUI scale 2: the GUI-scaled screen is 640x360. */
public class Window {
    /**
     * Fixed sizes here, unlike Minecraft, where they follow the real window.
     */
    public int getGuiScaledWidth() {
        return 640;
    }

    public int getGuiScaledHeight() {
        return 360;
    }

    public int getGuiScale() {
        return 2;
    }

    public int getScreenWidth() {
        return 1280;
    }

    public int getScreenHeight() {
        return 720;
    }
}
