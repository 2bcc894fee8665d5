/*
 * A fixed-height 22 px slider that keeps no value of its own: it reads through the getter and
 * writes through the setter on every click and drag. Each frame it draws the label and the
 * formatted value on the top row, then the track 14 px lower. Only the mouse x position matters.
 */
package fr.zenbeto.client;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Slider plat : barre fine + poignée verticale, libellé et valeur formatée. */
public class FlatSlider extends AbstractWidget {
    private final String label;
    private final double min, max;
    private final DoubleSupplier get;
    private final DoubleConsumer set;
    private final DoubleFunction<String> format;

    public FlatSlider(int x, int y, int w, String label, double min, double max,
                      DoubleSupplier get, DoubleConsumer set, DoubleFunction<String> format) {
        super(x, y, w, 22, Component.empty());
        this.label = label;
        this.min = min;
        this.max = max;
        this.get = get;
        this.set = set;
        this.format = format;
    }

    private void update(double mouseX) {
        // The handle is 6 px wide, so x is mapped over the inner width w-6 with a 3 px offset.
        // Example: x=100, w=106, mouse at 153 gives t=50/100=0.5.
        double t = (mouseX - this.getX() - 3) / (this.getWidth() - 6);
        // Clamping makes a drag past either end give exactly min or max.
        t = Math.max(0, Math.min(1, t));
        set.accept(min + t * (max - min));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = this.getX(), y = this.getY(), w = this.getWidth();
        if (Ui.in(mouseX, mouseY, x, y, w, getHeight())) Ui.hoverLabel = label;
        g.text(font, Lang.t(label), x, y, Ui.DIM, false);
        String v = format.apply(get.getAsDouble());
        g.text(font, Lang.t(v), x + w - font.width(Lang.t(v)), y, Ui.TEXT, false);

        int ty = y + 14;
        double t = (get.getAsDouble() - min) / (max - min);

        if (Ui.isSao()) {
            // Style SAO : rendu délégué à Sao.slider.
            Sao.slider(g, x, ty - 1, w, (float) t,
                    Ui.in(mouseX, mouseY, x, y, w, getHeight()), Ui.animOn());
            return;
        }

        Ui.rect(g, x, ty, w, 4, 0xFF0C0E12);
        // fw is the handle's left offset, so the handle covers fw..fw+6 and the fill ends at its
        // centre. Example: w=106, t=0.5 gives fw=50 and a fill 53 px wide.
        int fw = (int) Math.round((w - 6) * Math.max(0, Math.min(1, t)));
        Ui.rect(g, x, ty, fw + 3, 4, Ui.accent());
        Ui.rect(g, x + fw, ty - 3, 6, 10, 0xFFE8EAEE);
    }

    @Override
    public void onClick(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        update(event.x());
    }

    @Override
    protected void onDrag(net.minecraft.client.input.MouseButtonEvent event, double dx, double dy) {
        // Drag uses the same mapping as a click, so the value follows the pointer.
        update(event.x());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
