// Stand-in for Minecraft's net.minecraft.world.InteractionResult: only what Zenbeto calls, written from its callers.
package net.minecraft.world;

public interface InteractionResult {
    /** PASS lets the action go on; SUCCESS and FAIL end it. */
    InteractionResult PASS = new Named("PASS");
    InteractionResult SUCCESS = new Named("SUCCESS");
    InteractionResult FAIL = new Named("FAIL");

    record Named(String name) implements InteractionResult {
    }
}
