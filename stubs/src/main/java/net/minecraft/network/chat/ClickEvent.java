// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: only what Zenbeto calls, written from its callers.
package net.minecraft.network.chat;

import java.net.URI;

/** What clicking a text piece does. */
public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {}
}
