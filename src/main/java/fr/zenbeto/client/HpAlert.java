/*
 * Draws a low-health warning when health falls below a percentage threshold, when a 3-second test
 * window is open, or when a preview is forced. draw works out the health ratio and a time-based
 * pulse, then paints a fading screen-edge vignette. It then draws the message, an optional
 * percentage line and two pixel warning triangles inside a translated and scaled pose. It returns
 * the message's on-screen box, or null when nothing is shown. test only sets the deadline that
 * draw reads. color resolves the configured index, where a zero entry means the theme accent.
 */
package fr.zenbeto.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

/**
 * Alerte « HP LOW » : seuil réglable + bordure d'écran (vignette) pulsée.
 */
public final class HpAlert {

    /** Couleurs de la vignette : indices 0-2 = presets, 3 = suit le thème. */
    public static final int[] COLORS = {0xFFFF3B3B, 0xFFFF8A2B, 0xFFFFD43B, 0x000000};
    public static final String[] COLOR_NAMES = {"Rouge", "Orange", "Jaune", "Thème"};

    private HpAlert() {}

    /** Vie de test : force l'affichage pendant 3 secondes. */
    private static long testUntil = 0;

    public static void test() {
        testUntil = System.currentTimeMillis() + 3000;
    }

    /** Couleur courante : couleur d'accent du thème pour « Thème ». */
    public static int color() {
        // floorMod maps any index into range, e.g. -1 becomes 3, which selects the theme colour.
        int i = Math.floorMod(ZenbetoConfig.INSTANCE.hpColor, COLORS.length);
        return COLORS[i] == 0 ? Ui.accent() : COLORS[i];
    }

    private static float healthRatio(LocalPlayer p) {
        // -1 marks an unknown ratio, and draw's ratio >= 0 check then refuses the alert.
        if (p == null || p.getMaxHealth() <= 0) return -1f;
        return Math.max(0f, Math.min(1f, p.getHealth() / p.getMaxHealth()));
    }

    /** ⚠ au pixel : triangle de 10 px avec point d'exclamation sombre. */
    private static void warning(GuiGraphicsExtractor g, int x, int y, int col) {
        for (int k = 0; k < 10; k++) { // triangle 10 px, centré en x+5
            // Row k is 2·half + 1 pixels wide: 1, 3, 3, 5, 5, … up to 11 on the last row.
            int half = k / 2 + (k % 2);
            g.fill(x + 5 - half, y + k, x + 6 + half, y + k + 1, col);
        }
        // Keeps col's alpha but replaces its RGB with a fixed dark red, so the exclamation mark
        // fades along with the triangle.
        int dark = (col & 0xFF000000) | 0x1A0000;
        g.fill(x + 5, y + 3, x + 6, y + 7, dark); // ! en sombre sur le triangle
        g.fill(x + 5, y + 8, x + 6, y + 9, dark);
    }

    public static void draw(GuiGraphicsExtractor g) {
        draw(g, false);
    }

