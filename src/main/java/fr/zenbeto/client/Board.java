package fr.zenbeto.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class Board {
    private Board() {}

// ========================================================================================
// BOARD THEMES : loaded as data from the board_themes.tsv resource. Each theme carries its
// reference canvas size, particle style, palette, logo and ornaments.
// ========================================================================================

record Orn(String sprite, float cx, float cy, float w, float h, int tw, int th) {}
record Theme(String id, String name, int deco, String particle, int rw, int rh, int frame,
             int frameHi, int bg, int sel, int btn, int card, int header, int title,
             Orn logo, List<Orn> orns) {}

private static final Map<Integer, Theme> BY_DECO = new java.util.LinkedHashMap<>();
private static boolean loaded = false;

/**
 * Sets the flag before reading, so a load that fails or finds no resource is never retried and
 * every lookup then sees whatever was stored, possibly nothing.
 */
private static void load() {
    loaded = true;
    Map<String, Object[]> raw = new java.util.LinkedHashMap<>();
    try (java.io.InputStream in = Board.class.getResourceAsStream("/assets/zenbeto/board_themes.tsv")) {
        // With no resource the map stays empty: has() is false, get() and byName() return null and
        // all() is an empty list.
        if (in == null) return;
        java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            String[] p = line.split("\t");
            switch (p[0]) {
                // A T row starts a theme as {fields, logo, ornaments}. A second T row with the
                // same id replaces the first and drops the logo and ornaments read for it so far.
                case "T" -> raw.put(p[1], new Object[]{p, null, new ArrayList<Orn>()});
                // L and O rows name their theme in column 1 and must come after its T row;
                // otherwise the lookup yields null, the exception is swallowed below and the rest
                // of the file is not read.
                case "L" -> raw.get(p[1])[1] = orn(p);
                case "O" -> {
                    @SuppressWarnings("unchecked") List<Orn> l =
                            (List<Orn>) raw.get(p[1])[2];
                    l.add(orn(p));
                }
                default -> {}
            }
        }
    } catch (Exception ignored) {
    }
    for (Object[] o : raw.values()) {
        String[] p = (String[]) o[0];
        @SuppressWarnings("unchecked") List<Orn> l = (List<Orn>) o[2];
        // T columns: id, name, deco, particle, rw, rh, then eight hex colours in the order frame,
        // frameHi, bg, sel, btn, card, header, title.
        Theme t = new Theme(p[1], p[2], Integer.parseInt(p[3]), p[4],
                Integer.parseInt(p[5]), Integer.parseInt(p[6]),
                col(p[7]), col(p[8]), col(p[9]), col(p[10]), col(p[11]), col(p[12]), col(p[13]), col(p[14]),
                (Orn) o[1], l);
        // Keyed by deco number: a later theme with the same deco replaces the earlier one but
        // keeps the earlier one's place in the iteration order.
        BY_DECO.put(t.deco(), t);
    }
}

private static Orn orn(String[] p) {
    // L and O columns: theme id, sprite, centre x and y and size on the theme's rw×rh canvas, then
    // the texture's pixel size.
    return new Orn(p[2], Float.parseFloat(p[3]), Float.parseFloat(p[4]),
            Float.parseFloat(p[5]), Float.parseFloat(p[6]),
            Integer.parseInt(p[7]), Integer.parseInt(p[8]));
}

private static int col(String hex) {
    // Parsed as a long so that eight-digit ARGB values with the top bit set fit, then cut back to
    // 32 bits: "FF102030" becomes 0xFF102030, where Integer.parseInt would throw.
    return (int) Long.parseLong(hex, 16);
}

static boolean has(int deco) {
    if (!loaded) load();
    return BY_DECO.containsKey(deco);
}

static Theme get(int deco) {
    if (!loaded) load();
    return BY_DECO.get(deco);
}

/** Looks a theme up by its display name ; null if there is none. */
static Theme byName(String name) {
    if (!loaded) load();
    for (Theme t : BY_DECO.values())
        if (t.name().equals(name)) return t;
    return null;
}

/** All THEMES, in load order. */
static List<Theme> all() {
    if (!loaded) load();
    // A fresh copy each call, so callers may change it without touching the loaded themes.
    return new ArrayList<>(BY_DECO.values());
}

// ---- Palette derived from the theme ----

private static int mix(int a, int b, float k) { return Ui.blend(a, b, Math.max(0f, Math.min(1f, k))); }
/**
 * Drops the alpha byte. Sao fields that store plain RGB take this form, and the others have full
 * alpha added back.
 */
private static int rgb(int c) { return c & 0xFFFFFF; }

/** The theme seen as a launcher look : its backdrop becomes the body, its card the
 *  highlight, its frame the border ; the text is the title colour lifted toward white. */
static Ui.Look look(Theme t) {
    // Alpha bytes are rebuilt with 0xE6 to 0xFF, so the alpha stored in the theme colours never
    // reaches the look.
    int bg = t.bg();
    // The title is lifted 55% toward white; the muted text below mixes that result 42% toward the
    // backdrop.
    int text = mix(t.title(), 0xFFFFFFFF, 0.55f);
    return new Ui.Look(t.name(),
            0xE6000000 | rgb(bg),
            0xE6000000 | rgb(mix(bg, 0xFF000000, 0.45f)),
            0xEE000000 | rgb(mix(bg, 0xFF000000, 0.25f)),
            0xFF000000 | rgb(t.card()),
            0xFF000000 | rgb(mix(t.card(), t.frameHi(), 0.25f)),
            0xFF000000 | rgb(t.frame()),
            0xFF000000 | rgb(text),
            0xFF000000 | rgb(mix(text, bg, 0.42f)),
            0, 2, 1,
            5, 1,
            t.deco(),
            0xFF000000 | rgb(vivid(t.frameHi())));
}

/** If the colour is too dark (brightest channel under 170), lifts it toward white while
 *  keeping its hue ; otherwise it is returned unchanged. */
private static int vivid(int c) {
    int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
    int m = Math.max(r, Math.max(g, b));
    // Worked example: for 0x402010 the brightest channel is 0x40 = 64, so the colour moves (170 −
    // 64)/255 ≈ 0.42 of the way toward white.
    return m < 170 ? mix(c, 0xFFFFFFFF, (170 - m) / 255f) : c;
}

/** Re-paints the Sao palette from this theme ; false if the theme is unknown
 *  (then the Sao palette stays untouched). */
