package fr.zenbeto.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * UI Sword Art Online — palette cyan / or / blanc, panneaux chanfreinés et
 * hexagones. À APPELER UNIQUEMENT pendant le render.
 */
final class Sao {

    private Sao() {
    }

    // Palette Sword Art Online
    static final int DEEP = 0xFF0B2A4A;
    static final int WHITE = 0xFFFFFFFF;
    static int CYAN = 0xFF4FC3F7;   // bleu électrique (filigrane / holo)
    static int ICE = 0xFFBFEFFF;    // bleu très clair
    static int GOLD = 0xFFFFC857;   // or (sélection / accents)
    static int GOLD_LO = 0xFFB8791E;

    /**
     * The 0x00-alpha constants carry RGB only. Every use ORs in an alpha (0xFF, 0xE8 or 0xF0 high
     * byte) or goes through Ui.alpha, so a new palette entry must follow the same rule.
     */
    static int EDGE_T = 0x002A6C9C;   // bord haut de panneau
    static int EDGE_B = 0x001B4A72;   // bord bas de panneau
    static int EDGE_H = 0x002D86B8;   // bord verni (onglet survolé)

    static int FILL_T = 0x00123456;    // remplissage de panneau
    static int FILL_B = 0x000A1F38;
    static int FILL_HT = 0x001B4E7E;   // onglet survolé : face haute
    static int FILL_HB = 0x0010304F;   // onglet survolé : face basse

    static int ACT_T = 0x00163A62;     // métier actif : face haute
    static int ACT_HT = 0x00225A8E;    // métier actif survolé
    static int ACT_B = 0x000A1C34;     // métier actif : face basse

    static int CARD_T = 0x00102A48;    // carte : face haute
    static int CARD_HT = 0x00153558;   // carte : survolée
    static int CARD_B = 0x00081A30;

    static int DARK = 0x00081628;      // fond sombre (noyau de bouton / case vide)
    static int DARK2 = 0x000E2238;     // second fond sombre (noyau vide de l'interrupteur)
    static int OFF_TXT = 0x009FC8E8;   // libellé "OFF" de l'interrupteur
    static int SEL_HI = 0x00FFF0C0;    // or clair : bord haut
    static int SEL_T = 0x00F6B640;     // or : face haute (sélectionné)
    static int SEL_B = 0x00B86A0C;     // or : face basse (sélectionné)
    static int SEL_LO = 0x00B8791E;    // or profond : bord bas
    static int SEL_SH = 0x007A3E00;    // ombre du bas (palette sélectionné)
    static int SEL_TXT = 0x003A1E00;   // texte sur la pastille or

    /**
     * This is a sentinel that differs from any real id, so the first sync() does the work. If
     * Ui.decoId() returned -1 at first, the initialiser values would simply be kept.
     */
    private static int palDeco = -1;

    /** Resynchronise la palette avec le thème actif (chaque render). */
    static void sync() {
        // The palette is recomputed only when the decoration id changes. This keeps the per-frame
        // sync() calls cheap.
        int d = Ui.decoId();
        if (d == palDeco) {
            return;
        }
        palDeco = d;
        // The defaults below must stay equal to the field initialisers above. Change both
        // together, or the look before and after a theme switch will differ.
        if (!Board.apply(d)) {
            // palette SAO par défaut
            CYAN = 0xFF4FC3F7;
            ICE = 0xFFBFEFFF;
            GOLD = 0xFFFFC857;
            GOLD_LO = 0xFFB8791E;
            EDGE_T = 0x002A6C9C;
            EDGE_B = 0x001B4A72;
            EDGE_H = 0x002D86B8;
            FILL_T = 0x00123456;
            FILL_B = 0x000A1F38;
            FILL_HT = 0x001B4E7E;
            FILL_HB = 0x0010304F;
            ACT_T = 0x00163A62;
            ACT_HT = 0x00225A8E;
            ACT_B = 0x000A1C34;
            CARD_T = 0x00102A48;
            CARD_HT = 0x00153558;
            CARD_B = 0x00081A30;
            DARK = 0x00081628;
            DARK2 = 0x000E2238;
            OFF_TXT = 0x009FC8E8;
            SEL_HI = 0x00FFF0C0;
            SEL_T = 0x00F6B640;
            SEL_B = 0x00B86A0C;
            SEL_LO = 0x00B8791E;
            SEL_SH = 0x007A3E00;
            SEL_TXT = 0x003A1E00;
        }
    }

    /** Hachage 64 bits -> entier positif, pour particules déterministes. */
    static int hash(long v) {
        // This is an xor-shift / multiply / xor-shift mix. Neighbouring inputs such as i*13 and
        // (i+1)*13 give unrelated outputs, so particles do not line up.
        v ^= v >>> 33;
        v *= 0xFF51AFD7ED558CCDL;
        v ^= v >>> 33;
        // Masking to 31 bits makes the result always non-negative, so every "hash(...) % n" below
        // yields 0..n-1.
        return (int) (v & 0x7FFFFFFFL);
    }

    // === primitives ===

    /** Hexagone plein, centré en (cx, cy) ; bord fin {@code thick} optionnel. */
    static void hex(GuiGraphicsExtractor g, int cx, int cy, int r, int fill, int edge, int thick) {
        // hh is r*sqrt(3)/2, giving rows from -hh to +hh. The shape has flat top and bottom and
        // points at left and right.
        int hh = Math.round(r * 0.866f);
        for (int dy = -hh; dy <= hh; dy++) {
            // The half-width goes linearly from r at the centre row to r/2 at the top and bottom
            // rows. For r=10: hh=9, row 0 has half 10, row ±9 has half 5. With r=0 the float
            // division gives NaN, which rounds to 0, so nothing shows and nothing throws.
            int half = Math.round(r - (Math.abs(dy) * (r / 2f) / hh));
            // A colour of 0 means "no fill" here, and an edge of 0 means "no border". A fully
            // transparent black cannot be drawn through this method.
            if (fill != 0) {
                g.fill(cx - half, cy + dy, cx + half, cy + dy + 1, fill);
            }
            if (edge != 0) {
                // Rows within thick of the top or bottom get a full edge line. Other rows get only
                // a left and a right sliver thick+1 px wide.
                if (Math.abs(dy) >= hh - thick + 1) {
                    g.fill(cx - half, cy + dy, cx + half, cy + dy + 1, edge);
                } else {
                    g.fill(cx - half, cy + dy, cx - half + thick + 1, cy + dy + 1, edge);
                    g.fill(cx + half - thick - 1, cy + dy, cx + half, cy + dy + 1, edge);
                }
            }
        }
    }

    /** Segment diagonal (len px) dans la direction (dx, dy), pixel par pixel. */
    private static void diag(GuiGraphicsExtractor g, int x, int y, int dx, int dy, int len, int color) {
        for (int i = 0; i < len; i++) {
            // Each step is 2 px wide and 1 px tall, so a 45° run has no visible gaps between
            // pixels.
            g.fill(x + dx * i, y + dy * i, x + dx * i + 2, y + dy * i + 1, color);
        }
    }

