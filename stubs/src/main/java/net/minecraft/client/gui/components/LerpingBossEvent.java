// Stand-in for Minecraft's net.minecraft.client.gui.components.LerpingBossEvent: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class LerpingBossEvent {
    private Component name;
    private float progress;

    public LerpingBossEvent(Component name, float progress) {
        this.name = name;
        this.progress = progress;
    }

    public Component getName() {
        return name;
    }

    /**
     * Returns the stored value directly; Minecraft's eases toward the target over time.
     */
    public float getProgress() {
        return progress;
    }

    /** Host. */
    public void setName(Component name) {
        this.name = name;
    }

    /** Host. */
    public void setProgress(float progress) {
        this.progress = progress;
    }
}
