/*
 * Provides a full-screen editor that draws a live preview of every HUD element, lets the user drag
 * each one into place, and lets the mouse wheel resize the element under the cursor. A collapsible
 * panel at the bottom holds job toggles, sliders and action buttons, and is rebuilt from init
 * whenever it opens or closes. Each frame, extractRenderState stores the current bounds of every
 * element in the layout fields. The mouse handlers then hit-test against those stored bounds, so
 * they always work on the rectangles from the last rendered frame. Dragging writes positions
 * straight into the shared ZenbetoConfig, and the config is saved on mouse release and on close.
 */
package fr.zenbeto.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Éditeur de HUD : choisir les métiers affichés et les réglages d'affichage,
 * puis placer/redimensionner les éléments du HUD à la souris.
 */
public class HudEditScreen extends Screen {

    /**
     * Screen restored by onClose, which lets the editor return to whatever screen opened it.
     */
    private final Screen parent;

    /**
     * Identifies which element a drag is moving. NONE means no drag is in progress, and only then
     * does hovering highlight an element.
     */
    private enum Target { NONE, JOBS, FARM, HP, NOTIF, MAP, TARGET, PIN, BOSS, SPOTIFY, BUFF }
    /**
     * Set by mouseClicked and reset to NONE by any mouse release.
     */
    private Target dragging = Target.NONE;
    /**
     * Offset of the cursor from the grabbed element's top-left corner, so the element does not
     * jump to the cursor. Example: clicking at (120, 40) on a box at (100, 30) stores (20, 10).
     */
    private int grabX, grabY;
    /**
     * Bounds captured during the last render. A field is null when its element returned no layout
     * or is disabled (targetHud or buffHud off), and the mouse handlers then skip that element.
     */
    private WaypointHud.Layout farmLayout, hpLayout, notifLayout, mapLayout, targetLayout, pinLayout, bossLayout, spotifyLayout, buffLayout;

    // Panneau de config, repliable
    private static boolean panelOpen = true;
    /**
     * Fixed panel size. All widget offsets in init are laid out inside these 380×130 pixels.
     */
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 130;

    public HudEditScreen(Screen parent) {
        super(Component.literal(Lang.t("Éditeur de HUD")));
        this.parent = parent;
    }

    /** Métiers à montrer dans l'aperçu/le dessin. */
    private List<Job> jobs() {
        // Falls back to visibleJobs(true) when visibleJobs(false) returns an empty list, so the
        // preview and the job box size are based on a non-empty list whenever the fallback has
        // entries.
        List<Job> j = HudRenderer.visibleJobs(false);
        return j.isEmpty() ? HudRenderer.visibleJobs(true) : j;
    }

    /**
     * Size of the job box on screen: the unscaled HUD size times the user scale, rounded. For
     * example, a width of 120 at scale 1.5 gives 180 pixels.
     */
    private int boxW() { return Math.round(HudRenderer.width() * ZenbetoConfig.INSTANCE.scale); }
    private int boxH() { return Math.round(HudRenderer.height(jobs()) * ZenbetoConfig.INSTANCE.scale); }

    /**
     * Centres the panel horizontally. With width 854 the panel starts at (854-380)/2 = 237.
     */
    private int panelX() { return (width - PANEL_W) / 2; }
    /**
     * Keeps an 8 px gap between the panel and the bottom edge of the screen.
     */
    private int panelY() { return height - PANEL_H - 8; }

