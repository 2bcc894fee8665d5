/*
 * Edits one map waypoint by keeping working copies of name, coordinates, icon and colour in
 * fields, which the text boxes, swatches and icon grid update; the point itself changes only in
 * save, called by the Follow and Save buttons. init computes the layout from the screen size and
 * builds the visible page of the icon grid from scroll, so scrolling works by rebuilding every
 * widget. Delete needs two clicks, and closing returns to the parent screen.
 */
package fr.zenbeto.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Personnaliser un repère : nom, coordonnées, couleur, icône, et pourquoi pas
 * le suivre tout de suite.
 */
public class MapPointScreen extends Screen {

    /**
     * Grid pitch; each icon cell is 20 px wide, leaving a 2 px gap.
     */
    private static final int CELL = 22;

    private final Screen parent;
    private final ZenbetoConfig.MapPoint point;
    /**
     * Coordinates stay as text so invalid input is kept until save parses it.
     */
    private String name, x, y, z, icon;
    private int color;
    /**
     * Set by the first Delete click; as a field it survives widget rebuilds caused by scrolling.
     */
    private boolean confirmDelete = false;
    private int scroll = 0;
    private int wx, wy, ww, wh, gridTop, cols, rows;

    public MapPointScreen(Screen parent, ZenbetoConfig.MapPoint point) {
        super(Component.literal(Lang.t("Repère")));
        this.parent = parent;
        this.point = point;
        this.name = point.name;
        this.x = String.valueOf(point.x);
        this.y = String.valueOf(point.y);
        this.z = String.valueOf(point.z);
        this.icon = point.icon;
        this.color = point.color;
    }

    @Override
    protected void init() {
        // At most 380×236, shrinking with a 6 px margin on each side on small screens.
        ww = Math.min(width - 12, 380);
        wh = Math.min(height - 12, 236);
        wx = (width - ww) / 2;
        wy = (height - wh) / 2;

        // Maximum lengths are 24 for the name, 9 for X and Z, and 5 for Y.
        box(wx + 44, wy + 26, ww - 54, name, 24, v -> name = v);
        // Three equal columns; with ww=380, third is 120 and the boxes are 104 px wide at wx+20,
        // wx+140 and wx+260.
        int third = (ww - 20) / 3;
        box(wx + 20, wy + 48, third - 16, x, 9, v -> x = v);
        box(wx + 20 + third, wy + 48, third - 16, y, 5, v -> y = v);
        box(wx + 20 + 2 * third, wy + 48, third - 16, z, 9, v -> z = v);

        for (int i = 0; i < MapPoints.COLORS.length; i++) {
            addRenderableWidget(new Swatch(wx + 52 + i * 18, wy + 71, MapPoints.COLORS[i]));
        }

        gridTop = wy + 90;
        cols = (ww - 20) / CELL;
        // Full rows that fit between gridTop and the 28 px button strip, at least 1.
        rows = Math.max(1, (wy + wh - 28 - gridTop) / CELL);
        List<String> icons = MapPoints.icons();
        // Total rows minus visible rows: 50 icons over 16 columns is 4 rows, with 3 visible
        // maxScroll is 1. scroll is clamped here because mouseScrolled changes it without bounds.
        int maxScroll = Math.max(0, (icons.size() + cols - 1) / cols - rows);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        int left = wx + (ww - cols * CELL) / 2;
        // Only icons on the visible rows get widgets; k is the position within the page.
        for (int i = scroll * cols; i < Math.min(icons.size(), (scroll + rows) * cols); i++) {
            int k = i - scroll * cols;
            addRenderableWidget(new Choice(left + (k % cols) * CELL, gridTop + (k / cols) * CELL, icons.get(i)));
        }

        // Four buttons with 4 px gaps; with ww=380 each is 87 px.
        int bw = (ww - 20 - 12) / 4, by = wy + wh - 24;
        addRenderableWidget(new FlatButton(wx + 10, by, bw, 18, "Suivre", () -> {
            // save runs first so track gets the name after rename.
            save();
            MapPoints.track(point.name);
            onClose();
        }));
        // The label supplier is read at each draw, so it switches to the confirmation after the
        // first click.
        addRenderableWidget(new FlatButton(wx + 14 + bw, by, bw, 18, () -> confirmDelete ? "Sûr ?" : "Supprimer", this::delete));
        addRenderableWidget(new FlatButton(wx + 18 + 2 * bw, by, bw, 18, "Annuler", this::onClose));
        addRenderableWidget(new FlatButton(wx + 22 + 3 * bw, by, bw, 18, "Enregistrer", () -> {
            save();
            onClose();
        }).selected(() -> true, Ui.accent()));
    }

