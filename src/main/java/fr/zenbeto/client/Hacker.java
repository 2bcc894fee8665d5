package fr.zenbeto.client;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Effets visuels du mode hacker : flash, décalages de lignes, micro-bruit,
 * pluie de code et cadre. Chaque effet est déterministe en fonction du
 * temps, pour s'animer sans rien stocker.
 */
public final class Hacker {

    /** Couleurs du mode hacker. */
    static final int GREEN = 0xFF3DFF7A;
    static final int DARK  = 0xFF0F5A2C;
    static final int CYAN  = 0xFF2DE8FF;
    static final int MAGENTA = 0xFFFF2DAA;
    static final int RED = 0xFFFF3050;

    private Hacker() {}

    /** Glyphes 3x5 pour la pluie de code du cadre (lisible à 1px/case). */
    private static final String[] GLYPHS = {
            "111101101101111", "010110010010111", "100010001010100",
            "101111101111101", "001001010100100", "000111000111000",
    };

    /**
     * Mixes the bits of v so nearby seeds give unrelated values. The final mask keeps the result
     * in [0, 2^31-1], so every `hash(...) % n` below stays in [0, n).
     */
    private static int hash(long v) {
        v ^= v >>> 33; v *= 0xFF51AFD7ED558CCDL;
        v ^= v >>> 33; v *= 0xC4CEB9FE1A85EC53L; v ^= v >>> 33;
        return (int) (v & 0x7FFFFFFF);
    }

    /** Effet toujours actif. */
    public static boolean testForce = false;

    /** L'habillage hacker ne s'applique que si demandé ET que les animations
     *  sont activées : couper les animations désactive tous les effets. */
    public static boolean active() {
        return Ui.isHacker() && Ui.animOn();
    }

    /** Intensité du flash (~1 cycle sur 3, brièvement). {@code 0} → rien. */
    static float burst(double t) { // flash barcode : 1 cycle sur 3
        if (testForce) return 1f;
        // Cycles last 0.4 s (2.5 per second). Only the cycles whose hash is divisible by 3 flash,
        // so about one in three does.
        long cycle = (long) (t * 2.5);
        if (hash(cycle * 7 + 3) % 3 != 0) return 0f; // 2 cycles sur 3 : rien
        double p = (t * 2.5) % 1.0;
        // Fades linearly from 1.0 to 0.4 over the first 75% of the cycle, then drops to 0. For
        // example, p = 0.375 gives 1 - 0.5 * 0.6 = 0.7. So a flash never returns less than 0.4.
        return p < 0.75 ? (float) (1.0 - (p / 0.75) * 0.6) : 0f; // 75% du cycle
    }

    static float micro(double t) { //micro-bruit : quelques instants par seconde
        // Slots last 1/7 s and about one in five fires. A firing slot holds a flat 0.22 for its
        // first half.
        long slot = (long) (t * 7.0);
        if (hash(slot * 5 + 1) % 5 != 0) return 0f;
        return ((t * 7.0) % 1.0) < 0.5 ? 0.22f : 0f;
    }

    /** Intensité globale du signal numérique. */
    public static float intensity(double t) {
        // Taking the max means the small noise never weakens a running flash.
        return Math.max(burst(t), micro(t));
    }

