// Stand-in for Minecraft's net.minecraft.client.gui.Font: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui;

import java.awt.Graphics2D;

/** A plain fixed-width font: every character advances 6 pixels; "§x" codes take no room. */
public class Font {
    public static final int ADVANCE = 6;
    private static final String CODES = "0123456789abcdef";
    private static final int[] PALETTE = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    private java.awt.Font awt;
    private boolean awtFailed;

    public Font() {
    }

    public int width(String text) {
        String plain = strip(text);
        // Every character counts as 6 pixels here, while Minecraft's font measures each glyph's
        // own width.
        return plain.codePointCount(0, plain.length()) * ADVANCE;
    }

    /** The longest start of text that fits in maxWidth pixels. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp == '§' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            if (w + ADVANCE > maxWidth) return text.substring(0, i);
            w += ADVANCE;
            i += Character.charCount(cp);
        }
        return text;
    }

    /** The text without its "§x" formatting codes. */
    public static String strip(String text) {
        // This removes "§" with any character after it, while Minecraft strips only valid
        // formatting codes.
        return text.replaceAll("§.?", "");
    }

    /** The colour after the code "§code": a palette colour, base on §r, unchanged otherwise. */
    static int formatColor(char code, int base, int current) {
        int i = CODES.indexOf(Character.toLowerCase(code));
        if (i >= 0) return (base & 0xFF000000) | PALETTE[i];
        return Character.toLowerCase(code) == 'r' ? base : current;
    }

    /** One character in an 8-pixel line whose top is y; a box if no system font can be used. */
    void drawGlyph(Graphics2D g, int codePoint, int x, int y) {
        if (awt == null && !awtFailed) {
            try {
                awt = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
                g.getFontMetrics(awt);
            } catch (Throwable e) {
                awtFailed = true;
            }
        }
        if (awtFailed) g.fillRect(x, y + 1, ADVANCE - 1, 7);
        else {
            g.setFont(awt);
            g.drawString(new String(Character.toChars(codePoint)), x, y + 7);
        }
    }
}
