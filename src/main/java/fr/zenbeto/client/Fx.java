package fr.zenbeto.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Interactions « animées » de l'interface SAO :
 *  • positions souris en coordonnées GUI + détection de clic ;
 *  • ondes de clic qui s'élargissent, spawn auto au clic ;
 *  • halo qui suit la souris, étoiles filantes, rayons divins (god rays) ;
 *  • easing (bounce) pour les apparitions.
 */
final class Fx {
    private Fx() {
    }

    /** Onde de clic qui s'élargit puis s'efface. */
    private record Ripple(float x, float y, long t0) {
    }

    private static final ArrayDeque<Ripple> RIPPLES = new ArrayDeque<>();
    private static boolean wasDown;
    /**
     * The -999 start keeps over() false until mouse() has run once.
     */
    static float mx = -999, my = -999;     // souris, coordonnées GUI

    /**
     * Met à jour mx/my (coordonnées GUI) et détecte les nouveaux clics
     * (spawn d'onde). Zéro rendu ici.
     */
    static void mouse() {
        Minecraft mc = Minecraft.getInstance();
        Window win = mc.getWindow();
        // The dimensions are clamped to 1 so a zero-sized window cannot cause a division by zero.
        int sw = Math.max(1, win.getScreenWidth()), sh = Math.max(1, win.getScreenHeight());
        // This converts window pixels to GUI units. For example, x = 960 on a 1920 px window with
        // a GUI width of 480 gives 240.
        mx = (float) (mc.mouseHandler.xpos() * win.getGuiScaledWidth() / sw);
        my = (float) (mc.mouseHandler.ypos() * win.getGuiScaledHeight() / sh);
        boolean down = mc.mouseHandler.isLeftPressed();
        // Only the press edge spawns a ripple. Holding the button spawns nothing more.
        if (down && !wasDown) {
            // At most 6 ripples are kept. The oldest is dropped first.
            RIPPLES.addLast(new Ripple(mx, my, System.currentTimeMillis()));
            while (RIPPLES.size() > 6) RIPPLES.removeFirst();
        }
        wasDown = down;
    }

