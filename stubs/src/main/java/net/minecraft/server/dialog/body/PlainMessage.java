// Stand-in for Minecraft's net.minecraft.server.dialog.body.PlainMessage: only what Zenbeto calls, written from its callers.
package net.minecraft.server.dialog.body;

import net.minecraft.network.chat.Component;

/** A body element showing a text. */
public record PlainMessage(Component contents, int width) implements DialogBody {
    public PlainMessage(Component contents) {
        this(contents, 200);
    }
}
