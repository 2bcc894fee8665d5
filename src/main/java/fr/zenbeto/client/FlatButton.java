package fr.zenbeto.client;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Bouton plat avec survol animé, icône ou sprite optionnels. */
public class FlatButton extends AbstractWidget {
    private final Runnable action;
    private final Supplier<String> label;
    private BooleanSupplier selected = () -> false;
    /** Si non-null, le bouton devient un interrupteur (pastille ON/OFF). */
    private BooleanSupplier pill = null;
    private int accent = Ui.accent();
    private boolean left = false;
    private net.minecraft.world.item.ItemStack icon = null;
    private float hoverT = 0f;
    private boolean tab = false;
    private String sprite = null;       // hint pour l'icône de bouton SAO
    public FlatButton tab() {           // onglet SAO
        tab = true;
        return this;
    }
    public FlatButton sprite(String name) {
        this.sprite = name;
        return this;
    }
    public FlatButton icon(net.minecraft.world.item.ItemStack stack) {
        this.icon = stack;
        return this;
    }

    public FlatButton leftAligned() {
        this.left = true;
        return this;
    }

    public FlatButton(int x, int y, int w, int h, Supplier<String> label, Runnable action) {
        super(x, y, w, h, Component.empty());
        this.label = label;
        this.action = action;
    }

    public FlatButton(int x, int y, int w, int h, String label, Runnable action) {
        this(x, y, w, h, () -> label, action);
    }

    /** Marque le bouton comme sélectionné, avec sa couleur d'accent. */
    public FlatButton selected(BooleanSupplier sel, int accentColor) {
        this.selected = sel;
        this.accent = accentColor;
        return this;
    }