    @Override
    protected void init() {
        // Runs again on each rebuildWidgets call, so the panel toggle re-creates the widget set to
        // match panelOpen. panelOpen is static, so it keeps its value across instances of this
        // screen.
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;

        // Toujours accessible : afficher/masquer le panneau
        addRenderableWidget(new FlatButton(width - 24, height - 24, 18, 18,
            () -> panelOpen ? "v" : "^", () -> { panelOpen = !panelOpen; rebuildWidgets(); }));

        // Toujours accessible : visibilité des joueurs
        addRenderableWidget(new FlatButton(4, height - 22, 150, 18,
            () -> "Joueurs " + HidePlayers.label(),
            () -> { c.hidePlayers = (c.hidePlayers + 1) % 3; c.save(); }));

        // With the panel collapsed, only the toggle and the player-visibility button exist. The
        // player-visibility button cycles hidePlayers through 0, 1 and 2 and saves on each click.
        if (!panelOpen) return;
        // Every panel widget below is positioned relative to this origin.
        int px = panelX(), py = panelY();

        // Grille des métiers : 4 colonnes, ~22px d'écart en vertical
        Job[] all = Job.values();
        // Four chips of 87 px with 4 px gaps, plus the 10 px margin, fit inside the 380 px panel.
        int chipW = 87;
        for (int i = 0; i < all.length; i++) {
            Job j = all[i];
            // Row-major grid. For example, index 5 gives column 1, row 1, which is placed at
            // (px+101, py+30).
            int col = i % 4, row = i / 4;
            // Each chip flips the job's shown flag and saves immediately. The selected supplier
            // reads the state live, so the highlight follows the config without rebuilding.
            addRenderableWidget(new FlatButton(px + 10 + col * (chipW + 4), py + 8 + row * 22, chipW, 18,
                j.label, () -> { ZenbetoConfig.JobState s = c.state(j); s.shown = !s.shown; c.save(); })
                .selected(() -> c.state(j).shown, j.color()));
        }

        // Sliders : 3 contrôles répartis sur la largeur
        int sy = py + 56;
        // Opacity is stored unrounded. Both size sliders below round to 0.1 so that they land on
        // the same steps as the mouse-wheel resizing.
        addRenderableWidget(new FlatSlider(px + 10, sy, 113, "Opacité", 0.2, 1.0,
            () -> c.opacity, v -> c.opacity = (float) v, v -> Math.round(v * 100) + "%"));
        addRenderableWidget(new FlatSlider(px + 133, sy, 113, "Taille HUD", 0.5, 2.5,
            () -> c.scale, v -> c.scale = (float) (Math.round(v * 10.0) / 10.0), v -> Math.round(v * 100) + "%"));
        addRenderableWidget(new FlatSlider(px + 256, sy, 114, "Taille farm", 0.5, 2.5,
            () -> c.farmScale, v -> c.farmScale = (float) (Math.round(v * 10.0) / 10.0), v -> Math.round(v * 100) + "%"));

        // Rangée d'actions
        int by = py + 98;
        // Sets farmX to -1, the same value that mouseDragged writes when the farm element is
        // dropped near the horizontal centre.
        addRenderableWidget(new FlatButton(px + 10, by, 87, 22, "Centrer farm", () -> { c.farmX = -1; c.save(); }));
        addRenderableWidget(new FlatButton(px + 101, by, 87, 22, "PV visés",
            () -> { c.targetHud = !c.targetHud; c.save(); }).selected(() -> c.targetHud, Ui.accent()));
        // Restores positions, scales, map size and opacity. It does not call save: the new values
        // are written when the next mouse release or onClose saves.
        addRenderableWidget(new FlatButton(px + 192, by, 87, 22, "Réinitialiser", () -> {
            // A value of -1 is the same value the drag code writes for a centred or right-anchored
            // element.
            c.targetX = -1; c.targetY = -1; c.targetScale = 0.85f;
            c.pinX = -1; c.pinY = -1; c.pinScale = 0.85f;
            c.spotifyX = -1; c.spotifyY = -1; c.spotifyScale = 1.0f;
            c.buffX = -1; c.buffY = -1; c.buffScale = 1.0f;
            c.bossX = -1; c.bossY = -1; c.bossScale = 1.0f;
            c.hudX = 6; c.hudY = 6; c.scale = 1.0f;
            c.opacity = 0.75f; c.wpY = 8;
            c.farmX = -1; c.farmScale = 1.0f;
            c.hpX = -1; c.hpY = -1; c.hpScale = 2.5f;
            c.notifX = -1; c.notifY = 8; c.notifScale = 1.0f;
            c.mapX = -1; c.mapY = 6; c.mapSize = 110;
        }));
        // Always drawn as selected, so it keeps the accent colour as the confirm action.
        addRenderableWidget(new FlatButton(px + 283, by, 87, 22, "Terminé", this::onClose)
            .selected(() -> true, Ui.accent()));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Léger voile pour se concentrer sur l'aperçu
        g.fill(0, 0, width, height, 0x55000000);
        // The panel frame is drawn in the background pass, so the widgets and previews render on
        // top of it.
        if (panelOpen) Ui.window(g, panelX(), panelY(), PANEL_W, PANEL_H);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Super runs first to draw the widgets. Every preview below is then drawn over them, in
        // the order written here.
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;

        // Carte des métiers (avec cadre de sélection)
        super.extractRenderState(g, mouseX, mouseY, a);
        // The job card is drawn in its own unscaled units. The translate and scale map it to the
        // hudX/hudY position and the user scale, and the pop keeps the transform from leaking into
        // later draws.
        g.pose().pushMatrix();
        g.pose().translate(cfg.hudX, cfg.hudY);
        g.pose().scale(cfg.scale, cfg.scale);
        HudRenderer.draw(g, jobs());
        g.pose().popMatrix();
        // The job box has no layout record, so one is built from hudX, hudY and the scaled box
        // size.
        if (Streamer.hides("hud")) streamMask(g, new WaypointHud.Layout(cfg.hudX, cfg.hudY, boxW(), boxH()), "hud");
        // Highlights the box while it is being dragged, or on hover only when nothing is being
        // dragged. Every block below repeats this rule.
        boolean hotJobs = dragging == Target.JOBS
            || (dragging == Target.NONE && Ui.in(mouseX, mouseY, cfg.hudX, cfg.hudY, boxW(), boxH()));
        // The outline sits 2 px outside the box. The map outline below uses 3 px.
        g.outline(cfg.hudX - 2, cfg.hudY - 2, boxW() + 4, boxH() + 4, hotJobs ? Ui.accent() : 0x70FFFFFF);

        // Mini-carte
        mapLayout = MapView.drawMini(g, true);
        // Called before the null check because streamMask itself ignores a null layout. The same
        // holds for every element below.
        streamMask(g, mapLayout, "map");
        if (mapLayout != null) {
            WaypointHud.Layout f = mapLayout;
            boolean hot = dragging == Target.MAP
                || (dragging == Target.NONE && Ui.in(mouseX, mouseY, f.x(), f.y(), f.w(), f.h()));
            g.outline(f.x() - 3, f.y() - 3, f.w() + 6, f.h() + 6, hot ? Ui.accent() : 0x70FFFFFF);
        }

        // Raccourci farm (dimensionnable)
        farmLayout = WaypointHud.draw(g, true);
        streamMask(g, farmLayout, "waypoint");
        if (farmLayout != null) {
            WaypointHud.Layout f = farmLayout;
            boolean hot = dragging == Target.FARM
                || (dragging == Target.NONE && Ui.in(mouseX, mouseY, f.x(), f.y(), f.w(), f.h()));
            g.outline(f.x() - 2, f.y() - 2, f.w() + 4, f.h() + 4, hot ? Ui.accent() : 0x70FFFFFF);
        }

        // Notification
        notifLayout = Notify.drawPing(g, true);
        streamMask(g, notifLayout, "notifs");
        if (notifLayout != null) {
            WaypointHud.Layout f = notifLayout;
            boolean hot = dragging == Target.NOTIF
                || (dragging == Target.NONE && Ui.in(mouseX, mouseY, f.x(), f.y(), f.w(), f.h()));
            g.outline(f.x() - 2, f.y() - 2, f.w() + 4, f.h() + 4, hot ? Ui.accent() : 0x70FFFFFF);
        }

        // Cible visée
        targetLayout = cfg.targetHud ? TargetHud.draw(g, true) : null;
        // targetLayout is forced to null when targetHud is off, so the element can be neither
        // grabbed nor resized while disabled.
        streamMask(g, targetLayout, "target");
        if (targetLayout != null) {
            WaypointHud.Layout f = targetLayout;
            boolean hot = dragging == Target.TARGET
                || (dragging == Target.NONE && Ui.in(mouseX, mouseY, f.x(), f.y(), f.w(), f.h()));
            g.outline(f.x() - 2, f.y() - 2, f.w() + 4, f.h() + 4, hot ? Ui.accent() : 0x70FFFFFF);
        }

        // Balise personnalisée
        pinLayout = PinHud.draw(g, true);
        streamMask(g, pinLayout, "waypoint");
        if (pinLayout != null) {
            WaypointHud.Layout f = pinLayout;
            boolean hot = dragging == Target.PIN
                || (dragging == Target.NONE && Ui.in(mouseX, mouseY, f.x(), f.y(), f.w(), f.h()));
            g.outline(f.x() - 2, f.y() - 2, f.w() + 4, f.h() + 4, hot ? Ui.accent() : 0x70FFFFFF);
        }

        // Boss
        bossLayout = BossHud.draw(g, true);
        streamMask(g, bossLayout, "target");
        if (bossLayout != null) {
            WaypointHud.Layout f = bossLayout;
            boolean hot = dragging == Target.BOSS
                || (dragging == Target.NONE && Ui.in(mouseX, mouseY, f.x(), f.y(), f.w(), f.h()));
            g.outline(f.x() - 2, f.y() - 2, f.w() + 4, f.h() + 4, hot ? Ui.accent() : 0x70FFFFFF);
        }

        // Carte Spotify
        spotifyLayout = SpotifyHud.draw(g, true);
        streamMask(g, spotifyLayout, "spotify");
        if (spotifyLayout != null) {
            WaypointHud.Layout f = spotifyLayout;
            boolean hot = dragging == Target.SPOTIFY
                || (dragging == Target.NONE && Ui.in(mouseX, mouseY, f.x(), f.y(), f.w(), f.h()));
            g.outline(f.x() - 2, f.y() - 2, f.w() + 4, f.h() + 4, hot ? Ui.accent() : 0x70FFFFFF);
        }

        // Carte des buffs/debuffs
        buffLayout = cfg.buffHud ? BuffTimers.draw(g, true) : null;
        streamMask(g, buffLayout, "buffs");
        if (buffLayout != null) {
            WaypointHud.Layout f = buffLayout;
            boolean hot = dragging == Target.BUFF
                || (dragging == Target.NONE && Ui.in(mouseX, mouseY, f.x(), f.y(), f.w(), f.h()));
            g.outline(f.x() - 2, f.y() - 2, f.w() + 4, f.h() + 4, hot ? Ui.accent() : 0x70FFFFFF);
        }

        // Alerte PV bas
        hpLayout = HpAlert.draw(g, true);
        // The HP alert is drawn last, so it is painted over any element that overlaps it.
        streamMask(g, hpLayout, "hp");
        if (hpLayout != null) {
            WaypointHud.Layout f = hpLayout;
            boolean hot = dragging == Target.HP
                || (dragging == Target.NONE && Ui.in(mouseX, mouseY, f.x(), f.y(), f.w(), f.h()));
            g.outline(f.x() - 2, f.y() - 2, f.w() + 4, f.h() + 4, hot ? Ui.accent() : 0x70FFFFFF);
        }

        // Astuce
        String help = "Glisse les éléments  •  molette sur un élément : taille";
        // With the panel open, the hint sits at panelY()+84, between the slider row at +56 and the
        // action row at +98.
        if (panelOpen) g.centeredText(font, Lang.t(help), width / 2, panelY() + 84, Ui.DIM);
        else g.centeredText(font, Lang.t(help), width / 2, height - 18, Ui.TEXT);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a button lying over a preview wins over a drag.
        if (super.mouseClicked(event, doubleClick)) return true;
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        double mx = event.x(), my = event.y();
        // Elements are tested in a fixed order and the first hit wins. Where elements overlap, the
        // earlier test in this chain grabs the click.
        if (buffLayout != null && Ui.in(mx, my, buffLayout.x(), buffLayout.y(), buffLayout.w(), buffLayout.h())) {
            dragging = Target.BUFF; grabX = (int) mx - buffLayout.x(); grabY = (int) my - buffLayout.y(); return true;
        }
        if (spotifyLayout != null && Ui.in(mx, my, spotifyLayout.x(), spotifyLayout.y(), spotifyLayout.w(), spotifyLayout.h())) {
            dragging = Target.SPOTIFY; grabX = (int) mx - spotifyLayout.x(); grabY = (int) my - spotifyLayout.y(); return true;
        }
        if (bossLayout != null && Ui.in(mx, my, bossLayout.x(), bossLayout.y(), bossLayout.w(), bossLayout.h())) {
            dragging = Target.BOSS; grabX = (int) mx - bossLayout.x(); grabY = (int) my - bossLayout.y(); return true;
        }
        if (pinLayout != null && Ui.in(mx, my, pinLayout.x(), pinLayout.y(), pinLayout.w(), pinLayout.h())) {
            dragging = Target.PIN; grabX = (int) mx - pinLayout.x(); grabY = (int) my - pinLayout.y(); return true;
        }
        if (targetLayout != null && Ui.in(mx, my, targetLayout.x(), targetLayout.y(), targetLayout.w(), targetLayout.h())) {
            dragging = Target.TARGET; grabX = (int) mx - targetLayout.x(); grabY = (int) my - targetLayout.y(); return true;
        }
        if (notifLayout != null && Ui.in(mx, my, notifLayout.x(), notifLayout.y(), notifLayout.w(), notifLayout.h())) {
            dragging = Target.NOTIF; grabX = (int) mx - notifLayout.x(); grabY = (int) my - notifLayout.y(); return true;
        }
        if (hpLayout != null && Ui.in(mx, my, hpLayout.x(), hpLayout.y(), hpLayout.w(), hpLayout.h())) {
            dragging = Target.HP; grabX = (int) mx - hpLayout.x(); grabY = (int) my - hpLayout.y(); return true;
        }
        // The farm, map and job box are tested last, so any other element overlapping them takes
        // priority.
        if (farmLayout != null && Ui.in(mx, my, farmLayout.x(), farmLayout.y(), farmLayout.w(), farmLayout.h())) {
            dragging = Target.FARM; grabX = (int) mx - farmLayout.x(); grabY = (int) my - farmLayout.y(); return true;
        }
        if (mapLayout != null && Ui.in(mx, my, mapLayout.x(), mapLayout.y(), mapLayout.w(), mapLayout.h())) {
            dragging = Target.MAP; grabX = (int) mx - mapLayout.x(); grabY = (int) my - mapLayout.y(); return true;
        }
        // The job box is the fallback and is tested from the config and the current scale rather
        // than from a stored layout.
        if (Ui.in(mx, my, cfg.hudX, cfg.hudY, boxW(), boxH())) {
            dragging = Target.JOBS; grabX = (int) mx - cfg.hudX; grabY = (int) my - cfg.hudY; return true;
        }
        // Returning false leaves dragging unchanged.
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        // Positions are not saved here. mouseReleased saves after the drag ends.
        if (dragging == Target.JOBS) {
            // Subtracting the grab offset keeps the cursor's spot on the box. Clamping keeps the
            // whole box on screen. Example: drag to x=300 with grabX 20 gives 280.
            cfg.hudX = clamp((int) event.x() - grabX, 0, width - boxW());
            cfg.hudY = clamp((int) event.y() - grabY, 0, height - boxH());
            return true;
        }
        // The null check stops a drag whose element disappeared between frames; the event then
        // falls through to super.
        if (dragging == Target.MAP && mapLayout != null) {
            int nx = clamp((int) event.x() - grabX, 0, width - mapLayout.w());
            // Dropping the map within 14 px of the right edge stores -1 instead of x. Example:
            // with width 400 and w 110, any nx above 276 becomes -1.
            cfg.mapX = (nx + mapLayout.w() > width - 14) ? -1 : nx;
            cfg.mapY = clamp((int) event.y() - grabY, 0, height - mapLayout.h());
            return true;
        }
        if (dragging == Target.BUFF && buffLayout != null) {
            cfg.buffX = clamp((int) event.x() - grabX, 0, width - buffLayout.w());
            cfg.buffY = clamp((int) event.y() - grabY, 0, height - buffLayout.h());
            return true;
        }
        if (dragging == Target.SPOTIFY && spotifyLayout != null) {
            cfg.spotifyX = clamp((int) event.x() - grabX, 0, width - spotifyLayout.w());
            cfg.spotifyY = clamp((int) event.y() - grabY, 0, height - spotifyLayout.h());
            return true;
        }
        if (dragging == Target.BOSS && bossLayout != null) {
            int nx = clamp((int) event.x() - grabX, 0, width - bossLayout.w());
            // Within 6 px of the horizontal centre the stored x becomes -1. Example: width 400, w
            // 100, nx 148 gives a centre of 198, which is 2 px from 200, so -1 is stored.
            cfg.bossX = (Math.abs(nx + bossLayout.w() / 2 - width / 2) < 6) ? -1 : nx;
            cfg.bossY = clamp((int) event.y() - grabY, 0, height - bossLayout.h());
            return true;
        }
        if (dragging == Target.PIN && pinLayout != null) {
            cfg.pinX = clamp((int) event.x() - grabX, 0, width - pinLayout.w());
            cfg.pinY = clamp((int) event.y() - grabY, 0, height - pinLayout.h());
            return true;
        }
        if (dragging == Target.TARGET && targetLayout != null) {
            int nx = clamp((int) event.x() - grabX, 0, width - targetLayout.w());
            cfg.targetX = (Math.abs(nx + targetLayout.w() / 2 - width / 2) < 6) ? -1 : nx;
            cfg.targetY = clamp((int) event.y() - grabY, 0, height - targetLayout.h());
            return true;
        }
        if (dragging == Target.NOTIF && notifLayout != null) {
            // Coller au bord droit = ancrage à droite (-1)
            int nx = clamp((int) event.x() - grabX, 0, width - notifLayout.w());
            cfg.notifX = (nx + notifLayout.w() > width - 14) ? -1 : nx;
            cfg.notifY = clamp((int) event.y() - grabY, 0, height - notifLayout.h());
            return true;
        }
        if (dragging == Target.HP && hpLayout != null) {
            int nx = clamp((int) event.x() - grabX, 0, width - hpLayout.w());
            cfg.hpX = (Math.abs(nx + hpLayout.w() / 2 - width / 2) < 6) ? -1 : nx;
            cfg.hpY = clamp((int) event.y() - grabY, 0, height - hpLayout.h());
            return true;
        }
        if (dragging == Target.FARM && farmLayout != null) {
            int nx = clamp((int) event.x() - grabX, 0, width - farmLayout.w());
            // Uses the same 6 px centring rule as the boss, target and HP elements.
            if (Math.abs(nx + farmLayout.w() / 2 - width / 2) < 6) {
                cfg.farmX = -1;
            } else {
                cfg.farmX = nx;
            }
            // The farm element's vertical position is stored in wpY, not in a farm-specific field.
            cfg.wpY = clamp((int) event.y() - grabY, 0, height - farmLayout.h());
            return true;
        }
        // Reached when no drag is active or the dragged element's layout is null.
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends the drag and saves, even if no drag was in progress.
        dragging = Target.NONE;
        ZenbetoConfig.INSTANCE.save();
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        // One notch changes a size by ±0.1. A zero scroll amount gives a step of 0 and leaves
        // values unchanged.
        float step = (float) Math.signum(sy) * 0.1f;
        if (buffLayout != null && Ui.in(x, y, buffLayout.x(), buffLayout.y(), buffLayout.w(), buffLayout.h())) {
            // The value is rounded to tenths and clamped to 0.5–2.5. Example: 1.0 + 0.1 = 1.1,
            // then round(11)/10 = 1.1.
            cfg.buffScale = Math.max(0.5f, Math.min(2.5f, Math.round((cfg.buffScale + step) * 10f) / 10f));
        } else if (spotifyLayout != null && Ui.in(x, y, spotifyLayout.x(), spotifyLayout.y(), spotifyLayout.w(), spotifyLayout.h())) {
            cfg.spotifyScale = Math.max(0.5f, Math.min(2.5f, Math.round((cfg.spotifyScale + step) * 10f) / 10f));
        } else if (bossLayout != null && Ui.in(x, y, bossLayout.x(), bossLayout.y(), bossLayout.w(), bossLayout.h())) {
            cfg.bossScale = Math.max(0.5f, Math.min(2.5f, Math.round((cfg.bossScale + step) * 10f) / 10f));
        } else if (pinLayout != null && Ui.in(x, y, pinLayout.x(), pinLayout.y(), pinLayout.w(), pinLayout.h())) {
            // Rounds to twentieths, so the 0.85 default stays reachable: 0.85 + 0.1 gives
            // round(19)/20 = 0.95.
            cfg.pinScale = Math.max(0.5f, Math.min(2.5f, Math.round((cfg.pinScale + step) * 20f) / 20f));
        } else if (targetLayout != null && Ui.in(x, y, targetLayout.x(), targetLayout.y(), targetLayout.w(), targetLayout.h())) {
            cfg.targetScale = Math.max(0.5f, Math.min(2.5f, Math.round((cfg.targetScale + step) * 20f) / 20f));
        } else if (mapLayout != null && Ui.in(x, y, mapLayout.x(), mapLayout.y(), mapLayout.w(), mapLayout.h())) {
            // The map is resized in pixels: 10 px per notch, clamped to 60–160.
            cfg.mapSize = Math.max(60, Math.min(160, cfg.mapSize + (int) Math.signum(sy) * 10));
        } else if (notifLayout != null && Ui.in(x, y, notifLayout.x(), notifLayout.y(), notifLayout.w(), notifLayout.h())) {
            cfg.notifScale = Math.max(0.5f, Math.min(3.0f, Math.round((cfg.notifScale + step) * 10f) / 10f));
        } else if (hpLayout != null && Ui.in(x, y, hpLayout.x(), hpLayout.y(), hpLayout.w(), hpLayout.h())) {
            // The HP alert moves 0.2 per notch and can grow up to 6.0, wider than the other
            // elements.
            cfg.hpScale = Math.max(0.5f, Math.min(6.0f, Math.round((cfg.hpScale + step * 2f) * 10f) / 10f));
        } else if (farmLayout != null && Ui.in(x, y, farmLayout.x(), farmLayout.y(), farmLayout.w(), farmLayout.h())) {
            cfg.farmScale = Math.max(0.5f, Math.min(2.5f, Math.round((cfg.farmScale + step) * 10f) / 10f));
        } else {
            // Any scroll not over another element, even outside the job box, changes the main HUD
            // scale.
            cfg.scale = Math.max(0.5f, Math.min(2.5f, Math.round((cfg.scale + step) * 10f) / 10f));
            // garder la carte métiers dans l'écran si elle a grossi
            cfg.hudX = clamp(cfg.hudX, 0, Math.max(0, width - boxW()));
            // Math.max(0, …) keeps the upper bound at least 0 when the box is larger than the
            // screen.
            cfg.hudY = clamp(cfg.hudY, 0, Math.max(0, height - boxH()));
        }
        return true;
    }

    /**
     * The upper bound is first raised to lo, so an element wider than the screen ends up at lo.
     * Example: clamp(50, 0, -20) returns 0.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(Math.max(lo, hi), v)); }

    @Override
    public void onClose() {
        // Saves before switching screens, so slider and reset changes are written even without a
        // mouse release.
        ZenbetoConfig.INSTANCE.save();
        // Returns to the screen that opened the editor instead of closing to the game.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /** Masque un élément caché en mode stream et affiche le statut dans son aperçu. */
    private void streamMask(GuiGraphicsExtractor g, WaypointHud.Layout f, String key) {
        // Does nothing for a missing layout or a key that Streamer.hides does not report as
        // hidden.
        if (f == null || !Streamer.hides(key)) return;
        // Covers the preview's full rectangle so its content is not visible.
        g.fill(f.x(), f.y(), f.x() + f.w(), f.y() + f.h(), 0xF0181B24);
        String label = f.w() >= font.width(Lang.t("Caché (stream)")) + 4
            ? "Caché (stream)" : "Caché";
        g.centeredText(font, Lang.t(label),
            f.x() + f.w() / 2, f.y() + (f.h() - 8) / 2, Ui.DIM);
    }
}