static boolean apply(int deco) {
    Theme t = get(deco);
    if (t == null) return false;
    int frame = t.frame(), hi = vivid(t.frameHi()), bg = t.bg(), sel = t.sel();
    int btn = t.btn(), card = t.card();
    final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    // border
    Sao.CYAN = BLACK | rgb(hi);
    Sao.ICE = BLACK | rgb(mix(hi, WHITE, 0.5f));               // border light (highlights)
    Sao.GOLD = BLACK | rgb(hi);
    Sao.GOLD_LO = BLACK | rgb(mix(frame, BLACK, 0.2f));           // border shadow
    Sao.EDGE_T = rgb(mix(frame, WHITE, 0.12f));                  // top edge
    Sao.EDGE_B = rgb(mix(frame, BLACK, 0.35f));                  // bottom edge
    Sao.EDGE_H = rgb(hi);                                        // highlight line

    // buttons
    Sao.FILL_T = rgb(mix(btn, WHITE, 0.07f));
    Sao.FILL_B = rgb(mix(btn, BLACK, 0.35f));
    Sao.FILL_HT = rgb(mix(btn, hi, 0.28f));
    Sao.FILL_HB = rgb(mix(btn, hi, 0.08f));
    Sao.ACT_T = rgb(mix(bg, WHITE, 0.10f));
    Sao.ACT_HT = rgb(mix(bg, hi, 0.25f));
    Sao.ACT_B = rgb(mix(bg, BLACK, 0.35f));

    // cell cards
    Sao.CARD_T = rgb(mix(card, WHITE, 0.04f));
    Sao.CARD_HT = rgb(mix(card, hi, 0.15f));
    Sao.CARD_B = rgb(mix(card, BLACK, 0.35f));

    // backdrops
    Sao.DARK = rgb(mix(bg, BLACK, 0.60f));
    Sao.DARK2 = rgb(mix(bg, BLACK, 0.40f));

    // muted text and colored text
    Sao.OFF_TXT = rgb(mix(hi, WHITE, 0.40f));
    Sao.SEL_HI = rgb(mix(sel, WHITE, 0.55f));
    Sao.SEL_T = rgb(mix(sel, WHITE, 0.12f));
    Sao.SEL_B = rgb(mix(sel, BLACK, 0.30f));
    Sao.SEL_LO = rgb(mix(sel, BLACK, 0.45f));
    Sao.SEL_SH = rgb(mix(sel, BLACK, 0.60f));
    Sao.SEL_TXT = rgb(mix(sel, BLACK, 0.78f));
    return true;
}
private static void blit(GuiGraphicsExtractor g, Orn o, float cx, float cy, float w, float h,
                         float rot, float sy, int tint) {
    Identifier id = Identifier.fromNamespaceAndPath("zenbeto",
            "textures/gui/board/" + o.sprite() + ".png");
    // Rounded and kept at least 1 px, so a tiny scaled ornament is still drawn rather than given
    // an empty size.
    int iw = Math.max(1, Math.round(w)), ih = Math.max(1, Math.round(h));
    g.pose().pushMatrix();
    // The sprite is drawn centred on the origin after this translate, so rotation and vertical
    // scale pivot on its centre.
    g.pose().translate(cx, cy);
    if (rot != 0f) g.pose().rotate(rot);
    if (sy != 1f) g.pose().scale(1f, sy);
    // The whole tw×th texture is stretched into the iw×ih box.
    g.blit(RenderPipelines.GUI_TEXTURED, id, -iw / 2, -ih / 2, 0, 0, iw, ih, o.tw(), o.th(),
           o.tw(), o.th(), tint);
    g.pose().popMatrix();
}

/** Maps a canvas X coordinate (base width RW) to an on-screen X : positions INSIDE the
 *  canvas scale with the board, positions OUTSIDE it (X < 0 or > RW) keep a constant
 *  offset from the nearest edge, scaled by k. */
private static float mapX(Theme t, float bx, int x, int w, float k) {
    if (bx < 0f) return x + bx * k;
    if (bx > t.rw()) return x + w + (bx - t.rw()) * k;
    return x + (bx / t.rw()) * w;
}
/** Same for Y (base canvas RH). */
private static float mapY(Theme t, float by, int y, int h, float k) {
    if (by < 0f) return y + by * k;
    if (by > t.rh()) return y + h + (by - t.rh()) * k;
    return y + (by / t.rh()) * h;
}

/** Draws the CURRENT theme's backdrop : surrounding effects, particles, the theme-coloured
 *  frame and its animated edge, the per-theme signature and, on large boards, the
 *  ornaments, the logo and the footer. */
static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h) {
    Theme t = get(Ui.decoId());
    if (t == null) return;
    // Synced before Sao.CYAN is read just below and before any Sao drawing.
    Sao.sync();
    boolean anim = Ui.animOn();
    double s = System.currentTimeMillis() / 1000.0;
    float pul = anim ? 0.5f + 0.5f * (float) Math.sin(s * 1.9) : 0.60f;
    int hi = Sao.CYAN;                                          // theme highlight

    Window win = Minecraft.getInstance().getWindow();
    int sw = win.getGuiScaledWidth(), sh = win.getGuiScaledHeight();
    boolean big = w >= 220;                  // large boards get the full decoration
    // Effects AROUND the board (animated large boards only), clipped to the screen.
    if (anim && big) {
        // Outer effects get a region 70 px wider on each side, 50 px above and 40 px below,
        // clipped to the scaled screen.
        int ox = Math.max(0, x - 70), oy = Math.max(0, y - 50);
        int ow = Math.min(sw, x + w + 70) - ox, oh = Math.min(sh, y + h + 40) - oy;
        particles(g, t, ox, oy, ow, oh, true, s);
        orbs(g, x, y, w, h, s);
        signature(g, t, x, y, w, h, sw, sh, s, false);
    }
    // Faint bands fading from the top toward the middle.
    for (int j = 2; j < h / 2; j += 2)
        g.fill(x + 2, y + j, x + w - 2, y + j + 2, Ui.alpha(Sao.ICE,
                0.045f * (1f - j / (h / 2f))));
    // Warm glow BEHIND the frame.
    Deco.warm(g, x, y, w, h, anim, s);
    particles(g, t, x + 4, y + 6, w - 8, h - 12, anim, s);
    // Rising motes (UNDER the frame).
    if (anim) Sao.motes(g, x, y, w, h, s, 14);
    // Oblique sheen sweeping the board.
    if (anim) sheen(g, x, y, w, h, s);
    // Layers are painted in order. Everything above this line sits under the frame, and everything
    // below it sits on top.
    Sao.frame(g, x, y, w, h, pul, true);                        // THEME's border, its palette
    g.fill(x + 3, y + 3, x + w - 3, y + 4, Ui.alpha(hi, 0.25f + 0.20f * pul));   // highlight edge
    g.fill(x + 3, y + h - 4, x + w - 3, y + h - 3, Ui.alpha(hi, 0.25f + 0.20f * pul));
    // RUNNERS circling the edge BEFORE the gems (which pass in front of them)
    if (anim && w >= 120) Sao.runners(g, x, y, w, h, s);
    // Sparks along the edge + corner gems.
    if (anim) {
        edgeSparks(g, x, y, w, h, s);
        gems(g, x, y, w, h, s);
    }
    // Signature layer IN FRONT.
    if (anim && big) signature(g, t, x, y, w, h, sw, sh, s, true);
    Fx.live(g, x, y, w, h, anim, s, Sao.ICE);

    // Ornaments, logo and footer need a board at least 220 wide and are drawn even with animations
    // off.
    if (big) {
        ornaments(g, t, x, y, w, h, anim, s);
        logo(g, t, x, y, w, anim, s);
        // The "chauves" theme shows a credit badge instead of the footer.
        if (t.id().equals("chauves")) credit(g, x, y, w, h, anim, s);
        else Sao.footer(g, x, y, w, h, anim, s);
    }
}

/** 0→1 OVERSHOOT animation (back.out) for the ornaments' entrance, per index. */
private static float pop(long delay, float dur) {
    if (!Ui.animOn()) return 1f;
    // Before the delay u clamps to 0, which yields 0 here; after the delay plus dur it is exactly
    // 1.
    float u = Math.max(0f, Math.min(1f, (Ui.sinceOpen() - delay) / dur));
    if (u >= 1f) return 1f;
    double c = 1.9;                          // overshoot (back.out)
    // back-out curve: 0 at u = 0, 1 at u = 1, rising above 1 in between. A larger c gives a larger
    // overshoot.
    return (float) (1 + (c + 1) * Math.pow(u - 1, 3) + c * Math.pow(u - 1, 2));
}

