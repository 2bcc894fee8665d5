// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: only what Zenbeto calls, written from its callers.
package net.minecraft.network.chat;

/** What hovering a text piece shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