    /**
     * The responder writes straight into the field, and init rebuilds the boxes from those fields,
     * so typed text survives scrolling.
     */
    private void box(int bx, int by, int w, String value, int max, Consumer<String> change) {
        EditBox box = new EditBox(font, bx, by, w, 16, Component.literal(Lang.t("")));
        box.setMaxLength(max);
        box.setValue(value);
        box.setResponder(change);
        addRenderableWidget(box);
    }

    public void delete() {
        if (!confirmDelete) { confirmDelete = true; return; }
        MapPoints.remove(point.name);
        onClose();
    }

    /** Remplace nom, icône et couleur affichés, sans enregistrer. */
    public void edit(String n, String i, int c) {
        // Text boxes show the new name only when init next builds them.
        name = n;
        icon = i;
        color = c;
    }

    public void save() {
        // Invalid coordinate text keeps the old value; rename runs after the other fields, then
        // the config is saved.
        point.icon = icon;
        point.color = color;
        point.x = number(x, point.x);
        point.y = number(y, point.y);
        point.z = number(z, point.z);
        MapPoints.rename(point, name);
        ZenbetoConfig.INSTANCE.save();
    }

    private static int number(String s, int fallback) {
        try {
            // Surrounding spaces are trimmed: " 12 " gives 12, while "1.5" or "" gives the
            // fallback.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Une pastille de la palette : cliquable, la choisie porte un anneau blanc. */
    private class Swatch extends AbstractWidget {
        private final int value;

        Swatch(int x, int y, int value) {
            super(x, y, 14, 14, Component.empty());
            this.value = value;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float f) {
            // A white square 2 px larger on each side, drawn under the swatch, forms the ring.
            if (color == value) g.fill(getX() - 2, getY() - 2, getX() + 16, getY() + 16, 0xFFFFFFFF);
            g.fill(getX(), getY(), getX() + 14, getY() + 14, value);
        }

        @Override
        public void onClick(MouseButtonEvent e, boolean r) { color = value; }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput n) {
            defaultButtonNarrationText(n);
        }
    }

    /** Une case de la grille d'icônes ; la choisie prend la couleur en cours. */
    private class Choice extends AbstractWidget {
        private final String value;

        Choice(int x, int y, String value) {
            super(x, y, CELL - 2, CELL - 2, Component.empty());
            this.value = value;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float f) {
            // The selected cell is filled with the current colour, then covered by an inset dark
            // rectangle that leaves a 1 px coloured border.
            boolean selected = icon.equals(value), hover = Ui.in(mx, my, getX(), getY(), getWidth(), getHeight());
            Ui.rect(g, getX(), getY(), getWidth(), getHeight(), selected ? color : hover ? Ui.HOVER : Ui.CARD);
            if (selected) Ui.rect(g, getX() + 1, getY() + 1, getWidth() - 2, getHeight() - 2, 0xFF3A4152);
            g.nextStratum(); // l'icône passe au-dessus de sa case
            MapView.sprite(g, value, getX() + getWidth() / 2f, getY() + getHeight() / 2f, 17);
        }

        @Override
        public void onClick(MouseButtonEvent e, boolean r) { icon = value; }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput n) {
            defaultButtonNarrationText(n);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen behind the window.
        g.fill(0, 0, width, height, 0xE0090B10);
        Ui.window(g, wx, wy, ww, wh);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // super draws the widgets first; labels are drawn on top of them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        Ui.title(g, font, "PERSONNALISER LE REPÈRE", wx + 10, wy + 10, Ui.accent());
        g.nextStratum(); // l'aperçu passe au-dessus du titre
        MapView.custom(g, wx + ww - 22, wy + 14, icon, color, 18);

        g.text(font, Lang.t("Nom"), wx + 10, wy + 30, Ui.DIM, false);
        int third = (ww - 20) / 3;
        g.text(font, Lang.t("X"), wx + 10, wy + 52, Ui.DIM, false);
        g.text(font, Lang.t("Y"), wx + 10 + third, wy + 52, Ui.DIM, false);
        g.text(font, Lang.t("Z"), wx + 10 + 2 * third, wy + 52, Ui.DIM, false);
        g.text(font, Lang.t("Anneau"), wx + 10, wy + 74, Ui.DIM, false);
        // Same condition as maxScroll > 0: shown only when some icon rows are hidden.
        if ((MapPoints.icons().size() + cols - 1) / cols > rows)
            g.text(font, Lang.t("molette ▼"), wx + ww - 60, wy + 74, Ui.DIM, false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Zero vertical movement is still reported as handled.
        if (scrollY == 0) return true;
        // One row per notch whatever the delta; rebuildWidgets reruns init, which clamps scroll.
        scroll -= (int) Math.signum(scrollY);
        rebuildWidgets();
        return true;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Goes back to the parent screen instead of closing all screens.
     */
    @Override
    public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }
}
