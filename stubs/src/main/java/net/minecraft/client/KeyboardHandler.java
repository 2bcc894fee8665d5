// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: only what Zenbeto calls, written from its callers.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        // The text is kept in this field and shown, and never reaches the system clipboard as it
        // does in Minecraft.
        clipboard = text;
        Minecraft.show("[clipboard] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
