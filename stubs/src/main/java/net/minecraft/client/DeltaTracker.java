// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what Zenbeto calls, written from its callers.
package net.minecraft.client;

public class DeltaTracker {
    /** The stand-in draws frames at the tick's end, so entities sit at their current position. */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 1f;
    }
}