/** Stable pseudo-random 0-1 from a seed (events tied to a period). */
private static float rnd(long seed) { return (Sao.hash(seed) % 10000) / 10000f; }

/** OBLIQUE SHEEN that sweeps the whole frame for ~1.6 s every 7 s, drawn in 2 px steps,
 *  with a brighter core inside the band. */
private static void sheen(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    // cyc stays below 1 only during the first 1.6 s of each 7 s period.
    double cyc = (s % 7.0) / 1.6;            // 1.6 s active / 5.4 s idle
    if (cyc >= 1) return;
    int band = Math.max(18, w / 14);          // band width, proportional to the board
    // The band starts fully left of the board (x-h-band) and ends past its right edge. The (h-j)
    // row offset below tilts it into a diagonal.
    int sx = x - h - band + (int) (cyc * (w + h + band * 2));
    for (int j = 4; j < h - 4; j += 2) {
        int a0 = Math.max(x + 3, sx + (h - j));
        int a1 = Math.min(x + w - 3, sx + (h - j) + band);
        if (a1 <= a0) continue;
        g.fill(a0, y + j, a1, y + j + 2, Ui.alpha(0xFFFFFFFF, 0.035f));
        // m0 is always at least a0, so the brighter core starts a third of the way into the band
        // and is a quarter band wide, clipped to the band's end.
        int m0 = Math.max(a0, a0 + band / 3), m1 = Math.min(a1, a0 + band / 3 + band / 4);
        if (m1 > m0) g.fill(m0, y + j, m1, y + j + 2, Ui.alpha(0xFFFFFFFF, 0.04f));
    }
}

/** 9 FLOATING ORBS orbiting around the board, pulsing in alpha and size —
 *  halo + white core, on the HUD palette. */
private static void orbs(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    for (int i = 0; i < 9; i++) {
        double a = s * (0.05 + 0.02 * (i % 3)) + i * 0.7;
        // Radii exceed half the board by 34 to 64 px horizontally and 22 to 34 px vertically, so
        // the orbs circle outside the board.
        float rx = w / 2f + 34 + 10 * (i % 4), ry = h / 2f + 22 + 6 * (i % 3);
        int cx = Math.round(x + w / 2f + (float) Math.cos(a) * rx);
        int cy = Math.round(y + h / 2f + (float) Math.sin(a * 1.3) * ry);
        float pul = 0.5f + 0.5f * (float) Math.sin(s * 1.5 + i * 1.9);
        Deco.halo(g, cx, cy, 6 + (i % 3) * 3, (i % 2 == 0) ? Sao.CYAN : Sao.ICE, 0.25f + 0.35f * pul);
        Sao.disc(g, cx, cy, 1, Ui.alpha(0xFFFFFFFF, 0.4f + 0.50f * pul));
    }
}

/** SPARKLES ON THE EDGE : a few twinkling points popping up along the frame and
 *  drifting outward, without changing its thickness. */
private static void edgeSparks(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    int per = 2 * (w + h);
    for (int i = 0; i < 10; i++) {
        double cyc = s * 0.55 + i * 0.137;
        double ph = cyc % 1.0;
        // stable random point on the perimeter — the seed CHANGES from one cycle to the next
        long seed = (long) cyc * 977 + i * 31;
        // d is a distance along the perimeter, clockwise from the top-left corner. nx and ny hold
        // the outward normal of the edge it lands on.
        int d = (int) (rnd(seed) * per);
        int nx = 0, ny = 0, px, py;
        if (d < w) { px = x + d; py = y; ny = -1; }                  // top edge
        else if (d < w + h) { px = x + w; py = y + (d - w); nx = 1; } // right edge
        else if (d < 2 * w + h) { px = x + w - (d - w - h); py = y + h; ny = 1; } // bottom
        else { px = x; py = y + h - (d - 2 * w - h); nx = -1; }      // left
        float a = (float) Math.sin(ph * Math.PI);
        int off = (int) (ph * 8);                // outward drift of up to 8 px
        px += nx * off; py += ny * off;
        Sao.star(g, px, py, 2 + i % 2, (i % 3 == 0) ? 0xFFFFFFFF : Sao.ICE, a * 0.9f);
    }
}

/** TWINKLY GEMS on the board's four corners, pulsing one after the other. */
private static void gems(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    int[][] c = {{x + 1, y + 1}, {x + w - 2, y + 1}, {x + w - 2, y + h - 2}, {x + 1, y + h - 2}};
    for (int i = 0; i < 4; i++) {
        // Each corner is a quarter period behind the previous one, so the pulse travels around the
        // board clockwise.
        float p = 0.5f + 0.5f * (float) Math.sin(s * 2.4 - i * Math.PI / 2);
        int cx = c[i][0], cy = c[i][1];
        Deco.halo(g, cx, cy, 7 + Math.round(p * 4), Sao.CYAN, 0.30f + 0.50f * p);
        // Upper half of the diamond in the highlight colour, 7 px wide at the middle row,
        // narrowing to 1 px.
        for (int k = 0; k <= 3; k++) g.fill(cx - (3 - k), cy - k, cx + (3 - k) + 1, cy - k + 1,
                Ui.alpha(Sao.CYAN, 0.7f + 0.3f * p));
        // Lower half in the border shadow colour, starting one row below the middle.
        for (int k = 1; k <= 3; k++) g.fill(cx - (3 - k), cy + k, cx + (3 - k) + 1, cy + k + 1,
                Ui.alpha(Sao.GOLD_LO, 0.9f));
        g.fill(cx - 1, cy - 1, cx, cy, Ui.alpha(0xFFFFFFFF, 0.5f + 0.5f * p));
        // The star shows only near the top of the pulse and fades in from p 0.92 to 1.
        if (p > 0.92f) Sao.star(g, cx, cy, 5, 0xFFFFFFFF, (p - 0.92f) / 0.08f);
    }
}

// ========================================================================================
// PER-THEME SIGNATURE EFFECTS
// ========================================================================================

/** EXTRA SIGNATURE PER STYLE, in two layers : BEHIND the board (front = false : fireworks,
 *  twinkles, lanterns…) and IN FRONT of it (front = true : runes, frost, scanline…). */
private static void signature(GuiGraphicsExtractor g, Theme t, int x, int y, int w, int h,
                              int sw, int sh, double s, boolean front) {
    // Themes not listed here get 12 twinkles behind the board and nothing in front.
    switch (t.id()) {
        case "nouvelan" -> {
            if (!front) fireworks(g, x, y, w, h, sw, s, 4);
        }
        case "lanternes" -> {
            if (!front) { skyLanterns(g, x, y, w, h, sh, s); fireworks(g, x, y, w, h, sw, s, 2); }
        }
        case "halloween" -> {
            if (!front) { bats(g, x, y, w, s); embers(g, x, y, w, h, s, 0xFFFF8A20); }
            else scanGlow(g, x, y, w, h, s, 0xFFFF7A10);
        }
        case "beacon" -> {
            if (!front) beams(g, x, y, w, h, s);
        }
        case "printemps", "paques", "jungle" -> {
            if (!front) butterflies(g, x, y, w, h, s);
        }
        case "skyship", "ete" -> {
            if (!front) clouds(g, x, y, w, h, sw, s);
        }
        case "moonlit", "royal", "ender", "arcane", "mystique", "cave", "runic", "glass", "cartographer" -> {
            if (!front) twinkles(g, x, y, w, h, sw, sh, s, 26);
            else if (t.id().equals("runic") || t.id().equals("arcane") || t.id().equals("mystique"))
                runes(g, x, y, w, h, s);
        }
        case "temple" -> {
            if (!front) dust(g, x, y, w, h, s);
        }
        case "nether", "crimson", "tavern" -> {
            if (!front) embers(g, x, y, w, h, s, t.id().equals("tavern") ? 0xFFFFC060 : 0xFFFF5A20);
            else scanGlow(g, x, y, w, h, s, 0xFFFF4010);
        }
        case "noel", "hiver", "ice" -> {
            if (front) frost(g, x, y, w, h, s);
            else twinkles(g, x, y, w, h, sw, sh, s, 14);
        }
        case "hacker" -> {
            if (front) scanline(g, x, y, w, h, s);
        }
        case "alchemist", "harbor" -> {
            if (!front) bubbles(g, x, y, w, h, s, t.id().equals("alchemist") ? 0xFF7CFFB0 : 0xFF9AD8FF);
        }
        case "valentin" -> {
            if (!front) hearts(g, x, y, w, h, s);
        }
        case "chauves" -> {
            if (!front) twinkles(g, x, y, w, h, sw, sh, s, 20);
        }
        default -> {
            if (!front) twinkles(g, x, y, w, h, sw, sh, s, 12);
        }
    }
}

