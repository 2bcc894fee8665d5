/*
 * Draws a HUD bubble that points the player toward a farm spot taken from the saved config.
 * `selected()` turns the config's job and source strings into a target. `draw` then picks a spot,
 * works out the distance and a heading relative to the player's yaw, and renders an arrow with up
 * to three text lines. It places the box clear of the job HUD and the corner map. When the player
 * stays within 6 blocks for more than 2.5 s, `draw` clears the target in the config and saves it;
 * the static `arrivedAt` timestamp carries this across frames.
 */
package fr.zenbeto.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

/** Bulle HUD : métier actif, jalon le plus proche, flèche vers la cible. */
public final class WaypointHud {
    private WaypointHud() {}

    /** Métier ciblé, ou null s'il n'y en a pas (waypoint « Aucun » ou métier inconnu). */
    public static Job selectedJob() {
        // `Job.valueOf` throws on null, on an empty name or on an unknown name, so the catch turns
        // every such case into "no job".
        try {
            return Job.valueOf(ZenbetoConfig.INSTANCE.wpJob);
        } catch (Exception e) {
            return null;
        }
    }

    /** Cible active : WaypointData (métiers), jalons personnels (PERSO) ou repère de donjon. */
    public static WaypointData.Target selected() {
        // The special keys are tested before `selectedJob()` because neither is a `Job` constant;
        // dungeon targets are looked up with a null job.
        if ("DONJON".equals(ZenbetoConfig.INSTANCE.wpJob)) return WaypointData.find(null, ZenbetoConfig.INSTANCE.wpSource);
        if ("PERSO".equals(ZenbetoConfig.INSTANCE.wpJob)) return MapPoints.find(ZenbetoConfig.INSTANCE.wpSource);
        Job j = selectedJob();
        if (j == null) return null;
        return WaypointData.find(j, ZenbetoConfig.INSTANCE.wpSource);
    }

    /**
     * Compares squared horizontal distances to each spot's block centre (+0.5), so height is
     * ignored. It returns null when the target has no spots, and on a tie it keeps the first spot.
     */
    public static WaypointData.Spot nearest(WaypointData.Target t, double px, double pz) {
        WaypointData.Spot best = null;
        double bd = Double.MAX_VALUE;
        for (WaypointData.Spot s : t.spots()) {
            double dx = s.x() + 0.5 - px, dz = s.z() + 0.5 - pz;
            double d = dx * dx + dz * dz;
            if (d < bd) {
                bd = d;
                best = s;
            }
        }
        return best;
    }

