package fr.zenbeto.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Seasonal themes drawn around a panel: frame, curtains, motifs, side walls, lights, particles
 * and sprite pieces. Sprite sizes are read from season_sprites.tsv.
 */
final class Seasons {

    private Seasons() {}

    /** What changes from one theme to the next: colors, side pattern, lights, trims, pieces. */
    record Spec(
            String id, int frame, int sides, String particle,
            int[] lights, int trimMain, int trimShade, boolean trim,
            int selFill, int selEdge, int glow, String[] pieces) {}

    /** The themes; {@code sides} selects the pattern used by sideColor. */
    static final Spec[] SPECS = {
            new Spec("spring",   0xFF74503C, 0, "petal",
                    new int[]{0xFFFFB6D0, 0xFFFFFFFF, 0xFFB8F0A0}, 0xFF7BC46A, 0xFF4E9A48, true,
                    0xFFB03A68, 0xFFFFC0D8, 0,
                    new String[]{"top", "tl", "tr", "bl", "br"}),
            new Spec("summer",   0xFF7A5230, 1, "glint",
                    new int[]{0xFFFFF2B0, 0xFF7DD3FC, 0xFFFFFFFF}, 0xFFF1DCA4, 0xFFC9A468, true,
                    0xFF1E6FB0, 0xFFF4D58A, 0,
                    new String[]{"top", "gull", "bl", "br"}),
            new Spec("autumn",   0xFF6A3E1C, 6, "leaf",
                    new int[]{0xFFFFC060, 0xFFFF8A3C, 0xFFFFE08A}, 0xFFE0762A, 0xFFB04A14, true,
                    0xFF9A3412, 0xFFFFC060, 0xFFFFA040,
                    new String[]{"top", "bl", "br"}),
            new Spec("winter",   0xFF3A4A60, 3, "snow",
                    new int[]{0xFFBDEBFF, 0xFFFFFFFF, 0xFF7DD3FC}, 0xFFF4F9FF, 0xFF9CC4E8, true,
                    0xFF1D5FA8, 0xFFBDEBFF, 0,
                    new String[]{"top", "tl", "tr", "bl", "br"}),
            new Spec("halloween", 0xFF2A1C38, 4, "ember",
                    new int[]{0xFFFF8A1E, 0xFFB86BFF, 0xFFFFD27A}, 0xFF3A2650, 0xFF22143A, false,
                    0xFF7A2A06, 0xFFFFB347, 0xFFFFA030,
                    new String[]{"top", "bl", "br"}),
            new Spec("easter",   0xFF7A5A3A, 0, "petal",
                    new int[]{0xFFFFB6D0, 0xFFBFE6FF, 0xFFFFF2A0, 0xFFD9C2FF}, 0xFF86CC6E, 0xFF58A04E, true,
                    0xFF9B3C7C, 0xFFFFD1EA, 0,
                    new String[]{"top", "tl", "tr", "bl", "br"}),
            new Spec("newyear",  0xFF8A6A1E, 5, "confetti",
                    new int[]{0xFFFFD24A, 0xFFFFFFFF, 0xFFB86BFF, 0xFF7DD3FC}, 0xFFE8B84A, 0xFFA07818, false,
                    0xFF5A2A8A, 0xFFFFE08A, 0xFFFFD24A,
                    new String[]{"top", "bl", "br"}),
            new Spec("valentine", 0xFF7A2A38, 2, "heart",
                    new int[]{0xFFFF5A7A, 0xFFFFC8D0, 0xFFFFE08A}, 0xFFF0DCC8, 0xFFC9A890, false,
                    0xFFA01C3C, 0xFFFFC8D0, 0xFFFFC070,
                    new String[]{"top", "tl", "tr", "bl", "br"}),
            new Spec("lantern",  0xFF6A1F1A, 5, "ember",
                    new int[]{0xFFFFC040, 0xFFFF5A4A, 0xFFFFE08A}, 0xFFE0B040, 0xFF9A7418, false,
                    0xFFA0201C, 0xFFFFD870, 0xFFFFB040,
                    new String[]{"top", "tl", "ll", "lr"}),
            // Hacker, chauves, nuxhuo and sao carry no sprite pieces.
            new Spec("hacker", 0xFF0F3A22, 4, "none",
                    new int[]{0xFF3DFF7A, 0xFF2DE8FF, 0xFFFF2DAA}, 0xFF1FA050, 0xFF0F5A2C, false,
                    0xFF0F5A2C, 0xFF3DFF7A, 0,
                    new String[]{}),
            new Spec("chauves", 0xFF8A6A1E, 5, "glint",
                    new int[]{0xFFFFE9A0, 0xFFFFFFFF, 0xFFFFD24A}, 0xFFE8B84A, 0xFFA07818, false,
                    0xFF8A1C2C, 0xFFFFD24A, 0xFFFFD24A, new String[]{}),
            new Spec("nuxhuo", 0xFF3A3548, 4, "ember",
                    new int[]{0xFFB44CFF, 0xFFE0243C, 0xFFE3B0FF}, 0xFF9A93AE, 0xFF3A3548, false,
                    0xFF4A1A7A, 0xFFB44CFF, 0xFFB44CFF, new String[]{}),
            new Spec("sao",    0xFF1B4A72, 4, "glint",
                    new int[]{0xFF4FC3F7, 0xFFFFFFFF, 0xFFBFEFFF}, 0xFF4FC3F7, 0xFF1B4A72, false,
                    0xFFB8791E, 0xFFFFC857, 0xFF4FC3F7, new String[]{}),
    };

    private static final Map<String, int[]> SIZES = new HashMap<>();
    private static boolean loaded = false;

