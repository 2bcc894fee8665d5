package fr.zenbeto.client;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The on-screen panel listing the tracked jobs. Appearance comes from
 * {@link ZenbetoConfig}: each row shows the job name and level, optionally
 * the XP figures and, outside compact mode, a fill bar and the suggested
 * resources. Coordinates are in drawing units; the caller applies position
 * and scale.
 */
public final class HudRenderer {

    /**
     * Inner margin on the left, right and top. The right column ends at w - PAD, and the bar spans
     * w - 2 * PAD, so changing this moves both.
     */
    private static final int PAD = 6;
    private static final int HEADER_H = 12;

    private HudRenderer() {}

    /** Panel width in drawing units, read from the config. */
    public static int width() {
        return ZenbetoConfig.INSTANCE.hudWidth;
    }

    /**
     * Jobs currently shown on screen: those the user enabled, plus any job
     * currently being farmed.
     *
     * @param forceAll editor mode: shows all jobs, even those hidden
     */
    public static List<Job> visibleJobs(boolean forceAll) {
        List<Job> out = new ArrayList<>();
        for (Job j : Job.values()) {
            // A job that is being farmed is listed even when the user hid it. The list keeps
            // Job.values() order, and that order is the order the rows are drawn.
            if (forceAll || ZenbetoConfig.INSTANCE.state(j).shown || JobTracker.farming(j)) {
                out.add(j);
            }
        }
        return out;
    }

    /** Suggested resources — only when rich display and the option are on. */
    private static JobTracker.ResourceHint hint(Job j) {
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        // Returns null in compact mode or when the option is off. rowH and draw both call this, so
        // the reserved row height and the drawn text always agree.
        if (cfg.compact || !cfg.showResources) return null;
        return JobTracker.resourceHint(j);
    }

    /** Formats a percentage with at most one decimal. */
    static String percent(float value) {
        // Keeps at most one decimal, for example 12.34f gives "12.3 %" and 50f gives "50 %".
        // DecimalFormat uses the default locale, so the decimal separator may be a comma.
        return new DecimalFormat("0.#").format(value) + " %";
    }

    /** Height of one job row, depending on the display options. */
    private static int rowH(Job j) {
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        // Compact single line; rich: name row, bar (+ margin), and the resources
        // only if the option is on. rowSpacing = vertical gap between rows.
        int base = cfg.compact ? 12 : 13 + cfg.barHeight + 2;
        // This must match the offsets used in draw: name at ry, bar at ry + 11, resource line at
        // ry + 13 + barHeight + 1. For example, barHeight 4, rowSpacing 2 and a hint shown give 13
        // + 4 + 2 + 2 + 8 = 29.
        return base + cfg.rowSpacing + (hint(j) != null ? 8 : 0);
    }

    private static boolean header() {
        return ZenbetoConfig.INSTANCE.showPlayerLevel
                && Minecraft.getInstance().player != null;
    }

    /** Total panel height for a given list of jobs. */
    public static int height(List<Job> jobs) {
        int h = PAD + 3 + (header() ? HEADER_H : 0);
        for (Job j : jobs) h += rowH(j);
        // Every rowH includes rowSpacing, so one is taken off after the last row. For example,
        // header on, two compact rows and rowSpacing 3 give 6 + 3 + 12 + 2 * (12 + 3) - 3 = 48.
        return h - (jobs.isEmpty() ? 0 : ZenbetoConfig.INSTANCE.rowSpacing); // no trailing margin
    }

    /** Applies an opacity factor to a colour's alpha channel. */
    private static int alpha(int argb, float a) { return Ui.alpha(argb, a); }

