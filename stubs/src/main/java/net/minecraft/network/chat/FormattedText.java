// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: only what Zenbeto calls, written from its callers.
package net.minecraft.network.chat;

import java.util.Optional;

/** Text made of styled pieces. */
public interface FormattedText {
    /** Called on each piece with its full style; a non-empty answer stops the walk. */
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }

    /** Walks the pieces in order, their styles laid over {@code style}. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit((style, text) -> {
            b.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return b.toString();
    }
}