    /** Cadre façon "câbles de nœud" avec fioritures aux angles, lueur et accents. */
    static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, float pulse, boolean gold) {
        int line = Ui.alpha(CYAN, 0.55f + 0.35f * pulse);
        // The straight edges stop c px short of each corner. The four diag calls join them with
        // 45° cuts of length c.
        int c = 9; // retrait de coupe (px)
        g.fill(x + c, y, x + w - c, y + 1, line);          // top
        g.fill(x + c, y + h - 1, x + w - c, y + h, line);  // bottom
        g.fill(x, y + c, x + 1, y + h - c, line);          // left
        g.fill(x + w - 1, y + c, x + w, y + h - c, line);  // right
        diag(g, x + c - 1, y + 1, -1, 1, c, line);
        diag(g, x + w - c - 1, y + 1, 1, 1, c, line);
        diag(g, x + c - 1, y + h - 2, -1, -1, c, line);
        diag(g, x + w - c - 1, y + h - 2, 1, -1, c, line);
        // accents clairs près des coins + repères au milieu de chaque côté
        int hi = Ui.alpha(ICE, 0.9f);
        g.fill(x + c + 6, y + 3, x + c + 34, y + 4, hi);
        g.fill(x + w - c - 34, y + h - 4, x + w - c - 6, y + h - 3, hi);
        int mark = gold ? GOLD : CYAN;
        // The mid-side marks stick out 1 px beyond the frame rectangle on every side.
        g.fill(x + w / 2 - 14, y - 1, x + w / 2 + 14, y + 2, mark);
        g.fill(x + w / 2 - 14, y + h - 2, x + w / 2 + 14, y + h + 1, mark);
        g.fill(x - 1, y + h / 2 - 10, x + 2, y + h / 2 + 10, mark);
        g.fill(x + w - 2, y + h / 2 - 10, x + w + 1, y + h / 2 + 10, mark);
    }

    /** Particules flottantes bleutées. */
    static void motes(GuiGraphicsExtractor g, int x, int y, int w, int h, double t, int count) {
        for (int i = 0; i < count; i++) {
            // Lifetime is 6.0 to 9.9 s (hash%40 gives 0..39, divided by 10). The hashed start
            // offset of 0..9.99 s keeps motes from rising together.
            double life = 6.0 + (hash(i * 13L) % 40) / 10.0;
            double ph = ((t + (hash(i * 97L) % 1000) / 100.0) % life) / life;
            // max(1, w-12) keeps the modulo valid on very narrow panels.
            int px = x + 6 + (hash(i * 53L) % Math.max(1, w - 12)) + (int) (Math.sin(t * 0.8 + i) * 5);
            int py = y + h - 6 - (int) (ph * (h - 10));
            float a = (float) Math.sin(ph * Math.PI) * 0.85f;
            // Alpha follows sin(ph*pi), so each mote fades in from 0 and back out to 0 at the end
            // of its life.
            int s = i % 5 == 0 ? 3 : 2;
            g.fill(px, py, px + s, py + s, Ui.alpha(i % 3 == 0 ? WHITE : (i % 3 == 1 ? ICE : CYAN), a));
        }
    }

    /** Hexagones dérivant de bas en haut dans le panneau. */
    static void floatingHex(GuiGraphicsExtractor g, int x, int y, int w, int h, double t, int count) {
        for (int i = 0; i < count; i++) {
            // Lifetime is 9.0 to 14.9 s and the radius is 10..27 px. The travel of h+10 takes the
            // centre up to 14 px above the panel top.
            double life = 9.0 + (hash(i * 31L) % 60) / 10.0;
            double ph = ((t + (hash(i * 71L) % 1000) / 80.0) % life) / life;
            int r = 10 + hash(i * 17L) % 18;
            int px = x + 12 + hash(i * 41L) % Math.max(1, w - 24);
            int py = y + h - 4 - (int) (ph * (h + 10));
            float a = (float) Math.sin(ph * Math.PI) * 0.22f;
            hex(g, px, py, r, Ui.alpha(CYAN, a * 0.25f), Ui.alpha(CYAN, a), 1);
        }
    }

    /** Particules en orbite elliptique autour de (cx, cy) ; {@code front} choisit la moitié avant ou arrière. */
    static void orbit(GuiGraphicsExtractor g, int cx, int cy, int rx, int ry, double t, int dots, int color, boolean front) {
        for (int i = 0; i < dots; i++) {
            // Dots are evenly spaced by 2*pi/dots. dots=0 skips the loop, so the division is never
            // reached.
            double a = t * 1.1 + i * (2 * Math.PI / dots);
            // Callers draw the back half before the sprite and the front half after it. The ring
            // then appears to pass behind and in front of the ornament.
            boolean isFront = Math.sin(a) > 0;
            if (isFront != front) {
                continue;
            }
            int px = cx + (int) Math.round(Math.cos(a) * rx);
            int py = cy + (int) Math.round(Math.sin(a) * ry);
            float k = isFront ? 1f : 0.4f;
            g.fill(px - 1, py - 1, px + 2, py + 2, Ui.alpha(color, k));
            g.fill(px, py - 2, px + 1, py + 3, Ui.alpha(color, k * 0.5f));
        }
    }

    // === boutons SAO-chamfer ===

    /** Interpole deux couleurs 32 bits selon k, borné à [0..1]. */
    private static int mixc(int a, int b, float k) {
        // k is clamped here so callers can pass raw expressions such as 0.55 + 0.45*hover, which
        // may leave [0,1].
        return Ui.blend(a, b, Math.max(0f, Math.min(1f, k)));
    }

    /**
     * Panneau chanfreiné en dégradé vertical (coins coupés — signature SAO).
     * {@code top}/{@code bottom} sont des couleurs ARGB.
     */
    static void cham(GuiGraphicsExtractor g, int x, int y, int w, int h, int c, int top, int bottom) {
        // c is clamped to [0, min(w,h)/2], so the top and bottom cuts never overlap. A negative c
        // behaves as square corners.
        c = Math.max(0, Math.min(c, Math.min(w, h) / 2));
        for (int j = 0; j < h; j++) {
            // Example with h=12, c=4: rows 0..3 are inset 4,3,2,1, rows 4..7 are inset 0, and rows
            // 8..11 are inset 1,2,3,4.
            int in = j < c ? (c - j) : (h - 1 - j < c ? (c - (h - 1 - j)) : 0);
            // max(1, h-1) avoids dividing by zero when h is 1; that single row takes the top
            // colour.
            g.fill(x + in, y + j, x + w - in, y + j + 1, mixc(top, bottom, (float) j / Math.max(1, h - 1)));
        }
    }

    /** Armé juste avant le rendu d'un onglet : le prochain {@link #button} le traite comme onglet. */
    static boolean nextTab = false;

    static double now() {
        return System.currentTimeMillis() / 1000d;
    }

    /**
     * Bouton SAO chanfreiné : onglet actif (or), sélectionné (barre hexagonale
     * à bord or) ou neutre (cyan).
     */
    static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, float hover, boolean selected, boolean anim) {
        sync();
        boolean tab = nextTab;
        // The flag is consumed by every call, whichever branch runs. It must be set right before
        // each tab's button call, never once for a group, and only on the render thread since it
        // is static.
        nextTab = false; // mono-usage
        long now = System.currentTimeMillis();
        double t = now / 1000d;
        // The phase is shifted by x so that buttons placed side by side pulse out of step.
        float pul = anim ? (0.5f + 0.5f * (float) Math.sin(t * 3.1 + x * 0.05)) : 0.5f;

        if (selected && tab) {
            // === ONGLET ACTIF : halo d'or pulsant (chanfreins empilés) + balayage + losange ===
            for (int k = 3; k >= 1; k--) {
                // The halo is drawn from k=3 (outermost) down to 1. The alpha is divided by k, so
                // the outer rings are the faintest and the inner ones land on top.
                cham(g, x - k, y - k, w + 2 * k, h + 2 * k, 4 + k,
                    Ui.alpha(GOLD, (0.10f + 0.10f * pul) / k), Ui.alpha(GOLD, (0.06f + 0.08f * pul) / k));
            }
            cham(g, x, y, w, h, 4, 0xFF000000 | SEL_HI, 0xFF000000 | SEL_LO);
            cham(g, x + 1, y + 1, w - 2, h - 2, 3, 0xFF000000 | SEL_T, 0xFF000000 | SEL_B);
            g.fill(x + 4, y + 2, x + w - 4, y + 3, Ui.alpha(0xFFFFFFFF, 0.55f));
            g.fill(x + 4, y + h - 3, x + w - 4, y + h - 2, Ui.alpha(0xFF000000 | SEL_SH, 0.6f));
            if (anim) {
                sweep(g, x, y, w, h, t, 90, 9, 0.35f);
            }
            // losange doré à gauche qui respire
            int mx = x - 5;
            int my = y + h / 2;
            // The radius breathes between 2 and 3 px. The diamond is centred 5 px left of x, so it
            // is drawn outside the button.
            int r = 2 + Math.round(pul);
            for (int k = -r; k <= r; k++) {
                g.fill(mx - (r - Math.abs(k)), my + k, mx + (r - Math.abs(k)) + 1, my + k + 1, Ui.alpha(GOLD, 0.6f + 0.4f * pul));
            }
        } else if (selected) {
            // === SÉLECTIONNÉ : barre hexagonale à bord or, balayage et étincelle ===
            int edge = mixc(GOLD_LO, GOLD, 0.55f + 0.45f * Math.max(hover, pul));
            if (hover > 0.05f) {
                // halo doré plus marqué au survol
                hexbar(g, x - 1, y - 1, w + 2, h + 2, Ui.alpha(GOLD, 0.25f * hover), Ui.alpha(GOLD, 0.15f * hover), 0);
            }
            hexbar(g, x, y, w, h,
                mixc(0xE8000000 | ACT_T, 0xF0000000 | ACT_HT, hover),
                mixc(0xE8000000 | ACT_B, 0xF0000000 | FILL_T, hover), edge);
            g.fill(x + 7, y + 2, x + w - 7, y + 3, Ui.alpha(GOLD, 0.16f + 0.25f * hover));
            if (anim) {
                sweep(g, x + 4, y, w - 8, h, t + x * 0.013, 55f + 40f * hover, 6, 0.10f + 0.18f * hover);
            }
            if (anim) { // étincelle croisée sur le bord gauche puis droit
                // The spark cycles about every 1.11 s and is visible only for the first quarter:
                // the first eighth on the left edge, the second eighth on the right.
                double ph = ((t * 0.9 + x * 0.031) % 1.0);
                if (ph < 0.25) {
                    float a = (float) (1.0 - ph / 0.25);
                    int ex = ph < 0.125 ? (x + 1) : (x + w - 2), ey = y + h / 2;
                    g.fill(ex - 3, ey, ex + 4, ey + 1, Ui.alpha(0xFFFFFFFF, a));
                    g.fill(ex, ey - 3, ex + 1, ey + 4, Ui.alpha(0xFFFFFFFF, a));
                }
            }
        } else {
            // === NEUTRE : chanfrein cyan + filet de verre en haut, survol = réveil ===
            cham(g, x, y, w, h, 4,
                mixc(0xFF000000 | EDGE_T, CYAN, hover),
                mixc(0xFF000000 | EDGE_B, 0xFF000000 | EDGE_H, hover));
            cham(g, x + 1, y + 1, w - 2, h - 2, 3,
                mixc(0xE8000000 | FILL_T, 0xF0000000 | FILL_HT, hover),
                mixc(0xE8000000 | FILL_B, 0xF0000000 | FILL_HB, hover));
            g.fill(x + 3, y + 2, x + w - 3, y + 3, Ui.alpha(0xFFFFFFFF, 0.07f + 0.10f * hover));
            // barre cyan à gauche qui s'épaissit au survol
            int bar = Math.round(2f + 2f * hover);
            g.fill(x + 3, y + 3, x + 3 + bar, y + h - 3, Ui.alpha(CYAN, 0.5f + 0.4f * hover));
            if (hover > 0.05f) { // marqueur vif + balayage en diagonale
                int sx = x + 6 + (int) (hover * (w - 20));
                g.fill(sx, y + 2, sx + 2, y + h - 2, Ui.alpha(ICE, 0.25f * hover));
                if (anim) {
                    sweep(g, x, y, w, h, t, 120, 7, 0.12f * hover);
                }
            }
        }
        // The chevron needs at least 60x12; smaller tabs would have it overlap the label area.
        if (tab && w >= 60 && h >= 12) {
            // chevron animé à droite de l'onglet
            float slide = hover * 2f + (selected && anim ? (float) Math.sin(t * 5.0) : 0f);
            int cx = x + w - 10 + Math.round(slide);
            int cy = y + h / 2;
            int col = selected ? 0xFFFFFFFF : Ui.alpha(CYAN, 0.70f + 0.30f * hover);
            // chevron > : deux branches de 4 px vers la pointe
            for (int k = 0; k < 4; k++) {
                g.fill(cx + k, cy - 3 + k, cx + k + 1, cy - 2 + k, col);
            }
            for (int k = 0; k < 4; k++) {
                g.fill(cx + k, cy + 3 - k, cx + k + 1, cy + 4 - k, col);
            }
        }
    }

    /** Barre hexagonale (côtés en pointe) avec bord optionnel. */
    static void hexbar(GuiGraphicsExtractor g, int x, int y, int w, int h, int top, int bottom, int edge) {
        // The point depth is kept within 2..6 px whatever the height.
        int p = Math.max(2, Math.min(6, h / 2));
        // mid is the centre row. With h=12: mid=5.5, row 0 is inset round(5.5/5.5*6)=6, and row 5
        // is inset round(0.5/5.5*6)=1.
        float mid = (h - 1) / 2f;
        for (int j = 0; j < h; j++) {
            // max(0.5, mid) keeps h=1 (mid=0) from dividing by zero.
            int in = Math.round(Math.abs(j - mid) / Math.max(0.5f, mid) * p);
            g.fill(x + in, y + j, x + w - in, y + j + 1, mixc(top, bottom, (float) j / Math.max(1, h - 1)));
            if (edge != 0) {
                if (j == 0 || j == h - 1) {
                    g.fill(x + in, y + j, x + w - in, y + j + 1, edge);
                } else {
                    g.fill(x + in, y + j, x + in + 1, y + j + 1, edge);
                    g.fill(x + w - in - 1, y + j, x + w - in, y + j + 1, edge);
                }
            }
        }
    }

    /** Balayage doux en diagonale (reflet blanc) sur une zone rectangulaire. */
    static void sweep(GuiGraphicsExtractor g, int x, int y, int w, int h, double t, double speed, int width, float a) {
        // The band wraps over w+80, so it enters 40 px before x and leaves 40 px past the right
        // edge before starting again.
        int sx = x + (int) ((t * speed) % (w + 80)) - 40;
        for (int j = 1; j < h - 1; j++) {
            // Each row is shifted by (h-j)/2, so the band leans. It is clipped to [x+2, x+w-2] so
            // it never covers the chamfered edge.
            int a0 = Math.max(x + 2, sx + (h - j) / 2);
            int a1 = Math.min(x + w - 2, sx + (h - j) / 2 + width);
            if (a1 > a0) {
                g.fill(a0, y + j, a1, y + j + 1, Ui.alpha(0xFFFFFFFF, a));
            }
        }
    }

    // === primitives graphiques ===

    /** Disque plein centré en (cx, cy). */
    static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The -0.2 bias trims the row ends slightly so the rim is rounder. Each row spans
            // 2*half+1 px; r=4 gives 9 px at the centre row.
            int half = (int) Math.round(Math.sqrt(r * (double) r - dy * (double) dy) - 0.2);
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /** Étoile 4 branches + losange central (sparkle de particule). a = opacité 0..1. */
    static void star(GuiGraphicsExtractor g, int cx, int cy, int r, int color, float a) {
        // Nearly invisible stars are skipped to save four fill calls.
        if (a <= 0.02f) {
            return;
        }
        g.fill(cx - r, cy, cx + r + 1, cy + 1, Ui.alpha(color, a * 0.8f));
        g.fill(cx, cy - r, cx + 1, cy + r + 1, Ui.alpha(color, a * 0.8f));
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, Ui.alpha(color, a * 0.5f));
        g.fill(cx, cy, cx + 1, cy + 1, Ui.alpha(0xFFFFFFFF, a));
    }

    /** Interrupteur SAO : pastille or chanfreinée (ON) ou sombre (OFF), curseur glissant avec balayage. */
    static void pill(GuiGraphicsExtractor g, int x, int y, float v, boolean anim) {
        sync();
        // The switch has a fixed size of 26x12; callers lay out around these numbers.
        int w = 26, h = 12;
        double t = now();
        float pul = anim ? (0.5f + 0.5f * (float) Math.sin(t * 3.4 + x * 0.07)) : 0.5f;
        // v is the on-amount from 0 (OFF) to 1 (ON). All colour mixes, the halo and the knob
        // position follow it.
        if (v > 0.05f) { // halo doré qui grandit avec l'allumage
            cham(g, x - 1, y - 1, w + 2, h + 2, 5,
                Ui.alpha(GOLD, (0.25f + 0.20f * pul) * v), Ui.alpha(GOLD, (0.15f + 0.15f * pul) * v));
        }
        cham(g, x, y, w, h, 4,
            mixc(0xFF000000 | EDGE_T, 0xFF000000 | SEL_HI, v),
            mixc(0xFF000000 | EDGE_B, 0xFF000000 | SEL_LO, v));
        cham(g, x + 1, y + 1, w - 2, h - 2, 3,
            mixc(0xFF000000 | DARK2, 0xFF000000 | SEL_T, v),
            mixc(0xFF000000 | DARK, 0xFF000000 | SEL_B, v));
        if (anim && v > 0.5f) {
            sweep(g, x, y, w, h, t + x * 0.02, 30f, 4, 0.35f * v);
        }
        Font font = Minecraft.getInstance().font;
        g.pose().pushMatrix();
        // ON sur la partie or (gauche)
        if (v > 0.15f) {
            // Between v=0.15 and v=0.85 both labels are drawn, cross-fading during the slide.
            g.pose().pushMatrix();
            g.pose().translate(x + 3, y + 3.5f);
            g.pose().scale(0.72f, 0.72f);
            g.text(font, Lang.t("ON"), 0, 0, Ui.alpha(0xFF000000 | SEL_TXT, Math.max(0.2f, v)), false);
            g.pose().popMatrix();
        }
        // OFF sur la partie sombre (droite)
        if (v < 0.85f) {
            g.pose().pushMatrix();
            g.pose().translate(x + 12, y + 3.5f);
            g.pose().scale(0.72f, 0.72f);
            g.text(font, Lang.t("OFF"), 0, 0, Ui.alpha(0xFF000000 | OFF_TXT, Math.max(0.2f, 1f - v)), false);
            g.pose().popMatrix();
        }
        g.pose().popMatrix();
        // curseur : disque qui s'éclaircit et glisse de gauche (0) à droite (1)
        int kx = x + 6 + Math.round(v * (w - 12));
        int ky = y + h / 2;
        disc(g, kx, ky, 4, mixc(0xFF000000 | EDGE_T, 0xFFFFFFFF, v));
        disc(g, kx, ky, 3, mixc(0xFF000000 | OFF_TXT, 0xFFFFF4D6, v));
        g.fill(kx - 1, ky - 2, kx + 1, ky - 1, Ui.alpha(0xFFFFFFFF, 0.9f));
    }

    /** Curseur SAO : rainure chanfreinée + remplissage or + poignée ronde dorée. */
    static void slider(GuiGraphicsExtractor g, int x, int y, int w, float t, boolean hov, boolean anim) {
        sync();
        double s = now();
        // The value is clamped so the handle stays inside the groove. It runs from x+4 to x+w-4.
        t = Math.max(0f, Math.min(1f, t));
        int kx = x + 4 + Math.round((w - 8) * t);
        // rainure
        cham(g, x, y, w, 6, 2, 0xFF000000 | EDGE_T, 0xFF000000 | EDGE_B);
        g.fill(x + 1, y + 1, x + w - 1, y + 5, 0xFF000000 | DARK);
        // remplissage or (gradient vertical) jusqu'à la poignée
        for (int j = 1; j < 5; j++) {
            // Rows 1..4 map to k = 0, 1/3, 2/3 and 1, from light gold at the top to deep gold at
            // the bottom.
            g.fill(x + 1, y + j, kx, y + j + 1, mixc(0xFF000000 | SEL_HI, 0xFF000000 | SEL_B, (j - 1) / 3f));
        }
        if (anim && kx - x > 6) { // étincelle serpentant dans le remplissage
            int span = (kx - x) + 30;
            // The glint wraps over the filled length plus 30. It starts 15 px before x and runs 15
            // px past the handle, clipped to the fill.
            int px = x + (int) ((s * 70.0) % span) - 15;
            int a0 = Math.max(x + 1, px), a1 = Math.min(kx, px + 12);
            if (a1 > a0) {
                g.fill(a0, y + 1, a1, y + 5, Ui.alpha(WHITE, 0.45f));
            }
        }
        // poignée : disque doré à halo pulsant
        float pul = anim ? (0.5f + 0.5f * (float) Math.sin(s * 4.0 + x)) : 0.5f;
        Deco.halo(g, kx, y + 3, 9 + (hov ? 3 : 0), GOLD, 0.5f + 0.5f * pul + (hov ? 0.6f : 0f));
        disc(g, kx, y + 3, 5, 0xFF000000 | SEL_SH);
        disc(g, kx, y + 3, 4, GOLD);
        disc(g, kx - 1, y + 2, 2, 0xFF000000 | SEL_HI);
        g.fill(kx - 2, y, kx, y + 1, Ui.alpha(0xFFFFFFFF, 0.9f));
    }

    /** Carte métier SAO : artwork du métier, icône (sprite), niveau, case à cocher et barre d'XP. */
    static void jobCard(GuiGraphicsExtractor g, int x, int y, int w, int h, float hov, Job job,
        String level, String xp, float prog, boolean shown, int idx) {
        sync();
        boolean anim = Ui.animOn();
        double t = now();
        Font font = Minecraft.getInstance().font;
        int col = job.color();
        // Locale.ROOT keeps the texture key the same whatever the default locale; a Turkish
        // locale, for example, would otherwise change "i".
        String key = job.name().toLowerCase(java.util.Locale.ROOT);
        float pul = anim ? (0.5f + 0.5f * (float) Math.sin(t * 2.2 + idx * 0.8)) : 0.5f;
        if (hov > 0.05f) { // halo accentué à la couleur du métier
            for (int k = 3; k >= 1; k--) {
                cham(g, x - k, y - k, w + 2 * k, h + 2 * k, 5 + k,
                    Ui.alpha(col, (0.16f * hov) / k), Ui.alpha(col, (0.10f * hov) / k));
            }
        }
        // corps teinté de la couleur du métier
        cham(g, x, y, w, h, 5,
            mixc(0xFF000000 | EDGE_T, col, 0.25f + 0.5f * hov),
            mixc(0xFF000000 | EDGE_B, col, 0.15f + 0.3f * hov));
        cham(g, x + 1, y + 1, w - 2, h - 2, 4,
            mixc(0xE8000000 | CARD_T, 0xF0000000 | CARD_HT, hov), 0xE8000000 | CARD_B);
        // artwork du métier à droite, semi-opaque, qui dérive lentement
        int[] asz = Deco.sizeOf("sao_ui_art_" + key);
        if (asz != null) {
            int ah = h - 4;
            // The width fits the art's aspect ratio to height ah, but leaves at least 60 px for
            // icon and text.
            int aw = Math.min(w - 60, Math.round((float) (ah * asz[0]) / asz[1]));
            float kz = 0.84f - 0.06f * hov; // zoom : montre moins, plus net
            // The source region shrinks in step when aw was clamped, so the art is cropped rather
            // than squashed. Example: 400x200 source, h=44 (ah=40, natural width 80), w=120
            // (aw=60), hov=0: rw = 400*0.84*60/80 = 252, rh = 168.
            int rw = Math.round(asz[0] * kz * aw / ((float) (ah * asz[0]) / asz[1]));
            int rh = Math.round(asz[1] * kz);
            // This keeps the sampled width within the source texture.
            rw = Math.min(asz[0], rw); // borné à la largeur source
            // dérive lente de la zone source, phase décalée par métier
            float pan = anim ? (float) (0.5 + 0.5 * Math.sin(t * 0.22 + idx * 1.3)) : 0.5f;
            float u = (asz[0] - rw) * pan;
            float vv = (asz[1] - rh) * (anim ? (float) (0.5 + 0.4 * Math.sin(t * 0.17 + idx)) : 0.5f);
            net.minecraft.resources.Identifier id = Identifier.fromNamespaceAndPath("zenbeto",
                "textures/gui/deco/sao_ui_art_" + key + ".png");
            int tint = Ui.alpha(0xFFFFFFFF, 0.72f + 0.28f * hov); // opacité 0.72-1, renforcée au survol
            g.blit(RenderPipelines.GUI_TEXTURED, id, x + w - aw - 2, y + 2,
                u, vv, aw, ah, rw, rh, asz[0], asz[1], tint);
            if (anim) { // particules légères dérivant par-dessus l'artwork
                for (int i = 0; i < 5; i++) {
                    double life = 2.4 + (hash(idx * 31L + i) % 20) / 10.0;
                    double ph = ((t + (hash(idx * 7L + i * 13L) % 100) / 30.0) % life) / life;
                    // max(1, aw-12) keeps the modulo valid when the art is very narrow.
                    int px = x + w - aw + 6 + (hash(idx * 17L + i * 5L) % Math.max(1, aw - 12))
                        + (int) (Math.sin(t * 1.7 + i) * 3);
                    int py = y + h - 8 - (int) (ph * (h - 12));
                    float a = (float) Math.sin(ph * Math.PI) * (0.55f + 0.35f * hov);
                    g.fill(px, py, px + 1, py + 1, Ui.alpha(WHITE, a));
                    g.fill(px - 1, py, px + 2, py + 1, Ui.alpha(col, a * 0.6f));
                }
            }
        }
        if (anim && hov > 0.05f) { // scanner holographique
            sweep(g, x, y, w, h, t, 140, 12, 0.10f * hov);
        }
        // --- icône du métier à gauche, sur son halo ---
        int bs = Math.max(20, h - 12);
        // The icon box is at least 20 px even on short cards.
        int bcx = x + 6 + Math.round(bs * 0.55f), bcy = y + (h - 6) / 2 + 1; // centre de l'icône
        Deco.halo(g, bcx, bcy, Math.round(bs * 0.75f), col, 0.6f + 0.8f * pul + hov);
        float bob = anim ? ((float) Math.sin(t * 2.0 + idx) * (0.6f + hov)) : 0f;
        if (!Deco.sprFit(g, "sao_ui_job_" + key, bcx, bcy + bob, bs * 1.10f + hov * 2f)) {
            hex(g, bcx, bcy, bs / 2, 0xFF000000 | DARK, col, 1); // repli : hexagone
        }
        if (anim) { // étoile en orbite autour de l'icône
            double a = t * 2.4 + idx;
            int rr = Math.round(bs * 0.60f);
            int ox = bcx + (int) Math.round(Math.cos(a) * rr);
            int oy = bcy + (int) Math.round(Math.sin(a) * rr * 0.86);
            star(g, ox, oy, 2, col, 0.7f);
        }
        // --- titre + niveau + XP ---
        int tx = x + 10 + Math.round(bs * 1.10f);
        // Cards under 36 px tall show only label and checkbox, then return early: no level, XP
        // text or bar.
        boolean slim = h < 36;
        if (slim) { // vue liste compacte : libellé et case centrés verticalement
            g.text(font, Lang.t(job.label), tx, y + (h - 8) / 2, col, true);
            int cbx = x + w - 15, cby = y + (h - 9) / 2;
            g.fill(cbx - 1, cby - 1, cbx + 10, cby + 10, Ui.alpha(shown ? col : CYAN, shown ? 0.45f + 0.3f * pul : 0.6f));
            g.fill(cbx, cby, cbx + 9, cby + 9, shown ? mixc(col, 0xFFFFFFFF, 0.15f) : 0xFF000000 | DARK);
            g.fill(cbx + 1, cby + 1, cbx + 8, cby + 2, Ui.alpha(WHITE, 0.25f));
            if (shown) {
                int cc = 0xFF000000 | DARK;
                // coche mini (✓)
                g.fill(cbx + 2, cby + 4, cbx + 3, cby + 6, cc);
                g.fill(cbx + 3, cby + 5, cbx + 4, cby + 7, cc);
                for (int k = 0; k < 4; k++) {
                    g.fill(cbx + 4 + k, cby + 5 - k, cbx + 5 + k, cby + 6 - k, cc);
                }
                if (anim) {
                    Deco.halo(g, cbx + 4, cby + 4, 8, col, 0.3f + 0.4f * pul);
                }
            }
            return;
        }
        g.text(font, Lang.t(job.label), tx, y + 5, col, true);
        g.text(font, Lang.t(level), tx, y + 17, WHITE, true);
        int sx = tx + font.width(Lang.t(level)) + 5;
        for (int k = 0; k < 3; k++) { // 3 traits obliques qui clignotent (désynchronisés)
            float a = anim ? (0.35f + 0.65f * (float) Math.max(0, Math.sin(t * 5.0 - k * 0.9))) : 0.8f;
            int bx = sx + k * 4;
            for (int j = 0; j < 7; j++) {
                g.fill(bx + (6 - j) / 2, y + 18 + j, bx + (6 - j) / 2 + 1, y + 19 + j, Ui.alpha(col, a));
            }
        }
        if (xp != null && !xp.isEmpty()) {
            g.pose().pushMatrix();
            g.pose().translate(tx, y + 28);
            g.pose().scale(0.75f, 0.75f);
            g.text(font, Lang.t(xp), 0, 0, Ui.alpha(ICE, 0.85f), false);
            g.pose().popMatrix();
        }
        // case à cocher à droite
        int cbx = x + w - 13, cby = y + 4;
        g.fill(cbx - 1, cby - 1, cbx + 10, cby + 10, Ui.alpha(shown ? col : CYAN, shown ? 0.45f + 0.3f * pul : 0.6f));
        g.fill(cbx, cby, cbx + 9, cby + 9, shown ? mixc(col, 0xFFFFFFFF, 0.15f) : 0xFF000000 | DARK);
        g.fill(cbx + 1, cby + 1, cbx + 8, cby + 2, Ui.alpha(WHITE, 0.25f));
        if (shown) {
            int cc = 0xFF000000 | DARK; // coche sombre dessinée en marches d'escalier
            g.fill(cbx + 2, cby + 4, cbx + 3, cby + 6, cc);
            g.fill(cbx + 3, cby + 5, cbx + 4, cby + 7, cc);
            for (int k = 0; k < 4; k++) {
                g.fill(cbx + 4 + k, cby + 5 - k, cbx + 5 + k, cby + 6 - k, cc);
            }
        }
        // barre d'XP à la couleur du métier : se remplit d'abord, puis étincelle
        float grow = anim ? Ui.ease((Ui.sinceOpen() - idx * 60L) / 700f) : 1f;
        // Card idx starts its fill idx*60 units of Ui.sinceOpen() later, and its ease argument
        // reaches 1 after 700 more. The cards grow one after another.
        float p = Math.max(0f, Math.min(1f, prog)) * grow;
        int bx = x + 8, by = y + h - 7, bw = w - 16;
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 4, Ui.alpha(col, 0.35f));
        g.fill(bx, by, bx + bw, by + 3, 0xFF000000 | DARK);
        // fw is 0 for no progress; the whole fill, tip and glint are then skipped.
        int fw = Math.round(bw * p);
        if (fw > 0) {
            g.fill(bx, by, bx + fw, by + 1, mixc(col, 0xFFFFFFFF, 0.45f));
            g.fill(bx, by + 1, bx + fw, by + 3, col);
            g.fill(bx + fw - 2, by - 1, bx + fw, by + 4, Ui.alpha(WHITE, 0.6f + 0.4f * pul));
            if (anim) {
                // The glint wraps over fw+30 and is clipped to the filled part. The idx*40 offset
                // keeps the cards' glints out of step.
                int px = bx + (int) ((t * 80.0 + idx * 40) % (fw + 30)) - 15;
                int a0 = Math.max(bx, px), a1 = Math.min(bx + fw, px + 10);
                if (a1 > a0) {
                    g.fill(a0, by, a1, by + 3, Ui.alpha(WHITE, 0.5f));
                }
            }
        }
    }

    /** Étiquette de titre au-dessus du cadre : épées croisées, texte réduit ou tronqué s'il est trop long, chevrons. */
    static void tag(GuiGraphicsExtractor g, int x, int y, int w, String text, boolean anim, double t) {
        // The tag is drawn 13 px above y, so it needs y ≥ 16 to stay on screen.
        if (text == null || text.isBlank() || y < 16 || w < 220) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // Half the frame width minus 82 is the room for the tag. It must be at least 90, which in
        // practice needs w ≥ 344; w=400 gives maxW=118.
        int maxW = w / 2 - 82;
        if (maxW < 90) {
            return;
        }
        int th = 13;
        int tx = x + 6, ty = y - th;
        float ts = 1f;
        if (font.width(Lang.t(text)) + 46 > maxW) { // réduit, puis tronque si toujours trop long
            // 46 px are reserved for the crossed swords on the left and the slashes on the right.
            // The text is first scaled down, but never below 0.75.
            ts = Math.max(0.75f, (maxW - 46f) / font.width(Lang.t(text)));
            if (font.width(Lang.t(text)) * ts + 46f > maxW) {
                // If the text is still too wide at 0.75 scale, it is cut to fit (maxW-50)/ts
                // unscaled px and ends with an ellipsis.
                text = font.plainSubstrByWidth(Lang.t(text), Math.round((maxW - 50) / ts)).stripTrailing()
                    + "\u2026";
            }
        }
        int textW = Math.round(font.width(Lang.t(text)) * ts);
        int tw = textW + 46;
        // parallélogramme rouge en dégradé
        for (int j = 0; j < th; j++) {
            // sk goes from 6 on the top row to 0 on the bottom row, so the label leans to the
            // right.
            int sk = (th - 1 - j) / 2;
            g.fill(tx + sk, ty + j, tx + tw + sk, ty + j + 1, mixc(0xF0B81A26, 0xF0420509, (float) j / th));
        }
        g.fill(tx + 6, ty, tx + tw + 6, ty + 1, 0xFFFF5A5A);
        g.fill(tx, ty + th - 1, tx + tw, ty + th, 0xFF2A0306);
        if (anim) { // reflet incliné qui traverse l'étiquette
            // The sheen wraps over tw+60, entering 30 px before the label and leaving 30 px after
            // it.
            int sx = tx + (int) ((t * 60.0) % (tw + 60)) - 30;
            for (int j = 1; j < th - 1; j++) {
                int sk = (th - 1 - j) / 2;
                int a0 = Math.max(tx + sk + 1, sx + sk);
                int a1 = Math.min(tx + tw + sk - 1, sx + sk + 8);
                if (a1 > a0) {
                    g.fill(a0, ty + j, a1, ty + j + 1, Ui.alpha(WHITE, 0.16f));
                }
            }
        }
        float rot = anim ? (float) Math.sin(t * 2.0) * 0.12f : 0f;
        float pul = anim ? (0.5f + 0.5f * (float) Math.sin(t * 4.0)) : 0.5f;
        Deco.halo(g, tx + 12, ty + th / 2, 9, 0xFFFF3040, 0.6f + 0.8f * pul);
        int[] xs = Deco.sizeOf("sao_ui_xswords");
        if (xs != null) {
            Deco.spr(g, "sao_ui_xswords", tx + 12, ty + th / 2f, 24f / Math.max(xs[0], xs[1]), rot);
        }
        g.pose().pushMatrix();
        g.pose().translate(tx + 22, ty + 3 + (1f - ts) * 4f);
        g.pose().scale(ts, ts);
        g.text(font, Lang.t(text), 0, 0, WHITE, true);
        g.pose().popMatrix();
        // 3 traits obliques qui clignotent après le texte
        int rx = tx + 26 + textW;
        for (int k = 0; k < 3; k++) {
            float a = anim ? (0.3f + 0.7f * (float) Math.max(0, Math.sin(t * 6.0 - k * 1.1))) : 0.85f;
            int bx = rx + k * 5;
            for (int j = 0; j < 9; j++) {
                g.fill(bx + (8 - j) / 2, ty + 2 + j, bx + (8 - j) / 2 + 2, ty + 3 + j, Ui.alpha(0xFFFF3B3B, a));
            }
        }
    }

    /** Pied de page : signature dans une barre hexagonale, puis "— LINK START" tapé en boucle (monde SAO). */
    static void footer(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean anim, double t) {
        if (w < 220) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        String s = "Created By Astrelle";
        int fw = font.width(Lang.t(s)) + 30;
        int fx = x + (w - fw) / 2, fy = y + h - 7;
        float pul = anim ? (0.5f + 0.5f * (float) Math.sin(t * 2.6)) : 0.6f;
        for (int i = 0; i < 50; i++) { // filets cyan qui s'estompent de part et d'autre
            float a = (1f - i / 50f) * (0.35f + 0.4f * pul);
            g.fill(fx - 1 - i, fy + 6, fx - i, fy + 7, Ui.alpha(CYAN, a));
            g.fill(fx + fw + i, fy + 6, fx + fw + i + 1, fy + 7, Ui.alpha(CYAN, a));
        }
        hexbar(g, fx, fy, fw, 13, 0xF0000000 | FILL_T, 0xF0000000 | CARD_B, Ui.alpha(CYAN, 0.65f + 0.35f * pul));
        if (anim) {
            sweep(g, fx + 3, fy, fw - 6, 13, t, 45, 6, 0.14f);
        }
        g.text(font, Lang.t(s), fx + 15, fy + 3, ICE, false);
        // The LINK START line is drawn only if at least 12 GUI-scaled px remain below the panel.
        int below = mc.getWindow().getGuiScaledHeight() - (y + h);
        if (below >= 12 && Ui.isSaoWorld()) {
            String ls = "\u2014 LINK START";
            int n = ls.length();
            int shown = n;
            // The line types out over 1.4 s and then stays whole until the 7 s cycle restarts.
            // Without animation it is always whole.
            if (anim) { // se tape en 1.4 s, toutes les 7 s
                double cyc = t % 7.0;
                shown = cyc < 1.4 ? (int) (cyc / 1.4 * n) : n;
            }
            // helmetShown is written by ornaments, which drawFront calls before footer. That order
            // keeps the value current for this frame.
            int lx = helmetShown ? x + Math.round(w * 0.205f) : x + 28;
            int ly = y + h + 3;
            float a = anim ? (0.75f + 0.25f * (float) Math.sin(t * 7.0)) : 0.9f;
            // The clamp keeps substring in range whatever shown holds.
            String typed = ls.substring(0, Math.max(0, Math.min(n, shown)));
            g.text(font, Lang.t(typed), lx, ly, Ui.alpha(CYAN, a), true);
            int cx = lx + font.width(Lang.t(typed)) + 1;
            // The cursor blinks on a 400 ms half-period from the wall clock.
            if (!anim || (System.currentTimeMillis() / 400) % 2 == 0) { // curseur clignotant
                g.fill(cx, ly, cx + 4, ly + 8, Ui.alpha(ICE, 0.8f));
            }
            int uw = font.width(Lang.t(ls)) + 10;
            g.fill(lx - 4, ly + 10, lx - 4 + uw, ly + 11, Ui.alpha(CYAN, 0.35f));
            if (anim) {
                int px = lx - 4 + (int) ((t * 50.0) % uw);
                g.fill(px, ly + 9, px + 8, ly + 12, Ui.alpha(WHITE, 0.6f));
            }
        }
    }

    /** Deux traînées lumineuses qui font le tour du cadre. */
    static void runners(GuiGraphicsExtractor g, int x, int y, int w, int h, double t) {
        // per is the perimeter. The caller draws runners only when w ≥ 120, so per is never 0 for
        // the int modulo below.
        int per = 2 * (w + h);
        for (int r = 0; r < 2; r++) {
            // The two runners are half a perimeter apart and move at 90 px/s.
            int head = (int) ((t * 90.0 + r * per / 2.0) % per);
            for (int k = 0; k < 40; k++) {
                // Java's % can return a negative value. Adding per and taking % again keeps the
                // trail index in 0..per-1 behind the head.
                int s = ((head - k) % per + per) % per; // position le long du périmètre
                int px, py;
                if (s < w) {
                    px = x + s;
                    py = y;
                } else if (s < w + h) {
                    px = x + w - 1;
                    py = y + (s - w);
                } else if (s < 2 * w + h) {
                    px = x + w - 1 - (s - w - h);
                    py = y + h - 1;
                } else {
                    px = x;
                    py = y + h - 1 - (s - 2 * w - h);
                }
                float a = 1f - k / 40f;
                // The head pixel (k=0) is drawn as a 3x3 block; the 39 trailing pixels are 1x1 and
                // fade linearly.
                g.fill(px - (k == 0 ? 1 : 0), py - (k == 0 ? 1 : 0), px + (k == 0 ? 2 : 1), py + (k == 0 ? 2 : 1),
                    Ui.alpha(k < 3 ? WHITE : ICE, a * 0.9f));
            }
        }
    }

    // === ornements SAO (rien si les textures sont absentes) ===

    /**
     * Dessine l'ornement {@code name} centré horizontalement en cx, largeur dw :
     * posé (bas en cy) ou suspendu (haut en cy si {@code hang}), rotation et
     * étirement vertical optionnels.
     */
    private static void orn(GuiGraphicsExtractor g, String name, float cx, float cy, float dw, float rot, boolean hang,
        float sy) {
        int[] sz = Deco.sizeOf(name);
        if (sz == null) {
            return;
        }
        // Width and height are at least 1 px, and the height follows the texture aspect ratio.
        int w = Math.max(1, Math.round(dw));
        int h = Math.max(1, Math.round(dw * sz[1] / sz[0]));
        Identifier id = Identifier.fromNamespaceAndPath("zenbeto", "textures/gui/deco/" + name + ".png");
        g.pose().pushMatrix();
        // (cx, cy) is the anchor point for both rotation and the vertical stretch sy. A standing
        // ornament scales from its base, a hanging one from its top.
        g.pose().translate(cx, cy);
        if (rot != 0f) {
            g.pose().rotate(rot);
        }
        if (sy != 1f) {
            g.pose().scale(1f, sy);
        }
        // With hang set, the top edge sits on cy; otherwise the bottom edge does.
        g.blit(RenderPipelines.GUI_TEXTURED, id, -w / 2, hang ? 0 : -h, 0f, 0f, w, h, sz[0], sz[1], sz[0], sz[1]);
        g.pose().popMatrix();
    }

    /** Vrai si le heaume a été dessiné (mis à jour par {@link #ornaments}) ; décale le LINK START du pied de page. */
    static boolean helmetShown = false;

    /** Place et anime les ornements SAO (épées, fanion, Aincrad, dragon respirant, heaume). */
    static void ornaments(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean anim, double t) {
        // The flag is reset every call, so it is true only when the helmet was drawn in this call.
        helmetShown = false;
        // The dragon texture's presence is what decides whether any ornament is drawn. The frame
        // must also be at least 380 px wide.
        if (w < 380 || Deco.sizeOf("sao_ui_orn_dragon") == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        int sh = mc.getWindow().getGuiScaledHeight();
        // All ornament offsets and sizes are in pixels at a 1310 px wide frame. At w=655, k=0.5
        // halves them.
        float k = w / 1310f; // échelle des ornements selon la largeur du cadre
        float pul = anim ? (0.5f + 0.5f * (float) Math.sin(t * 2.0)) : 0.5f;
        // The top ornaments need 48 px above the frame.
        if (y >= 48) { // ornements posés sur le haut du cadre
            // épées croisées dans leur anneau
            float scx = x + 0.22f * w;
            float scy = y - 116f * k;
            // Each back orbit half is drawn before its sprite and the front half after it, so the
            // ring wraps around the ornament.
            if (anim) {
                orbit(g, Math.round(scx), Math.round(scy + 6f * k), Math.round(70f * k), Math.round(16f * k),
                    t * 0.9, 16, ICE, false);
            }
            Deco.halo(g, Math.round(scx), Math.round(scy), Math.round(55f * k), CYAN, 0.4f + 0.4f * pul);
            float rot = anim ? (float) Math.sin(t * 0.9) * 0.05f : 0f;
            orn(g, "sao_ui_orn_swords", scx, scy + 66f * k, 139f * k, rot, false, 1f);
            if (anim) {
                orbit(g, Math.round(scx), Math.round(scy + 6f * k), Math.round(70f * k), Math.round(16f * k),
                    t * 0.9, 16, ICE, true);
                double ph = t * 0.5 % 1.0;
                if (ph < 0.3) { // deux éclats qui glissent en diagonale
                    float a = (float) Math.sin(ph / 0.3 * Math.PI);
                    float u = (float) (ph / 0.3);
                    star(g, Math.round(scx + (u - 0.5f) * 90f * k), Math.round(scy + (0.45f - u) * 90f * k), 3,
                        WHITE, a);
                    star(g, Math.round(scx + (0.5f - u) * 90f * k), Math.round(scy + (0.45f - u) * 90f * k), 3,
                        ICE, a);
                }
            }
            // fanion suspendu qui se balance
            float px = x + 0.677f * w;
            float py = y - 186f * k;
            float sway = anim ? (float) (Math.sin(t * 1.4) * 0.08 + Math.sin(t * 3.1) * 0.02) : 0f;
            Deco.halo(g, Math.round(px), Math.round(py + 60f * k), Math.round(36f * k), 0xFFFF3040,
                0.25f + 0.3f * pul);
            orn(g, "sao_ui_orn_pennant", px, py, 80f * k, sway, true, 1f);
            // Aincrad flottant entre deux anneaux
            float ax = x + 0.807f * w;
            float ay = y - 100f * k + (anim ? (float) Math.sin(t * 0.8) * 3f : 0f);
            if (anim) {
                orbit(g, Math.round(ax), Math.round(ay + 4f * k), Math.round(92f * k), Math.round(14f * k),
                    -t * 0.6, 20, ICE, false);
                orbit(g, Math.round(ax), Math.round(ay + 18f * k), Math.round(68f * k), Math.round(9f * k),
                    t * 0.9, 14, CYAN, false);
            }
            Deco.halo(g, Math.round(ax), Math.round(ay), Math.round(70f * k), CYAN, 0.5f + 0.5f * pul);
            orn(g, "sao_ui_orn_aincrad", ax, ay + 86f * k, 163f * k, 0f, false, 1f);
            if (anim) {
                orbit(g, Math.round(ax), Math.round(ay + 4f * k), Math.round(92f * k), Math.round(14f * k),
                    -t * 0.6, 20, ICE, true);
                orbit(g, Math.round(ax), Math.round(ay + 18f * k), Math.round(68f * k), Math.round(9f * k),
                    t * 0.9, 14, CYAN, true);
                // éclats qui montent depuis la pointe
                int tipY = Math.round(ay - 86f * k);
                for (int i = 0; i < 3; i++) {
                    double ph = (t * 0.7 + i / 3.0) % 1.0;
                    star(g, Math.round(ax), tipY - (int) (ph * 14.0), 2, WHITE, (float) (1.0 - ph) * 0.8f);
                }
                // filet lumineux sous la base
                int by = Math.round(ay + 86f * k);
                for (int j = 0; j < 18; j++) {
                    g.fill(Math.round(ax), by + j, Math.round(ax) + 1, by + j + 1,
                        Ui.alpha(ICE, (1f - j / 18f) * (0.3f + 0.5f * pul)));
                }
            }
            // dragon qui respire
            float dx = x + 0.958f * w - 10f * k;
            float dyb = y + 2;
            float breathe = anim ? 1f + 0.025f * (float) Math.sin(t * 1.6) : 1f;
            Deco.halo(g, Math.round(dx), Math.round(dyb - 50f * k), Math.round(60f * k), ICE, 0.3f + 0.3f * pul);
            orn(g, "sao_ui_orn_dragon", dx, dyb, 145f * k, 0f, false, breathe);
            if (anim) {
                float hx = dx - 72f * k * 0.86f;
                float hy = dyb - 126f * k * breathe * 0.66f;
                // The eye is hidden for 0.12 s every 4.3 s.
                boolean blink = t % 4.3 < 0.12;
                if (!blink) { // œil
                    star(g, Math.round(hx + 10f * k), Math.round(hy), 1, 0xFFFF6040, 0.6f + 0.4f * pul);
                }
                // The breath lasts 1.6 s out of every 6 s. Particle i lags 0.05 in phase behind
                // i-1, and only phases within [0,1] are drawn.
                double cyc = t % 6.0;
                if (cyc < 1.6) { // souffle de particules
                    for (int i = 0; i < 14; i++) {
                        double ph = cyc / 1.6 * 1.4 - i * 0.05;
                        if (ph >= 0.0 && ph <= 1.0) {
                            int fx = Math.round(hx - 4f - (float) ph * 46f * (0.7f + hash(i * 7L) % 30 / 100f));
                            int fy = Math.round(hy + 4f + (float) Math.sin(ph * 3.0 + i) * 5f + (float) ph * 6f);
                            float a = (float) (1.0 - ph);
                            g.fill(fx, fy, fx + 2, fy + 2, Ui.alpha(i % 3 == 0 ? WHITE : ICE, a));
                            if (i % 4 == 0) {
                                star(g, fx, fy, 2, WHITE, a * 0.8f);
                            }
                        }
                    }
                }
            }
        }
        // The helmet needs at least 12 px between the frame bottom and the screen bottom.
        if (sh - (y + h) >= 12) { // heaume sous le cadre s'il reste de la place
            float hx = x + 0.156f * w;
            float hb = y + h + 26f * k;
            // The base is clamped to the screen bottom so the helmet is never placed below the
            // window.
            if (hb > sh) {
                hb = sh;
            }
            if (anim) {
                orbit(g, Math.round(hx), Math.round(hb - 4f * k), Math.round(52f * k), Math.round(7f * k),
                    t * 1.2, 14, CYAN, false);
            }
            orn(g, "sao_ui_orn_helmet", hx, hb, 103f * k, 0f, false, 1f);
            float vis = anim ? 0.4f + 0.6f * (float) Math.max(0, Math.sin(t * 2.4)) : 0.7f;
            Deco.halo(g, Math.round(hx + 26f * k), Math.round(hb - 60f * k), Math.round(14f * k), CYAN,
                vis * 1.5f);
            if (anim) {
                orbit(g, Math.round(hx), Math.round(hb - 4f * k), Math.round(52f * k), Math.round(7f * k),
                    t * 1.2, 14, CYAN, true);
            }
            helmetShown = true;
        }
    }

    /** Titre de l'annonceur pour l'écran ouvert, ou null. */
    static String screenTag() {
        // The result is null when no screen is open; tag() then draws nothing.
        net.minecraft.client.gui.screens.Screen sc = Minecraft.getInstance().gui.screen();
        if (sc == null) {
            return null;
        }
        if (sc instanceof ZenbetoConfigScreen c) {
            return c.tagTitle();
        }
        if (sc instanceof WikiScreen) {
            return "WIKI DES CRAFTS";
        }
        if (sc instanceof JobDetailScreen) {
            return "ÉDITION DU MÉTIER";
        }
        if (sc instanceof MapPointScreen) {
            return "PERSONNALISER LE REPÈRE";
        }
        if (sc instanceof WaypointScreen) {
            return "ZONES DE FARM";
        }
        if (sc instanceof CraftCalcScreen) {
            return "CALCULATEUR DE CRAFT";
        }
        String s = sc.getTitle().getString();
        // A blank title gives null. Uppercasing uses Locale.FRENCH to match the French labels
        // above.
        return s.isBlank() ? null : s.toUpperCase(java.util.Locale.FRENCH);
    }

    /** Carte de panneau pour les écrans en liste : chanfrein SAO + barre d'accent. */
    static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover, int color) {
        sync();
        cham(g, x, y, w, h, 5, hover ? mixc(CYAN, WHITE, 0.20f) : 0xFF000000 | EDGE_T,
            hover ? 0xFF000000 | EDGE_H : 0xFF000000 | EDGE_B);
        cham(g, x + 1, y + 1, w - 2, h - 2, 4, hover ? 0xFF000000 | FILL_HT : 0xFF000000 | FILL_T,
            hover ? 0xFF000000 | FILL_HB : 0xFF000000 | FILL_B);
        g.fill(x + 4, y + 2, x + w - 4, y + 3, Ui.alpha(WHITE, hover ? 0.18f : 0.08f));
        g.fill(x + 3, y + 5, x + 6, y + h - 5, color); // pastille d'accent
        g.fill(x + 6, y + 5, x + 7, y + h - 5, Ui.alpha(color, 0.35f));
        if (hover && Ui.animOn()) { // éclair holo qui balaie la carte
            // The flash moves at 125 px/s (ms / 8) and wraps over w+30.
            int sx = x + 10 + (int) ((System.currentTimeMillis() / 8) % (w + 30)) - 20;
            for (int j = 2; j < h - 2; j++) {
                int a0 = Math.max(x + 8, sx + (h - j) / 3);
                int a1 = Math.min(x + w - 4, sx + (h - j) / 3 + 10);
                if (a1 > a0) {
                    g.fill(a0, y + j, a1, y + j + 1, Ui.alpha(WHITE, 0.14f));
                }
            }
        }
    }

    /** Nom du sprite SAO pour un ItemStack, ou null si pas de correspondance. */
    static String iconFor(net.minecraft.world.item.ItemStack s) {
        if (s.is(net.minecraft.world.item.Items.IRON_AXE)) {
            return "sao_a18";
        }
        if (s.is(net.minecraft.world.item.Items.IRON_PICKAXE)) {
            return "sao_a12";
        }
        if (s.is(net.minecraft.world.item.Items.FISHING_ROD)) {
            return "sao_a19";
        }
        if (s.is(net.minecraft.world.item.Items.BREWING_STAND)) {
            return "sao_a10";
        }
        if (s.is(net.minecraft.world.item.Items.POPPY)) {
            return "sao_a11";
        }
        if (s.is(net.minecraft.world.item.Items.CRAFTING_TABLE)) {
            return "sao_a13";
        }
        if (s.is(net.minecraft.world.item.Items.ANVIL)) {
            return "sao_a03";
        }
        if (s.is(net.minecraft.world.item.Items.BREAD)) {
            return "sao_b22";
        }
        if (s.is(net.minecraft.world.item.Items.SPYGLASS)) {
            return "sao_b09";
        }
        if (s.is(net.minecraft.world.item.Items.PAINTING)) {
            return "sao_b04";
        }
        if (s.is(net.minecraft.world.item.Items.WHEAT_SEEDS)) {
            return "sao_b15";
        }
        if (s.is(net.minecraft.world.item.Items.BELL)) {
            return "sao_b22";
        }
        if (s.is(net.minecraft.world.item.Items.WRITABLE_BOOK)) {
            return "sao_b08";
        }
        if (s.is(net.minecraft.world.item.Items.GOLDEN_HELMET)) {
            return "sao_b23";
        }
        if (s.is(net.minecraft.world.item.Items.GLOW_INK_SAC)) {
            return "sao_b16";
        }
        if (s.is(net.minecraft.world.item.Items.COMMAND_BLOCK)) {
            return "sao_b06";
        }
        if (s.is(net.minecraft.world.item.Items.COMPARATOR)) {
            return "sao_b10";
        }
        if (s.is(net.minecraft.world.item.Items.ENDER_EYE)) {
            return "sao_b18";
        }
        return null;
    }

    /** Icône SAO pour un ItemStack (médaillon hex + sprite) ; {@code size} = diamètre en px.
     *  Repli si pas de sprite : rendu de l'item redimensionné.
     *  Centré sur (x + size/2, y + size/2). APPELER EN RENDER. */
    static void icon(GuiGraphicsExtractor g, net.minecraft.world.item.ItemStack stack, float x, float y, float size) {
        sync();
        // The medallion is centred on the box given by (x, y, size).
        int cx = Math.round(x + size / 2f), cy = Math.round(y + size / 2f);
        // The hex radius of 0.62*size is more than half of size, so the medallion overhangs the
        // box slightly. It is never under 6 px.
        int r = Math.max(6, Math.round(size * 0.62f));
        hex(g, cx, cy, r, 0xFF000000 | DARK, Ui.alpha(CYAN, 0.8f), 1); // médaillon hex
        String name = iconFor(stack);
        float box = size * 0.92f;
        // The item itself is drawn when there is no sprite mapping, or when Deco.sprFit reports it
        // could not draw the sprite.
        if (name == null || !Deco.sprFit(g, name, cx, cy, box)) {
            MapView.item(g, stack, cx - size * 0.40f, cy - size * 0.40f, size * 0.80f); // repli item
        }
    }

    /**
     * Bannière SAO au-dessus de la fenêtre : l'artwork {@code sao_ui_banner} s'il
     * existe, sinon un ruban dessiné (barre or, liserés or, entaille en V en bas)
     * portant le logo {@code sao_logo}. Rien si la place manque.
     * APPELER EN RENDER.
     */
    static void banner(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean anim, double t) {
        // When the artwork exists it always takes over, and the drawn ribbon is skipped.
        if (Deco.sizeOf("sao_ui_banner") != null) {
            bannerArt(g, x, y, w, anim, t);
            return;
        }
        // ruban dessiné si l'artwork manque
        int avail = y - 2;
        // The space above the frame must be at least 46 px. That gives bh ≥ 40, bw ≥ 58 and notch
        // ≥ 7, so half/notch and j/ch below never divide by zero.
        if (avail < 46 || w < 160) {
            return;
        }
        // The height is capped at 92 px and the width at 150 px, keeping a 1.45 width/height ratio
        // up to that cap.
        int bh = Math.min(avail - 6, 92);
        int bw = Math.min(150, Math.round(bh * 1.45f));
        int cx = x + w / 2, ry = y - bh;
        // légère oscillation de suspension
        float ang = anim ? (float) (Math.sin(t * 1.2) * 0.022 + Math.sin(t * 2.7) * 0.006) : 0f;
        // Translate, rotate, translate back: the ribbon swings around the top centre (cx, ry),
        // like a hanging banner.
        g.pose().pushMatrix();
        g.pose().translate(cx, ry);
        g.pose().rotate(ang);
        g.pose().translate(-cx, -ry);
        // --- barre de suspension or ---
        g.fill(cx - bw / 2 - 10, ry, cx + bw / 2 + 10, ry + 3, GOLD);
        g.fill(cx - bw / 2 - 10, ry + 2, cx + bw / 2 + 10, ry + 3, GOLD_LO);
        for (int sd = -1; sd <= 1; sd += 2) {
            int ex = cx + sd * (bw / 2 + 10);
            g.fill(ex - 2, ry - 3, ex + 2, ry + 6, GOLD); // embout
            g.fill(ex - 1, ry - 5, ex + 1, ry - 3, 0xFFFFFFFF);
        }
        // --- ruban : rectangle bordé d'or, entaille en V en bas ---
        int top = ry + 3, bot = y + 2, ch = bot - top;
        // The notch is at most 14 px and at most an eighth of the width.
        int notch = Math.min(14, bw / 8);
        for (int j = 0; j < ch; j++) {
            // cut is 0 above the last notch rows, then grows by 1 per row to form the V.
            int cut = j > ch - notch ? (j - (ch - notch)) : 0; // entaille centrale (V)
            int half = bw / 2;
            int l = cx - half, r = cx + half;
            int gold = GOLD;
            int body = mixc(0xFF1B5A94, 0xFF08224A, (float) j / ch); // bleu sombre
            if (cut > 0) { // le V : deux pans séparés au centre
                int tri = cut * (half / notch); // ouverture progressive
                tri = Math.min(half, tri);
                g.fill(l, top + j, cx - tri, top + j + 1, body);
                g.fill(cx + tri, top + j, r, top + j + 1, body);
                g.fill(l, top + j, l + 2, top + j + 1, gold); // liseré or des deux pans
                g.fill(r - 2, top + j, r, top + j + 1, gold);
                g.fill(cx - tri, top + j, cx - tri + 2, top + j + 1, gold);
                g.fill(cx + tri - 2, top + j, cx + tri, top + j + 1, gold);
            } else {
                g.fill(l, top + j, r, top + j + 1, body);
                g.fill(l, top + j, l + 2, top + j + 1, gold); // liseré or latéral
                g.fill(r - 2, top + j, r, top + j + 1, gold);
            }
        }
        // filigrane crête + balayage holo dans le ruban
        g.fill(cx - bw / 2 + 4, top + 3, cx + bw / 2 - 4, top + 4, Ui.alpha(CYAN, 0.7f));
        g.fill(cx - bw / 2 + 4, top + 3, cx - bw / 2 + 5, bot - notch, Ui.alpha(CYAN, 0.45f));
        g.fill(cx + bw / 2 - 5, top + 3, cx + bw / 2 - 4, bot - notch, Ui.alpha(CYAN, 0.45f));
        if (anim) {
            int sx = cx - bw / 2 + (int) ((t * 0.4 % 1.6) * bw) - bw / 4;
            for (int j = 4; j < ch - notch; j++) {
                int a0 = Math.max(cx - bw / 2 + 3, sx + (ch - j) / 2);
                int a1 = Math.min(cx + bw / 2 - 3, sx + (ch - j) / 2 + 10);
                if (a1 > a0) {
                    g.fill(a0, top + j, a1, top + j + 1, Ui.alpha(WHITE, 0.10f));
                }
            }
        }
        // --- le LOGO sur le ruban : contenu entièrement, ratio d'origine ---
        int[] lsz = Deco.sizeOf("sao_logo");
        if (lsz != null) {
            // k is the largest scale that fits the logo in (bw-18) x (ch-notch-8). Example: logo
            // 200x100, bw=130, ch=85, notch=14 gives k = min(0.56, 0.63) = 0.56, so the longest
            // side is 112.
            float k = Math.min((bw - 18f) / lsz[0], (ch - notch - 8f) / lsz[1]);
            Deco.sprFit(g, "sao_logo", cx, top + 4 + (ch - notch - 8) / 2f + 2f, Math.max(lsz[0], lsz[1]) * k);
        }
        g.pose().popMatrix();
    }

    /** Bannière artwork : légère oscillation, balayage de lumière, paillettes, halos animés
     *  et barre d'or de suspension. */
    private static void bannerArt(GuiGraphicsExtractor g, int x, int y, int w, boolean anim, double t) {
        int[] sz = Deco.sizeOf("sao_ui_banner");
        // The banner bottom sits 8 px below y, so it overlaps the frame's top edge.
        int bottom = y + 8;
        int avail = bottom - 6;
        if (avail < 50 || w < 200) {
            return;
        }
        // The height is capped at 104 px, and the width follows the texture aspect ratio.
        int bh = Math.min(avail - 6, 104);
        // sz is never null here: the only caller, banner, enters this method only after
        // Deco.sizeOf("sao_ui_banner") returned non-null.
        int bw = Math.round(bh * (float) sz[0] / sz[1]);
        int cx = x + w / 2, ry = bottom - bh - 3;
        int top = ry + 3;
        float ang = anim ? (float) (Math.sin(t * 1.1) * 0.018 + Math.sin(t * 2.6) * 0.005) : 0f;
        float pul = anim ? (0.5f + 0.5f * (float) Math.sin(t * 2.3)) : 0.6f;

        // The back orbit and the halo are drawn outside the pushed pose, so they do not swing with
        // the banner.
        if (anim) { // moitié arrière de l'anneau orbital
            orbit(g, cx, top + bh / 2, bw / 2 + 22, 11, t * 0.8, 22, ICE, false);
        }
        Deco.halo(g, cx, top + bh / 2, bw / 2 + 12, CYAN, 0.35f + 0.30f * pul);

        // The rotation pivot is the top centre (cx, ry), as in the drawn ribbon.
        g.pose().pushMatrix();
        g.pose().translate(cx, ry);
        g.pose().rotate(ang);
        g.pose().translate(-cx, -ry);
        Identifier id = Identifier.fromNamespaceAndPath("zenbeto", "textures/gui/deco/sao_ui_banner.png");
        g.blit(RenderPipelines.GUI_TEXTURED, id, cx - bw / 2, top, 0f, 0f, bw, bh, sz[0], sz[1], sz[0], sz[1]);
        if (anim) {
            // balayage de lumière qui traverse la bannière toutes les 4 s
            double cyc = (t % 4.0) / 1.2;
            // The sweep is visible for 1.2 s out of every 4 s.
            if (cyc < 1.0) {
                int sx = cx - bw / 2 - 30 + (int) (cyc * (bw + 60));
                for (int j = 3; j < bh - 3; j++) {
                    int a0 = Math.max(cx - bw / 2 + 3, sx + (bh - j) / 3);
                    int a1 = Math.min(cx + bw / 2 - 3, sx + (bh - j) / 3 + 14);
                    if (a1 > a0) {
                        g.fill(a0, top + j, a1, top + j + 1, Ui.alpha(WHITE, 0.14f));
                    }
                }
            }
            // paillettes scintillantes dans la bannière
            for (int i = 0; i < 6; i++) {
                double ph = (t * 0.6 + i * 0.37) % 1.0;
                if (ph > 0.3) {
                    continue;
                }
                float a = (float) Math.sin(ph / 0.3 * Math.PI);
                // The integer part of the same expression whose fraction is ph goes up by one each
                // time ph wraps. So a sparkle gets a new hashed position on every cycle and keeps
                // it for the whole cycle.
                long seed = (long) (t * 0.6 + i * 0.37) * 7 + i;
                int px = cx - bw / 3 + (hash(seed * 11L) % Math.max(1, bw * 2 / 3));
                int py = top + bh / 5 + (hash(seed * 23L) % Math.max(1, bh / 2));
                star(g, px, py, 3, i % 2 == 0 ? WHITE : ICE, a);
            }
            // halo central pulsant et halos symétriques
            int mcx = cx, mcy = top + Math.round(bh * 0.52f);
            Deco.halo(g, mcx, mcy, bw / 5, CYAN, 0.35f + 0.5f * pul);
            for (int k = 0; k < 6; k++) {
                double ph = (t * 0.9 - k * 0.12) % 1.0;
                float a = (float) Math.max(0, Math.sin(ph * Math.PI)) * 0.7f;
                int dx = Math.round(bw * (0.06f + k * 0.055f));
                int dy = Math.round(bh * (0.02f + k * k * 0.004f));
                Deco.halo(g, mcx - dx, mcy + dy, 5, ICE, a * 0.6f);
                Deco.halo(g, mcx + dx, mcy + dy, 5, ICE, a * 0.6f);
            }
            for (int i = 0; i < 5; i++) { // points qui montent au-dessus du centre
                double ph = (t * 0.55 + i / 5.0) % 1.0;
                // The seed uses the same floor trick: each rising dot keeps its x offset for one
                // cycle and jumps to a new one (range -3..+3) when its phase wraps.
                int ex = mcx - 3 + (hash(i * 41L + (long) (t * 0.55 + i / 5.0)) % 7);
                int ey = mcy - Math.round(bh * 0.18f) - (int) (ph * (bh * 0.25));
                g.fill(ex, ey, ex + 1, ey + 1, Ui.alpha(i % 2 == 0 ? WHITE : ICE, (float) (1.0 - ph) * 0.9f));
            }
        }
        g.pose().popMatrix();

        // === barre d'or de suspension avec embouts ===
        int rl = cx - bw / 2 - 14, rr = cx + bw / 2 + 14;
        g.fill(rl, ry, rr, ry + 3, GOLD);            // barre haute
        g.fill(rl, ry + 2, rr, ry + 3, GOLD_LO);     // ombre sous la barre
        g.fill(rl, ry, rr, ry + 1, 0xFF000000 | SEL_HI); // liseré clair du haut
        if (anim) { // reflet qui glisse sur la barre d'or
            int gx = rl + (int) ((t * 70.0) % (rr - rl + 20)) - 10;
            g.fill(Math.max(rl, gx), ry, Math.min(rr, gx + 10), ry + 2, Ui.alpha(WHITE, 0.8f));
        }
        for (int sd = -1; sd <= 1; sd += 2) { // embouts en losange aux extrémités
            int ex = sd < 0 ? rl : rr - 1;
            for (int k = 0; k < 5; k++) {
                g.fill(ex - k * sd, ry + 1 - (4 - k), ex - k * sd + 1, ry + 2 + (4 - k), GOLD);
            }
            g.fill(ex + sd * 2, ry, ex + sd * 2 + 1, ry + 3, 0xFF000000 | SEL_HI); // pointe claire
        }

        // point lumineux au centre de la barre
        Deco.halo(g, cx, ry + 1, 7, CYAN, 0.8f + 0.8f * pul);
        disc(g, cx, ry + 1, 2, mixc(CYAN, WHITE, pul));

        if (anim) {
            orbit(g, cx, top + bh / 2, bw / 2 + 22, 11, t * 0.8, 22, ICE, true);
        }
    }

    private static long lastDraw = 0L;
    private static long openAt = 0L;

    /** Animation d'ouverture "LINK START!" (SAO) ; s'auto-termine après ~1.2s. */
    private static void linkStart(GuiGraphicsExtractor g, int x, int y, int w, int h, long age) {
        // age is in ms since openAt; past 1.2 s nothing is drawn.
        if (age > 1200) {
            return;
        }
        float k = age / 1200f; // 0..1
        int cx = x + w / 2, cy = y + h / 2;
        // éclair d'activation (260 premières ms)
        if (age < 260) {
            // The white flash fades linearly to 0 over the first 260 ms.
            g.fill(x + 2, y + 2, x + w - 2, y + h - 2, Ui.alpha(0xFFFFFFFF, 0.55f * (1f - age / 260f)));
        }
        // lignes qui s'étirent depuis le centre
        float beam = Math.min(1f, age / 380f);
        float fade = 1f - Math.max(0f, (age - 500) / 700f);
        for (int i = -2; i <= 2; i++) {
            int half = Math.round((w / 2f - 6f) * beam);
            g.fill(cx - half, cy + i * 18, cx + half, cy + i * 18 + 1,
                Ui.alpha(ICE, 0.9f * fade * (1f - Math.abs(i) * 0.25f)));
        }
        // anneaux hexagonaux qui s'éloignent du centre
        for (int i = 0; i < 4; i++) {
            int rr = Math.round((k * 1.4f - i * 0.12f) * Math.max(w, h) * 0.5f);
            if (rr > 4) {
                hex(g, cx, cy, rr, 0, Ui.alpha(CYAN, 0.6f * fade), 2);
            }
        }
        // texte qui s'écrit lettre par lettre, blanc sur ombre sombre, grosses lettres
        if (age > 160 && age < 1150) {
            String txt = "LINK START !";
            Font font = Minecraft.getInstance().font;
            // One letter every 45 ms from 160 ms: the 12 characters are all shown by 700 ms, then
            // fade over the 350 ms before 1150.
            int shown = Math.min(txt.length(), (int) ((age - 160) / 45));
            float a = Math.min(1f, (1150 - age) / 350f);
            g.pose().pushMatrix();
            g.pose().translate(cx, cy - 10);
            g.pose().scale(2.4f, 2.4f);
            String part = txt.substring(0, shown);
            // The offset is based on the full text's width, so the letters stay put while typing
            // instead of re-centring.
            int tw = font.width(Lang.t(txt));
            g.text(font, Lang.t(part), -tw / 2 + 1, 1, Ui.alpha(0xFF0A3A6A, a), false);
            g.text(font, Lang.t(part), -tw / 2, 0, Ui.alpha(0xFFFFFFFF, a), false);
            g.pose().popMatrix();
        }
    }

    /** Coup d'épée diagonal espacé (≈8 s), volontairement rare. */
    private static void slash(GuiGraphicsExtractor g, int x, int y, int w, int h, double t) {
        // The slash is active for 7% of each 8 s period, about 0.56 s.
        double cyc = (t / 8.0) % 1.0;
        if (cyc > 0.07) {
            return; // ~0.5 s de slash, le reste du temps rien
        }
        float k = (float) (cyc / 0.07); // 0..1 dans l'éclair
        // The period index seeds the direction and start point, so both stay fixed for the whole
        // slash.
        long seed = (long) (t / 8.0);
        boolean flip = (hash(seed) % 2) == 0;
        // hash(...) % (w/6) requires w ≥ 6; otherwise the divisor is 0.
        int x0 = x + w / 8 + hash(seed * 3) % (w / 6), y0 = y + 16;
        int len = Math.min(w, h) - 30;
        int steps = Math.round(Math.min(1f, k * 2.2f) * len);
        for (int i = 0; i < steps; i++) {
            int px = flip ? (x0 + i) : (x + w - (x0 - x) - i);
            int py = y0 + i * 3 / 4;
            // trail is 1 up to 60 steps behind the current tip and falls linearly towards 0 at the
            // tip.
            float trail = 1f - Math.max(0f, (i - steps + 60) / 60f); // trait s'efface à la queue
            float a = Math.min(1f, (1f - k) * 1.3f) * (0.4f + 0.6f * i / len) * trail;
            g.fill(px - 1, py - 1, px + 2, py + 2, Ui.alpha(CYAN, a * 0.5f));
            g.fill(px, py, px + 1, py + 1, Ui.alpha(0xFFFFFFFF, a));
        }
        // impact : croix blanche au bout du trait
        if (k > 0.45f) {
            int ex = flip ? (x0 + len) : (x + w - (x0 - x) - len), ey = y0 + len * 3 / 4;
            float a = 1f - k;
            g.fill(ex - 9, ey, ex + 10, ey + 1, Ui.alpha(0xFFFFFFFF, a));
            g.fill(ex, ey - 9, ex + 1, ey + 10, Ui.alpha(0xFFFFFFFF, a));
            g.fill(ex - 2, ey - 2, ex + 3, ey + 3, Ui.alpha(ICE, a));
        }
    }

    /**
     * Fond du panneau : voile cyan très léger, hexagones et particules dérivants,
     * ligne de scan qui descend, cadre et traînées. APPELER EN RENDER.
     */
    static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean anim, double t) {
        sync();
        Deco.warm(g, x, y, w, h, anim, t);
        // repère d'ouverture si la fenêtre vient de s'afficher
        long now = System.currentTimeMillis();
        // A gap of more than 500 ms since the previous draw counts as a new opening and restarts
        // the LINK START timer used by drawFront.
        if (now - lastDraw > 500) {
            openAt = now;
        }
        // This is updated every frame, so a panel kept open never replays the opening.
        lastDraw = now;
        float pulse = anim ? (0.5f + 0.5f * (float) Math.sin(t * 1.9)) : 0.7f;
        // voile cyan + dégradé clair sur la moitié haute
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, Ui.alpha(CYAN, 0.035f));
        for (int j = 2; j < h / 2; j += 2) {
            g.fill(x + 2, y + j, x + w - 2, y + j + 2,
                Ui.alpha(ICE, 0.05f * (1f - j / (h / 2f))));
        }
        if (anim) {
            floatingHex(g, x, y, w, h, t, 9);
            // The scan line takes about 4.5 s (1/0.22) to travel from top to bottom.
            double sp = t * 0.22 % 1.0; // scan holographique lent depuis le haut
            int sy = y + 6 + (int) (sp * (h - 12));
            for (int k = 0; k < 14; k++) { // queue qui s'efface
                g.fill(x + 3, sy - k, x + w - 3, sy - k + 1, Ui.alpha(CYAN, 0.10f * (1f - k / 14f)));
            }
            g.fill(x + 3, sy, x + w - 3, sy + 1, Ui.alpha(ICE, 0.35f));
            int gx = x + 10 + (int) ((t * 0.35 % 1.0) * (w - 60)); // reflet qui glisse sur le bord haut
            g.fill(gx, y, gx + 46, y + 2, Ui.alpha(WHITE, 0.85f));
            motes(g, x, y, w, h, t, 26);
        }
        frame(g, x, y, w, h, pulse, false);
        // Runners need w ≥ 120, which also keeps their perimeter modulo non-zero.
        if (anim && w >= 120) {
            runners(g, x, y, w, h, t); // deux traînées parcourent le cadre
        }
        // (l'animation d'ouverture LINK START est jouée en premier plan, dans drawFront)
    }

    /**
     * Premier plan, rendu APRÈS le rendu vanilla : ornements dépassant sur les
     * bords, puis l'annonceur d'écran (titre) au-dessus de tout. APPELER EN RENDER.
     */
    static void drawFront(GuiGraphicsExtractor g, int x, int y, int w, int h,
        boolean anim, double t) {
        // pas d'ornements ni de bannière dans l'éditeur de HUD
        boolean editor = Minecraft.getInstance().gui.screen() instanceof HudEditScreen;
        // Ornaments run before tag and footer so that helmetShown is up to date when footer reads
        // it.
        if (!editor) {
            ornaments(g, x, y, w, h, anim, t);
            banner(g, x, y, w, h, anim, t); // bannière SAO au-dessus du cadre
        }
        // annonceur : titre de l'écran au-dessus du cadre
        tag(g, x, y, w, screenTag(), anim, t);
        footer(g, x, y, w, h, anim, t);      // pied de page sous le panneau
        // The slash and the opening animation are drawn last, on top of everything else. linkStart
        // depends on draw() having set openAt in the same frame.
        if (anim) {
            slash(g, x, y, w, h, t);
            linkStart(g, x, y, w, h, System.currentTimeMillis() - openAt);
        }
    }
}