    /**
     * Only the alpha byte is scaled, by `a` clamped to [0,1]; the RGB bits are kept. Example:
     * 0xFF0E1015 with a=0.3 gives 255*0.3=76.5, truncated to 76 (0x4C), so the result is
     * 0x4C0E1015.
     */
    private static int alpha(int argb, float a) {
        int base = (argb >>> 24) & 0xff;
        return ((int) (base * Math.max(0f, Math.min(1f, a))) << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Milliseconds at which the player first came within arrival range; 0 means not arrived.
     */
    private static long arrivedAt = 0;

    /** Cadre de la bulle à l'écran, à l'échelle appliquée. */
    public record Layout(int x, int y, int w, int h) {}

    /** Dessine la bulle en jeu. */
    public static void draw(GuiGraphicsExtractor g) {
        draw(g, false);
    }

    /** {@code edit} : toujours visible, avec une bulle d'exemple si aucune cible. */
    public static Layout draw(GuiGraphicsExtractor g, boolean edit) {
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        if (!cfg.waypointEnabled && !edit) return null;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        WaypointData.Target t = selected();
        double rel = 0;
        String l2, l3 = "";
        int jobColor;
        boolean here;
        String source;
        String distText;
        // In game, the bubble is hidden when there is no target, player or level, or outside the
        // overworld. In edit mode a fixed sample is drawn instead so the bubble can still be
        // positioned.
        if (t == null || p == null || mc.level == null
                || (!edit && mc.level.dimension() != Level.OVERWORLD)) {
            if (!edit) return null;
            source = "Zone de farm";
            distText = "591 m";
            l2 = "543 46 -234  ·  13 minerais";
            rel = 35;
            here = false;
            jobColor = Ui.accent();
        } else {
            // The saved index is used only when the target has several spots and the index is in
            // range; otherwise, including -1, the nearest spot is recomputed every frame.
            int chosen = cfg.wpSpot;
            WaypointData.Spot s = t.spots().size() > 1 && chosen >= 0 && chosen < t.spots().size()
                    ? t.spots().get(chosen) : nearest(t, p.getX(), p.getZ());
            if (s == null) return null;

            double dx = s.x() + 0.5 - p.getX();
            double dz = s.z() + 0.5 - p.getZ();
            int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            // The heading to the target is measured in the same convention as `getYRot`. `rel`
            // wraps target minus player yaw into [-180,180). Example: target 170, player -170
            // gives (340 % 360 + 540) % 360 - 180 = -20. The +540 keeps Java's signed `%`
            // non-negative.
            double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
            rel = ((targetYaw - p.getYRot()) % 360 + 540) % 360 - 180;
            here = dist <= 6;
            source = t.source();
            distText = here ? "Arrivé !" : dist + " m";
            StringBuilder b = new StringBuilder();
            if (cfg.farmShowCoords && !Streamer.hides("coords"))
                b.append(s.x()).append(' ').append(s.y()).append(' ').append(s.z());
            if (cfg.farmShowCount && s.count() > 0)
                b.append(b.length() > 0 ? "  ·  " : "").append(s.count()).append(' ').append(s.unit());
            l2 = b.toString();
            if (cfg.farmShowDanger && s.danger()) l3 = "! Mobs de haut niveau sur le chemin";
            // Targets without a job, such as dungeons or personal points, get a fixed colour.
            jobColor = selectedJob() != null ? selectedJob().color() : 0xFFB596C4;
            // arrivé depuis plus de 2,5 s : la cible est effacée
            if (!edit) {
                long now = System.currentTimeMillis();
                // Leaving the 6-block range resets the timer, so the 2.5 s must be spent
                // continuously in range; edit mode never clears the target.
                if (here) {
                    if (arrivedAt == 0) arrivedAt = now;
                    else if (now - arrivedAt > 2500) {
                        cfg.wpJob = "";
                        cfg.wpSource = "";
                        cfg.wpSpot = -1;
                        cfg.save();
                        arrivedAt = 0;
                        return null;
                    }
                } else arrivedAt = 0;
            }
        }

        Font font = mc.font;
        float o = cfg.opacity;
        boolean compact = cfg.farmCompact;
        String line1 = source + "  " + distText;
        int w, h;
        // Compact mode uses 24 px for the arrow plus 8 px of padding. The full layout uses 34 px
        // of arrow space, and its height is 24 for one line, 36 for two, plus 11 for the danger
        // line; for example, coordinates plus danger give 47.
        if (compact) {
            // une seule ligne : flèche · nom · distance
            w = 24 + font.width(Lang.t(line1)) + 8;
            h = 20;
        } else {
            int textW = Math.max(font.width(Lang.t(line1)),
                    Math.max(font.width(Lang.t(l2)), font.width(Lang.t(l3))));
            w = 34 + textW + 10;
            h = (l2.isEmpty() ? 24 : 36) + (l3.isEmpty() ? 0 : 11);
        }

        // `sw` and `shh` are the on-screen (scaled) size, used for clamping and for the returned
        // `Layout`; drawing below uses the unscaled `w` and `h` inside the scaled pose.
        float sc = cfg.farmScale;
        int sw = Math.round(w * sc);
        int shh = Math.round(h * sc);
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        int y = Math.max(0, Math.min(screenH - shh, cfg.wpY));
        int x;
        // A negative `farmX` means auto-centred. The box is then pushed 8 px right of the job HUD
        // when their vertical ranges overlap, but never past the right edge.
        if (cfg.farmX < 0) {
            x = (screenW - sw) / 2;
            // décalée à droite de la bulle métiers si elles se chevauchent
            List<Job> shownJobs = HudRenderer.visibleJobs(false);
            if (cfg.hudEnabled && !shownJobs.isEmpty()) {
                int hudRight = cfg.hudX + Math.round(HudRenderer.width() * cfg.scale);
                int hudBottom = cfg.hudY + Math.round(HudRenderer.height(shownJobs) * cfg.scale);
                boolean overlapY = cfg.hudY < y + shh && y < hudBottom;
                if (overlapY && x < hudRight + 8) x = Math.min(hudRight + 8, Math.max(0, screenW - sw));
            }
        } else x = Math.max(0, Math.min(screenW - sw, cfg.farmX));

        // carte affichée dans le coin : ne pas dessiner dessus
        if (cfg.farmX < 0 && cfg.mapEnabled && cfg.mapX < 0) {
            Layout map = MapView.miniLayout();
            // When the box overlaps the corner mini-map vertically, it moves left so that its
            // right edge stays 6 px short of the map, never going below x=0.
            if (y < map.y() + map.h() && map.y() < y + shh) {
                if (x + sw > map.x() - 6) x = Math.max(0, map.x() - 6 - sw);
            }
        }

        // Translating before scaling keeps the origin at the unscaled screen position while the
        // contents are drawn in local coordinates from 0,0.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);
        Ui.rect(g, 0, 0, w, h, alpha(0xFF0E1015, o * 0.6f));
        g.fill(0, 1, 2, h - 1, alpha(jobColor, 0.6f + o * 0.4f));

        // flèche
        int arrowCol = alpha(here ? Ui.OK : jobColor, 0.7f + o * 0.3f);
        int acx = compact ? 13 : 19;
        int acy = compact ? 10 : 18;
        if (here) {
            g.centeredText(font, Lang.t("✓"), acx, acy - 4, arrowCol);
        } else {
            g.pose().pushMatrix();
            g.pose().translate(acx, acy);
            if (compact) g.pose().scale(.7f, .7f);
            // `rel` is in degrees; the arrow is drawn pointing up, so a zero `rel` (target
            // straight ahead) leaves it upright.
            g.pose().rotate((float) Math.toRadians(rel));
            arrow(g, arrowCol);
            g.pose().popMatrix();
        }

        int tx = compact ? 24 : 34;
        int textY = compact ? 6 : (l2.isEmpty() ? 8 : 7);
        g.text(font, Lang.t(source), tx, textY, alpha(0xFFE8EAEE, 0.6f + o * 0.4f), false);
        g.text(font, Lang.t(distText), tx + font.width(Lang.t(source + "  ")), textY,
                here ? Ui.OK : alpha(jobColor, 0.7f + o * 0.3f), false);
        if (!compact) {
            if (!l2.isEmpty()) g.text(font, Lang.t(l2), tx, 19, alpha(0xFFA3A9B3, 0.5f + o * 0.4f), false);
            if (!l3.isEmpty())
                g.text(font, Lang.t(l3), tx, l2.isEmpty() ? 19 : 31, alpha(Ui.WARN, 0.6f + o * 0.4f), false);
        }
        g.pose().popMatrix();
        return new Layout(x, y, sw, shh);
    }

    /**
     * Drawn around the origin so the rotation pivots near the middle of the arrow. Row k of the
     * head spans x from -k to k at y=-10+k, and the shaft is 5 px wide from y=-1 to 10.
     */
    private static void arrow(GuiGraphicsExtractor g, int color) {
        // triangle + fût vers le haut (-Y), pivoté par la rotation de la matrice
        for (int k = 0; k < 9; k++) g.fill(-k, -10 + k, k + 1, -10 + k + 1, color);
        g.fill(-2, -1, 3, 10, color);
    }
}