    static boolean over(float x0, float y0, float x1, float y1) {
        // The test is half-open: x1 and y1 themselves are outside.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    /** Effets vivants d'un panneau : halo qui suit la souris (pulsation douce),
     *  ondes de clic, et étoiles filantes sur les panneaux larges. */
    static void live(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean anim, double s, int col) {
        if (!anim) return;
        // The mouse position and click ripples update only through this call, so they stop
        // changing while animations are off.
        mouse();
        if (over(x, y, x + w, y + h)) {
            Deco.halo(g, Math.round(mx), Math.round(my), 34, col, 0.2f + 0.05f * (float) Math.sin(s * 3.0));
        }
        ripples(g, col);
        if (w >= 220) shootingStars(g, x, y, w, s);
    }

    // ===================== ONDES DE CLIC =====================

    /** Anneaux qui s'élargissent (~0,7 s), spawn full auto dans {@link #mouse()}. */
    private static void ripples(GuiGraphicsExtractor g, int color) {
        long now = System.currentTimeMillis();
        // Expired ripples are purged before drawing, which keeps u within 0..1 below.
        RIPPLES.removeIf(r -> now - r.t0() > 700);
        for (Ripple r : RIPPLES) {
            float u = (now - r.t0()) / 700f;
            // For example, u = 0.5 gives e = 0.75: the ring grows fast, then slows.
            float e = 1f - (1f - u) * (1f - u);              // easeOut
            ring(g, r.x(), r.y(), 4 + e * 26, 4 + e * 26, color, (1f - u) * 0.8f, 1);
            ring(g, r.x(), r.y(), 2 + e * 14, 2 + e * 14, 0xFFFFFFFF, (1f - u) * 0.6f, 1);
            // A star flashes during the first 175 ms of a ripple, fading linearly.
            if (u < 0.25f) Sao.star(g, Math.round(r.x()), Math.round(r.y()), 4, 0xFFFFFFFF, 1f - u * 4f);
        }
    }

    // ===================== HALO + ÉTOILES FILANTES =====================

    /** Cercle (ou ellipse) pointillé de rayons {@code rx}/{@code ry}. */
    static void ring(GuiGraphicsExtractor g, float cx, float cy, float rx, float ry,
                     int color, float a, int thick) {
        // Near-transparent or sub-pixel rings are skipped.
        if (a <= 0.01f || rx < 1) return;
        // The dot count comes from rx only, with at least 14 dots. For example, rx = 30 gives 42
        // dots.
        int n = Math.max(14, Math.round(rx * 1.4f));
        int c = Ui.alpha(color, Math.min(1f, a));
        for (int i = 0; i < n; i++) {
            double ang = (i * Math.PI * 2) / n;
            int px = Math.round(cx + (float) Math.cos(ang) * rx);
            int py = Math.round(cy + (float) Math.sin(ang) * ry);
            g.fill(px, py, px + thick, py + thick, c);
        }
    }

    /** Une étoile filante par période (~6,3 s) au-dessus du panneau, avec traînée. */
    private static void shootingStars(GuiGraphicsExtractor g, int x, int y, int w, double s) {
        double period = 6.3;
        // Each 6.3 s period shows a star only during its first 1.1 s. For example, s = 13.0 gives
        // n = 2 and ph = 0.4 / 1.1 ≈ 0.36.
        long n = (long) Math.floor(s / period);
        double ph = (s - n * period) / 1.1;   // progression du passage (1,1 s)
        if (ph > 1) return;
        // Position de départ pseudo-aléatoire, stable pour une même période.
        float r0 = Sao.hash(n * 97L + 11L) % 1000 / 1000f;
        float r1 = Sao.hash(n * 31L + 5L) % 1000 / 1000f;
        float sx = x + w * (0.05f + 0.6f * r0);
        // The start is kept at least 4 px from the top of the screen.
        float sy = Math.max(4f, y - 30 - 25f * r1);
        float dx = 150f, dy = 46f;
        float hx = sx + dx * (float) ph, hy = sy + dy * (float) ph;
        // sin(ph·π) is 0 at both ends of the pass and 1 at its middle.
        float fade = (float) Math.sin(ph * Math.PI);
        for (int i = 0; i < 18; i++) {
            float k = i / 18f;
            // The trail has 18 dots spread over 28% of the travel vector behind the head. The
            // first 3 are white and the first 4 are 2 px wide.
            float tx = hx - dx * 0.28f * k, ty = hy - dy * 0.28f * k;
            int c = Ui.alpha(i < 3 ? 0xFFFFFFFF : Sao.ICE, fade * (1f - k) * 0.9f);
            g.fill(Math.round(tx), Math.round(ty), Math.round(tx) + (i < 4 ? 2 : 1), Math.round(ty) + 1, c);
        }
        Deco.halo(g, Math.round(hx), Math.round(hy), 7, 0xFFFFFFFF, fade * 0.7f);
        Sao.star(g, Math.round(hx), Math.round(hy), 3, 0xFFFFFFFF, fade);
    }
    
    // ===================== RAYONS DIVINS (god rays) =====================

    /** Rayons doux qui émanent d'un centre et tournent lentement.
     *  {@code len} = longueur, {@code a} = opacité 0..1. */
    static void godRays(GuiGraphicsExtractor g, float cx, float cy, float len, int col, float a, double s) {
        if (a <= 0.01f) return;
        int rays = 10;
        for (int i = 0; i < rays; i++) {
            // Rotation lente + légère pulsation par rayon (l'opacité "respire").
            double ang = s * 0.25 + i * Math.PI * 2 / rays;
            float flick = 0.6f + 0.4f * (float) Math.sin(s * 1.7 + i * 2.1);
            // The push and pop are done for each ray so rotations do not accumulate.
            g.pose().pushMatrix();
            g.pose().translate(cx, cy);
            g.pose().rotate((float) ang);
            // Rayon segmenté fondu : fin au centre, plus large et transparent vers l'extérieur.
            int segs = 8;
            for (int j = 0; j < segs; j++) {
                float k = j / (float) segs;
                int x0 = Math.round(len * k), x1 = Math.round(len * (k + 1f / segs));
                // The half-width grows from 1 px at the centre to 4 px on the last segment, while
                // the opacity falls by (1 - k).
                int half = 1 + Math.round(k * 3f);
                g.fill(x0, -half, x1, half, Ui.alpha(col, a * flick * (1f - k)));
            }
            g.pose().popMatrix();
        }
    }

    // ===================== HELPERS D'ANIMATION =====================

    /** Easing « rebond » (a.k.a. easeOutBounce). */
    static float bounce(float u) {
        // Values of u at 1 or more return exactly 1. The four parabolas meet at 1/2.75, 2/2.75 and
        // 2.5/2.75. For example, u = 0.5 gives about 0.766.
        if (u >= 1f) return 1f;
        float n = 7.5625f, d = 2.75f;
        if (u < 1 / d) return n * u * u;
        if (u < 2 / d) return n * (u -= 1.5f / d) * u + 0.75f;
        if (u < 2.5 / d) return n * (u -= 2.25f / d) * u + 0.9375f;
        return n * (u -= 2.625f / d) * u + 0.984375f;
    }
}
