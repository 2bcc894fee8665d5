/*
 * Draws decorative sprites and a procedural warm ambience over a GUI panel. Each theme name maps
 * to a fixed, ordered list of sprite placements. draw walks that list, reads each sprite's native
 * pixel size from a TSV resource loaded once on first use, and builds a texture path from the
 * theme and sprite number. It then places the sprite by anchor, handle and offset, moves it
 * according to the time t, and paints an optional glow before the sprite and sparkles after it.
 * spr, sprFit and icon reuse the same size table to draw single sprites, and warm layers fills,
 * halos and embers built on the same halo and flicker helpers.
 */
package fr.zenbeto.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Décos par-dessus l'aperçu — chaque sprite est ancré par sa poignée à un coin
 * ou un bord du panneau, avec lueur, scintillement et animation optionnels.
 */
final class Deco {
    private Deco() {}

    /**
     * One sprite placement. n selects the texture; ax/ay is the anchor as a fraction of the panel;
     * hx/hy is the handle as a fraction of the drawn sprite, which is pinned to that anchor; dx/dy
     * is a pixel offset added afterwards; sc scales half the native size; anim is one of the
     * motion constants. glow stays 0 unless glow() is called, and 0 disables the halo.
     */
    private static final class It {
        final int n, dx, dy, anim;
        final float ax, ay, hx, hy, sc;
        int glow;
        float gfx, gfy;
        int gr;
        boolean spark, flip;

        It(int n, float ax, float ay, float hx, float hy, int dx, int dy, float sc, int anim) {
            this.n = n;
            this.ax = ax;
            this.ay = ay;
            this.hx = hx;
            this.hy = hy;
            this.dx = dx;
            this.dy = dy;
            this.sc = sc;
            this.anim = anim;
        }

        /**
         * Sets the halo colour, its centre as a fraction of the drawn sprite (gfx, gfy) and its
         * radius in pixels. It returns this so calls can be chained after it().
         */
        It glow(int color, float fx, float fy, int r) {
            glow = color;
            gfx = fx;
            gfy = fy;
            gr = r;
            return this;
        }

        /**
         * Mirrors the sprite horizontally; draw also mirrors the glow's x fraction to match.
         */
        It flip() {
            flip = true;
            return this;
        }

        /**
         * Enables the short white crosses drawn over the sprite, but only while animation is on.
         */
        It spark() {
            spark = true;
            return this;
        }
    }

    /**
     * Glow colours shared by several sets; other glows pass their colour inline.
     */
    private static final int WARM = 0xFFFFB45A;
    private static final int CYAN = 0xFF7DE0FF;
    private static final int FIRE = 0xFFFF9A2E;
    private static final int PURPLE = 0xFFB86BFF;

    /**
     * Values for It.anim, matched by the switch in draw; NONE and any other value leave the sprite
     * at rest.
     */
    static final int NONE = 0, SWAY = 1, BOB = 2, FLOAT = 3, SPIN = 4;

    /**
     * Short factory so the set tables below stay one placement per line.
     */
    private static It it(int n, float ax, float ay, float hx, float hy, int dx, int dy, float sc, int anim) {
        return new It(n, ax, ay, hx, hy, dx, dy, sc, anim);
    }

