// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A box on a screen: drawn by the screen, pressed, dragged and released by left clicks. */
public abstract class AbstractWidget {
    /**
     * Position and size are fixed here, while Minecraft's widgets can be moved and resized.
     */
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Host: called by the screen each frame. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The widget is always drawn here, while Minecraft skips widgets that are not visible and
        // updates the hover state first.
        extractWidgetRenderState(g, mouseX, mouseY, partialTick);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
    }

    /** Host: a press inside the widget with the left button calls onClick; true when taken. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // There is no active or visible check and no click sound here, unlike Minecraft's widgets.
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    /** Called while the button pressed on this widget moves, with the movement since last time. */
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
    }

    /** Host: the drag of a press that started here. */
    public void mouseDragged(MouseButtonEvent event, double dx, double dy) {
        onDrag(event, dx, dy);
    }

    public void onRelease(MouseButtonEvent event) {
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }
}
