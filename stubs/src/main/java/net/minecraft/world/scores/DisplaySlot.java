// Stand-in for Minecraft's net.minecraft.world.scores.DisplaySlot: only what Zenbeto calls, written from its callers.
package net.minecraft.world.scores;

public enum DisplaySlot {
    LIST, SIDEBAR, BELOW_NAME
}