    /** @param force aperçu : montre l'alerte même à vie pleine. */
    public static WaypointHud.Layout draw(GuiGraphicsExtractor g, boolean force) {
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        float ratio = healthRatio(p);
        boolean test = System.currentTimeMillis() < testUntil;
        boolean low = (cfg.hpAlert && p != null && !p.isSpectator() && !p.isCreative()
                && ratio >= 0 && p.getHealth() > 0
                && ratio * 100f < cfg.hpThreshold) || test;
        // Null tells the caller nothing was drawn. A forced preview always continues.
        if (!low && !force) return null;
        // Aperçu : vie simulée à la moitié du seuil.
        if (force && !low) ratio = cfg.hpThreshold / 200f;

        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        long tick = System.currentTimeMillis();
        float pulse = 1f;
        if (cfg.hpBlink && !force) {
            // The period is in milliseconds, e.g. a speed of 2 gives 500 ms. The 0.5 floor caps
            // the period at 2000 ms and prevents dividing by zero.
            double period = 1000.0 / Math.max(0.5, cfg.hpBlinkSpeed);
            // The pulse swings between 0.25 and 1.0. It is exactly 1.0 at the start of each
            // period, where the cosine is 1.
            pulse = (float) (0.25 + 0.75 * (0.5 + 0.5 * Math.cos(2 * Math.PI * (tick % (long) period) / period)));
        }
        int col = color();
        // --- Vignette plein écran + liseré des bordures (sautée en aperçu). ---
        if (cfg.hpVignette && !force) {
            // The band is a seventh of the shorter screen side, never under 12 px, e.g. 68 px for
            // a 480 px high screen.
            int depth = Math.max(12, Math.min(sw, sh) / 7);
            int a = (int) (110 * pulse);
            int edge = (a << 24) | (col & 0x00FFFFFF);
            // Same RGB with zero alpha, so each gradient fades from the edge colour to fully
            // transparent.
            int clear = col & 0x00FFFFFF;
            g.fillGradient(0, 0, sw, depth, edge, clear);        // haut
            g.fillGradient(0, sh - depth, sw, sh, clear, edge);  // bas
            // The sides use 2 px strips whose alpha falls linearly from a at the edge to near 0 at
            // depth.
            for (int i = 0; i < depth; i += 2) {                 // gauche / droite
                int ai = (int) (a * (1f - (float) i / depth));
                int c = (ai << 24) | (col & 0x00FFFFFF);
                g.fill(i, 0, i + 2, sh, c);
                g.fill(sw - i - 2, 0, sw - i, sh, c);
            }
        }
        // --- message centré ---
        Font font = mc.font;
        String text = cfg.hpText == null || cfg.hpText.isBlank() ? "HP LOW" : cfg.hpText;
        String sub = cfg.hpShowPercent ? Math.round(ratio * 100) + " % de vie" : "";
        int tw = font.width(Lang.t(text));
        // The +30 leaves room for the two triangles. The subtitle is drawn at half scale, so half
        // its font width is enough.
        int w = Math.max(tw + 30, sub.isEmpty() ? 0 : Math.round(font.width(Lang.t(sub)) * 0.5f)) + 6;
        int h = 10 + (sub.isEmpty() ? 0 : 6);
        float sc = cfg.hpScale;
        int bw = Math.round(w * sc);
        int bh = Math.round(h * sc);
        // Position réglable ; valeur négative = défaut (centré, à 28 % de la hauteur).
        int x = cfg.hpX < 0 ? (sw - bw) / 2 : Math.max(0, Math.min(sw - bw, cfg.hpX));
        int y = cfg.hpY < 0 ? Math.round(sh * 0.28f) : Math.max(0, Math.min(sh - bh, cfg.hpY));
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // From here on, drawing uses unscaled box units. The bounds computed above are this box
        // multiplied by sc.
        g.pose().scale(sc, sc);
        int textCol = Ui.alpha(col, pulse);
        int cx = w / 2;
        g.text(font, Lang.t(text), cx - tw / 2, 1, textCol, true);
        warning(g, cx - tw / 2 - 14, 0, textCol); // ⚠ encadrant le texte
        warning(g, cx + tw / 2 + 3, 0, textCol);
        if (!sub.isEmpty()) {
            g.pose().pushMatrix();
            // Places the subtitle just under the 10 px main line and centred on cx, at half the
            // current scale.
            g.pose().translate(cx, 11f);
            g.pose().scale(0.5f, 0.5f);
            g.text(font, Lang.t(sub), -font.width(Lang.t(sub)) / 2, 0,
                    Ui.alpha(0xFFFFFFFF, 0.6f + 0.4f * pulse), true);
            g.pose().popMatrix();
        }
        g.pose().popMatrix();
        // Returns the screen-space box after scaling, matching the bounds used for clamping.
        return new WaypointHud.Layout(x, y, bw, bh);
    }
}