    /**
     * Theme to placements, filled once in the static block. List order matters: it is the paint
     * order, so later sprites cover earlier ones. The 1-based rank in the list also seeds each
     * sprite's motion phase, sparkle positions and hacker jitter, so reordering entries changes
     * the animation.
     */
    private static final Map<String, List<It>> SETS = new HashMap<>();
    static {
        // The first entry has anchor (0,0), which pins the sprite's point (0.45w, 0.5h) to the
        // panel's top-left corner, then shifts it 4 px right and down. Entries with ax 0.5 hang
        // from the top centre, and those with ay 1 sit on the bottom edge.
        SETS.put("spring", List.of(
                it(1, 0f, 0f, 0.45f, 0.5f, 4, 4, 1.15f, NONE),
                it(8, 0.5f, 0f, 0.5f, 0.62f, 0, 2, 1f, NONE),
                it(3, 1f, 0.03f, 0.3f, 0f, 0, 0, 1f, SWAY),
                it(9, 0f, 0.2f, 0.85f, 0f, 0, 0, 1f, SWAY).glow(WARM, 0.5f, 0.72f, 26),
                it(5, 0f, 1f, 0.72f, 1f, 0, 6, 1f, NONE),
                it(15, 1f, 1f, 0.3f, 1f, 0, 4, 1f, NONE),
                it(10, 0f, 1f, 0.1f, 1f, 0, 4, 0.9f, NONE),
                it(11, 0f, 0.62f, 1f, 0.5f, 4, 0, 0.8f, FLOAT),
                it(4, 1f, 0.5f, 0.25f, 0.5f, 0, 0, 0.9f, BOB)));
        SETS.put("summer", List.of(
                it(4, 0f, 0f, 0.4f, 0.45f, 0, 2, 1f, NONE),
                it(10, 1f, 0.02f, 0.3f, 0f, 0, 0, 1f, SWAY),
                it(9, 0f, 0.22f, 0.85f, 0f, 0, 0, 1f, SWAY).glow(WARM, 0.5f, 0.72f, 26),
                it(7, 1f, 0.52f, 0.25f, 0.5f, 0, 0, 1f, BOB),
                it(13, 0f, 1f, 0.75f, 1f, 0, 6, 1f, NONE),
                it(8, 1f, 1f, 0.3f, 1f, 0, 6, 1f, NONE),
                it(2, 1f, 1f, 0.95f, 1f, 0, 6, 0.7f, NONE),
                it(5, 0f, 0.6f, 0.95f, 0.5f, 0, 0, 0.75f, SPIN),
                it(6, 1f, 0.2f, 0.3f, 0.5f, 0, 0, 0.8f, BOB)));
        SETS.put("autumn", List.of(
                it(11, 0f, 0f, 0.45f, 0.5f, 0, 4, 1f, NONE),
                it(13, 1f, 0.02f, 0.3f, 0f, 0, 0, 1f, SWAY),
                it(2, 0f, 1f, 0.8f, 1f, 0, 6, 1.1f, NONE),
                it(4, 1f, 1f, 0.2f, 1f, 0, 6, 1f, NONE),
                it(8, 1f, 0.6f, 0.15f, 1f, 0, 0, 1f, NONE).glow(FIRE, 0.3f, 0.5f, 28),
                it(3, 0f, 0.55f, 0.85f, 0.5f, 0, 0, 0.9f, NONE),
                it(6, 0f, 0.86f, 0.35f, 0.5f, -40, 0, 0.6f, SPIN),
                it(1, 0f, 0.3f, 1f, 0.5f, 0, 0, 0.7f, FLOAT),
                it(9, 1f, 0.26f, 0.3f, 0.5f, 0, 0, 0.7f, BOB)));
        SETS.put("winter", List.of(
                it(2, 0f, 0f, 0.35f, 0.35f, 4, 4, 1f, NONE),
                it(5, 1f, 0.02f, 0.3f, 0f, 0, 0, 1f, SWAY),
                it(3, 0.5f, 0f, 0.5f, 0.22f, 0, 0, 1f, NONE),
                it(4, 0f, 0.22f, 0.85f, 0f, 0, 0, 1f, SWAY).glow(CYAN, 0.5f, 0.72f, 28),
                it(1, 0f, 1f, 0.7f, 1f, 0, 6, 1f, NONE).spark(),
                it(9, 1f, 1f, 0.3f, 1f, 0, 8, 1.1f, NONE),
                it(11, 1f, 0.8f, 0.6f, 1f, 0, -26, 0.7f, BOB).glow(CYAN, 0.5f, 0.5f, 24).spark(),
                it(13, 1f, 0.46f, 0.25f, 0.5f, 0, 0, 0.85f, NONE)));
        SETS.put("halloween", List.of(
                it(2, 0f, 0f, 0.4f, 0.4f, 0, 2, 1f, NONE),
                it(9, 1f, 0.02f, 0.3f, 0f, 0, 0, 1f, SWAY),
                it(12, 0.5f, 0f, 0.5f, 0.6f, 0, 2, 1f, NONE),
                it(10, 0f, 0.2f, 0.85f, 0f, 0, 0, 1f, SWAY).glow(FIRE, 0.38f, 0.7f, 28),
                it(1, 0f, 1f, 0.8f, 1f, 0, 6, 1f, NONE).glow(FIRE, 0.55f, 0.5f, 30),
                it(3, 1f, 1f, 0.1f, 1f, 0, 6, 1f, NONE).glow(FIRE, 0.5f, 0.25f, 30),
                it(11, 1f, 0.62f, 0.1f, 1f, 0, 0, 0.85f, NONE),
                it(13, 0f, 0.7f, 0.95f, 1f, 0, 0, 0.7f, BOB).glow(PURPLE, 0.5f, 0.55f, 22),
                it(7, 1f, 0.3f, 0.3f, 0.5f, 0, 0, 0.8f, FLOAT)));
        SETS.put("easter", List.of(
                it(5, 0f, 0f, 0.4f, 0.45f, 0, 4, 0.9f, NONE),
                it(15, 0.5f, 0f, 0.5f, 0.6f, 0, 2, 1f, NONE),
                it(11, 1f, 0.02f, 0.3f, 0f, 0, 0, 0.9f, SWAY),
                it(9, 0f, 0.2f, 0.8f, 0f, 0, 0, 0.9f, SWAY).glow(WARM, 0.5f, 0.6f, 24),
                it(8, 0f, 1f, 0.2f, 1f, 0, 6, 0.9f, NONE),
                it(2, 0f, 1f, 0.8f, 1f, 0, 6, 1f, NONE),
                it(3, 1f, 1f, 0.3f, 1f, 0, 6, 1f, BOB),
                it(1, 1f, 1f, 0.95f, 1f, 0, 6, 0.7f, NONE),
                it(6, 1f, 0.5f, 0.2f, 1f, 0, 0, 0.85f, NONE),
                it(4, 0f, 0.66f, 0.9f, 1f, 0, 0, 0.75f, BOB),
                it(13, 1f, 0.3f, 0.5f, 0.5f, 0, 0, 0.8f, FLOAT)));
        SETS.put("newyear", List.of(
                it(4, 0f, 0f, 0.4f, 0.4f, 0, 4, 0.9f, SWAY),
                it(10, 1f, 0f, 0.4f, 0.5f, 0, 6, 0.8f, NONE).spark(),
                it(12, 0f, 0.2f, 0.85f, 0f, 0, 0, 1f, SWAY).glow(WARM, 0.75f, 0.72f, 28),
                it(9, 0f, 1f, 0.75f, 1f, 0, 6, 1f, NONE),
                it(1, 1f, 1f, 0.15f, 1f, 0, 6, 0.95f, NONE).spark(),
                it(5, 1f, 0.45f, 0.25f, 0.5f, 0, 0, 0.8f, BOB),
                it(6, 0f, 0.62f, 0.9f, 0.5f, 0, 0, 0.7f, BOB).spark(),
                it(15, 0f, 0.32f, 1f, 0.5f, 0, 0, 0.8f, FLOAT)));
        SETS.put("valentine", List.of(
                it(3, 0f, 0f, 0.4f, 0.45f, 0, 4, 0.9f, NONE),
                it(12, 0.5f, 0f, 0.5f, 0.6f, 0, 2, 1f, NONE),
                it(8, 1f, 0.02f, 0.3f, 0f, 0, 0, 0.95f, SWAY),
                it(15, 0f, 0.2f, 0.8f, 0f, 0, 0, 0.9f, SWAY).glow(0xFFFF8AA0, 0.5f, 0.45f, 26),
                it(1, 0f, 1f, 0.75f, 1f, 0, 6, 1f, NONE),
                it(9, 1f, 1f, 0.2f, 1f, 0, 6, 1f, NONE).glow(FIRE, 0.4f, 0.12f, 26),
                it(7, 1f, 1f, 0.95f, 1f, 0, 6, 0.7f, NONE),
                it(10, 1f, 0.55f, 0.15f, 1f, 0, 0, 0.8f, NONE),
                it(14, 0f, 0.64f, 0.9f, 0.5f, 0, 0, 0.6f, BOB).glow(0xFFFF5A7A, 0.5f, 0.5f, 22).spark(),
                it(6, 1f, 0.24f, 0.35f, 0.5f, 0, 0, 0.7f, FLOAT)));
        SETS.put("lantern", List.of(
                it(7, 0f, 0f, 0.4f, 0.5f, 0, 4, 1f, NONE),
                it(12, 0.5f, 0f, 0.5f, 0.55f, 0, 2, 1f, BOB).glow(FIRE, 0.5f, 0.6f, 40),
                it(4, 1f, 0.02f, 0.3f, 0f, 0, 0, 0.9f, SWAY),
                it(1, 0f, 0.2f, 0.8f, 0f, 0, 0, 0.9f, SWAY).glow(FIRE, 0.5f, 0.55f, 30),
                it(14, 0f, 1f, 0.7f, 1f, 0, 6, 1f, NONE).glow(WARM, 0.5f, 0.3f, 24),
                it(10, 1f, 1f, 0.2f, 1f, 0, 6, 1f, NONE).glow(FIRE, 0.5f, 0.45f, 30),
                it(2, 0f, 0.56f, 1f, 0.5f, 0, 0, 0.7f, FLOAT).glow(FIRE, 0.5f, 0.55f, 22),
                it(2, 1f, 0.42f, 0f, 0.5f, 0, 0, 0.6f, FLOAT).glow(FIRE, 0.5f, 0.55f, 20),
                it(1, 1f, 0.2f, 0.2f, 0f, 0, 0, 0.8f, SWAY).glow(FIRE, 0.5f, 0.55f, 26)));
        // Every sprite in this set is also shaken by Hacker.jitter inside draw when animation is
        // on.
        SETS.put("hacker", List.of(
                it(14, 0.5f, 0f, 0.5f, 0.7f, 0, 2, 0.9f, NONE).glow(0xFF3DFF7A, 0.5f, 0.5f, 30),
                it(1, 1f, 0.02f, 0.3f, 0f, 0, 0, 1f, SWAY),
                it(6, 0f, 0.3f, 0.9f, 0.5f, 0, 0, 0.8f, NONE).glow(0xFF3DFF7A, 0.5f, 0.5f, 26),
                it(7, 1f, 0.5f, 0.2f, 0.5f, 0, 0, 0.6f, BOB),
                it(2, 0f, 1f, 0.8f, 1f, 0, 6, 1f, NONE).glow(0xFF3DFF7A, 0.5f, 0.4f, 30),
                it(9, 1f, 1f, 0.2f, 1f, 0, 6, 1f, NONE).glow(0xFF3DFF7A, 0.5f, 0.5f, 26),
                it(13, 0f, 0.66f, 0.9f, 1f, 0, 0, 0.7f, NONE),
                it(4, 1f, 0.26f, 0.3f, 0.5f, 0, 0, 0.7f, BOB).glow(0xFF3DFF7A, 0.5f, 0.5f, 20),
                it(8, 0f, 0f, 0.5f, 0.5f, 0, 4, 0.8f, FLOAT).glow(0xFF3DFF7A, 0.5f, 0.5f, 24),
                it(11, 1f, 0f, 0.4f, 0.5f, 0, 6, 0.6f, BOB),
                it(3, 1f, 1f, 0.95f, 1f, 0, -2, 0.6f, NONE)));
        // Most pairs repeat a sprite on the right edge with flip() and a complementary handle (0.9
        // vs 0.1, 0.95 vs 0.05), so the two sides mirror each other. The 47 pair keeps the same
        // handle on both sides.
        SETS.put("chauves", List.of(
                it(31, 0.5f, 0f, 0.5f, 0.75f, 0, 2, 0.9f, NONE).spark(),
                it(47, 0f, 0f, 0.4f, 0.4f, 0, 2, 1f, NONE),
                it(47, 1f, 0f, 0.4f, 0.4f, 0, 2, 1f, NONE).flip(),
                it(40, 0f, 0.1f, 0.9f, 0f, 0, 0, 0.95f, SWAY),
                it(40, 1f, 0.1f, 0.1f, 0f, 0, 0, 0.95f, SWAY).flip(),
                it(44, 0f, 0.42f, 0.95f, 0.5f, 0, 0, 0.85f, NONE).glow(0xFFFFD24A, 0.55f, 0.3f, 22),
                it(44, 1f, 0.42f, 0.05f, 0.5f, 0, 0, 0.85f, NONE).flip().glow(0xFFFFD24A, 0.55f, 0.3f, 22),
                it(49, 0f, 0.7f, 0.95f, 0.5f, 0, 0, 0.8f, NONE).glow(FIRE, 0.5f, 0.3f, 26),
                it(49, 1f, 0.7f, 0.05f, 0.5f, 0, 0, 0.8f, NONE).flip().glow(FIRE, 0.5f, 0.3f, 26),
                it(48, 0f, 1f, 0.8f, 1f, 0, 6, 0.85f, NONE),
                it(48, 1f, 1f, 0.2f, 1f, 0, 6, 0.85f, NONE).flip()));
        SETS.put("nuxhuo", List.of(
                it(20, 0.5f, 0f, 0.5f, 0.72f, 0, 0, 0.62f, BOB).glow(PURPLE, 0.5f, 0.5f, 26),
                it(16, 0f, 0f, 0.28f, 0.28f, 0, 0, 0.5f, NONE),
                it(16, 1f, 0f, 0.72f, 0.28f, 0, 0, 0.5f, NONE).flip(),
                it(8, 0f, 0.16f, 0.9f, 0f, 0, 0, 0.9f, SWAY),
                it(8, 1f, 0.16f, 0.1f, 0f, 0, 0, 0.9f, SWAY).flip(),
                it(15, 0f, 0.46f, 0.95f, 0.5f, 0, 0, 0.75f, BOB).glow(PURPLE, 0.5f, 0.5f, 26).spark(),
                it(15, 1f, 0.46f, 0.05f, 0.5f, 0, 0, 0.75f, BOB).flip().glow(PURPLE, 0.5f, 0.5f, 26).spark(),
                it(5, 0f, 0.76f, 0.95f, 0.5f, 0, 0, 0.75f, NONE).glow(PURPLE, 0.5f, 0.5f, 24),
                it(6, 1f, 0.76f, 0.05f, 0.5f, 0, 0, 0.7f, NONE),
                it(19, 0f, 1f, 0.8f, 1f, 0, 6, 0.85f, NONE).glow(PURPLE, 0.5f, 0.45f, 28),
                it(19, 1f, 1f, 0.2f, 1f, 0, 6, 0.85f, NONE).flip().glow(PURPLE, 0.5f, 0.45f, 28),
                it(12, 0f, 0.3f, 1f, 0.5f, 0, 0, 0.55f, FLOAT).glow(0xFFE0243C, 0.5f, 0.5f, 20),
                it(12, 1f, 0.3f, 0f, 0.5f, 0, 0, 0.55f, FLOAT).flip().glow(0xFFE0243C, 0.5f, 0.5f, 20)));
        // Sprite numbers here are not prefixed with the theme; draw resolves them through saoName,
        // so 123 becomes sao_b23 and 12 becomes sao_a12.
        SETS.put("sao", List.of(
                it(123, 0f, 0.16f, 0.92f, 0f, 0, 0, 0.55f, SWAY),
                it(123, 1f, 0.16f, 0.08f, 0f, 0, 0, 0.55f, SWAY),
                it(12, 0f, 0.34f, 0.95f, 0.5f, 0, 0, 0.6f, FLOAT).glow(CYAN, 0.5f, 0.5f, 22).spark(),
                it(12, 1f, 0.34f, 0.05f, 0.5f, 0, 0, 0.6f, FLOAT).glow(CYAN, 0.5f, 0.5f, 22).spark(),
                it(18, 0f, 0.52f, 1f, 0.5f, 0, 0, 0.55f, SPIN).glow(CYAN, 0.5f, 0.5f, 18),
                it(19, 1f, 0.52f, 0f, 0.5f, 0, 0, 0.55f, SPIN).glow(CYAN, 0.5f, 0.5f, 18),
                it(10, 0f, 0.7f, 0.95f, 0.5f, 0, 0, 0.75f, BOB),
                it(11, 1f, 0.7f, 0.05f, 0.5f, 0, 0, 0.75f, BOB),
                it(13, 0f, 0.87f, 0.95f, 0.5f, 0, 0, 0.7f, NONE).spark(),
                it(21, 1f, 0.87f, 0.05f, 0.5f, 0, 0, 0.7f, NONE).glow(CYAN, 0.5f, 0.5f, 24)));
        // has() excludes this set; it is drawn through drawNoel, which supplies the animation flag
        // and wall-clock time itself.
        SETS.put("noel", List.of(
                it(12, 1f, 0.02f, 0.3f, 0f, 0, 0, 1f, SWAY),
                it(15, 1f, 0.66f, 0.2f, 1f, 0, 0, 1f, NONE).spark()));
    }

