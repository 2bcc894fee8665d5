/*
 * Shows one job's level, current XP, read-only per-level XP table and eight editable XP source
 * rows. init computes the window geometry and creates buttons and edit boxes whose responders
 * write straight into the shared ZenbetoConfig job state. It also records each box's rectangle in
 * fieldBgs so extractBackground can paint a panel behind it. extractRenderState then draws labels
 * using the top and pitch values set by init. Leaving by close or by the arrow buttons runs
 * finish, which drops nameless sources, reapplies the level and saves.
 */
package fr.zenbeto.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Fenêtre de détail d'un métier : table d'XP par niveau et modif. manuelle. */
public class JobDetailScreen extends Screen {

    /**
     * Source rows are padded up to this count in init, and finish later removes the blank-named
     * ones.
     */
    private static final int SOURCE_ROWS = 8;

    private final Screen parent;
    private final Job job;
    /**
     * Geometry computed in init and reused by both draw passes; top is the y of the first table
     * row and pitch the row spacing.
     */
    private int wx, wy, ww, wh, top, pitch;
    /**
     * Each entry is {x, y, w, h} of one field; cleared at the start of init so rebuildWidgets does
     * not stack duplicate backgrounds.
     */
    private final List<int[]> fieldBgs = new ArrayList<>();

    public JobDetailScreen(Screen parent, Job job) {
        super(Component.literal(Lang.t(job.label)));
        this.parent = parent;
        this.job = job;
    }

    @Override
    protected void init() {
        fieldBgs.clear();
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        ZenbetoConfig.JobState s = cfg.state(job);

        // Example: a 427x240 screen gives ww 390, wh 224, wx 18, wy 8.
        ww = Math.min(width - 16, 390);
        wh = Math.min(height - 16, 270);
        wx = (width - ww) / 2;
        wy = (height - wh) / 2;
        // Mode SAO : la fenêtre descend et se réduit pour laisser la place en haut.
        if (Ui.isSao()) {
            wh = Math.min(wh, height - 84);
            wy = Math.max(70, (height - wh) / 2 + 22);
        }

        top = wy + 70;
        // Nine rows must fit between top and an 8px bottom margin, clamped to 13..18; with wy 8
        // and wh 224, top is 78 and (224 - 78) / 9 gives pitch 16, so fields are 14 high.
        pitch = Math.max(13, Math.min(18, (wy + wh - 8 - top) / 9));
        int fh = pitch - 2;
        addRenderableWidget(new FlatButton(wx + ww - 22, wy + 7, 15, 15, "x", this::onClose));
        addRenderableWidget(new FlatButton(wx + ww - 64, wy + 7, 16, 15, "<", () -> go(-1)));
        addRenderableWidget(new FlatButton(wx + ww - 43, wy + 7, 16, 15, ">", () -> go(1)));

        // Niveau
        int ry = wy + 33;
        // Each click goes through setLevel, which clamps to 1..MAX_LEVEL and caps xp, then
        // rebuilds the widgets so the XP field and highlighted row follow the new level.
        addRenderableWidget(new FlatButton(wx + 60, ry, 18, 18, "-", () -> { JobTracker.setLevel(job, s.level - 1); rebuildWidgets(); }));
        addRenderableWidget(new FlatButton(wx + 104, ry, 18, 18, "+", () -> { JobTracker.setLevel(job, s.level + 1); rebuildWidgets(); }));

        // XP actuelle
        if (s.level < Job.MAX_LEVEL) {
            // The responder fires on every keystroke; non-numeric text is ignored so the previous
            // xp stays, and setXp keeps the value below a known threshold.
            field(wx + 232, ry, 56, 18, String.valueOf(s.xp), "XP", 7, v -> {
                try { JobTracker.setXp(job, Integer.parseInt(v.trim())); } catch (NumberFormatException ignore) {}
            });
        }

        // Table d'XP par niveau des 9 niveaux (lecture seule : estimée auto).
        for (int i = 0; i < 9; i++) {
            // A "~" prefix marks an estimated threshold; a zero entry shows empty with the "?"
            // hint.
            field(wx + 66, top + i * pitch, 58, fh,
                    s.xpTable[i] > 0 ? (s.approx[i] ? "~" : "") + s.xpTable[i] : "", "?", 7, v -> {}).setEditable(false);
        }

        // Sources d'XP
        while (s.sources.size() < SOURCE_ROWS) s.sources.add(new ZenbetoConfig.Source());
        for (int i = 0; i < SOURCE_ROWS; i++) {
            ZenbetoConfig.Source src = s.sources.get(i);
            int y = top + i * pitch;
            field(wx + 142, y, 120, fh, src.name, "Source", 40, v -> src.name = v);
            // Empty or non-numeric text sets xp to 0, and negatives are clamped to 0.
            field(wx + 266, y, 52, fh, src.xp > 0 ? String.valueOf(src.xp) : "", "XP", 6, v -> {
                try { src.xp = Math.max(0, Integer.parseInt(v.trim())); } catch (NumberFormatException e) { src.xp = 0; }
            });
            // Blank for an untouched row; minLevel is clamped to 1..MAX_LEVEL and non-numeric text
            // resets it to 1.
            field(wx + 322, y, 54, fh, (src.xp <= 0 && src.name.isBlank()) ? "" : String.valueOf(src.minLevel), "Niv", 2, v -> {
                try { src.minLevel = Math.max(1, Math.min(Job.MAX_LEVEL, Integer.parseInt(v.trim()))); } catch (NumberFormatException e) { src.minLevel = 1; }
            });
        }
    }

