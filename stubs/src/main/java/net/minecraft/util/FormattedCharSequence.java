// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only what Zenbeto calls, written from its callers.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled characters handed one by one to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    interface Sink {
        /** False stops the walk. */
        boolean accept(int index, Style style, int codePoint);
    }

    boolean accept(Sink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            // A lone surrogate is passed on as it is; the game's decomposer sends U+FFFD instead.
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
                if (!sink.accept(i, style, text.codePointAt(i))) return false;
            return true;
        };
    }
}
