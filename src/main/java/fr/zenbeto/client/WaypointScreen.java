/*
 * A screen for choosing a tab (four jobs plus dungeons), then a resource, then optionally one
 * spot; each click writes `wpJob`, `wpSource` or `wpSpot` into `ZenbetoConfig` and saves, which is
 * where `WaypointHud` reads them. `init` builds every button and collects side labels (XP, level,
 * count, danger) into `infos`, which `extractRenderState` draws right-aligned over the buttons.
 * Tab, resource and "none" clicks call `rebuildWidgets` so `init` runs again with the new state.
 * Spot clicks only save, relying on the buttons' live `selected` predicates.
 */
package fr.zenbeto.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Écran « Zones de farm » : choix du métier et de la ressource à viser. */
public class WaypointScreen extends Screen {
    private final Screen parent;
    // Les donjons ne sont pas un métier : leur onglet correspond à shown == null.
    private static final Job[] JOBS = {Job.BUCHERON, Job.MINEUR, Job.HERBORISTE, Job.PECHEUR};
    /**
     * Null means the dungeon tab.
     */
    private Job shown;
    private int wx, wy, ww, wh;

    public WaypointScreen(Screen parent) {
        super(Component.literal(Lang.t("Waypoints")));
        this.parent = parent;
        Job sel = WaypointHud.selectedJob();
        // « donjons » démarre sur l'onglet Donjons, sinon le métier ciblé ou Bûcheron
        shown = "DONJON".equals(ZenbetoConfig.INSTANCE.wpJob) ? null : (sel != null ? sel : Job.BUCHERON);
    }

    /** Cible enregistrée si elle correspond à l'onglet affiché. */
    private WaypointData.Target activeTarget() {
        // The saved target counts as active only when its job equals the tab shown, null for
        // dungeons.
        WaypointData.Target t = WaypointHud.selected();
        return t != null && t.job() == shown ? t : null;
    }

    /** Clé de la cible de l'onglet (marqueur de sélection). */
    private String key() {
        // The string written to `wpJob`; "DONJON" is the same key that `WaypointHud.selected` and
        // the constructor test for.
        return shown == null ? "DONJON" : shown.name();
    }

    private int color() {
        return shown == null ? 0xFFB596C4 : shown.color();
    }

    private record RowInfo(int x, int y, int w, String text, int color) {}

    private final List<RowInfo> infos = new ArrayList<>();

