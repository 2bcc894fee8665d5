// Stand-in for Minecraft's net.minecraft.world.scores.ReadOnlyScoreInfo: only what Zenbeto calls, written from its callers.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
