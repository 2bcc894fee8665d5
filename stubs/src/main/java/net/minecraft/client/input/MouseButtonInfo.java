// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: only what Zenbeto calls, written from its callers.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