    @Override
    protected void init() {
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        // Cleared first because `rebuildWidgets` runs `init` again and would otherwise duplicate
        // labels.
        infos.clear();
        // The window is capped at 420x250, leaving at least an 8 px margin on each side.
        ww = Math.min(width - 16, 420);
        wh = Math.min(height - 16, 250);
        wx = (width - ww) / 2;
        wy = (height - wh) / 2;
        addRenderableWidget(new FlatButton(wx + ww - 22, wy + 7, 15, 15, "x", this::onClose));

        // Five tabs with four 4 px gaps fill ww-20. Example: ww=420 gives (420-36)/5 = 76 px. The
        // dungeon tab takes slot 4, the last one.
        int tabW = (ww - 20 - 16) / 5;
        addRenderableWidget(new FlatButton(wx + 10 + 4 * (tabW + 4), wy + 36, tabW, 20, "Donjons",
                () -> {
                    shown = null;
                    rebuildWidgets();
                }).selected(() -> shown == null, 0xFFB596C4));
        for (int i = 0; i < JOBS.length; i++) {
            Job j = JOBS[i];
            addRenderableWidget(new FlatButton(wx + 10 + i * (tabW + 4), wy + 36, tabW, 20, j.label, () -> {
                shown = j;
                rebuildWidgets();
            }).selected(() -> shown == j, j.color()));
        }
        int colW = (ww - 30) / 2;
        int lx = wx + 10;
        int rx = wx + 20 + colW;
        int y = wy + 76;
        // Dungeons are compared against the player's experience level, job tabs against the job
        // level stored in the config.
        int jobLevel = shown == null
                ? (Minecraft.getInstance().player != null ? Minecraft.getInstance().player.experienceLevel : 0)
                : cfg.state(shown).level;
        for (WaypointData.Target t : WaypointData.forJob(shown)) {
            ZenbetoConfig.Source src = null;
            // The source is matched case-insensitively by name; with no match, `src` stays null,
            // so the row has no XP label and is not locked.
            if (shown != null)
                for (ZenbetoConfig.Source c : cfg.state(shown).sources)
                    if (c.name != null && c.name.equalsIgnoreCase(t.source())) {
                        src = c;
                        break;
                    }
            // `locked` only turns the label red; the button stays clickable.
            boolean locked = src != null && src.minLevel > jobLevel;
            addRenderableWidget(new FlatButton(lx, y, colW, 20, t.source(), () -> {
                cfg.wpJob = key();
                cfg.wpSource = t.source();
                // A new resource starts in "nearest spot" mode and switches the HUD on.
                cfg.wpSpot = -1;
                cfg.waypointEnabled = true;
                cfg.save();
                rebuildWidgets();
            }).leftAligned().selected(
                    () -> key().equals(cfg.wpJob) && t.source().equalsIgnoreCase(cfg.wpSource), color()));
            String info = src != null ? src.xp + " XP · niv." + src.minLevel : "";
            if (shown == null) // donjon : le niveau JOUEUR requis
                for (WaypointData.Dungeon d : WaypointData.DUNGEONS)
                    if (d.name().equals(t.source())) {
                        info = "joueur niv." + d.playerLevel();
                        // For dungeons, the player-level check replaces the source-based lock.
                        locked = d.playerLevel() > jobLevel;
                    }
            if (!info.isEmpty()) infos.add(new RowInfo(lx, y, colW, info, locked ? Ui.DANGER : Ui.DIM));
            y += 22;
        }

        WaypointData.Target a = activeTarget();
        // The spot column appears only when the active target has more than one spot, matching
        // `WaypointHud`, which ignores `wpSpot` for single-spot targets.
        if (a != null && a.spots().size() > 1) {
            int ry = wy + 76;
            addRenderableWidget(new FlatButton(rx, ry, colW, 18, "Le plus proche de moi", () -> {
                cfg.wpSpot = -1;
                cfg.save();
            }).leftAligned().selected(() -> cfg.wpSpot < 0, color()));
            ry += 21;
            List<WaypointData.Spot> spots = a.spots();
            for (int i = 0; i < spots.size(); i++) {
                // The index is copied into an effectively final local for the lambda.
                int idx = i;
                WaypointData.Spot s = spots.get(idx);
                addRenderableWidget(new FlatButton(rx, ry, colW, 18, s.x() + "  " + s.y() + "  " + s.z(), () -> {
                    cfg.wpSpot = idx;
                    cfg.save();
                }).leftAligned().selected(() -> cfg.wpSpot == idx, color()));
                // Example: count 13, unit "minerais" and danger give "13 minerais · danger"; with
                // no count and no danger, no label is added.
                String info = (s.count() > 0 ? s.count() + " " + s.unit() : "")
                        + (s.danger() ? (s.count() > 0 ? " · " : "") + "danger" : "");
                if (!info.isEmpty())
                    infos.add(new RowInfo(rx, ry, colW, info, s.danger() ? Ui.DANGER : Ui.DIM));
                ry += 21;
            }
        }

        int by = wy + wh - 30;
        addRenderableWidget(new FlatButton(wx + 10, by, 140, 20, "Indicateur actif", () -> {
            cfg.waypointEnabled = !cfg.waypointEnabled;
            cfg.save();
        }).toggle(() -> cfg.waypointEnabled, Ui.accent()));
        // Clearing the target also rebuilds, which removes the spot column.
        addRenderableWidget(new FlatButton(wx + ww - 180, by, 80, 20, "Aucun", () -> {
            cfg.wpJob = "";
            cfg.wpSource = "";
            cfg.wpSpot = -1;
            cfg.save();
            rebuildWidgets();
        }));
        addRenderableWidget(new FlatButton(wx + ww - 90, by, 80, 20, "Retour", this::onClose)
                .selected(() -> true, Ui.accent()));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fill(0, 0, width, height, 0xB0090B10);
        Ui.window(g, wx, wy, ww, wh);
        g.text(font, Lang.t("Zones de farm"), wx + 10, wy + 10, Ui.accent(), false);
        g.fill(wx + 1, wy + 28, wx + ww - 1, wy + 29, Ui.BORDER);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        // Same column formula as in `init`, so the header lines up with the spot buttons.
        int colW = (ww - 30) / 2;
        g.text(font, Lang.t("Ressource"), wx + 10, wy + 64, Ui.DIM, false);
        WaypointData.Target t = activeTarget();
        if (t != null && t.spots().size() > 1)
            g.text(font, Lang.t("Lieu de farm"), wx + 20 + colW, wy + 64, Ui.DIM, false);
        for (RowInfo r : infos)
            g.text(font, Lang.t(r.text), r.x + r.w - 6 - font.width(Lang.t(r.text)), r.y + 6, r.color, false);
        if (t != null && !t.note().isEmpty()) {
            // The note sits after the title and is cut to fit before the close button.
            int nx = wx + 10 + font.width(Lang.t("Zones de farm")) + 14;
            String note = font.plainSubstrByWidth(Lang.t(t.note()), wx + ww - 30 - nx);
            g.text(font, Lang.t(note), nx, wy + 10, 0xFFD9A07A, false);
        }
    }

    @Override
    public void onClose() {
        // Saves again before returning to the parent screen, whichever way the screen is closed.
        ZenbetoConfig.INSTANCE.save();
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