    /** Sprite sizes from the tsv resource (name, w, h). */
    private static void load() {
        // Set before reading, so a missing resource or a bad file is tried only once. A parse
        // error mid-file ends the reading but keeps the entries read so far.
        loaded = true;
        try (InputStream in = Seasons.class.getResourceAsStream("/assets/zenbeto/season_sprites.tsv")) {
            if (in == null) return;
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                // Only lines with exactly three tab-separated fields count. A repeated name keeps
                // the last line's size.
                String[] p = line.split("\t");
                if (p.length == 3) SIZES.put(p[0],
                        new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[2])});
            }
        } catch (Exception ignored) {}
    }

    static int frame(int idx) { return SPECS[idx].frame(); }
    /**
     * Wraps any index into range, e.g. -1 gives the last theme and 13 the first. frame() does not
     * wrap and needs 0-12.
     */
    static Spec spec(int idx) { return SPECS[Math.floorMod(idx, SPECS.length)]; }

    /** Which seasonal theme a date falls in. */
    static int forDate(LocalDate d) {
        // The checks run in order and each relies on the earlier ones. Saint-Valentin lies inside
        // the winter range and is tested first, and the December 1-26 test must precede the New
        // Year one.
        int m = d.getMonthValue(), day = d.getDayOfMonth();
        int noel = Ui.lookIndex("Noël");
        // December 1-26: Christmas.
        if (m == 12 && day <= 26) return noel;
        // December 27 to January 6: New Year.
        if ((m == 12 && day > 26) || (m == 1 && day <= 6)) return Ui.lookIndex("Nouvel An");
        // February 10-15: Saint-Valentin.
        if (m == 2 && day >= 10 && day <= 15) return Ui.lookIndex("Saint-Valentin");
        // Until March 20: Hiver.
        if (m == 1 || m == 2 || (m == 3 && day < 21)) return Ui.lookIndex("Hiver");
        // Until April 19: Pâques.
        if (m == 3 || (m == 4 && day < 20)) return Ui.lookIndex("Pâques");
        // Until June 20: Printemps.
        if (m == 4 || m == 5 || (m == 6 && day < 21)) return Ui.lookIndex("Printemps");
        // June 21 to August 31: Été. Earlier June days were taken above.
        if (m == 6 || m == 7 || m == 8) return Ui.lookIndex("Été");
        // October 24 to November 2: Halloween.
        if ((m == 10 && day >= 24) || (m == 11 && day <= 2)) return Ui.lookIndex("Halloween");
        // September, October 1-23 and November 3-30.
        return Ui.lookIndex("Automne");
    }

    private static Identifier tex(String name) {
        return Identifier.fromNamespaceAndPath("zenbeto",
                "textures/gui/season/" + name + ".png");
    }

    /** Draws a sprite at the given size from a texture of the given full size. */
    private static void sprite(GuiGraphicsExtractor g, String name, int x, int y, int w, int h, int[] size) {
        // Samples the whole texture from (0, 0), passing its full size as both region and texture
        // size, scaled into w by h.
        g.blit(RenderPipelines.GUI_TEXTURED, tex(name), x, y, 0.0F, 0.0F, w, h, size[0], size[1], size[0], size[1]);
    }

    /** Wall-clock time in milliseconds. */
    private static long now() { return System.currentTimeMillis(); }

    /** Draws the theme around the given box. */
    static void draw(GuiGraphicsExtractor g, int idx, int x, int y, int w, int h) {
        if (!loaded) load();
        Spec s = spec(idx);
        boolean anim = Ui.animOn();
        // Seconds since the epoch; animations take their phase from wall-clock time, so panels
        // drawn in the same frame stay in step.
        double t = now() / 1000.0;
        // NUX'HUO has its own painter.
        if (s.id().equals("nuxhuo")) {
            NuxHuo.draw(g, x, y, w, h, anim, t);
            Deco.draw(g, "nuxhuo", x, y, w, h,
                    Minecraft.getInstance().getWindow().getGuiScaledWidth(), anim, t);
            return;
        }
        // SAO: back layer, decoration, front layer and live effect.
        if (s.id().equals("sao")) {
            Sao.draw(g, x, y, w, h, anim, t);
            Deco.draw(g, "sao", x, y, w, h,
                    Minecraft.getInstance().getWindow().getGuiScaledWidth(), anim, t);
            Sao.drawFront(g, x, y, w, h, anim, t);
            Fx.live(g, x, y, w, h, anim, t, Sao.CYAN);
            return;
        }
        // HACKER has its own painter.
        if (s.id().equals("hacker")) {
            Hacker.draw(g, x, y, w, h, anim, t);
            Deco.draw(g, "hacker", x, y, w, h,
                    Minecraft.getInstance().getWindow().getGuiScaledWidth(), anim, t);
            return;
        }
        // 1) Frame ornaments and motifs.
        ornaments(g, idx, s, x, y, w, h, anim, t);
        // Later calls paint over earlier ones, so this order sets the layering.
        if (idx >= 0 && idx < MOTIFS.length) motifs(g, idx, s, x, y, w, h, anim, t);
        Deco.warm(g, x, y, w, h, anim, t);
        // 2) Outer side walls
        sides(g, s, x, y, w, h, t);
        // 3) Trim along top and bottom
        if (s.trim()) trim(g, s, x, y, w, h);
        // 4) Lights along the top edge
        lights(g, s, x, y, w, anim, t);
        // 5) Particles inside
        particles(g, s.particle(), x + 4, y + 6, w - 8, h - 12, anim, t);
        // 6) Sprite pieces in their own places.
        int screenW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        // A theme with its own composition draws that; otherwise its pieces are placed one by one.
        if (Deco.has(s.id())) {
            Deco.draw(g, s.id(), x, y, w, h, screenW, anim, t);
        } else {
            // Pieces are placed one by one only when Deco has no composition for the theme.
            for (String piece : s.pieces()) place(g, s, piece, x, y, w, h, screenW, anim, t);
        }
        // 7) Fireworks for the themes that have them
        switch (s.id()) {
            case "newyear", "lantern" -> fireworks(g, s, x, y, w, h, anim, t);
            default -> {}
        }
    }

    /* ------------------------ Curtain decor ------------------------ */

    /** Curtain palette per theme: main fold, fold shadow, valance shape (0 wave, 1 scallop, 2 lace). */
    private static final int[] VAL_MAIN  = {
            0xFF6FBE5C, 0xFFE0C080, 0xFFE0762A, 0xFFEAF6FF, 0xFF6A2C9A,
            0xFFFFB6D0, 0xFFE8B84A, 0xFFC8284A, 0xFFC8282C};
    private static final int[] VAL_SHADE = {
            0xFF3F8A3C, 0xFF9C7A3E, 0xFFA83E10, 0xFF8CBDE8, 0xFF3A1860,
            0xFFD9779C, 0xFF9A7418, 0xFF801830, 0xFF801818};
    /**
     * These arrays and MOTIFS hold nine entries in SPECS order, spring to lantern. Valance and
     * motifs are drawn only for those nine; other themes go without.
     */
    private static final int[] VAL_TYPE  = {0, 0, 2, 1, 0, 0, 0, 0, 0};
    private static final boolean[] TASSEL = {false, false, false, false, false, false, true, false, true};

    /**
     * Frame edges, inner shading, forehead band, valance and metal corner plates.
     */
    private static void ornaments(GuiGraphicsExtractor g, int idx, Spec s, int x, int y, int w, int h, boolean anim, double t) {
        int accent = Ui.accent();
        int fc = s.frame();          // frame color of the theme
        // Per channel, 100 mixed toward 255 at 0.3 gives 100 × 0.7 + 255 × 0.3 = 146.5, truncated
        // to 146.
        int hi = mixc(fc, 0xFFFFFFFF, 0.3f);   // light edge (top-left)
        int lo = mixc(fc, 0xFF000000, 0.4f);   // shadow edge (bottom-right)

        // 1) Frame: light side up-left, shadow side down-right, with an inner band.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, hi);
        g.fill(x + 1, y + 1, x + 2, y + h - 1, hi);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, lo);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, lo);
        g.fill(x + 3, y + 3, x + w - 3, y + 4, lo);
        g.fill(x + 3, y + h - 4, x + w - 3, y + h - 3, hi);
        // Notches along the frame
        for (int gx = x + 9; gx < x + w - 12; gx += 13 + (gx / 7) % 5) {
            g.fill(gx, y + 2, gx + 5, y + 3, Ui.alpha(lo, 0.55f));
            g.fill(gx + 3, y + h - 3, gx + 8, y + h - 2, Ui.alpha(lo, 0.55f));
        }
        // Vertical scratches on top and bottom edges
        for (int gx = x + 47; gx < x + w - 20; gx += 61) {
            g.fill(gx, y + 1, gx + 1, y + 4, lo);
            g.fill(gx, y + h - 4, gx + 1, y + h - 1, lo);
        }

        int ix = x + 4, iy = y + 4, iw = w - 8, ih = h - 8;

        // 2) Inner shadow fading from the edges inward
        for (int i = 0; i < 5; i++) {
            // Alpha falls 0.16, 0.128, 0.096, 0.064 and 0.032 from the edge inward. Rows and
            // columns overlap in the corners, which come out darker.
            float a = 0.16f * (5 - i) / 5f;
            g.fill(ix, iy + i, ix + iw, iy + i + 1, Ui.alpha(0xFF000000, a));
            g.fill(ix, iy + ih - i - 1, ix + iw, iy + ih - i, Ui.alpha(0xFF000000, a));
            g.fill(ix + i, iy, ix + i + 1, iy + ih, Ui.alpha(0xFF000000, a));
            g.fill(ix + iw - i - 1, iy, ix + iw - i, iy + ih, Ui.alpha(0xFF000000, a));
        }
        // Forehead: accent gradient, accent line and dark line below
        for (int j = 0; j < 26; j++) {
            // Runs from 0.2 at the top row down to about 0.008 at row 25.
            g.fill(ix, iy + j, ix + iw, iy + j + 1, Ui.alpha(accent, 0.2f * (1f - j / 26f)));
        }
        g.fill(ix, iy + 26, ix + iw, iy + 27, Ui.alpha(accent, 0.55f));
        g.fill(ix, iy + 27, ix + iw, iy + 28, Ui.alpha(0xFF000000, 0.25f));
        // Small cross in the middle of the forehead line
        int cx = ix + iw / 2;
        g.fill(cx - 1, iy + 24, cx + 2, iy + 30, Ui.BORDER);
        g.fill(cx - 3, iy + 26, cx + 4, iy + 28, Ui.BORDER);
        g.fill(cx, iy + 26, cx + 1, iy + 28, accent);

        // Darker footer band with an accent line on top
        g.fill(ix, iy + ih - 17, ix + iw, iy + ih, Ui.alpha(0xFF000000, 0.2f));
        g.fill(ix, iy + ih - 17, ix + iw, iy + ih - 16, Ui.alpha(accent, 0.35f));

        // 3) Valance along top and bottom edges
        if (idx >= 0 && idx < VAL_MAIN.length) valance(g, idx, x, y, w, h, t);
        if (s.id().equals("halloween")) {
            web(g, ix + 1, iy + 1, 1, 1, 26);
            web(g, ix + iw - 2, iy + 1, -1, 1, 26);
        }

        // 4) Metal corner plates on all four corners
        int[][] corners = {{x - 1, y - 1, 1, 1}, {x + w + 1, y - 1, -1, 1},
                {x - 1, y + h + 1, 1, -1}, {x + w + 1, y + h + 1, -1, -1}};
        for (int n = 0; n < 4; n++) {
            int[] c = corners[n];
            int metal = Ui.BORDER;
            int mh = mixc(metal, 0xFFFFFFFF, 0.45f);
            int ml = mixc(metal, 0xFF000000, 0.45f);
            int ax = c[0], ay = c[1], dx = c[2], dy = c[3];
            // Plate arms: horizontal and vertical, striped
            for (int k = 0; k < 15; k++)
                g.fill(ax + dx * k, ay, ax + dx * k + dx, ay + dy * 3,
                        k % 2 == 0 ? metal : mh);
            for (int k = 0; k < 15; k++)
                g.fill(ax, ay + dy * k, ax + dx * 3, ay + dy * k + dy,
                        k % 2 == 0 ? metal : mh);
            // Inner shadow pixel
            g.fill(ax + dx * 3, ay + dy * 3, ax + dx * 4, ay + dy * 4, ml);
            // Jewel
            g.fill(ax + dx, ay + dy, ax + dx * 2, ay + dy * 2, 0xFFFFFFFF);
            if (anim) {
                // Each corner sparkles once every 2 seconds, offset by 0.37 of a cycle per corner.
                // The sparkle lasts 0.12 of the cycle (0.24 s) and fades out.
                double ph = (t * 0.5 + n * 0.37) % 1.0;
                if (ph < 0.12) { // Short four-pointed sparkle
                    float a = (float) (1.0 - ph / 0.12);
                    int sx = ax + dx * 2, sy = ay + dy * 2;
                    g.fill(sx - 3, sy, sx + 4, sy + 1, Ui.alpha(0xFFFFFFFF, a));
                    g.fill(sx, sy - 3, sx + 1, sy + 4, Ui.alpha(0xFFFFFFFF, a));
                }
            }
        }
    }

    /** Valance hanging inward from the top and bottom edges. */
    private static void valance(GuiGraphicsExtractor g, int idx, int x, int y, int w, int h, double t) {
        int main = VAL_MAIN[idx], shade = VAL_SHADE[idx], type = VAL_TYPE[idx];
        int x0 = x + 6, x1 = x + w - 6;
        // Scallop segments are 7 px wide, wave and lace ones 16. The last segment is cut to what
        // is left before x1.
        int step = type == 1 ? 7 : 16;
        // Top strip, then bottom strip
        for (int side = 0; side < 2; side++) {
            int base = side == 0 ? y + 4 : y + h - 4;
            int dir = side == 0 ? 1 : -1;
            // Depth only shapes waves: 6 px at the top, 4 at the bottom.
            int maxD = side == 0 ? 6 : 4;
            int n = 0;
            for (int sx = x0; sx < x1; sx += step, n++){
                int sw = Math.min(step, x1 - sx);
                for (int u = 0; u < sw; u++) {
                    int d;
                    if (type == 1) { // Scallop: triangular points of varying length
                        // Top points are 2-5 px and bottom ones 3-8 px, e.g. n = 1 gives 3 at the
                        // top and 8 at the bottom.
                        int len = side == 0 ? 2 + (n * 5 % 4) : 3 + (n * 5 % 6);
                        // Depth drops linearly from len at the segment center to 0 at its edges.
                        // max(1, …) guards a 1 px last segment, where sw / 2 is 0.
                        d = Math.max(0, len - Math.abs(u - sw / 2) * len / Math.max(1, sw / 2));
                    } else if (type == 2) { // Lace: short points with notched columns
                        int len = 3 + (n * 3 % 4) + 1;
                        // One pixel of depth per pixel off center, giving points of 4 to 7 px.
                        d = Math.max(0, len - Math.abs(u - sw / 2));
                        if (u % 2 == 1) d = Math.max(0, d - 1);
                    } else { // Wave: half sine per segment
                        // With sw = 16 and maxD = 6, u = 7 gives round(6 × sin(1.47)) = 6 and u =
                        // 0 gives round(0.59) = 1. A shortened last segment still gets a full half
                        // wave.
                        d = (int) Math.round(maxD * Math.sin(Math.PI * (u + 0.5) / sw));
                    }
                    if (d <= 0) continue;
                    int fy0 = dir > 0 ? base : base - d;
                    int fy1 = dir > 0 ? base + d : base;
                    g.fill(sx + u, fy0, sx + u + 1, fy1, main);
                    // The shade is the one-pixel tip of each column, at its inner end.
                    g.fill(sx + u, dir > 0 ? fy1 - 1 : fy0, sx + u + 1,
                            dir > 0 ? fy1 : fy0 + 1, shade);
                }
            }
        }
    }
    /** Quarter cobweb from a corner: rays and rings. */
    private static void web(GuiGraphicsExtractor g, int cx, int cy, int dx, int dy, int size) {
        int col = Ui.alpha(0xFFFFFFFF, 0.32f);
        for (int ray = 0; ray < 4; ray++) {
            // Four rays at 0, 30, 60 and 90 degrees; dx and dy mirror them into the wanted
            // quadrant.
            double a = ray * Math.PI / 6;
            for (int r = 0; r < size; r++)
                g.fill(cx + dx * (int) Math.round(Math.cos(a) * r),
                        cy + dy * (int) Math.round(Math.sin(a) * r),
                        cx + dx * (int) Math.round(Math.cos(a) * r) + 1,
                        cy + dy * (int) Math.round(Math.sin(a) * r) + 1, col);
        }
        for (int ring = 1; ring <= 3; ring++) {
            // For size 26 the rings have radii of about 8.2, 16.5 and 24.7, each drawn as 19 dots
            // over the quarter arc.
            double r = size * ring / 3.0 * 0.95;
            for (int k = 0; k <= 18; k++) {
                double a = k * Math.PI / 2 / 18;
                int px = cx + dx * (int) Math.round(Math.cos(a) * r);
                int py = cy + dy * (int) Math.round(Math.sin(a) * r);
                g.fill(px, py, px + 1, py + 1, col);
            }
        }
    }

    /* ------------------------ Repeating motifs along the frame ------------------------ */

    /** A small pixel map: letter -> palette color, '.' is empty. kind: 0 still, 1 sparkle, 2 bob, 3 sway, 4 flicker */
    private record Motif(String[] rows, String[] alt, int[] pal, int kind) {}

    private static final String[] FLOWER = {"..aaa..", ".aabaa.", "aabbbaa",
            ".aabaa.", "..aaa.."};
    private static final String[] M_LEAF = {"....aa.", "..aabba", ".abbba.", "abbba..", ".a....."};
    private static final String[] BFLY  = {"aa.b.aa", "aaabaaa", ".aabaa."};
    private static final String[] BFLY2 = {".a.b.a.", ".aabaa.", "..aba.."};
    private static final String[] SHELL = {"..aaa..", ".abaab.", "abaaaba", "aaaaaaa", "..bbb.."};
    private static final String[] STAR  = {"...a...", "..aaa..", "aaaaaaa", ".aaaaa.",
            "..a.a..", ".a...a."};
    private static final String[] COIN  = {".aaa.", "abbba", "abcba", "abbba", ".aaa."};
    private static final String[] MAPLE = {"...a...", ".a.aa.a", ".aaaaaa", "..aaaa.",
            ".aaaaaa", "...b...", "...b..."};
    private static final String[] ACORN = {".bbbbb.", "bbbbbbb", ".aaaaa.", ".aaaaa.",
            "..aaa..", "...a..."};
    private static final String[] FLAKE = {"a..a..a", ".a.a.a.", "..aaa..", "aaaaaaa",
            "..aaa..", ".a.a.a.", "a..a..a"};
    private static final String[] GEM   = {".aaa.", "abbba", ".bbb.", "..b.."};
    private static final String[] PUMPKIN = {"...c...", ".aaaaa.", "abaabaa", "aaaaaaa",
            "aabbbaa", ".aaaaa."};
    private static final String[] SKULL = {".aaaaa.", "aaaaaaa", "abbabba", "aaabaaa",
            ".aaaaa.", "..a.a.."};
    private static final String[] EGG   = {"..aaa..", ".aaaaa.", ".bbbbb.", ".aaaaa.",
            ".ccccc.", "..ccc.."};
    private static final String[] M_HEART = {".aa.aa.", "abaaaaa", "aaaaaaa", ".aaaaa.",
            "..aaa..", "...a..."};
    private static final String[] LANTERN = {"...b...", "..bbb..", ".aaaaa.", "aaccaaa",
            "aaccaaa", ".aaaaa.", "..bbb..", "...d..."};

    /* Motif without an alternate frame. */
    private static Motif m(String[] r, int kind, int... pal) {
        return new Motif(r, null, pal, kind);
    }

    /** Six motifs per theme, indexed like VAL_MAIN. */
    private static final Motif[][] MOTIFS = {
            /* Spring */ {
            m(FLOWER, 0, 0xFFFFB6D0, 0xFFFFE066),
            m(M_LEAF, 0, 0xFF3F8A3C, 0xFF7BC46A),
            m(FLOWER, 0, 0xFFFFFFFF, 0xFFFFD24A),
            new Motif(BFLY, BFLY2, new int[]{0xFFFFB347, 0xFF3A2A20}, 2), // butterfly with a wing-flap frame
            m(FLOWER, 0, 0xFF9CC4FF, 0xFFFFE066),
            m(M_LEAF, 0, 0xFF3F8A3C, 0xFF7BC46A),
    },
            /* Summer */ {
            m(SHELL, 0, 0xFFFFB6C8, 0xFFFFE9F0),
            m(STAR,  0, 0xFFFF8A4A),
            m(COIN,  1, 0xFFE8A81C, 0xFFFFD24A, 0xFFFFF2A0),
            m(SHELL, 0, 0xFFF5E6C8, 0xFFFFFFFF),
            m(STAR,  0, 0xFFFF6A6A),
            m(COIN,  1, 0xFFE8A81C, 0xFFFFD24A, 0xFFFFF2A0),
    },
            /* Autumn */ {
            m(MAPLE, 0, 0xFFE0762A, 0xFF6A3E1C),
            m(ACORN, 0, 0xFFD9B070, 0xFF6A3E1C),
            m(MAPLE, 0, 0xFFB03A1A, 0xFF6A3E1C),
            m(ACORN, 0, 0xFFC99A5A, 0xFF8A4A1C),
            m(MAPLE, 0, 0xFFE8B84A, 0xFF6A3E1C),
            m(M_LEAF, 0, 0xFF8A5A1C, 0xFFC98A3C),
    },
            /* Winter */ {
            m(FLAKE, 1, 0xFFEAF6FF),
            m(GEM,   1, 0xFFBDEBFF, 0xFF5AA0E0),
            m(FLAKE, 1, 0xFFBDEBFF),
            m(GEM,   1, 0xFFFFFFFF, 0xFF8CBDE8),
            m(FLAKE, 1, 0xFFFFFFFF),
            m(GEM,   1, 0xFFBDEBFF, 0xFF3F7AC0),
    },
            /* Halloween */ {
            m(PUMPKIN, 4, 0xFFFF8A1E, 0xFF2A1408, 0xFF4E9A48),
            m(SKULL,   0, 0xFFE8E0D0, 0xFF2A1C38),
            m(PUMPKIN, 4, 0xFFE0701A, 0xFF2A1408, 0xFF4E9A48),
            m(GEM,     1, 0xFFB86BFF, 0xFF6A2C9A),
            m(PUMPKIN, 4, 0xFFFF9A30, 0xFF2A1408, 0xFF4E9A48),
            m(SKULL,   0, 0xFFD8D0C0, 0xFF2A1C38),
    },
            /* Easter */
            {
                    m(EGG,   0, 0xFFFFB6D0, 0xFFFFFFFF, 0xFFD9C2FF),
                    m(FLOWER, 0, 0xFFFFF2A0, 0xFFFF9AC0),
                    m(EGG,   0, 0xFFBFE6FF, 0xFFFFE066, 0xFFFFB6D0),
                    m(M_LEAF, 0, 0xFF58A04E, 0xFF86CC6E),
                    m(EGG,   0, 0xFFD9C2FF, 0xFFFFFFFF, 0xFFBFF0B0),
                    m(FLOWER, 0, 0xFFFFB6D0, 0xFFFFE066),
            },
            /* New Year */ {
            m(STAR, 1, 0xFFFFD24A),
            m(COIN, 1, 0xFFB8861C, 0xFFFFD24A, 0xFFFFF2A0),
            m(STAR, 1, 0xFFFFFFFF),
            m(GEM,  1, 0xFFB86BFF, 0xFF7A3FC0),
            m(COIN, 1, 0xFFB8861C, 0xFFFFD24A, 0xFFFFF2A0),
            m(STAR, 1, 0xFF7DD3FC),
            },
            /* Valentine */
            {
                    m(M_HEART, 0, 0xFFFF5A7A, 0xFFFFC8D0),
                    m(FLOWER,  0, 0xFFFF5A7A, 0xFFFFE08A),
                    m(M_HEART, 0, 0xFFC8284A, 0xFFFF8AA0),
                    m(GEM,     1, 0xFFFFC8D0, 0xFFFF7A9A),
                    m(M_HEART, 0, 0xFFFF8AA0, 0xFFFFFFFF),
                    m(FLOWER,  0, 0xFFFFC8D0, 0xFFFFE08A),
            },
            /* Lantern */ {
            m(LANTERN, 3, 0xFFD02A24, 0xFFE8B84A, 0xFFFFE08A, 0xFFFFC040),
            m(COIN,  1, 0xFFB8861C, 0xFFFFD24A, 0xFFFFF2A0),
            m(FLOWER, 0, 0xFFFFB6D0, 0xFFFFE066),
            m(LANTERN, 3, 0xFFE8501C, 0xFFE8B84A, 0xFFFFE08A, 0xFFFFC040),
            m(COIN,  1, 0xFFB8861C, 0xFFFFD24A, 0xFFFFF2A0),
            m(STAR,  1, 0xFFFFD24A),
            },
    };

    /** Draws a motif at 2x scale centered on (cx, cy), with a drop shadow and its animation. */
    private static void stamp(GuiGraphicsExtractor g, Motif mo, int cx, int cy,
                              boolean anim, double t, int seed) {
        String[] rows = mo.rows();
        // The alternate frame shows while floor(t × 3 + seed) is even, so it flips every third of
        // a second, and only when animating.
        if (mo.alt() != null && anim && (long) (t * 3 + seed) % 2 == 0) rows = mo.alt();
        // Centering uses the first row's width: 7 columns at K = 2 span 14 px, so ox = cx - 7.
        int mw = rows[0].length(), mh = rows.length, K = 2; // pixel scale
        int ox = cx - mw * K / 2, oy = cy - mh * K / 2;
        // Sway horizontally or bob vertically
        if (mo.kind() == 3 && anim) ox += (int) Math.round(Math.sin(t * 1.8 + seed));
        if (mo.kind() == 2 && anim) oy += (int) Math.round(Math.sin(t * 2.2 + seed));
        // Flicker motifs brighten 35% toward white while the sine is above 0.6.
        boolean bright = mo.kind() == 4 && anim && Math.sin(t * 7 + seed * 1.7) > 0.6;
        // Drop shadow offset down-right
        for (int j = 0; j < mh; j++)
            for (int i = 0; i < rows[j].length(); i++)
                if (rows[j].charAt(i) != '.')
                    g.fill(ox + i * K + 1, oy + j * K + 2, ox + i * K + 1 + K, oy + j * K + 2 + K,
                            0x55000000);
        // Motif pixels
        for (int j = 0; j < mh; j++)
            for (int i = 0; i < rows[j].length(); i++) {
                char c = rows[j].charAt(i);
                if (c == '.') continue;
                // Letter 'a' takes pal[0], 'b' pal[1] and so on. Letters past the palette reuse
                // its last color, e.g. 'c' with two colors gives pal[1].
                int col = mo.pal()[Math.min(c - 'a', mo.pal().length - 1)];
                if (bright) col = mixc(col, 0xFFFFFFFF, 0.35f);
                g.fill(ox + i * K, oy + j * K, ox + i * K + K, oy + j * K + K, col);
            }
        // Short cross sparkle
        if (mo.kind() == 1 && anim) {
            // Sparkles recur about every 1.8 s and show for 14% of the cycle; the seed staggers
            // motifs.
            double ph = (t * 0.55 + seed * 0.29) % 1.0;
            if (ph < 0.14) {
                float a = (float) (1.0 - ph / 0.14);
                g.fill(cx - 6, cy, cx + 7, cy + 1, Ui.alpha(0xFFFFFFFF, a));
                g.fill(cx, cy - 6, cx + 1, cy + 7, Ui.alpha(0xFFFFFFFF, a));
            }
        }
    }

    /** Beaded fringe outside the frame, inner border and motifs along the edges. */
    private static void motifs(GuiGraphicsExtractor g, int idx, Spec s, int x, int y, int w, int h,
                               boolean anim, double t) {
        int accent = Ui.accent();
        Motif[] set = MOTIFS[idx];
        int main = VAL_MAIN[idx], shade = VAL_SHADE[idx];
        // Beads every 3px, alternating tone, with a moving highlight
        for (int pass = 0; pass < 2; pass++) {
            // The highlight moves 9 beads per second and repeats every 40. i carries on from the
            // top or bottom row into the side beads, so the highlight runs along both.
            int i = 0, hot = anim ? (int) ((long) (t * 9) % 40) : -1;
            for (int px = x - 3; px < x + w + 3; px += 3, i++) {
                int c = (i + hot) % 40 == 0 ? 0xFFFFFFFF : (i % 2 == 0 ? main : shade);
                int by = pass == 0 ? y - 4 : y + h + 2;
                g.fill(px, by, px + 2, by + 2, c);
                // The shadow pixel lies on the side facing the box.
                g.fill(px, pass == 0 ? by + 2 : by - 1, px + 2, pass == 0 ? by + 3 : by, 0x66000000);
            }
            // Side beads (left and right)
            for (int py = y - 1; py < y + h + 1; py += 3, i++) {
                int c = (i + hot) % 40 == 0 ? 0xFFFFFFFF : (i % 2 == 0 ? main : shade);
                int bx = pass == 0 ? x - 4 : x + w + 2;
                g.fill(bx, py, bx + 2, py + 2, c);
                g.fill(pass == 0 ? bx + 2 : bx - 1, py, pass == 0 ? bx + 3 : bx, py + 2, 0x66000000);
            }
        }
        // Inner border lines in the accent color, a square in each corner
        int ix = x + 5, iy = y + 5, iw = w - 10, ih = h - 10;
        int line = Ui.alpha(accent, 0.45f);
        g.fill(ix, iy, ix + iw, iy + 1, line);
        g.fill(ix, iy + ih - 1, ix + iw, iy + ih, line);
        g.fill(ix, iy, ix + 1, iy + ih, line);
        g.fill(ix + iw - 1, iy, ix + iw, iy + ih, line);
        for (int[] c : new int[][]{{ix, iy}, {ix + iw - 3, iy}, {ix, iy + ih - 3},
                {ix + iw - 3, iy + ih - 3}}) {
            g.fill(c[0], c[1], c[0] + 3, c[1] + 3, accent);
        }

        // Motifs along the edges; the top row keeps clear of the center and of wide top pieces.
        int n = 0;
        // Themes with five or more pieces get an 84 px margin instead of 44.
        boolean wideTop = s.pieces().length >= 5;
        int lo = wideTop ? 84 : 44, step = 32;       // margin and pitch
        for (int px = x + lo; px < x + w - lo; px += step, n++) {
            // Skips positions within 46 px of the center, where the top piece is drawn.
            if (Math.abs(px - (x + w / 2)) < 46) continue; // keep the center free
            stamp(g, set[n % set.length], px, y + 2, anim, t, n);
        }
        // n keeps counting across rows, so each edge starts at a different motif and seed. This
        // row stops 175 px before the right edge, short of the five-motif row spanning x + w - 110
        // to x + w - 22.
        for (int px = x + 70; px < x + w - 175; px += step, n++) {
            stamp(g, set[(n + 2) % set.length], px, y + h - 2, anim, t, n);
        }
        if (!s.id().equals("lantern")) // The lantern theme has no side motifs.
        for (int py = y + 64; py < y + h - 64; py += 44, n++){
            stamp(g, set[(n + 1) % set.length], x + 2, py, anim, t, n);
            // Seed n + 3 keeps the right side out of step with the left.
            stamp(g, set[(n + 4) % set.length], x + w - 2, py, anim, t, n + 3);
        }
        // Corner motifs
        stamp(g, set[0], x + 2, y + 2, anim, t, 11);
        stamp(g, set[0], x + w - 2, y + 2, anim, t, 12);
        stamp(g, set[0], x + 2, y + h - 2, anim, t, 13);
        stamp(g, set[0], x + w - 2, y + h - 2, anim, t, 14);
        // Row of five motifs in the bottom-right
        for (int k = 0; k < 5; k++) stamp(g, set[(k + 1) % set.length],
                x + w - 22 - k * 22, y + h - 12, anim, t, 20 + k);
    }

    /**
     * Corner trim on a card, white when selected, accent otherwise.
     */
    static void cardTrim(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean selected) {
        if (w < 90 || h < 26) return; // card too small

        int c = selected ? 0xFFFFFFFF : Ui.alpha(Ui.accent(), 0.85f);
        int d = Ui.alpha(0xFF000000, 0.35f); // shadow pixel
        // Four corners: two short lines and a shadow pixel
        int[][] corners = {
                {x + 2, y + 2, 1, 1}, {x + w - 3, y + 2, -1, 1},
                {x + 2, y + h - 3, 1, -1}, {x + w - 3, y + h - 3, -1, -1}};
        for (int[] k : corners) {
            // Each corner gets a 4 px horizontal line, a 4 px vertical line and a shadow pixel two
            // steps along the diagonal; the signs turn them inward.
            g.fill(k[0], k[1], k[0] + k[2] * 4, k[1] + (k[3] > 0 ? 1 : -1), c);
            g.fill(k[0], k[1], k[0] + 1, k[1] + k[3] * 4, c);
            g.fill(k[0] + k[2] * 2, k[1] + k[3] * 2,
                    k[0] + k[2] * 3, k[1] + k[3] * 3, d);
        }
        // Small notches at the middle of the top and bottom edges
        g.fill(x + w / 2 - 1, y, x + w / 2 + 2, y + 2, c);
        g.fill(x + w / 2 - 1, y + h - 2, x + w / 2 + 2, y + h, c);
    }

    /** Mixes two colors per channel, result fully opaque. */
    private static int mixc(int a, int b, float t) {
        // Alpha is always 0xFF and the inputs' alpha bytes are ignored. Channels are truncated,
        // and t from 0 to 1 keeps each within 0-255.
        int r = 0xFF000000;
        for (int sh = 0; sh <= 16; sh += 8){
            r |= (int) ((((a >>> sh) & 0xFF) * (1 - t)
                    + ((b >>> sh) & 0xFF) * t)) << sh;
        }
        return r;
    }

    /* ------------------------ Side walls ------------------------ */

    /** Left and right 6px wide walls of the frame, patterned per theme. */
    private static void sides(GuiGraphicsExtractor g, Spec s, int x, int y, int w, int h, double t) {
        for (int side = 0; side < 2; side++){
            // The left wall covers x - 4 to x + 1 and the right x + w - 2 to x + w + 3. Rows
            // within 14 px of each end are left bare.
            int px = side == 0 ? x - 4 : x + w - 2;
            // One fill per pixel, so 12 × (h - 28) calls a frame.
            for (int j = 14; j < h - 14; j++)
                for (int c = 0; c < 6; c++)
                    g.fill(px + c, y + j, px + c + 1, y + j + 1,
                            sideColor(s, j, c, side, t));
        }
    }

    /** Wall pixel color: j is the row, c the column (0-5). */
    private static int sideColor(Spec s, int j, int c, int side, double t) {
        // 0 is bush, 1 stripes, 2 brick, 3 shimmer, 4 dark groove and 5 bands; any other value
        // gives autumn leaves (SPECS uses 6).
        switch (s.sides()) {
            case 0 -> { // Bush: greens and blooms
                boolean leaf = Math.sin(j * 0.45 + c * 1.3 + side * 2) > 0.2 || (j + c * 3) % 11 == 0;
                if (leaf) return (j * 7 + c) % 5 == 0 ? 0xFFF8B6CC :
                        ((j + c) % 3 == 0 ? 0xFF4E9A48 : 0xFF74C060);
                return c == 0 || c == 5 ? 0xFF4A3024 : 0xFF6A4630;
            }
            case 1 -> { // Diagonal stripes
                // Bands are 3 px thick and run diagonally because row and column are added.
                return (j + c) / 3 % 2 == 0 ? 0xFFE0C080 : 0xFF9C7A3E;
            }
            case 2 -> { // Brick
                // A mortar row comes every 8 rows. The vertical joint sits in column 2 on even
                // courses and column 4 on odd ones, staggering the bricks.
                boolean mortar = j % 8 == 0 || (c == 2 && (j / 8) % 2 == 0) || (c == 4 && (j / 8) % 2 == 1);
                return mortar ? 0xFFB09890 : 0xFFEBDDD0;
            }
            case 3 -> { // Shimmering gradient
                // The bright band moves down over time. Columns 1 and 4 mix up to 0.9 toward the
                // light color, the others 0.5.
                double sh = 0.5 + 0.5 * Math.sin(t * 2.2 - j * 0.12);
                return mixc(0xFF7FB6E8, 0xFFEAF6FF, (float) (sh * (c == 1 || c == 4 ? 0.9 : 0.5)));
            }
            case 4 -> { // Dark wall with a center groove
                return c == 2 || c == 3 ? (j % 9 == 0 ? 0xFF6A5A80 : 0xFF2E2440)
                        : (c == 1 || c == 4 ? 0xFF1A1228 : 0xFF140E20);
            }
            case 5 -> { // Bands
                return j % 6 < 2 ? 0xFFFFE08A : (c == 0 || c == 5 ? 0xFF9A7418 : 0xFFE0B040);
            }
            default -> { // Autumn leaves
                boolean leaf = Math.sin(j * 0.5 + c * 1.1 + side * 3) > 0.1 || (j + c * 5) % 9 == 0;
                if (leaf) return (j * 3 + c) % 4 == 0 ? 0xFFE04A1C :
                        ((j + c) % 3 == 0 ? 0xFFFFB02E : 0xFFE0762A);
                return c == 0 || c == 5 ? 0xFF3E2410 : 0xFF5A3418;
            }
        }
    }

    /* ------------------------ Trim along top and bottom ------------------------ */

    /** Bump widths for the trim edges. */
    private static final int[] BUMP = {9, 5, 12, 7, 10, 6, 13, 8, 11, 5};

    private static void trim(GuiGraphicsExtractor g, Spec s, int x, int y, int w, int h) {
        // Bumps rising above the top edge
        for (int sx = x - 2, k = 0; sx < x + w + 2; k++) {
            // Widths cycle through BUMP and heights are 2-5, taken from another entry, e.g. k = 0
            // gives bw = 9 and bh = 2 + 7 % 4 = 5. The trim runs 2 px past the box on each side,
            // and the last bump is clipped.
            int bw = BUMP[k % BUMP.length], bh = 2 + (BUMP[(k + 3) % BUMP.length] % 4);
            g.fill(sx, y - bh + 1, Math.min(sx + bw, x + w + 2), y + 2, s.trimMain());
            g.fill(sx + 1, y + 1, Math.min(sx + bw - 1, x + w + 2), y + 3, s.trimShade());
            sx += bw + 2;
        }
        // Bumps hanging below the bottom edge
        for (int bx = x + 4, k = 3; bx < x + w - 4; k++) {
            // Bottom bumps are 4 px wider with 1 px gaps and start at k = 3, e.g. bw = 7 + 4 = 11
            // and bh = 2 + 11 % 4 = 5.
            int bw = BUMP[k % BUMP.length] + 4, bh = 2 + (BUMP[(k + 5) % BUMP.length] % 4);
            g.fill(bx, y + h - 2, Math.min(bx + bw, x + w - 4), y + h + bh, s.trimMain());
            g.fill(bx + 1, y + h + bh - 1, Math.min(bx + bw - 1, x + w - 4), y + h + bh, s.trimShade());
            bx += bw + 1;
        }
    }

    /* ------------------------ Lights ------------------------ */

    /** Twinkling lights along the top edge, cycling through the theme's light colors. */
    private static void lights(GuiGraphicsExtractor g, Spec s, int x, int y, int w, boolean anim, double t) {
        int[] c = s.lights();
        for (int gx = x + 10, n = 0; gx < x + w - 10; gx += 22, n++) {
            int ly = y + 8 + n % 2; // staggered
            int col = c[n % c.length];
            // The twinkle factor runs from 0.1 to 1 when animating and stays 1 otherwise.
            float tw = anim ? 0.55f + 0.45f * (float) Math.sin(t * 3.6 + n * 1.7) : 1f;
            g.fill(gx - 1, ly - 1, gx + 2, ly + 2, Ui.alpha(col, 0.32f * tw));
            g.fill(gx, ly, gx + 1, ly + 1, Ui.alpha(col, 0.5f + 0.5f * tw));
        }
    }

    /* ------------------------ Sprite pieces ------------------------ */

    /** Draws a sprite piece in its place; skipped when its size is unknown. */
    private static void place(GuiGraphicsExtractor g, Spec s, String piece,
                                         int x, int y, int w, int h, int screenW,
                                         boolean anim, double t) {
        // The key, e.g. "spring_top", also names the texture. Pieces absent from the tsv are not
        // drawn.
        int[] sz = SIZES.get(s.id() + "_" + piece);
        if (sz == null) return;
        // A 64 × 48 source is drawn at 32 × 24.
        int dw = sz[0] / 2, dh = sz[1] / 2; // drawn at half size
        String name = s.id() + "_" + piece;
        switch (piece) {
            case "top" -> sprite(g, name, x + w / 2 - dw / 2, y - dh + 6, dw, dh, sz);
            case "tl" -> sprite(g, name, x - 6, y - dh + 8, dw, dh, sz);
            case "tr" -> sprite(g, name, x + w - dw + 6, y - dh + 8, dw, dh, sz);
            case "gull" -> sprite(g, name, x + w - dw - 24,
                    y - dh + 6 + (anim && Math.sin(t * 2.2) > 0.7 ? -1 : 0), dw, dh, sz);
            case "bl", "br" -> {
                boolean left = piece.equals("bl");
                // Scaled down to the room beside the box on the screen
                float room = left ? (x + 8) : (screenW - (x + w) + 8);
                // Scale is capped at 1 and shrinks with the room. For dw = 60 at x = 20, room is
                // 28 and f ≈ 0.47, just enough to draw; below 0.45 the piece is dropped.
                float f = Math.min(1f, room / dw);
                if (f < 0.45f) return; // not enough room
                int fw = Math.round(dw * f), fh = Math.round(dh * f);
                // Pieces overlap the box by 8 px sideways and hang 6 px below it.
                int px = left ? x - fw + 8 : x + w - 8, py = y + h - fh + 6;
                // Ground shadow
                for (int i = 0; i < 3; i++)
                    g.fill(px + 4 + i * 2, py + fh - 3 + i, px + fw - 4 - i * 2, py + fh - 2 + i,
                            Ui.alpha(0xFF000000, 0.16f));
                sprite(g, name, px, py, fw, fh, sz);
                if (s.glow() != 0 && anim)
                    glow(g, px + fw / 2, py + fh * 2 / 3, fw / 2, s.glow(), t + (left ? 0 : 1.7));
            }
            case "ll", "lr" -> {
                // Hanging pieces swinging gently around their top center
                boolean left = piece.equals("ll");
                int px = left ? x - dw / 2 - 2 : x + w - dw / 2 + 2, py = y + h / 5;
                // The swing is at most 0.08 rad, about 4.6 degrees, with the right piece 2.1 rad
                // out of phase.
                float ang = anim ? (float) (Math.sin(t * 1.5 + (left ? 0 : 2.1)) * 0.08) : 0f;
                // Rotates about the top center: move the pivot to the origin, rotate, then move
                // back. popMatrix restores the pose for later drawing.
                g.pose().pushMatrix();
                g.pose().translate(px + dw / 2f, py);
                g.pose().rotate(ang);
                g.pose().translate(-(px + dw / 2f), -py);
                sprite(g, name, px, py, dw, dh, sz);
                g.pose().popMatrix();
            }
            default -> { }
        }
    }

    /** Flickering glow over a piece in the given color. */
    private static void glow(GuiGraphicsExtractor g, int cx, int cy, int r, int color, double t) {
        // flick ranges from 0.2 to 1.
        float flick = 0.6f + 0.4f * (float) (Math.sin(t * 9) * Math.sin(t * 5.3 + 1));
        for (int i = 3; i >= 1; i--) {
            // Three rectangles, each half as tall as wide, are drawn largest first; the center
            // gets all three layers.
            int rr = r * i / 3;
            g.fill(cx - rr, cy - rr / 2, cx + rr, cy + rr / 2,
                    Ui.alpha(color, 0.035f * flick * (4 - i)));
        }
    }

    /* ------------------------ Animated extras ------------------------ */

    /** Three bats flying across above the box with flapping wings. */
    private static void bats(GuiGraphicsExtractor g, int x, int y, int w, boolean anim, double t) {
        if (!anim) return;
        for (int i = 0; i < 3; i++) {
            // Bats move at 26, 33 and 40 px/s and wrap over w + 80, entering 40 px left of the
            // box.
            int bx = x + (int) ((t * (26 + i * 7) + i * 170) % (w + 80)) - 40;
            int by = y - 14 + (int) (Math.sin(t * 2.1 + i * 2) * 5) + i * 3;
            // Wings flip 8 times a second.
            boolean up = (int) (t * 8 + i) % 2 == 0;
            int c = 0xFF150A22;
            g.fill(bx, by, bx + 3, by + 2, c); // Body
            g.fill(bx - 3, by + (up ? -1 : 1), bx, by + (up ? 0 : 2), c); // Left wing
            g.fill(bx + 3, by + (up ? -1 : 1), bx + 6, by + (up ? 0 : 2), c); // Right wing
            g.fill(bx - 5, by + (up ? -2 : 2), bx - 3, by + (up ? -1 : 3), c); // Wing tips
            g.fill(bx + 6, by + (up ? -2 : 2), bx + 8, by + (up ? -1 : 3), c);
        }
    }

    /** Firework bursts on alternating sides: expand, fade and sink; three slots. */
    private static void fireworks(GuiGraphicsExtractor g, Spec s, int x, int y, int w, int h,
                                             boolean anim, double t) {
        if (!anim) return;
        int[] c = s.lights();
        for (int slot = 0; slot < 3; slot++) {
            // A 3.6 s cycle: a 1.5 s burst, then a pause. The slots are 1.25 s apart.
            double period = 3.6, phase = (t + slot * 1.25) % period;
            if (phase > 1.5) continue; // pause between bursts
            long burst = (long) ((t + slot * 1.25) / period);
            // burst counts finished cycles, so each slot changes sides from one burst to the next.
            boolean leftSide = (burst + slot) % 2 == 0;
            int cx = leftSide ? x - 32 + slot * 6 : x + w + 32 - slot * 6;
            // A burst within 30 px of a screen edge is moved over the box, with slots 90 px apart
            // around its center.
            if (cx < 30 || cx > Minecraft.getInstance().getWindow().getGuiScaledWidth() - 30)
                cx = x + w / 2 + (slot - 1) * 90;
            int cy = Math.max(26, y + 22 + slot * 26);
            float age = (float) (phase / 1.5); // 0..1
            float rad = 4 + 24 * Ui.ease(age);
            int col = c[(int) ((burst + slot) % c.length)];
            // Sparks spreading out and drooping
            for (int i = 0; i < 18; i++) {
                double a = i * Math.PI * 2 / 18;
                int px = cx + (int) Math.round(Math.cos(a) * rad);
                // Sparks sink by age² × 8, up to 8 px at the end.
                int py = cy + (int) Math.round(Math.sin(a) * rad + age * age * 8);
                g.fill(px, py, px + 2, py + 2, Ui.alpha(col, 1f - age));
                if (age < 0.7f) // Short tail
                    g.fill(px - (int) Math.round(Math.cos(a) * 3), py - (int) Math.round(Math.sin(a) * 3),
                            px - (int) Math.round(Math.cos(a) * 3) + 1, py - (int) Math.round(Math.sin(a) * 3) + 1,
                            Ui.alpha(col, 0.5f * (1f - age)));
            }
            if (age < 0.15f) // Initial flash
                g.fill(cx - 2, cy - 2, cx + 3, cy + 3, Ui.alpha(0xFFFFFFFF, 0.8f - age * 5f));
        }
    }

    /* ------------------------ Particles ------------------------ */

    private static final int[] PETAL = {0xFFFFB6D0, 0xFFFF8FB8, 0xFFFFD6E4, 0xFFFFFFFF};
    private static final int[] LEAF = {0xFFE0762A, 0xFFFFB02E, 0xFFE04A1C, 0xFFC8962E};
    private static final int[] CONF = {0xFFFFD24A, 0xFFFF5A7A, 0xFF7DD3FC, 0xFFB86BFF,
            0xFF6EE08A, 0xFFFFFFFF};
    /** Heart shape, '#' marks a pixel. */
    private static final String[] HEART = {" ## ## ", "#######", "#######", " ##### ",
            "  ###  ", "   #   "};

    /**
     * Particles inside the box by type: falling snow, petals, leaves and confetti, glints,
     * rising embers and hearts. Needs at least 30x30.
     */
    static void particles(GuiGraphicsExtractor g, String type, int x, int y, int w, int h,
                                      boolean anim, double t) {
        // The 30 px minimum also keeps the modulo bases w and w - 8 above zero in the cases below.
        if (!anim || w < 30 || h < 30) return; // small panel, no particles
        switch (type) {
            case "snow" -> fall(g, x, y, w, h, t, 38, 12, 13, 6,
                        new int[]{0xFFFFFFFF, 0xFFD8EAFF}, 0.55f, 1);
            case "petal" -> fall(g, x, y, w, h, t, 26, 14, 10, 12, PETAL, 0.8f, 2);
            case "leaf"  -> fall(g, x, y, w, h, t, 22, 16, 11, 10, LEAF, 0.85f, 3);
            case "confetti" -> fall(g, x, y, w, h, t, 40, 32, 18, 8, CONF, 0.9f, 2);
            case "glint" -> { // Cross-shaped glints popping in and out
                for (int i = 0; i < 16; i++) {
                    double ph = Math.sin(t * 1.7 + i * 2.3);
                    if (ph < 0.55) continue; // hidden
                    // Alpha goes from 0 to 1 as the sine climbs from 0.55 to 1.
                    float a = (float) ((ph - 0.55) / 0.45);
                    // Positions are fixed per i; only visibility changes.
                    int gx = x + (i * 61 + 13) % w, gy = y + (i * 37 + 7) % h;
                    int col = i % 2 == 0 ? 0xFFFFFFFF : 0xFFFFF2B0;
                    g.fill(gx, gy - 2, gx + 1, gy + 3, Ui.alpha(col, a));
                    g.fill(gx - 2, gy, gx + 3, gy + 1, Ui.alpha(col, a));
                }
            }
            case "ember" -> { // Embers rising and fading
                for (int i = 0; i < 26; i++) {
                    double sp = 9 + (i * 5 % 11);
                    // life is the height climbed, 0 to h, at 9 to 19 px/s; alpha fades as the
                    // ember rises.
                    double life = (t* sp + i * 29) % h;
                    int ey = y + h - (int) life;
                    // Adding w keeps the sum nonnegative before %, since the sine offset can reach
                    // -5 and Java's % keeps the sign of the dividend.
                    int ex = x + (int) ((i * 67 % w + Math.sin(t * 1.3 + i) * 5 + w) % w);
                    float a = (float) (1 - life / h);
                    int col = i % 3 == 0 ? 0xFFFFE08A : (i % 3 == 1 ? 0xFFFF8A1E : 0xFFFF5A2A);
                    g.fill(ex, ey, ex + (i % 4 == 0 ? 2 : 1), ey + (i % 4 == 0 ? 2 : 1),
                            Ui.alpha(col, 0.8f * a));
                }
            }
            case "heart" -> { // Small hearts floating up
                for (int i = 0; i < 12; i++) {
                    double sp = 8 + (i * 3 % 7);
                    double life = (t * sp + i * 41) % h;
                    int hy = y + h - (int) life;
                    // The modulo by w - 8 keeps the 7 px wide heart inside the box.
                    int hx = x + (int) ((i * 79 % (w - 8) + Math.sin(t * 1.1 + i * 1.9) * 6 + w)
                            % (w - 8));
                    // Alpha stays at the full 0.75 for the first ~29% of the climb, then fades to
                    // 0.
                    float a = (float) Math.min(1, (1 - life / h) * 1.4) * 0.75f;
                    int col = i % 3 == 0 ? 0xFFFF5A7A : (i % 3 == 1 ? 0xFFFFB0C0 : 0xFFE0304E);
                    for (int r = 0; r < HEART.length; r++)
                        for (int c = 0; c < HEART[r].length(); c++)
                            if (HEART[r].charAt(c) == '#')
                                g.fill(hx + c, hy + r, hx + c + 1, hy + r + 1, Ui.alpha(col, a));
                }
            }
            default -> { } // unknown type, nothing
        }
    }

    /** Generic falling particles with sideways sway and varying speed. */
    private static void fall(GuiGraphicsExtractor g, int x, int y, int w, int h, double t,
                                    int n, int baseSpeed, int spread, int sway,
                                    int[] colors, float alpha, int size) {
        for (int i = 0; i < n; i++) {
            double speed = baseSpeed + (i * 7 % spread);
            // Speed is baseSpeed plus 0 to spread - 1 px/s. A particle wraps back to the top after
            // falling h.
            int fy = (int) ((t * speed + i * 37) % h);
            int fx = (int) ((i * 73 % w + Math.sin(t * 0.9 + i) * sway + w) % w);
            int c = colors[i % colors.length];
            // Size 1 draws 1 px flakes, with every fourth one at 2 px.
            int a = size == 1 ? (i % 4 == 0 ? 2 : 1) : size;
            boolean flip = size >= 2 && (long) (t * 3 + i) % 2 == 0; // petals and leaves turning
            // Flipping swaps width and height, e.g. size 2 alternates 1 × 2 and 2 × 1 three times
            // a second; size 3 adds a pixel of width.
            int pw = flip ? Math.max(1, a - 1) : a, ph = flip ? a : Math.max(1, a - 1);
            g.fill(x + fx, y + fy, x + fx + pw + (size == 3 ? 1 : 0), y + fy + ph,
                    Ui.alpha(c, alpha * (i % 3 == 0 ? 1f : 0.7f)));
        }
    }

}