/** Random fireworks (festival) : rockets that climb, burst then fade. */
private static void fireworks(GuiGraphicsExtractor g, int x, int y, int w, int h, int sw,
                              double s, int n) {
    int[] cols = {0xFFFF4060, 0xFFFFD040, 0xFF60E0FF, 0xFFB070FF, 0xFF70FF90, 0xFFFFFFFF};
    for (int i = 0; i < n; i++) {
        double per = 2.6 + i * 0.37;
        double cyc = s / per + i * 0.31;
        double ph = cyc % 1.0;
        // The whole-cycle seed keeps a rocket's spot and colour fixed for one cycle. Each rocket
        // also has its own period, so bursts never line up.
        long seed = (long) cyc * 131 + i * 17;
        // burst point : on the left/right margins, or above the board
        boolean side = rnd(seed + 3) < 0.5f;
        int bx = side ? (rnd(seed) < 0.5f ? x - 18 - (int) (rnd(seed + 1) * 40)
                                          : x + w + 18 + (int) (rnd(seed + 1) * 40))
                      : x + 20 + (int) (rnd(seed) * (w - 40));
        int by = side ? y + 20 + (int) (rnd(seed + 2) * h * 0.5f)
                      : Math.max(10, y - 18 - (int) (rnd(seed + 2) * 28));
        // Side bursts are kept at least 6 px inside the screen horizontally, and top bursts at
        // least 10 px from the top.
        bx = Math.max(6, Math.min(sw - 6, bx));
        int col = cols[(int) (rnd(seed + 4) * cols.length) % cols.length];
        // Phase 0 to 0.25 is the climb and 0.25 to 0.8 the burst; from 0.8 to 1 nothing is drawn,
        // leaving a pause between rockets.
        if (ph < 0.25) {                     // ascent : a short rising trail
            float u = (float) (ph / 0.25);
            int ry = Math.round(by + (1 - u) * 50);
            for (int k = 0; k < 5; k++)
                g.fill(bx, ry + k * 2, bx + 1, ry + k * 2 + 2, Ui.alpha(0xFFFFE0A0, (1 - k / 5f) * 0.8f));
        } else if (ph < 0.8) {               // explosion : petals + white inner sparks
            float u = (float) ((ph - 0.25) / 0.55);
            float r = 4 + Ui.ease(u) * 22;
            float a = 1 - u;
            if (u < 0.2f) Deco.halo(g, bx, by, 16, col, (0.2f - u) * 4);   // initial flash
            for (int k = 0; k < 14; k++) {
                double an = k * Math.PI * 2 / 14 + i;
                int px = Math.round(bx + (float) Math.cos(an) * r);
                int py = Math.round(by + (float) Math.sin(an) * r + u * u * 6);   // gravity
                g.fill(px, py, px + 2, py + 2, Ui.alpha(col, a));
                int tx = Math.round(bx + (float) Math.cos(an) * r * 0.7f);
                int ty = Math.round(by + (float) Math.sin(an) * r * 0.7f + u * u * 4);
                g.fill(tx, ty, tx + 1, ty + 1, Ui.alpha(0xFFFFFFFF, a * 0.6f));
            }
        }
    }
}

/** KONGMING LANTERNS that drift skyward on the sides (lanternes). */
private static void skyLanterns(GuiGraphicsExtractor g, int x, int y, int w, int h, int sh,
                                double s) {
    for (int i = 0; i < 8; i++) {
        double sp = 9 + (i % 3) * 3;
        float span = h + 120;
        float u = (float) ((s * sp + i * 71) % span);
        boolean left = (i % 2 == 0);
        int cx = left ? x - 16 - (i * 13 % 46) : x + w + 16 + (i * 17 % 46);
        cx += Math.round((float) Math.sin(s * 0.8 + i) * 4);
        int cy = Math.round(y + h + 40 - u);
        // Fades in over the first 30 px of the climb and out over the last 40. At u = 0 alpha is 0
        // and the lantern is skipped.
        float a = Math.min(1f, Math.min(u / 30f, (span - u) / 40f));
        if (a <= 0) continue;
        float fl = 0.7f + 0.3f * (float) Math.sin(s * 9 + i * 3);       // flame flicker
        Deco.halo(g, cx, cy, 9, 0xFFFFA030, 0.5f * a * fl);
        g.fill(cx - 3, cy - 4, cx + 3, cy + 4, Ui.alpha(0xFFE04A20, a));        // glowing body
        g.fill(cx - 2, cy - 3, cx + 2, cy + 3, Ui.alpha(0xFFFFB040, a * fl));
        g.fill(cx - 1, cy + 1, cx + 1, cy + 3, Ui.alpha(0xFFFFF0A0, a));        // candle flame
    }
}

/** BATS fluttering above the board (halloween). */
private static void bats(GuiGraphicsExtractor g, int x, int y, int w, double s) {
    for (int i = 0; i < 6; i++) {
        double sp = 28 + i * 6;
        float span = w + 200;
        float u = (float) ((s * sp + i * 113) % span);
        boolean ltr = (i % 2 == 0);
        int cx = Math.round(ltr ? x - 100 + u : x + w + 100 - u);
        int cy = Math.round(y - 22 + (i * 23 % 60) - 30 + (float) Math.sin(s * 2.2 + i) * 6);
        // Bats that would sit within 2 px of the screen top are moved 40 px down.
        if (cy < 2) cy += 40;
        int f = (int) Math.round(Math.sin(s * 14 + i * 2) * 2);          // beating wings
        int col = Ui.alpha(0xFF1A0A20, 0.9f);
        g.fill(cx - 1, cy, cx + 2, cy + 2, col);                            // body
        g.fill(cx - 4, cy - f, cx - 1, cy - f + 1, col);                // wing L
        g.fill(cx + 2, cy - f, cx + 5, cy - f + 1, col);                // wing R
        g.fill(cx - 6, cy - 2 * f, cx - 4, cy - 2 * f + 1, col);
        g.fill(cx + 5, cy - 2 * f, cx + 7, cy - 2 * f + 1, col);
        g.fill(cx, cy, cx + 1, cy + 1, Ui.alpha(0xFFFF4030, 0.8f));             // eye
    }
}