    /** Décalages horizontaux par ligne de pixels : petite ondulation dans une
     *  zone qui défile en continu + zones instables pendant un signal.
     *  Retourne des segments RLE [y0,y1,dx, y0,y1,dx, ...]. Sans état. */
    public static int[] bands(int h, double t, float in) {
        int[] off = new int[h];
        // A 22-row band of gentle ±2 px waves crosses the height once every 5 s. The clamps keep
        // it inside [0, h) at both ends.
        int sweep = (int) ((t * 0.2) % 1.0 * h); //zone qui défile en continu
        for (int y = Math.max(0, sweep); y < Math.min(h, sweep + 22); y++) {
            off[y] = (int) Math.round(2 * Math.sin(t * 30.0 + y * 0.4));
        }
        // Requires h > 0, because the regions below use `% h`.
        if (in > 0f) {
            long seed = (long) (t * 18.0) ; //nouvelles zones ~18x/s
            // From 3 regions at low intensity up to 12 at in = 1, each 2 to 33 rows tall. Shifts
            // reach up to ±38 px at in = 1. Later regions overwrite earlier ones where they
            // overlap.
            int regions = 3 + (int) (in * 9);
            for (int i = 0; i < regions; i++) {
                int ry = hash(seed * 7 + i) % h;
                int rh = 2 + hash(seed * 11 + i) % (6 + (int) (in * 26));
                int amp = (int) ((4 + in * 34) * ((hash(seed * 13 + i) % 200 - 100) / 100.0));
                for (int y = ry; y < Math.min(h, ry + rh); y++) off[y] = amp;
            }
        }
        // Emits one triple for each run of equal offsets [s, y), including runs with dx = 0. The
        // test y == h flushes the last run. Example: off = {0,0,3,3,3,0} gives [0,2,0, 2,5,3,
        // 5,6,0]. When h = 0 the result is empty.
        ArrayList<Integer> rle = new ArrayList<>();
        for (int y = 1, s = 0; y <= h; y++) {
            if (y == h || off[y] != off[s]) {
                rle.add(s); rle.add(y); rle.add(off[s]);
                s = y;
            }
        }
        int[] r = new int[rle.size()];
        for (int i = 0; i < r.length; i++) r[i] = rle.get(i);
        return r;
    }

    /** Habillage plein écran : lignes de balayage fines, biseaux rouge/cyan,
     *  et pendant un signal bandes, blocs et flashs. */
    public static void overlay(GuiGraphicsExtractor g, int w, int h, double t, float in) {
        //grain : lignes fines quasi permanentes
        for (int y = 0; y < h; y += 3) g.fill(0, y, w, y + 1, 0x16000000);
        //biseaux rouge / cyan
        g.fill(0, 0, 2, h, Ui.alpha(RED, 0.10f + 0.25f * in));
        // The edges rest at alpha 0.10 and reach 0.35 at full intensity.
        g.fill(w - 2, 0, w, h, Ui.alpha(CYAN, 0.10f + 0.25f * in));
        // With no signal, only the grain and the edges are drawn.
        if (in <= 0f) return;
        // The random layout changes 18 times per second. Each effect uses its own seed
        // multipliers, so each gets its own sequence.
        long seed = (long) (t * 18.0);
        //écrêt : bandes colorées irrégulières
        int clips = 2 + (int) (in * 6);
        for (int i = 0; i < clips; i++) {
            int y = hash(seed * 17 + i) % h;
            int ch = 1 + hash(seed * 19 + i) % (2 + (int) (in * 12));
            int col = (i % 3 == 0) ? CYAN : (i % 3 == 1) ? MAGENTA : GREEN;
            // Requires w >= 2, since it takes `% (w / 2)`. A band is at least w/3 wide and is
            // clipped at w.
            int x = hash(seed * 23 + i) % (w / 2);
            g.fill(x, y, Math.min(w, x + w / 3 + hash(seed * 29 + i) % (w / 2)), y + ch,
                    Ui.alpha(col, 0.12f + 0.28f * in));
            g.fill(0, y, w, y + 1, Ui.alpha(col, 0.10f * in));
        }
        //blocs perturbés
        int blocks = (int) (in * 14);
        for (int i = 0; i < blocks; i++) {
            int bx = hash(seed * 31 + i) % w;
            int by = hash(seed * 37 + i) % h;
            int bs = 2 + hash(seed * 41 + i) % 14;
            int col = (i % 4 == 0) ? 0xFFFFFFFF : (i % 4 == 1) ? GREEN : (i % 4 == 2) ? MAGENTA : CYAN;
            g.fill(bx, by, bx + bs * 2, by + bs / 2 + 1, Ui.alpha(col, 0.35f * in));
        }
        //clignement global (rare)
        if (hash(seed * 43) % 4 == 0) {
            g.fill(0, 0, w, h, Ui.alpha(0xFFFFFFFF, 0.07f * in));
        }
        //bandeau sombre qui saute
        if (hash(seed * 47) % 5 == 0) {
            int ty = hash(seed * 53) % h;
            // A dark band 3 to 12 rows tall, on about one seed in five.
            g.fill(0, ty, w, ty + 3 + hash(seed) % 10, Ui.alpha(0xFF000000, 0.45f * in));
        }
    }

