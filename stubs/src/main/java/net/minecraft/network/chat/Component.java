// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what Zenbeto calls, written from its callers.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A piece of literal text with a style, followed by sibling components. */
public interface Component extends FormattedText {
    static Component literal(String text) {
        return new Literal(text);
    }

    static Component empty() {
        return new Literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** A new component with the same text, style and siblings. */
    Component copy();

    /** Adds a sibling to this component and returns it. */
    Component append(Component sibling);

    /** Sets this component's style and returns it. */
    Component withStyle(Style style);

    final class Literal implements Component {
        private final String text;
        private Style style = Style.EMPTY;
        private final List<Component> siblings = new ArrayList<>();

        private Literal(String text) {
            this.text = text;
        }

        @Override
        public Style getStyle() {
            return style;
        }

        @Override
        public List<Component> getSiblings() {
            return siblings;
        }

        @Override
        public Component copy() {
            Literal c = new Literal(text);
            c.style = style;
            c.siblings.addAll(siblings);
            return c;
        }

        @Override
        public Component append(Component sibling) {
            siblings.add(sibling);
            return this;
        }

        @Override
        public Component withStyle(Style style) {
            // Replaces the whole style here, unlike Minecraft, which lays the given style over the
            // current one so that its unset parts keep their old values.
            this.style = style;
            return this;
        }

        @Override
        public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
            Style own = style.applyTo(parent);
            if (!text.isEmpty()) {
                Optional<T> r = consumer.accept(own, text);
                if (r.isPresent()) return r;
            }
            for (Component s : siblings) {
                Optional<T> r = s.visit(consumer, own);
                if (r.isPresent()) return r;
            }
            return Optional.empty();
        }

        @Override
        public String toString() {
            return getString();
        }
    }
}