/** LIGHT BEAMS on both sides (beacon) : cyan pillars which pulse. */
private static void beams(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    for (int side = 0; side < 2; side++) {
        int cx = side == 0 ? x - 26 : x + w + 26;
        float p = 0.6f + 0.4f * (float) Math.sin(s * 2 + side * 1.4);
        // Pillars run from the screen top (j = 0) down to the board's bottom edge.
        for (int j = 0; j < y + h; j += 2) {
            float a = 0.10f + 0.10f * (float) Math.sin(j * 0.08 - s * 6);
            g.fill(cx - 4, j, cx + 4, j + 2, Ui.alpha(Sao.CYAN, a * p));
            g.fill(cx - 1, j, cx + 1, j + 2, Ui.alpha(0xFFFFFFFF, (a + 0.2f) * p));
        }
        Deco.halo(g, cx, y + h, 16, Sao.CYAN, 0.6f * p);
        for (int k = 0; k < 5; k++) {                                    // rising motes
            float u = (float) ((s * 0.4 + k * 0.2 + side * 0.1) % 1.0);
            Sao.star(g, cx + (k % 2 == 0 ? -2 : 2), Math.round(y + h - u * (y + h)), 2,
                    0xFFFFFFFF, (float) Math.sin(u * Math.PI));
        }
    }
}

/** BUTTERFLIES (printemps, paques, jungle) : they flutter slowly, flapping their wings. */
private static void butterflies(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    int[] cols = {0xFFFF9AD0, 0xFFFFE070, 0xFF90D8FF, 0xFFB8FF90, 0xFFE0A0FF};
    for (int i = 0; i < 7; i++) {
        double a = s * (0.12 + 0.03 * (i % 3)) + i * 0.9;
        float rx = w / 2f + 26 + (i % 3) * 14, ry = h / 2f + 16 + (i % 2) * 12;
        int cx = Math.round(x + w / 2f + (float) Math.cos(a) * rx + (float) Math.sin(s * 1.7 + i) * 6);
        int cy = Math.round(y + h / 2f + (float) Math.sin(a * 1.4) * ry + (float) Math.sin(s * 2.3 + i) * 4);
        int col = cols[i % cols.length];
        int f = Math.abs((int) Math.round(Math.sin(s * 12 + i * 1.3) * 3));   // quick flap
        g.fill(cx - 1 - f, cy - 2, cx, cy + 1, Ui.alpha(col, 0.95f));    // wing L (upper part)
        g.fill(cx + 1, cy - 2, cx + 2 + f, cy + 1, Ui.alpha(col, 0.95f));
        g.fill(cx - f, cy + 1, cx, cy + 3, Ui.alpha(col, 0.7f));            // wing L (lower)
        g.fill(cx + 1, cy + 1, cx + 1 + f, cy + 3, Ui.alpha(col, 0.7f));
        g.fill(cx, cy - 2, cx + 1, cy + 3, Ui.alpha(0xFF302018, 0.9f));             // core body
    }
}

/** DRIFTING CLOUDS (skyship, ete) : whitish patches which cross the screen. */
private static void clouds(GuiGraphicsExtractor g, int x, int y, int w, int h, int sw, double s) {
    for (int i = 0; i < 6; i++) {
        double sp = 5 + i * 1.6;
        float span = sw + 160;
        // Wraps across the whole screen width with 80 px of room on each side, so clouds enter and
        // leave offscreen.
        int cx = Math.round((float) ((s * sp + i * 197) % span) - 80);
        int cy = (i % 2 == 0) ? y - 8 - (i * 11 % 30) : y + h + 4 + (i * 7 % 20);
        // One cloud is pinned to the board's upper third instead of above or below it.
        if (i == 4) cy = y + h / 3;
        int cw = 34 + (i * 13 % 26);
        float a = 0.22f;
        for (int k = 0; k < 3; k++) {
            int r = cw / 4 + (k == 1 ? 4 : 0);
            int bx = cx - cw / 3 + k * cw / 3;
            Sao.disc(g, bx, cy, r, Ui.alpha(0xFFFFFFFF, a));
        }
        g.fill(cx - cw / 2, cy, cx + cw / 2, cy + cw / 5, Ui.alpha(0xFFFFFFFF, a));
    }
}

/** TWINKLES around the board. 3 origins : above the board, left pillar, right pillar. */
private static void twinkles(GuiGraphicsExtractor g, int x, int y, int w, int h,
                             int sw, int sh, double s, int n) {
    for (int i = 0; i < n; i++) {
        double per = 2.2 + (i % 5) * 0.4;
        double cyc = s / per + i * 0.173;
        double ph = cyc % 1.0;
        // Visible only in the first half of each cycle; the seed below is fixed for the whole
        // cycle.
        if (ph > 0.5) continue;                  // visible during half of each cycle
        long seed = (long) cyc * 389 + i * 13;
        float r = rnd(seed);
        int px, py;
        if (r < 0.4f) { px = x + (int) (rnd(seed + 1) * w); py = y - 6 - (int) (rnd(seed + 2) * 40); }   // above the board
        else if (r < 0.7f) { px = x - 8 - (int) (rnd(seed + 1) * 60); py = y + (int) (rnd(seed + 2) * h); } // left pillar
        else { px = x + w + 8 + (int) (rnd(seed + 1) * 60); py = y + (int) (rnd(seed + 2) * h); }          // right pillar
        // Points within 2 px of the screen border are skipped rather than clamped.
        if (px < 2 || px > sw - 2 || py < 2 || py > sh - 2) continue;    // stay on screen
        float a = (float) Math.sin((ph / 0.5) * Math.PI);
        Sao.star(g, px, py, 2 + i % 3, (i % 3 == 0) ? Sao.ICE : 0xFFFFFFFF, a);
    }
}

/** RUNES that glow in turn on the sides (runic, arcane, mystique). */
private static void runes(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    for (int i = 0; i < 8; i++) {
        // Negative sine values are treated as 0, so each rune is dark for about half its period
        // and lights up after its neighbour.
        float p = (float) Math.max(0, Math.sin(s * 1.3 - i * 0.8));
        if (p < 0.05f) continue;
        int px = i < 4 ? x - 7 : x + w + 6;        // column right next to the board
        // Four runes per side, spread evenly from 30 px below the top to 30 px above the bottom.
        int py = y + 30 + (i % 4) * (h - 60) / 3;
        int c = Ui.alpha(Sao.CYAN, p);
        Deco.halo(g, px, py, 7, Sao.CYAN, p * 0.6f);
        g.fill(px, py - 3, px + 1, py + 4, c);                          // stem
        if (i % 2 == 0) { g.fill(px - 2, py - 2, px, py - 1, c); g.fill(px + 1, py + 1, px + 3, py + 2, c); }
        else { g.fill(px - 2, py + 1, px, py + 2, c); g.fill(px + 1, py - 2, px + 3, py - 1, c); }
    }
}

/** DUST motes that drift (temple). */
private static void dust(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    for (int i = 0; i < 26; i++) {
        float span = w + 160;
        int px = Math.round(x - 80 + (float) ((s * (30 + (i % 7) * 6) + i * 53) % span));
        int py = y - 20 + (i * 37 % (h + 40)) + Math.round((float) Math.sin(s + i) * 3);
        int len = 3 + i % 5;
        g.fill(px, py, px + len, py + 1, Ui.alpha(0xFFF2D58A, 0.25f + 0.20f * (i % 3)));
    }
}