    /** Légère variation de position par élément (décalage glitch pendant flash). */
    static int[] jitter(int k, double t) {
        float f = burst(t);
        // Elements only move during a flash. Within a flash, the offset is non-zero only while
        // burst > 0.5, which is the first 62.5% of the cycle.
        if (f <= 0f) return new int[]{0, 0};
        int h = hash((long) (t * 24.0) * 31 + k);
        // x is in [-3, 3] and y is in [-2, 2]. The key k gives each element its own shift, and the
        // shift changes 24 times per second.
        return new int[]{(h % 7 - 3) * (f > 0.5f ? 1 : 0), ((h >> 8) % 5 - 2) * (f > 0.5f ? 1 : 0)};
    }

    private static void glyph(GuiGraphicsExtractor g, int idx, int gx, int gy, int col) {
        // Each string holds 15 chars, row-major, 3 wide by 5 tall: bit (x, y) is at y*3 + x. idx
        // must be within 0..GLYPHS.length-1.
        String s = GLYPHS[idx];
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 3; x++)
                if (s.charAt(y * 3 + x) == '1') g.fill(gx + x, gy + y, gx + x + 1, gy + y + 1, col);
    }

    /** Glyphe pseudo-aléatoire, majoritairement 0/1 (look « code binaire »). */
    private static int pick(long seed) {
        int h = hash(seed);
        // In 82% of cases this returns index 0 or 1. Otherwise it returns 2..5, matching the 6
        // entries of GLYPHS.
        return (h % 100 < 82) ? h % 2 : 2 + h % 4;
    }

    /** Pluie de code vertical dans [x0;x1[ : colonnes de glyphes 3x5 qui
     *  tombent à vitesses variables, tête vive + traîne estompée. */
    private static void rain(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
                             int spacing, int trail, float alpha, double t, int salt) {
        int span = (y1 - y0);
        int idx = 0;
        // The bound x + 3 <= x1 keeps each 3-px glyph inside the zone.
        for (int x = x0; x + 3 <= x1; x += spacing, idx++) {
            // Each column gets a fixed speed of 22 to 51 px/s, set by its index and salt.
            double speed = 22 + hash(idx * 13 + salt) % 30; // px/s
            // The head loops over span + 60 px, shifted by -20. Glyphs therefore enter above y0
            // and leave past y1 before wrapping. The skip below hides any glyph that is not fully
            // inside.
            int offset = (int) ((t * speed + hash(idx * 7 + salt) % (span + 60)) % (span + 60)) - 20;
            for (int k = 0; k < trail; k++) {
                // A 7-px step is the 5-px glyph plus a 2-px gap.
                int gy = y0 + offset - k * 7;
                if (gy < y0 || gy + 5 > y1) continue;
                float a = alpha * (1f - (float) k / trail);
                int col = k == 0 ? 0xFFC8FFD8 : GREEN;
                // The digits of a column change 4 times per second.
                long seed = idx * 977L + (long) (t * 4.0) * 31 + k * 5 + salt;
                glyph(g, pick(seed), x, gy,
                        Ui.alpha(col, k == 0 ? Math.min(1f, alpha * 2.2f) : a));
            }
        }
    }

    /** Cadre hacker. Statique si {@code animated} est faux ; sinon pluies de
     *  code, scanner, défilement des glyphes et éclats de données. */
    static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean animated, double t) {
        float b = animated ? burst(t) : 0f;
        // Breathes between 0.5 and 1.0 with a period of about 2.9 s. It stays constant at 1 when
        // static.
        float pulse = animated ? 0.75f + 0.25f * (float) Math.sin(t * 2.2) : 1f;
        //pluie de code latérale (les 2 côtés) + fine pluie dans le cadre
        if (animated) {
            int inset = 8;
            // The salts 11, 29 and 47 give each rain different columns. The side rains are 46 px
            // wide, 8 px out from the frame, and reach 10 px past its top and bottom.
            rain(g, x + inset, y + 6, x + w - inset, y + h - 6, 17, 7, 0.16f, t, 11);
            rain(g, x - 54, y - 10, x - 8, y + h + 10, 13, 11, 0.55f, t, 29);
            rain(g, x + w + 8, y - 10, x + w + 54, y + h + 10, 13, 11, 0.55f, t, 47);
        }
        //cadre vert
        int line = Ui.alpha(GREEN, 0.70f * pulse);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, line);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, line);
        g.fill(x + 1, y + 1, x + 2, y + h - 1, line);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, line);
        g.fill(x - 1, y - 1, x + w + 1, y, Ui.alpha(GREEN, 0.22f * pulse));
        g.fill(x - 1, y + h, x + w + 1, y + h + 1, Ui.alpha(GREEN, 0.22f * pulse));
        g.fill(x - 1, y, x, y + h, Ui.alpha(GREEN, 0.22f * pulse));
        g.fill(x + w, y, x + w + 1, y + h, Ui.alpha(GREEN, 0.22f * pulse));
        //traces de données internes (deux lignes fines)
        g.fill(x + 5, y + 5, x + w - 5, y + 6, Ui.alpha(GREEN, 0.18f));
        g.fill(x + 5, y + h - 6, x + w - 5, y + h - 5, Ui.alpha(GREEN, 0.18f));
        //coins : équerres + point + rappel en vert sombre
        for (int[] cor : new int[][]{{x, y, 1, 1}, {x + w, y, -1, 1},
                {x, y + h, 1, -1}, {x + w, y + h, -1, -1}}) {
            // sx and sy are ±1 and point into the frame from each corner. Arms are 22 px long and
            // 3 px thick. The dark marks sit 24 to 27 px out, just past the arms.
            int cx = cor[0], cy = cor[1], sx = cor[2], sy = cor[3];
            g.fill(cx, cy, cx + sx * 22, cy + (sy > 0 ? 3 : -3), GREEN);
            g.fill(cx, cy, cx + (sx > 0 ? 3 : -3), cy + sy * 22, GREEN);
            g.fill(cx + sx * 6, cy + sy * 6, cx + sx * 9, cy + sy * 9, Ui.alpha(GREEN, 0.6f * pulse));
            // rappel sombre du même coin
            g.fill(cx + sx * 24, cy, cx + sx * 27, cy + sy * 3, DARK);
            g.fill(cx, cy + sy * 24, cx + sx * 3, cy + sy * 27, DARK);
        }
        //signature brisée sur les deux bords (hauts et bas, miroir)
        for (int side = 0; side < 2; side++) {
            // Drawn at top-left and at bottom-right. dir mirrors the shape: a 46-px line, a 5-px
            // step, then 24 px more, ending in a 3x3 dot.
            int sx = side == 0 ? x + 40 : x + w - 40;
            int sy = side == 0 ? y + 2 : y + h - 3;
            int dir = side == 0 ? 1 : -1;
            g.fill(Math.min(sx, sx + dir * 46), sy + dir * 3,
                    Math.max(sx, sx + dir * 46) + 1, sy + dir * 4, Ui.alpha(GREEN, 0.7f));
            g.fill(sx + dir * 46, sy + dir * 3, sx + dir * 47, sy + dir * 8, Ui.alpha(GREEN, 0.7f));
            g.fill(Math.min(sx + dir * 46, sx + dir * 70), sy + dir * 8,
                    Math.max(sx + dir * 46, sx + dir * 70) + 1, sy + dir * 9, Ui.alpha(GREEN, 0.7f));
            g.fill(sx + dir * 70 - 1, sy + dir * 7, sx + dir * 70 + 2, sy + dir * 10, GREEN);
        }

        if (animated) {
            //scanner qui descend en boucle (ligne vive + traîne fantôme)
            int scanY = y + (int) ((t * 0.22) % 1.0 * h);
            g.fill(x + 5, scanY, x + w - 5, scanY + 1, Ui.alpha(GREEN, 0.22f));
            for (int s = 1; s < 9; s++)
                g.fill(x + 5, scanY - s, x + w - 5, scanY - s + 1,
                        Ui.alpha(GREEN, 0.07f * (1f - s / 9f)));
        }
        //bandeau de glyphes (coin bas-droit) + curseur, clignotant si animé
        int tx = x + w - 124, ty = y + h - 15;
        g.fill(tx - 3, ty - 2, x + w - 8, ty + 8, Ui.alpha(0xFF000000, 0.45f));
        for (int i = 0; i < 14; i++) {
            // 14 glyphs spaced 8 px apart. The scroll wraps every 8 px (14 px/s), so the shift is
            // seamless. Every third glyph is brighter (0.9 vs 0.5), and the bright one rotates 3
            // times per second.
            int gidx = animated ? pick(i * 131L + (long) (t * 6.0) * 17L) : i % 2;
            glyph(g, gidx, tx + i * 8 - (animated ? (int) (t * 14 % 8) : 0) + 4, ty,
                    Ui.alpha(GREEN, 0.5f + 0.4f * ((i + (int) (t * 3)) % 3 == 0 ? 1 : 0)));
        }
        // The cursor blinks with a 1 s period and is always shown when static.
        if (!animated || (int) (t * 2) % 2 == 0) g.fill(x + w - 14, ty - 1, x + w - 10, ty + 7, GREEN);

        if (animated) {
            //éclats de données ponctuels
            for (int i = 0; i < 4; i++) {
                // The seed changes 6 times per second. Each of the 4 slots shows on about one seed
                // in four. This needs w > 16 and h > 16 for the modulos.
                long seed = (long) (t * 6.0) + i * 977;
                if (hash(seed) % 4 != 0) continue;
                int sx = x + 8 + hash(seed * 3) % (w - 16);
                int sy = y + 8 + hash(seed * 5) % (h - 16);
                g.fill(sx, sy, sx + 2 + hash(seed) % 3, sy + 2,
                        Ui.alpha(i % 2 == 0 ? GREEN : CYAN, 0.55f));
            }
            //signal d'attaque :
            if (b > 0f) {
                int seed = (int) (t * 24.0); // nouvelles barres ~24x/s
                int bars = 3 + hash(seed) % 4;
                for (int i = 0; i < bars; i++) {
                    int by = y + 6 + hash(seed * 7L + i) % (h - 20);
                    int bh = 2 + hash(seed * 11L + i) % 8;
                    int bx = x + hash(seed * 13L + i) % (w / 2);
                    int bw = w / 4 + hash(seed * 17L + i) % (w / 2);
                    int off = hash(seed * 19L + i) % 13 - 6;
                    int col = (i % 3 == 0) ? CYAN : (i % 3 == 1) ? MAGENTA : GREEN;
                    g.fill(bx + off, by, Math.min(x + w - 3, bx + bw + off), by + bh,
                            Ui.alpha(col, 0.20f * b + 0.05f));
                    g.fill(bx - off, by + 1, Math.min(x + w - 3, bx + bw / 2 - off), by + 2,
                            Ui.alpha(0xFFFFFFFF, 0.35f * b));
                }
                // biseaux latéraux chromatiques
                g.fill(x - 3, y - 1, x + w - 3, y, Ui.alpha(RED, 0.6f * b));
                g.fill(x + 3, y + h, x + w + 3, y + h + 1, Ui.alpha(CYAN, 0.6f * b));
                g.fill(x - 2, y + 4, x - 1, y + h - 4, Ui.alpha(RED, 0.5f * b));
                g.fill(x + w + 1, y + 4, x + w + 2, y + h - 4, Ui.alpha(CYAN, 0.5f * b));
                // carrés de bruit
                for (int i = 0; i < 6; i++) {
                    int sx = x + hash(seed * 23L + i) % (w - 10);
                    int sy = y + hash(seed * 29L + i) % (h - 10);
                    int sz = 3 + hash(seed * 31L + i) % 6;
                    g.fill(sx, sy, sx + sz, sy + sz,
                            Ui.alpha(i % 2 == 0 ? GREEN : MAGENTA, 0.3f * b));
                }
                // voile sombre sur l'intérieur du cadre
                g.fill(x + 5, y + 5, x + w - 5, y + h - 5, Ui.alpha(0xFF000000, 0.10f * b));
            }
        }
    }
}
