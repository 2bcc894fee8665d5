// Stand-in for Minecraft's net.minecraft.network.chat.TextColor: only what Zenbeto calls, written from its callers.
package net.minecraft.network.chat;

/** An RGB text colour. */
public final class TextColor {
    private final int value;

    public TextColor(int rgb) {
        this.value = rgb & 0xFFFFFF;
    }

    public int getValue() {
        return value;
    }
}