    /** Donne un status ON/OFF (pastille à droite). */
    public FlatButton toggle(BooleanSupplier on, int onColor) {
        this.pill = on;
        this.accent = onColor;
        return this;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = this.getX(), y = this.getY(), w = this.getWidth(), h = this.getHeight();
        boolean hov = Ui.in(mouseX, mouseY, x, y, w, h);
        if (hov) Ui.hoverLabel = label.get();
        // Survol animé : monte vers 1 au hover, redescend sinon.
        hoverT = Ui.animOn() ? hoverT + ((hov ? 1f : 0f) - hoverT) * 0.30f : (hov ? 1f : 0f);
        // Glissade à l'ouverture de page (décalée un peu par position).
        float slide = 0f;
        if (Ui.animOn()) {
            // Each button's slide-in starts after a delay of (y / 3) % 150 ms, so rows at
            // different heights enter one after another. For example, y = 90 waits 30 ms and y =
            // 480 waits 10 ms.
            long el = Ui.sinceOpen() - Math.min(150, (y / 3) % 150);
            // The slide lasts 280 ms and eases from -14 px to 0. A negative elapsed time is
            // clamped to 0, so the button holds at -14 px during its delay.
            if (el < 280) {
                float t = Math.max(0, el) / 280f;
                slide = -14f * (1f - Ui.ease(t));
            }
        }
        // The matrix is pushed only when slide is non-zero. Both pops (the early return and the
        // end of the method) test the same condition, so keep all three in step.
        if (slide != 0f) {
            g.pose().pushMatrix();
            g.pose().translate(slide, 0f);
        }

        boolean sel = selected.getAsBoolean();

        // The tab flag is static, so it is set only around this one Ui.button call and cleared
        // right after. Otherwise later buttons drawn in the same frame would see it.
        Sao.nextTab = tab && Ui.isSao();
        Ui.button(g, x, y, w, h, hoverT, sel, accent);
        Sao.nextTab = false;

        // This centres an 8-pixel text line vertically. For example, h = 20 puts the text at y +
        // 6.
        int ty = y + (h - 8) / 2;
        String text = label.get();
        if (pill != null) {
            // Interrupteur : picto SAO à gauche, libellé, pastille à droite.
            int tx = x + 8;
            boolean on = pill.getAsBoolean();
            String pic = Ui.isSao() && h >= 12 ? Picto.forLabel(text) : null;
            if (pic != null) {
                Picto.drawCentered(g, pic, x + 12, y + h / 2f - hoverT, 11,
                        on ? Sao.CYAN : Ui.alpha(Sao.CYAN, 0.55f), 0.15f + 0.5f * hoverT);
                tx = x + 22;
            }
            // The text may use space up to x + w - 34. That leaves a 4 px gap before the pill
            // drawn at x + w - 30.
            fitText(g, font, text, tx, ty, x + w - 34 - tx, Ui.TEXT);
            Ui.pill(g, x + w - 30, y + (h - 12) / 2, on, accent);
        } else {
            // Texte + icône d'affichage. Centré par défaut, à gauche si demandé.
            int col = sel ? (Ui.isSao() ? -1 : accent) : Ui.TEXT;
            int shift = 0;
            boolean sao = Ui.isSao();
            // This branch runs only if Deco knows the sprite's size. Otherwise drawing falls
            // through to the item icon or the action picto.
            if (sao && sprite != null && Deco.sizeOf(sprite) != null) {
                // Sprite pixel à la place de l'item.
                int is = Math.min(tab ? 14 : 11, h - 3);
                double t = System.currentTimeMillis() / 1000.0;
                // Respiration sur l'élément sélectionné.
                float bob = Ui.animOn() && sel ? (float) Math.sin(t * 4.0 + y) : 0f;
                // Onglets au repos : un frémissement rare.
                // pow(x,12) = courbe plate avec un petit sursaut au sommet.
                if (Ui.animOn() && tab && !sel) {
                    // The sine is clamped at 0, so only the positive half-wave counts. pow(.., 12)
                    // then keeps just its peak. The result is a lift of at most 2.5 px about every
                    // 4.8 s, phased by y so tabs twitch in turn.
                    float wv = (float) Math.max(0, Math.sin(t * 1.3 - y * 0.045));
                    bob -= (float) Math.pow(wv, 12) * 2.5f;
                }
                float grow = hoverT * 2.0f;
                // The halo shows as soon as hover starts and stays on the selected tab even
                // without hover.
                if (hoverT > 0.05f || (sel && tab)) {
                    Deco.halo(g, x + 6 + is / 2, y + h / 2, is, sel && tab ? -1 : 0xFF4FC3F7, 0.5f + hoverT);
                }
                // Sprite mis à l'échelle dans sa case, grossi au survol.
                Deco.sprFit(g, sprite, x + 6 + is / 2f, y + h / 2f + bob, is + grow);
                shift = is + 6;
            } else if (icon != null) {
                int is = Math.min(16, h - 4);
                Ui.icon(g, icon, x + 4, y + (h - is) / 2f, is);
                shift = is + 4;
            } else if (sao && !tab && h >= 12) {
                // Picto d'action devant le texte (pas sur les onglets).
                String pic = Picto.forAction(text);
                // The picto is drawn only if the button is at least 26 px wider than the text.
                if (pic != null && w >= font.width(Lang.t(text)) + 26) {
                    // When centred, the picto plus the 15 px gap plus the text is centred as one
                    // group.
                    int gx = left ? x + 8 : x + (w - font.width(Lang.t(text)) - 15) / 2;
                    Picto.drawCentered(g, pic, gx + 5, y + h / 2f - hoverT, 11, sel ? -1 : Sao.CYAN, 0.10f + 0.5f * hoverT);
                    shift = 15;
                    if (!left) {
                        g.text(font, Lang.t(text), gx + 15, ty, col,  sel && tab);
                        // This early return skips the shared pop at the end, so the matrix must be
                        // popped here.
                        if (slide != 0f) g.pose().popMatrix();
                        return;
                    }
                }
            }
            boolean shadow = sao && sel && tab;
            if (sao && tab) {
                // Onglet : texte glissé à droite au survol.
                g.text(font, Lang.t(text), x + shift + 9 + Math.round(hoverT * 2), ty, sel ? -1 : col, shadow);
            } else {
                // When centred, only half of the icon shift is applied, so icon and text stay
                // centred together.
                g.text(font, Lang.t(text), left ? x + 8 + shift : x + shift / 2 + (w - font.width(Lang.t(text))) / 2, ty, col, shadow);
            }
        }
        if (slide != 0f) g.pose().popMatrix();
    }

    /** Texte à espace réduit : s'il dépasse {@code max}, on le rétrécit
     *  (jusqu'à 80 %), puis on le tronque avec « … » si c'est encore trop long. */
    static void fitText(GuiGraphicsExtractor g, Font font, String text, int x, int y, int max, int color) {
        int tw = font.width(Lang.t(text));
        // If max is 8 or less, the text is drawn unscaled even when it overflows.
        if (max <= 8 || tw <= max) {
            g.text(font, Lang.t(text), x, y, color, false);       // tient → rendu normal
            return;
        }
        // Text is shrunk to no less than 80%. For example, tw = 100 and max = 90 give sc = 0.9,
        // which fits. tw = 150 and max = 90 stop at sc = 0.8 (120 px), which is still too long.
        float sc = Math.max(0.80f, (float) max / tw);
        if (tw * sc > max) {
            // Même compressé c'est trop long : on tronque avec « … ».
            text = font.plainSubstrByWidth(Lang.t(text), Math.round(max / sc) - font.width(Lang.t("…"))).stripTrailing() + "…";
        }
        g.pose().pushMatrix();
        // This shifts the text down by half the height lost by the 8 px line. At sc = 0.8 the
        // shift is 0.8 px.
        g.pose().translate(x, y + (1f - sc) * 4f);            // recentre verticalement
        g.pose().scale(sc, sc);
        g.text(font, Lang.t(text), 0, 0, color, false);
        g.pose().popMatrix();
    }

    @Override
    public void onClick(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        action.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