/** EMBERS that rise (halloween, nether, crimson, tavern). */
private static void embers(GuiGraphicsExtractor g, int x, int y, int w, int h, double s, int col) {
    for (int i = 0; i < 22; i++) {
        float span = h + 70;
        float u = (float) ((s * (14 + (i % 5) * 4) + i * 41) % span);
        int px = Math.round(x - 30 + (i * 67 % (w + 60)) + (float) Math.sin(s * 2 + i) * 5);
        int py = Math.round(y + h + 20 - u);
        float a = Math.min(1f, (span - u) / 50f) * (0.6f + 0.4f * (float) Math.sin(s * 8 + i));
        if (a <= 0) continue;
        g.fill(px, py, px + 2, py + 2, Ui.alpha(col, a));
        g.fill(px, py, px + 1, py + 1, Ui.alpha(0xFFFFF0B0, a));
    }
}

/** Pulsing glow rising from the bottom edge. */
private static void scanGlow(GuiGraphicsExtractor g, int x, int y, int w, int h, double s, int col) {
    float p = 0.5f + 0.5f * (float) Math.sin(s * 1.7);
    for (int j = 0; j < 10; j++) g.fill(x + 4, y + h - 4 - j, x + w - 4, y + h - 3 - j,
            Ui.alpha(col, (0.06f + 0.06f * p) * (1f - j / 10f)));
}

/** FROST CRYSTALS that flash on the edges (noel, hiver, ice). */
private static void frost(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    for (int i = 0; i < 14; i++) {
        double cyc = s * 0.6 + i * 0.211;
        double ph = cyc % 1.0;
        if (ph > 0.4) continue;
        long seed = (long) cyc * 71 + i;
        boolean hor = rnd(seed) < 0.6f;
        int px = hor ? x + (int) (rnd(seed + 1) * w) : (rnd(seed + 2) < 0.5f ? x : x + w);
        int py = hor ? (rnd(seed + 2) < 0.5f ? y : y + h) : y + (int) (rnd(seed + 1) * h);
        float a = (float) Math.sin((ph / 0.4) * Math.PI);
        Sao.star(g, px, py, 4, 0xFFE8F6FF, a);
        Sao.star(g, px + 3, py - 3, 1, 0xFFFFFFFF, a * 0.7f);
    }
}

/** SCANLINE crossing the board (hacker) + occasional glitch. */
private static void scanline(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    // Moves down 40 px per second and wraps within the board's height.
    int sy = y + (int) ((s * 40) % h);
    g.fill(x + 3, sy, x + w - 3, sy + 1, Ui.alpha(0xFF80FFB0, 0.35f));
    for (int k = 1; k < 8; k++)
        g.fill(x + 3, sy - k, x + w - 3, sy - k + 1, Ui.alpha(0xFF80FFB0, 0.04f * (8 - k) / 2f));
    // The glitch shows during the first 0.12 s of every 3 s. Its seed is fixed within that window,
    // so the bars stay still while shown.
    if (s % 3.0 < 0.12) {                        // very brief glitch
        long seed = (long) (s / 3.0);
        for (int k = 0; k < 3; k++) {
            int gy = y + 8 + (int) (rnd(seed * 7 + k) * (h - 16));
            int gx = x + (int) (rnd(seed * 11 + k) * w * 0.5f);
            g.fill(gx, gy, Math.min(x + w - 3, gx + 40 + (int) (rnd(seed + k) * 80)), gy + 2, Ui.alpha(0xFF40FF90, 0.35f));
        }
    }
}

/** BUBBLES that rise on the sides (alchemist, harbor). */
private static void bubbles(GuiGraphicsExtractor g, int x, int y, int w, int h, double s, int col) {
    for (int i = 0; i < 16; i++) {
        float span = h + 60;
        // u loops 0 to span, so bubbles rise from 20 px below the board to 40 px above it and then
        // restart.
        float u = (float) ((s * (12 + (i % 4) * 5) + i * 59) % span);
        boolean left = (i % 2 == 0);
        int px = Math.round((left ? x - 14 - (i * 11 % 40) : x + w + 14 + (i * 13 % 40)) + (float) Math.sin(s * 2 + i) * 3);
        int py = Math.round(y + h + 20 - u);
        int r = 1 + i % 3;
        // Only fades near the top; unlike lanterns and hearts there is no fade-in at the start.
        float a = Math.min(1f, (span - u) / 40f) * 0.7f;
        g.fill(px - r, py - r, px + r + 1, py - r + 1, Ui.alpha(col, a));
        g.fill(px - r, py + r, px + r + 1, py + r + 1, Ui.alpha(col, a));
        g.fill(px - r, py - r, px - r + 1, py + r + 1, Ui.alpha(col, a));
        g.fill(px + r, py - r, px + r + 1, py + r + 1, Ui.alpha(col, a));
        g.fill(px - r + 1, py - r + 1, px - r + 2, py - r + 2, Ui.alpha(0xFFFFFFFF, a));
    }
}

/** HEARTS that drift up on the sides (valentin). */
private static void hearts(GuiGraphicsExtractor g, int x, int y, int w, int h, double s) {
    for (int i = 0; i < 10; i++) {
        float span = h + 80;
        float u = (float) ((s * (11 + (i % 3) * 4) + i * 67) % span);
        boolean left = (i % 2 == 0);
        int px = Math.round((left ? x - 16 - (i * 9 % 44) : x + w + 16 + (i * 7 % 44)) + (float) Math.sin(s * 1.5 + i) * 4);
        int py = Math.round(y + h + 30 - u);
        float a = Math.min(1f, Math.min(u / 20f, (span - u) / 40f));
        int b = Math.sin(s * 6 + i) > 0.6 ? 1 : 0;         // gentle pulse
        int c = Ui.alpha(i % 3 == 0 ? 0xFFFF80B0 : 0xFFFF3060, a);
        g.fill(px - 2 - b, py - 1, px, py + 1, c);          // upper-left lobe
        g.fill(px + 1, py - 1, px + 3 + b, py + 1, c);      // right lobe
        g.fill(px - 2 - b, py, px + 3 + b, py + 2, c);
        g.fill(px - 1, py + 2, px + 2, py + 3, c);
        g.fill(px, py + 3, px + 1, py + 4, c);              // point
    }
}

/** A small credit badge at the bottom-left of the board (chauves theme). */
private static void credit(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean anim, double s) {
    Font font = Minecraft.getInstance().font;
    String txt = "Created By Moonweaver_";
    float p = anim ? 0.5f + 0.5f * (float) Math.sin(s * 2.2) : 0.60f;
    // Left margin scales with the board width, 18 px per 1320 of width, but never below 14 px.
    int tx = x + Math.max(14, w * 18 / 1320), ty = y + h - 36;
    // Width is measured on the translated text, so the backing matches what is actually drawn.
    g.fill(tx - 3, ty - 2, tx + font.width(Lang.t(txt)) + 3, ty + 9, Ui.alpha(0xFF1A0608, 0.75f));   // backing
    g.fill(tx - 3, ty - 2, tx + font.width(Lang.t(txt)) + 3, ty - 1, Ui.alpha(0xFFFF3040, 0.4f + 0.4f * p));
    g.text(font, Lang.t(txt), tx, ty, Ui.blend(0xFFE02030, 0xFFFF8090, p * 0.6f), true);
}

// ========================================================================================
// ORNAMENTS AND LOGO
// ========================================================================================

/** The theme's ornaments at their canvas POSITION/SIZE, scaled to the board : an
 *  overshooting entrance from the centre, a lift on hover, an idle motion depending on
 *  where they sit (hanging above, on the sides, below or inside) and occasional sparkles. */
