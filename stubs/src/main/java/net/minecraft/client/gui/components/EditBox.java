// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters go in at the cursor when it has the focus. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength), maxLength);
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the maximum length); the cursor goes to its end. */
    public void setValue(String text) {
        String v = text.length() > maxLength ? text.substring(0, maxLength) : text;
        change(v, v.length());
    }

    private void change(String v, int at) {
        boolean changed = !v.equals(value);
        value = v;
        cursor = Math.max(0, Math.min(v.length(), at));
        if (changed && responder != null) responder.accept(v);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        String c = new String(Character.toChars(event.codepoint()));
        // This stub accepts "§" and takes characters without the focus, while Minecraft's EditBox
        // needs the focus and filters out "§" along with control characters.
        if (!editable || event.codepoint() < ' ' || event.codepoint() == 127 || value.length() + c.length() > maxLength) return false;
        change(value.substring(0, cursor) + c + value.substring(cursor), cursor + c.length());
        return true;
    }

    /** Backspace (42), Delete (76), Left (80), Right (79), Home (74), End (77). */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // There is no text selection and there are no clipboard shortcuts here, unlike Minecraft's
        // EditBox.
        switch (event.key()) {
            case 42 -> {
                if (editable && cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case 76 -> {
                if (editable && cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case 80 -> cursor = Math.max(0, cursor - 1);
            case 79 -> cursor = Math.min(value.length(), cursor + 1);
            case 74 -> cursor = 0;
            case 77 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int left = getX() + (bordered ? 4 : 0);
        // The cursor is placed by counting fixed 6-pixel characters from the left edge, and the
        // scrolled-off start of long text is ignored, while Minecraft measures the shown glyphs
        // from its scroll offset.
        cursor = Math.max(0, Math.min(value.length(), (int) Math.round((event.x() - left) / Font.ADVANCE)));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        if (bordered) {
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + w, y + h, 0xFF000000);
            x += 4;
            y += (h - 8) / 2;
            w -= 8;
        }
        if (value.isEmpty() && hint != null) {
            g.text(font, font.plainSubstrByWidth(hint.getString(), w), x, y, 0xFF707070, false);
        } else {
            // The end of a text too long for the box stays in view.
            String shown = value;
            while (font.width(shown) > w && !shown.isEmpty()) shown = shown.substring(1);
            g.text(font, shown, x, y, editable ? 0xFFE0E0E0 : 0xFF707070, false);
        }
        if (isFocused() && editable) {
            int cx = x + Math.min(w, font.width(value.substring(0, cursor)) - Math.max(0, font.width(value) - w));
            g.fill(cx, y - 1, cx + 1, y + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
