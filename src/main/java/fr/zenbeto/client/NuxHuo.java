package fr.zenbeto.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Decorative violet-and-red frame: a tinted body, a steel border with a neon inner line,
 *  a red inner frame and small gems on the corners and edge midpoints. When animated it
 *  also draws flames along the bottom edge, rising embers and an occasional shooting star. */
final class NuxHuo {
    static final int VIOLET = 0xFFB44CFF, VIOLET_HI = 0xFFE3B0FF, VIOLET_LO = 0xFF4A1A7A;
    static final int RED = 0xFFE0243C;
    static final int STEEL = 0xFF9A93AE, STEEL_LO = 0xFF3A3548;

    private NuxHuo() {}

    /**
     * Mixes the bits of v and masks off the sign bit, so callers can take `% n` and always get
     * 0..n-1 for the same input.
     */
    private static int hash(long v) {
        v ^= v >>> 33; v *= 0xff51afd7ed558ccdL; v ^= v >>> 33;
        return (int) (v & 0x7fffffff);
    }

    /**
     * Draws a diamond of radius r: row i is 2*(r-|i|)+1 pixels wide, so r = 5 gives 11 rows, the
     * widest 11 px. Glow 0..1 maps the blend to 0.25..0.75.
     */
    private static void gem(GuiGraphicsExtractor g, int cx, int cy, int r, float glow) {
        for (int i = -r; i <= r; i++) { // diamond, faceted body
            int half = r - Math.abs(i);
            g.fill(cx - half, cy + i, cx + half + 1, cy + i + 1, Ui.blend(VIOLET, VIOLET_HI, 0.25f + 0.5f * glow));
        }
        g.fill(cx, cy - r + 1, cx + 1, cy + r, 0xFFFFFFFF);          // facet seams
        g.fill(cx - r + 1, cy, cx + r, cy + 1, Ui.alpha(0xFFFFFFFF, 0.6f));
    }