private static void ornaments(GuiGraphicsExtractor g, Theme t, int x, int y, int w, int h,
                              boolean anim, double s) {
    float k = (float) w / t.rw();
    int i = 0;
    for (Orn o : t.orns()) {
        i++;
        float cx = mapX(t, o.cx(), x, w, k);
        float cy = mapY(t, o.cy(), y, h, k);
        float ow = o.w() * k, oh = o.h() * k;
        // in runs from 0 up past 1 during the overshoot and settles at 1. Each ornament starts 70
        // later than the previous one, counted in the units of Ui.sinceOpen().
        float in = pop(120 + i * 70L, 480f);              // staggered entrance
        // Before its delay an ornament's pop value is 0, so it is not drawn at all yet.
        if (in <= 0.01f) continue;
        // entrance : slides in from the board's centre while growing
        float dxo = cx - (x + w / 2f), dyo = cy - (y + h / 2f);
        // Clamped to at least 1 so an ornament sitting on the board centre does not divide by
        // zero.
        float dl = (float) Math.max(1, Math.sqrt(dxo * dxo + dyo * dyo));
        // Starts 36 px further out along the centre-to-ornament direction. While in overshoots
        // past 1 the factor turns negative, so it briefly passes its place toward the centre.
        cx += dxo / dl * (1f - in) * 36f;
        cy += dyo / dl * (1f - in) * 36f;
        ow *= 0.5f + 0.5f * in;
        oh *= 0.5f + 0.5f * in;
        boolean hov = anim && Fx.over(cx - ow / 2f, cy - oh / 2f, cx + ow / 2f, cy + oh / 2f);
        if (hov) {                                         // hovered : grows and bobs up
            float b = (float) Math.abs(Math.sin(s * 7 + i));
            ow *= 1.08f;
            oh *= 1.08f;
            cy -= 1.5f + b * 1.5f;
            Deco.halo(g, Math.round(cx), Math.round(cy), Math.round(Math.max(ow, oh) * 0.6f), 0xFFFFFFFF, 0.35f);
        }
        // Alpha follows the entrance, clamped so the overshoot never pushes it past 255.
        int tint = (Math.round(Math.min(1f, in) * 255f) << 24) | 0xFFFFFF;
        double ph = i * 1.7 + o.cx() * 0.01;
        boolean slogan = o.sprite().endsWith("_slogan");
        boolean head = o.sprite().contains("_tetes");
        if (anim && slogan) {
            float b = (float) Math.abs(Math.sin(s * 2.4));
            cy -= b * 2.5f;
            ow *= 1f + 0.02f * (float) Math.sin(s * 4.8);
        }
        float rot = 0f, sy = 1f;
        // Placement is judged on the raw canvas coordinates. An ornament both above and beside the
        // canvas counts as above, and so sways.
        boolean above = o.cy() < 0f;
        boolean below = o.cy() > t.rh();
        boolean side = o.cx() < 0f || o.cx() > t.rw();
        if (anim) {
            if (above) rot = (float) (Math.sin(s * 1.3 + ph) * 0.035 + Math.sin(s * 2.9 + ph) * 0.01);   // sways
            else if (side) {                                                                               // floats
                cy += (float) Math.sin(s * 1.1 + ph) * 2.2f;
                cx += (float) Math.sin(s * 0.7 + ph) * 1f;
            } else if (below) sy = 1f + 0.02f * (float) Math.sin(s * 1.6 + ph);                           // breathes
            else cy += (float) Math.sin(s * 1.4 + ph) * 1.5f;                                            // bobs
        }
        float glow = anim ? 0.35f + 0.35f * (float) Math.max(0, Math.sin(s * 1.2 + ph * 1.3)) : 0.35f;
        Deco.halo(g, Math.round(cx), Math.round(cy), Math.round(Math.max(ow, oh) * 0.55f), Sao.CYAN, glow);
        // Rotation goes on the outer pose so the pivot is the top centre; blit itself is called
        // unrotated.
        if (above && rot != 0f) {
            // rotate around the top centre, like something hanging
            g.pose().pushMatrix();
            g.pose().translate(cx, cy - oh / 2f);
            g.pose().rotate(rot);
            g.pose().translate(-cx, -(cy - oh / 2f));
            blit(g, o, cx, cy, ow, oh, 0f, 1f, tint);
            // Drawn inside the same matrix so the glints sway together with the hanging ornament.
            if (anim && head) shine(g, cx, cy, ow, oh, s, i);
            g.pose().popMatrix();
        } else {
            blit(g, o, cx, cy, ow, oh, 0f, sy, tint);
            if (anim && head) shine(g, cx, cy, ow, oh, s, i);
        }
        if (anim && in < 1f)                               // entrance flash
            Deco.halo(g, Math.round(cx), Math.round(cy), Math.round(Math.max(ow, oh) * 0.6f), 0xFFFFFFFF,
                    (1f - in) * 0.8f);
        if (anim) {                                        // occasional sparkle on the ornament
            // Sparkles appear in the first 22% of each cycle. The seed uses the whole cycle count,
            // so a sparkle keeps its spot while it shows.
            double cyc = (s * 0.45 + i * 0.37) % 1.0;
            if (cyc < 0.22) {
                float a = (float) Math.sin(cyc / 0.22 * Math.PI);
                long seed = (long) (s * 0.45 + i * 0.37) * 31 + i;
                int px = Math.round(cx - ow * 0.35f + (Sao.hash(seed) % 1000) / 1000f * ow * 0.7f);
                int py = Math.round(cy - oh * 0.35f + (Sao.hash(seed * 7) % 1000) / 1000f * oh * 0.7f);
                Sao.star(g, px, py, 3, 0xFFFFFFFF, a);
            }
        }
    }
}

/** Glints on the upper part of a "_tetes" ornament. */
private static void shine(GuiGraphicsExtractor g, float cx, float cy, float ow, float oh, double s, int i) {
    for (int n = 0; n < 4; n++) {
        double cyc = s * 0.9 + n * 0.25 + i * 0.13;
        double ph = cyc % 1.0;
        if (ph > 0.35) continue;
        long seed = (long) cyc * 53 + n * 7 + i;
        // Glints land within the middle 84% of the width and the upper band of the ornament,
        // between 38% and 16% above its centre.
        int px = Math.round(cx - ow * 0.42f + rnd(seed) * ow * 0.84f);
        int py = Math.round(cy - oh * 0.38f + rnd(seed + 1) * oh * 0.22f);
        float a = (float) Math.sin((ph / 0.35) * Math.PI);
        Deco.halo(g, px, py, 6, 0xFFFFFFFF, a * 0.6f);
        Sao.star(g, px, py, 4, 0xFFFFFFFF, a);
        Sao.star(g, px + 4, py - 3, 1, 0xFFFFF4C0, a * 0.8f);
    }
}

/** The theme's logo, resting on the top edge of the board : scaled down if it would leave
 *  the screen, skipped if it would have to shrink below half size. */
