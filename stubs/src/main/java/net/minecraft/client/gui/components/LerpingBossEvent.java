// Stand-in for Minecraft's net.minecraft.client.gui.components.LerpingBossEvent: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class LerpingBossEvent {
    private final UUID id;
    private Component name;
    private float progress;

    public LerpingBossEvent(UUID id, Component name, float progress) {
        this.id = id;
        this.name = name;
        this.progress = progress;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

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