    static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean anim, double t) {
        Deco.warm(g, x, y, w, h, anim, t);
        // Ranges 0.5..1.0 while animated and stays at 1 when static.
        float pulse = anim ? 0.75f + 0.25f * (float) Math.sin(t * 1.7) : 1f;

        // Body: faint violet tint, deepening toward the bottom half.
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, Ui.alpha(VIOLET, 0.05f * pulse));
        // Alpha is 0 at the middle row and grows toward the bottom: with h = 100 the last band (j
        // = 94) gets 0.07 * pulse * 0.88.
        for (int j = h / 2; j < h - 4; j += 2)
            g.fill(x + 3, y + j, x + w - 3, y + j + 2,
                    Ui.alpha(VIOLET, 0.07f * pulse * (j - h / 2f) / (h / 2f)));

        // Steel border, lit on the top-left, plus a pulsing neon inner line.
        g.fill(x, y, x + w, y + 2, STEEL);
        g.fill(x, y + h - 2, x + w, y + h, STEEL_LO);
        g.fill(x, y, x + 2, y + h, STEEL);
        g.fill(x + w - 2, y, x + w, y + h, STEEL_LO);
        int neon = Ui.alpha(VIOLET, 0.65f + 0.35f * pulse);
        g.fill(x + 2, y + 2, x + w - 2, y + 3, neon);
        g.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, neon);
        g.fill(x + 2, y + 2, x + 3, y + h - 2, neon);
        g.fill(x + w - 3, y + 2, x + w - 2, y + h - 2, neon);

        // Inner red frame.
        g.fill(x + 4, y + 4, x + w - 4, y + 5, Ui.alpha(RED, 0.75f));
        g.fill(x + 4, y + h - 5, x + w - 4, y + h - 4, Ui.alpha(RED, 0.75f));
        g.fill(x + 4, y + 4, x + 5, y + h - 4, Ui.alpha(RED, 0.75f));
        g.fill(x + w - 5, y + 4, x + w - 4, y + h - 4, Ui.alpha(RED, 0.75f));

        // Gems at the four corners + one at each edge midpoint.
        int[][] gems = {{x + 2, y + 2}, {x + w - 3, y + 2}, {x + 2, y + h - 3}, {x + w - 3, y + h - 3},
                {x + w / 2, y + 2}, {x + w / 2, y + h - 3}, {x + 2, y + h / 2}, {x + w - 3, y + h / 2}};
        for (int i = 0; i < gems.length; i++) {
            // Each gem is offset by 0.8 rad so they do not pulse in unison; k stays in 0..1.
            float k = anim ? 0.5f + 0.5f * (float) Math.sin(t * 2.4 + i * 0.8) : 0.6f;
            // The first four entries are the corners and get the larger radius.
            gem(g, gems[i][0], gems[i][1], i < 4 ? 5 : 4, k);
        }

        // Neon-violet flames licking up from the bottom edge.
        if (anim) {
            for (int i = 0; i < w - 12; i += 6) {
                double n = Math.sin(t * 3.1 + i * 0.35) * 0.5 + Math.sin(t * 5.3 + i * 0.9) * 0.5;
                // n is in -1..1, so the middle term is 1..7 after the cast, and the hash adds a
                // fixed 0..3 per column: flame heights are 7..16 px.
                int fh = 6 + (int) (7 * (0.6 + 0.4 * n)) + hash(i * 31L) % 4;
                g.fill(x + 6 + i, y + h - 5 - fh, x + 10 + i, y + h - 5, Ui.alpha(VIOLET, 0.16f));
                g.fill(x + 7 + i, y + h - 5 - fh / 2, x + 9 + i, y + h - 5, Ui.alpha(VIOLET_HI, 0.22f));
            }
            // Embers rising from the flames.
            for (int i = 0; i < 26; i++) {
                // The lifetime is 5.5..8.4 time units, fixed per ember.
                double life = 5.5 + (hash(i * 13L) % 30) / 10.0;
                // The per-ember offset of 0..9.99 staggers the embers; ph runs 0..1 from the
                // bottom to the top of the rise.
                double ph = ((t + (hash(i * 97L) % 1000) / 100.0) % life) / life;
                int px = x + 8 + hash(i * 53L) % Math.max(1, w - 16) + (int) (Math.sin(t * 1.4 + i) * 6);
                int py = y + h - 6 - (int) (ph * (h - 10));
                // Fades in and out: 0 at both ends of the rise, peaking at 0.9 halfway.
                float a = (float) Math.sin(ph * Math.PI) * 0.9f;
                // The red test comes first, so i = 12 is red, not VIOLET_HI.
                int col = (i % 4 == 0) ? RED : (i % 3 == 0) ? VIOLET_HI : VIOLET;
                g.fill(px, py, px + 2, py + 2, Ui.alpha(col, a));
                if (i % 5 == 0) g.fill(px - 1, py + 2, px + 3, py + 3, Ui.alpha(col, a * 0.35f));
            }
            // Occasional shooting star: three fading diagonal streaks from near the top.
            double cyc = (t * 0.28) % 1.0;
            // One cycle lasts 1/0.28 ≈ 3.57 time units; the star is shown for the first 12% of it.
            if (cyc < 0.12) {
                float a = (float) (1 - cyc / 0.12);
                // Hashing the cycle index keeps the same start point for the whole flight and
                // moves it each cycle, within ±70 px of the centre.
                int sx = x + w / 2 - 70 + (hash((long) (t * 0.28)) % 140), sy = y + 14;
                for (int k = 0; k < 3; k++)
                    for (int s = 0; s < 46; s++) {
                        // Each step goes one pixel down and half a pixel right.
                        int px = sx + k * 9 + s / 2, py = sy + s + k * 3;
                        // Stops a streak before it reaches the bottom border.
                        if (py >= y + h - 6) break;
                        g.fill(px, py, px + 2, py + 1, Ui.alpha(k == 1 ? RED : VIOLET_HI, a * (1 - s / 60f)));
                    }
            }

        }
    }
}