private static void logo(GuiGraphicsExtractor g, Theme t, int x, int y, int w, boolean anim, double s) {
    Orn o = t.logo();
    if (o == null) return;
    float k = (float) w / t.rw();
    float lw = o.w() * k, lh = o.h() * k;
    // bottom of the logo : its canvas bottom, but at most 8 px below the board's top
    float dip = (o.cy() + o.h() / 2f) * k;
    float bottom = y + Math.min(dip, 8f);
    // Continuing the example with lh 40 and y 20: bottom is 28, so f = 27/40 = 0.675 and the logo
    // shrinks. With y 10, f = 17/40, which is below 0.5, so no logo is drawn.
    if (bottom - lh < 1f) {
        float f = (bottom - 1f) / lh;
        if (f < 0.5f) return;
        lw *= f; lh *= f;
    }
    float cx = x + (o.cx() / t.rw()) * w;
    long since = Ui.sinceOpen();

    // ENTRANCE: drop from the top with bounce + squash on impact.
    float u = anim ? Math.max(0f, Math.min(1f, (since - 80) / 750f)) : 1f;
    float fall = Fx.bounce(u);
    float drop = (1f - fall) * (lh + 40);        // starts above its place
    float squash = 0f;
    if (anim && u < 1f)                          // little compression at each bounce
        for (float hit : new float[]{0.364f, 0.727f, 0.909f}) {
            float d = Math.abs(u - hit);
            if (d < 0.06f) squash = Math.max(squash, (1f - d / 0.06f) * (hit < 0.5f ? 0.14f : 0.06f));
        }
    boolean hov = anim && Fx.over(cx - lw / 2f, bottom - lh, cx + lw / 2f, bottom);
    float lift = hov ? 2f + (float) Math.sin(s * 6) * 0.6f : 0f;

    // BREATHING: a barely perceptible permanent scale.
    float breathe = anim ? 1f + 0.012f * (float) Math.sin(s * 1.6) : 1f;
    float sx = breathe * (1f + squash), sy = breathe * (1f - squash);
    float dw = lw * sx, dh = lh * sy;
    float cy = bottom - dh / 2f - drop - lift;
    float pul = anim ? 0.5f + 0.5f * (float) Math.sin(s * 2.1) : 0.60f;
    // Fades in over 200 after the 80 delay. Before that vis is negative and the logo is skipped
    // entirely.
    float vis = anim ? Math.min(1f, (since - 80) / 200f) : 1f;

    if (vis <= 0f) return;

    // Light rays behind the logo
    if (anim) Fx.godRays(g, cx, cy, Math.max(lw, lh) * 0.75f, Sao.ICE,
            (0.10f + (hov ? 0.08f : 0)) * vis, s);
    Deco.halo(g, Math.round(cx), Math.round(cy), Math.round(lw * 0.5f), Sao.CYAN,
            (0.35f + 0.30f * pul + (hov ? 0.3f : 0)) * vis);
    blit(g, o, cx, cy, dw, dh, 0f, 1f, (Math.round(vis * 255) << 24) | 0xFFFFFF);

    if (!anim) return;

    // IMPACT WAVE: rings radiating from the logo's base after the first bounce.
    float sinceImpact = (since - 80) - 273f;
    if (sinceImpact > 0 && sinceImpact < 650) {
        float v = sinceImpact / 650f;
        float e = 1 - (1 - v) * (1 - v);       // ease-out
        Fx.ring(g, cx, bottom, lw * (0.25f + 0.55f * e), 3f + 9f * e, 0xFFFFFFFF, (1 - v) * 0.7f, 1);
        Fx.ring(g, cx, bottom, lw * (0.15f + 0.40f * e), 2f + 6f * e, Sao.ICE, (1 - v) * 0.8f, 1);
        for (int i = 0; i < 8; i++) {           // sparks thrown along the bottom
            float side = i % 2 == 0 ? -1f : 1f;
            float px = cx + side * (lw * 0.20f + e * lw * 0.35f) * (0.6f + 0.1f * i);
            float py = bottom - e * (10 + i * 2) + e * e * 14;
            Sao.star(g, Math.round(px), Math.round(py), 2,
                     (i % 3 == 0) ? Sao.ICE : 0xFFFFFFFF, 1f - v);
        }
    }

    // SWEEP of reflection that crosses the logo every 5 s, once it has landed
    double cyc = (s % 5.0) / 1.1;
    // The sweep runs during the first 1.1 s of every 5 s, and only once the drop has finished.
    if (cyc < 1.0 && u >= 1f) {
        int x0 = Math.round(cx - dw * 0.45f), x1 = Math.round(cx + dw * 0.45f);
        int sxp = x0 - 20 + (int) (cyc * (x1 - x0 + 40));
        int top = Math.round(cy - dh * 0.35f), bot = Math.round(cy + dh * 0.35f);
        for (int j = top; j < bot; j++) {
            int a0 = Math.max(x0, sxp + (bot - j) / 3), a1 = Math.min(x1, sxp + (bot - j) / 3 + 6);
            if (a1 > a0) g.fill(a0, j, a1, j + 1, Ui.alpha(0xFFFFFFFF, 0.12f));
        }
    }

    int n = hov ? 8 : 4;
    for (int i = 0; i < n; i++) {
        double ph = (s * 0.7 + i * 0.29) % 1.0;
        if (ph > 0.3) continue;
        long seed = (long) (s * 0.7 + i * 0.29) * 13 + i;
        int px = Math.round(cx - dw * 0.40f + (Sao.hash(seed) % 1000) / 1000f * dw * 0.8f);
        int py = Math.round(cy - dh * 0.35f + (Sao.hash(seed * 5) % 1000) / 1000f * dh * 0.6f);
        Sao.star(g, px, py, 3, (i % 2 == 0) ? 0xFFFFFFFF : Sao.ICE, (float) Math.sin((ph / 0.3) * Math.PI));
    }
    // 3 ORBITING orbs
    for (int i = 0; i < 3; i++) {
        double an = s * (0.9 + i * 0.2) + i * 2.1;
        int px = Math.round(cx + (float) Math.cos(an) * dw * 0.55f);
        int py = Math.round(cy + (float) Math.sin(an) * dh * 0.45f);
        Deco.halo(g, px, py, 4, Sao.ICE, 0.6f);
        g.fill(px, py, px + 1, py + 1, 0xFFFFFFFF);
    }
}

/** Theme particles, by style : a binary rain for "code", otherwise the seasonal
 *  particles. Nothing is drawn when animations are off. */
private static void particles(GuiGraphicsExtractor g, Theme t, int x, int y, int w, int h,
                              boolean anim, double s) {
    if (!anim) return;
    if (t.particle().equals("code")) {                 // matrix rain of the code style
        Font font = Minecraft.getInstance().font;
        for (int c = 0; c < 18; c++) {
            // Columns are spread by a stride of 53 wrapped to the usable width. Math.max(1, ...)
            // keeps the modulo valid on boards 12 px wide or less.
            int cx = x + 6 + (c * 53 % Math.max(1, w - 12));
            double sp = 18 + (c * 7 % 23);
            int head = y + (int) ((s * sp + c * 97) % (h + 60)) - 30;
            for (int k = 0; k < 6; k++) {
                int cy = head - k * 9;
                if (cy < y || cy > y + h - 8) continue;
                // The trail fades from 0.32 at its head toward the tail and never drops below
                // 0.12.
                float a = (1f - k / 6f) * 0.32f;
                // One hash bit picks the digit. It changes six times a second and differs per
                // column and per trail position.
                String ch = ((Sao.hash((long) c * 31 + (long) (s * 6) + k) & 1) == 0) ? "0" : "1";
                g.pose().pushMatrix();
                g.pose().translate(cx, cy);
                g.pose().scale(0.7f, 0.7f);
                g.text(font, Lang.t(ch), 0, 0, Ui.alpha(k == 0 ? 0xFFB8FFD0 : Sao.CYAN, Math.max(0.12f, a)), false);
                g.pose().popMatrix();
            }
        }
    } else Seasons.particles(g, t.particle(), x, y, w, h, true, s);
}

}