    // ── tailles des sprites (tsv) ──────────────────────────────────
    private static final Map<String, int[]> SIZES = new HashMap<>();
    /**
     * Set before the resource is read, so load runs at most once, even when the file is absent or
     * fails part-way.
     */
    private static boolean loaded = false;

    private static void load() {
        loaded = true;
        // Each line is expected as name, width and height separated by tabs. Lines without exactly
        // three fields are skipped. A non-numeric width or height throws, which ends reading, and
        // entries stored before that line are kept.
        try (InputStream in = Deco.class.getResourceAsStream("/assets/zenbeto/deco_sprites.tsv")) {
            if (in == null) return;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                String[] p = line.split("\t");
                if (p.length == 3) SIZES.put(p[0], new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[2])});
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reports whether draw would find a set for this theme; noel is reported as absent because it
     * has its own entry point.
     */
    static boolean has(String theme) {
        return SETS.containsKey(theme) && !theme.equals("noel");
    }

    /**
     * Draws the whole texture (u,v at 0, region equal to the native size) stretched to w×h at
     * (x,y).
     */
    private static void blit(GuiGraphicsExtractor g, String name, int x, int y, int w, int h, int[] sz) {
        Identifier id = Identifier.fromNamespaceAndPath("zenbeto", "textures/gui/deco/" + name + ".png");
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0f, 0f, w, h, sz[0], sz[1], sz[0], sz[1]);
    }

    /**
     * Dessine le set courant. Chaque sprite s'ancre par sa poignée à son coin/bord
     * et s'anime selon son modèle (balancement, rebond, dérive, rotation).
     */
    static void draw(GuiGraphicsExtractor g, String theme, int x, int y, int w, int h, int screenW, boolean anim, double t) {
        // Lazy load on first draw; every public drawing method performs the same check.
        if (!loaded) load();
        List<It> set = SETS.get(theme);
        // Unknown themes draw nothing.
        if (set == null) return;
        int k = 0;
        for (It o : set) {
            k++; // rang stable du sprite dans le set → un petit déphasage par sprite
            String name = theme.equals("sao")
                    ? saoName(o.n)
                    : theme + "_" + String.format("%02d", o.n);
            int[] sz = SIZES.get(name);
            // Sprites missing from the size table are skipped silently, since their texture size
            // would be unknown.
            if (sz == null) continue;
            // Example: a 100×60 sprite at sc 1.15 gives dw = round(57.5) = 58 and dh = round(34.5)
            // = 35.
            int dw = Math.round(sz[0] * o.sc / 2f), dh = Math.round(sz[1] * o.sc / 2f); // ÷2 : moitié de la taille native
            // Example with x=10, y=20, anchor (0,0), handle (0.45,0.5), offset (4,4) and a 58×35
            // sprite: px = round(10 − 26.1) + 4 = −12 and py = round(20 − 17.5) + 4 = 3 + 4 = 7.
            int px = Math.round(x + o.ax * w - o.hx * dw) + o.dx;
            int py = Math.round(y + o.ay * h - o.hy * dh) + o.dy;
            // Phase per rank, for example 1.7 for the first sprite and 3.4 for the second, so
            // sprites with the same motion do not move in step.
            double ph = k * 1.7;
            // The default rotation pivot is the sprite's top middle, 2 px down, so SWAY swings it
            // like something hanging.
            float ang = 0f, pvx = px + dw * 0.5f, pvy = py + 2;
            // With anim false, angle and offsets stay at zero and every sprite is drawn at its
            // rest position.
            if (anim) switch (o.anim) {
                // Two sines add up to at most 0.085 rad of swing, about 5 degrees.
                case SWAY -> ang = (float) (Math.sin(t * 1.3 + ph) * 0.07 + Math.sin(t * 2.9 + ph) * 0.015);
                // Vertical bob of at most ±3 px.
                case BOB -> py += (int) Math.round(Math.sin(t * 1.8 + ph) * 3.0);
                case FLOAT -> { // dérive lente dans le panneau
                    // Drift of up to ±16 px horizontally and ±10 px vertically, at different rates
                    // so the path does not repeat as a simple line.
                    px += (int) Math.round(Math.sin(t * 0.7 + ph) * 16.0);
                    py += (int) Math.round(Math.sin(t * 1.1 + ph * 1.3) * 10.0);
                }
                // Angle grows by 0.35 rad per second of t, about one turn every 18 s, around the
                // sprite's centre instead of the default pivot.
                case SPIN -> { ang = (float) (t * 0.35 + ph); pvx = px + dw / 2f; pvy = py + dh / 2f; } // rotation lente, centrée
                default -> {}
            }
            // Hacker : tremblement supplémentaire des sprites.
            if (theme.equals("hacker") && anim) {
                // Offset chosen from rank and time, added after the motion above and after the
                // pivot has been computed.
                int[] j = Hacker.jitter(k, t);
                px += j[0]; py += j[1];
            }
            // Horizontal culling after all offsets. A sprite entirely left of 0 or starting past
            // screenW is skipped together with its glow and sparkles.
            if (px + dw < 0 || px > screenW) continue;
            if (o.glow != 0) { // lueur, miroitée avec le sprite
                // Example: gfx 0.3 on a 40 px wide flipped sprite puts the glow at px + round(0.7
                // × 40) = px + 28.
                int gx = px + Math.round((o.flip ? 1f - o.gfx : o.gfx) * dw);
                int gy = py + Math.round(o.gfy * dh);
                // Without animation the glow uses a fixed 0.8 intensity instead of the flicker.
                halo(g, gx, gy, o.gr, o.glow, anim ? flicker(t, ph) : 0.8f);
            }
            // Push and pop keep the rotation local to this sprite, so later sprites and the glow
            // already drawn are unaffected.
            g.pose().pushMatrix();
            // Translating to the pivot, rotating, then translating back rotates the sprite about
            // the pivot instead of about the origin.
            if (ang != 0f) { g.pose().translate(pvx, pvy); g.pose().rotate(ang); g.pose().translate(-pvx, -pvy); }
            if (o.flip) { // miroir horizontal : u de départ à droite, largeur de région négative
                Identifier fid = Identifier.fromNamespaceAndPath("zenbeto", "textures/gui/deco/" + name + ".png");
                g.blit(RenderPipelines.GUI_TEXTURED, fid, px, py, sz[0], 0f, dw, dh, -sz[0], sz[1], sz[0], sz[1]);
            }
            else blit(g, name, px, py, dw, dh, sz);
            g.pose().popMatrix();
            // Drawn after popMatrix, so the crosses stay upright even on rotated sprites.
            if (o.spark && anim) sparkle(g, px, py, dw, dh, t, k);
        }
    }

    /** Noms de sprites SAO : n < 100 → sao_a##, sinon sao_b## (n − 100). */
    static String saoName(int n) {
        // Two-digit zero padding; for example 5 gives sao_a05 and 105 gives sao_b05.
        return n < 100 ? "sao_a" + String.format("%02d", n) : "sao_b" + String.format("%02d", n - 100);
    }

    /** Taille du sprite {@code name} (w,h) ou null s'il manque. */
    static int[] sizeOf(String name) { if (!loaded) load(); return SIZES.get(name); }

    /** Sprite centré sur (cx,cy), mis à l'échelle pour tenir dans une boîte de côté {@code box}. */
    static boolean sprFit(GuiGraphicsExtractor g, String name, float cx, float cy, float box) {
        // Scale example: a 64×32 sprite with box 20 gets sc = 40/64 = 0.625, drawn as 20×10, so
        // the longer side equals box.
        int[] sz = sizeOf(name);
        if (sz == null) return false;
        return spr(g, name, cx, cy, 2f * box / Math.max(sz[0], sz[1]), 0f);
    }

    /** Sprite centré sur (cx,cy), tourné de {@code rot} radians, à l'échelle {@code sc}. */
    static boolean spr(GuiGraphicsExtractor g, String name, float cx, float cy, float sc, float rot) {
        if (!loaded) load();
        int[] sz = SIZES.get(name);
        if (sz == null) return false;
        // Both sides are clamped to at least 1 px, so tiny scales still draw something.
        int dw = Math.max(1, Math.round(sz[0] * sc / 2f)), dh = Math.max(1, Math.round(sz[1] * sc / 2f)); // ÷2 : moitié de la taille native
        Identifier id = Identifier.fromNamespaceAndPath("zenbeto", "textures/gui/deco/" + name + ".png");
        g.pose().pushMatrix();
        // Translating to the centre first makes the rotation turn about (cx, cy); the sprite is
        // then drawn from (−dw/2, −dh/2) with integer halving.
        g.pose().translate(cx, cy);
        if (rot != 0f) g.pose().rotate(rot);
        g.blit(RenderPipelines.GUI_TEXTURED, id, -dw / 2, -dh / 2, 0f, 0f, dw, dh, sz[0], sz[1], sz[0], sz[1]);
        g.pose().popMatrix();
        return true;
    }

    /** Icône {@code chauves_i##} ajustée dans un carré de {@code size} px, centrée dans la cellule. */
    static boolean icon(GuiGraphicsExtractor g, int n, float x, float y, float size) {
        // Unlike spr, icon scales from the native size with no halving.
        if (!loaded) load();
        String name = "chauves_i" + String.format("%02d", n);
        int[] sz = SIZES.get(name);
        if (sz == null) return false; // sprite absent
        // Fit-inside scale. Example: size 16 and a 32×24 sprite give k = min(0.5, 0.667) = 0.5,
        // drawn 16×12 and shifted 2 px down to centre it.
        float k = Math.min(size / sz[0], size / sz[1]);
        int dw = Math.max(1, Math.round(sz[0] * k)), dh = Math.max(1, Math.round(sz[1] * k));
        blit(g, name, Math.round(x + (size - dw) / 2f), Math.round(y + (size - dh) / 2f), dw, dh, sz);
        return true;
    }

    /** Dessine le set « noel ». */
    static void drawNoel(GuiGraphicsExtractor g, int x, int y, int w, int h, int screenW) {
        // Time is wall-clock seconds, so the noel motion continues across frames without a
        // caller-supplied clock.
        draw(g, "noel", x, y, w, h, screenW, Ui.animOn(), System.currentTimeMillis() / 1000.0);
    }

    /** Scintillement 0.56–1.0 (ondes superposées) — jamais de sinus pur. */
    private static float flicker(double t, double ph) {
        // The first term is a product of two sines scaled to ±0.6, and the second adds ±0.4, so f
        // stays within [−1, 1].
        double f = Math.sin(t * 9.0 + ph) * Math.sin(t * 5.3 + ph * 2.0) * 0.6
                + Math.sin(t * 23.0 + ph) * 0.4;
        // 0.78 ± 0.22 maps f to the 0.56–1.0 range.
        return 0.78f + 0.22f * (float) f;
    }

    /** Croix scintillantes brèves sur le sprite. */
    private static void sparkle(GuiGraphicsExtractor g, int px, int py, int dw, int dh, double t, int seed) {
        // Two crosses per sprite, their cycles offset by half a period.
        for (int i = 0; i < 2; i++) {
            // t × 0.5 gives a 2 s cycle per cross, and the seed shifts each sprite's timing.
            double ph = (t * 0.5 + seed * 0.31 + i * 0.5) % 1.0;
            // Visible only in the first 16 % of the cycle, about 0.32 s, fading from full alpha to
            // zero.
            if (ph > 0.16) continue;
            float a = (float) (1.0 - ph / 0.16);
            // Position from fixed arithmetic on seed and index, within 25–75 % of the width. For
            // example, seed 3 and i 0 give 111 % 100 = 11, which is 0.305 × dw.
            int cx = px + (int) (dw * (0.25 + 0.5 * ((seed * 37 + i * 53) % 100) / 100.0));
            int cy = py + (int) (dh * (0.2 + 0.5 * ((seed * 71 + i * 29) % 100) / 100.0));
            // A 9 px horizontal bar and a 9 px vertical bar crossing at (cx, cy), plus a 3×3
            // centre at 70 % alpha.
            g.fill(cx - 4, cy, cx + 5, cy + 1, Ui.alpha(0xFFFFFFFF, a));
            g.fill(cx, cy - 4, cx + 1, cy + 5, Ui.alpha(0xFFFFFFFF, a));
            g.fill(cx - 1, cy - 1, cx + 2, cy + 2, Ui.alpha(0xFFFFFFFF, a * 0.7f));
        }
    }

    /** Lueur en disques concentriques translucides superposés : plus dense au centre. */
    static void halo(GuiGraphicsExtractor g, int cx, int cy, int r, int color, float intensity) {
        final int rings = 6;
        // Rings are drawn from largest to smallest, each adding 0.05 × intensity alpha, so the
        // centre, covered by all six, is the densest. Example for r=26: radii 26, 21, 17, 13, 8,
        // 4.
        for (int i = rings; i >= 1; i--) {
            int rr = r * i / rings;
            float a = 0.05f * intensity;
            // Each disc is painted as 2 px tall horizontal strips whose half-width comes from the
            // circle equation; a radius of 0 paints nothing.
            for (int dy = -rr; dy < rr; dy += 2) {
                int half = (int) Math.round(Math.sqrt((double) rr * rr - (double) dy * dy));
                g.fill(cx - half, cy + dy, cx + half, cy + dy + 2, Ui.alpha(color, a));
            }
        }
    }

    // ── ambiance chaude ────────────────────────────────────────────

    /** Ambiance chaude procédurale : voile, dégradé bas, bande haute, deux halos et braises montantes. */
    static void warm(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean anim, double t) {
        // The whole ambience is switched off by the config flag.
        if (!ZenbetoConfig.INSTANCE.warm) return;

        // Slow breathing factor between 0.7 and 1.0; it is fixed at 1 without animation.
        float breathe = anim ? 0.85f + 0.15f * (float) Math.sin(t * 0.9) : 1f;
        // Every layer stays 5 px inside the panel edge.
        int inset = 5;

        // Voile chaud sur tout le panneau.
        g.fill(x + inset, y + inset, x + w - inset, y + h - inset,
                Ui.alpha(0xFFFF9A3C, 0.045f * breathe));

        // Dégradé montant depuis le bas du panneau.
        int floorH = Math.min(70, h / 3);
        // Example with h=150: floorH = 50, and the 2 px strips fade linearly from 0.16 × breathe
        // at the bottom to 0.0064 × breathe near the top of the gradient.
        for (int j = 0; j < floorH; j += 2) {
            float a = 0.16f * breathe * (1f - j / (float) floorH);
            g.fill(x + inset, y + h - inset - j - 2, x + w - inset, y + h - inset - j,
                    Ui.alpha(0xFFFFA040, a));
        }

        // Bande douce en haut, qui s'estompe vers le bas.
        for (int j = 0; j < 22; j += 2) {
            // Eleven 2 px strips over 22 px, fading from 0.06 to about 0.0055. They do not
            // breathe.
            float a = 0.06f * (1f - j / 22f);
            g.fill(x + inset, y + inset + j, x + w - inset, y + inset + j + 2,
                    Ui.alpha(0xFFFFD27A, a));
        }

        // Deux halos dans les coins bas.
        float f1 = anim ? flicker(t, 0.3) : 0.8f, f2 = anim ? flicker(t, 2.1) : 0.8f;
        // Radius 54 halos 26 px in from each bottom corner. Each uses a different phase so the two
        // flicker independently.
        halo(g, x + 26, y + h - 14, 54, WARM, f1 * 0.9f);
        halo(g, x + w - 26, y + h - 14, 54, WARM, f2 * 0.9f);

        // Embers move only with animation, so nothing further is drawn when it is off.
        if (!anim) return;

        // Braises montantes.
        int fw = w - 12, fh = h - 14;
        for (int i = 0; i < 24; i++) {
            // Rising speed in pixels per second, from 6 to 14. For example, i=1 gives 11 and i=2
            // gives 7.
            double sp = 6 + (i * 5) % 9;
            // The modulo wraps each ember back to the bottom after climbing fh pixels, and i × 31
            // spreads their start heights.
            double life = (t * sp + i * 31) % fh; // 0 en bas → fh tout en haut, puis recycle
            int fy = y + h - 8 - (int) life;
            // Adding fw before the modulo keeps the sum positive when the ±7 px wobble would go
            // below zero, as long as fw exceeds 7, so x wraps within the panel width.
            int fx = x + 6 + (int) ((i * 59 % fw + Math.sin(t * 0.9 + i * 1.3) * 7 + fw) % fw);
            // The first sine fades each ember in at the bottom and out at the top, peaking at
            // mid-height; the second is a fast twinkle between 0 and 0.9.
            float a = (float) Math.sin(Math.PI * life / fh) * (0.45f + 0.45f * (float) Math.sin(t * 4 + i * 2.1));
            if (a <= 0.03f) continue;
            int col = (i % 3 == 0) ? 0xFFFFE9A0 : 0xFFFFC060;
            // A dim 3×3 glow under a bright 1 px core whose alpha is capped at 1.
            g.fill(fx - 1, fy - 1, fx + 2, fy + 2, Ui.alpha(col, a * 0.35f));
            g.fill(fx, fy, fx + 1, fy + 1, Ui.alpha(col, Math.min(1f, a * 1.6f)));
        }
    }
}