    /**
     * Draws the panel with the top-left corner at (0,0) — the caller translates
     * and scales to place it on the real screen.
     */
    public static void draw(GuiGraphicsExtractor g, List<Job> jobs) {
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        float o = cfg.opacity;

        int w = width();
        int h = height(jobs);
        boolean sh = cfg.textShadow;

        // Backdrop + colored accent bar — only when enabled.
        if (cfg.hudBackground) {
            // The backdrop is drawn first so the text lands on top of it. The accent strip is one
            // unit wide on the left edge and runs from y = 1 to h - 1.
            Ui.rect(g, 0, 0, w, h, alpha(0xFF0E1015, 0.6f * o));
            g.fill(0, 1, 1, h - 1, alpha(Ui.accent(), 0.35f + 0.4f * o));
        }

        // The alpha keeps a floor. At opacity 0 the text is still at 0.55 and the dim text at
        // 0.45, so the labels never fully disappear.
        int textCol = alpha(0xFFE8EAEE, 0.55f + 0.45f * o);
        int dim = alpha(0xFFA3A9B3, 0.45f + 0.45f * o);

        int y = PAD - 1;
        if (header()) {
            // mc.player is not null here because header() only returns true when the player is
            // present.
            g.text(font, Lang.t("Niveau " + mc.player.experienceLevel), PAD, y, dim, sh);
            y += HEADER_H;
        }
        for (Job j : jobs) {
            ZenbetoConfig.JobState s = cfg.state(j);
            boolean max = JobTracker.isMax(j);
            boolean known = JobTracker.known(j);
            int accent = alpha(j.color(), 0.55f + 0.45f * o);

            int rx = PAD;
            int ry = y;

            // Left column: job name (+ level).
            g.text(font, Lang.t(j.label), rx, ry, textCol, sh);
            if (cfg.showLevel) {
                String lv = max ? "MAX" : String.valueOf(s.level);
                g.text(font, Lang.t(lv), rx + font.width(Lang.t(j.label)) + 4, ry, accent, sh);
            }

            // Right column: percentage / XP gap; shown only if the option is on and not at MAX.
            if (cfg.showNumbers && !max) {
                String right;
                if (!known) {
                    // Max unknown: show percentage or partial XP.
                    right = JobTracker.percentOnly(j)
                            ? percent(s.percent)
                            : s.xp + "/?";
                } else if (cfg.showXpMissing) {
                    right = "-" + JobTracker.missing(j);
                } else {
                    // An approximate max is prefixed with "~".
                    right = s.xp + "/" + (JobTracker.isApprox(j) ? "~" : "") + JobTracker.needed(j);
                }
                // Right-aligned against the inner margin. A long value can overlap the name on the
                // left.
                g.text(font, Lang.t(right), w - PAD - font.width(Lang.t(right)), ry, dim, sh);
            }

            // Fill bar under the line, rich mode only.
            if (!cfg.compact) {
                int barY = ry + 11;
                int barW = w - PAD * 2;
                int bh = cfg.barHeight;
                g.fill(rx, barY, rx + barW, barY + bh, alpha(0xFFFFFFFF, 0.10f + 0.08f * o));
                // A fill that rounds to 0 skips the accent draw, so only the track is visible.
                int fillW = Math.round(barW * JobTracker.progress(j));
                if (fillW > 0) {
                    g.fill(rx, barY, rx + fillW, barY + bh, accent);
                }
            }

            // Rich mode: suggested resources (only if the option is on).
            JobTracker.ResourceHint hint = hint(j);
            if (hint != null) {
                // PECHEUR gets its own wording with a singular or plural form. Every other job
                // uses "count × name".
                String t = (j == Job.PECHEUR)
                        ? "~" + hint.count() + (hint.count() > 1 ? " p\u00eaches \u00e0 " : " p\u00eache \u00e0 ") + hint.name()
                        : "~" + hint.count() + " \u00d7 " + hint.name();
                // The push and pop keep the 0.75 scale and the offset local to this line, so later
                // rows are not shrunk.
                g.pose().pushMatrix();
                g.pose().translate(rx, ry + 13 + cfg.barHeight + 1);
                g.pose().scale(0.75f, 0.75f);
                g.text(font, Lang.t(t), 0, 0, dim, sh);
                g.pose().popMatrix();
            }

            // Advances by the same rowH that height() summed, so the backdrop covers every row.
            y += rowH(j);
        }
    }
}