    private EditBox field(int x, int y, int w, int h, String value, String hint, int maxLen, Consumer<String> resp) {
        fieldBgs.add(new int[]{x, y, w, h});
        // The text is inset 5px and vertically centred for 8px glyphs inside the drawn panel, with
        // the border off because extractBackground draws it.
        EditBox box = new EditBox(font, x + 5, y + (h - 8) / 2, w - 10, 10, Component.literal(Lang.t(hint)));
        box.setBordered(false);
        box.setMaxLength(maxLen);
        box.setHint(Component.literal(Lang.t(hint)));
        box.setValue(value);
        box.setResponder(resp);
        addRenderableWidget(box);
        return box;
    }

    /** Navigue vers le métier précédent/suivant (boucle, ordre = enum Job). */
    private void go(int dir) {
        // finish runs first so this job's edits are saved before the next screen replaces this
        // one.
        finish();
        Job[] all = Job.values();
        // Adding the length before the modulo keeps the index non-negative: with N jobs, ordinal 0
        // and dir -1 give (0 - 1 + N) % N = N - 1.
        Job next = all[(job.ordinal() + dir + all.length) % all.length];
        Minecraft.getInstance().gui.setScreen(new JobDetailScreen(parent, next));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xB0090B10);
        Ui.window(g, wx, wy, ww, wh);
        g.fill(wx + 1, wy + 28, wx + ww - 1, wy + 29, Ui.BORDER);
        // Painted in the background pass so the widgets drawn later by super appear on top.
        for (int[] r : fieldBgs) Ui.box(g, r[0], r[1], r[2], r[3], Ui.PANEL, Ui.BORDER);
    }

    /** Champs et boutons, puis les libellés de la fenêtre. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(job);

        g.text(font, Lang.t(job.label), wx + 10, wy + 10, job.color(), false);

        g.text(font, Lang.t("Niveau"), wx + 10, wy + 38, Ui.DIM, false);
        String lv = s.level >= Job.MAX_LEVEL ? "MAX" : String.valueOf(s.level);
        g.centeredText(font, Lang.t(lv), wx + 91, wy + 38, Ui.TEXT);

        if (s.level < Job.MAX_LEVEL) {
            g.text(font, Lang.t("XP actuelle"), wx + 160, wy + 38, Ui.DIM, false);
            String need = "/ " + (JobTracker.known(job) ? String.valueOf(JobTracker.needed(job)) : "?");
            g.text(font, Lang.t(need), wx + 294, wy + 38, Ui.DIM, false);
        }

        g.text(font, Lang.t("XP par niveau"), wx + 10, wy + 57, Ui.DIM, false);
        for (int i = 0; i < 9; i++) {
            // Row i covers level i+1 to i+2, so the row matching the current level is highlighted.
            int col = s.level == i + 1 ? Ui.TEXT : Ui.DIM;
            g.text(font, Lang.t("Niv " + (i + 1) + " > " + (i + 2)), wx + 10,
                    top + i * pitch + (pitch - 10) / 2, col, false);
        }

        g.text(font, Lang.t("Source d'XP"), wx + 142, wy + 57, Ui.DIM, false);
        g.text(font, Lang.t("XP"), wx + 266, wy + 57, Ui.DIM, false);
        g.text(font, Lang.t("Niv. requis"), wx + 322, wy + 57, Ui.DIM, false);
    }

    /** Purge les sources vides puis applique le niveau de l'onglet (via setLevel,
     *  qui ajuste l'xp). L'xp reste saisissable en direct à chaque frappe. */
    private void finish() {
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(job);
        // Removes the padding rows too, and drops any row without a name even if xp was entered.
        s.sources.removeIf(src -> src.name == null || src.name.isBlank());
        // Reapplying the level re-caps xp against the current threshold.
        JobTracker.setLevel(job, s.level);
        ZenbetoConfig.INSTANCE.save();
    }

    @Override
    public void onClose() {
        finish();
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
