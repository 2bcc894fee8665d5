// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.narration;

/**
 * Declares none of Minecraft's narration methods.
 */
public interface NarrationElementOutput {
    
}
