/*
 * Draws a full-window world map that can be panned and zoomed, with waypoint pins, a route to the
 * tracked one, chests, gifts, mobs and players, and a destination list sorted by distance. Each
 * frame eases the shown zoom toward its target, recentres on the player while following, rebuilds
 * the list, draws the world layers and then the bars, widgets and at most one tooltip. All drawing
 * and hit tests share one mapping built from centerX/centerZ, shownZoom and midX/midY. Hover
 * results found while drawing are kept in fields and read by the mouse handlers, so a click acts
 * on what the last frame showed.
 */
package fr.zenbeto.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Plein écran de la carte : terrain, repères, panneau des destinations, zoom et
 * suivi en un clic.
 */
public class MapScreen extends Screen {

    /**
     * Zoom is in screen pixels per block, as screenX shows. At 1/32 a pixel spans 32 blocks, and
     * at 8 a block spans 8 pixels.
     */
    private static final float MIN = 1 / 32f;
    private static final float MAX = 8f;
    /**
     * Each wheel notch or +/- button multiplies or divides the target zoom by this, so two steps
     * in from 1 reach 2.25.
     */
    private static final float STEP = 1.5f;
    private static final int ROW = 24; // hauteur d'une ligne de destination

    /**
     * Shared fill for the bars, the list panel, the settings box and the banner.
     */
    private static final int GLASS = 0xE6111420;

    // État qui survit à la fermeture : le zoom et les catégories masquées.
    private static float zoom = 1f;
    /**
     * Holds waypoint category names switched off with a chip. refreshList and MapView.markers skip
     * them, while the four fixed chips use config flags instead.
     */
    private static final Set<String> hidden = new HashSet<>();
    /**
     * Static like zoom, so the list stays open or closed across reopenings.
     */
    private static boolean listOpen = true;

    /**
     * One destination row: the spot of the target nearest the player, its index in target.spots(),
     * and the distance and compass heading as they were at the last refresh. marker() rebuilds the
     * map marker so the row can be tracked or checked for tracking.
     */
    private record Entry(String category, WaypointData.Target target, int index, double distance,
            String heading) {
        MapView.Marker marker() {
            return new MapView.Marker(category, target, index, target.spots().get(index));
        }
    }

    private final Screen parent;
    private double centerX, centerZ;
    /**
     * Starts equal to the static target, so reopening the screen does not replay a zoom animation.
     */
    private float shownZoom = zoom; // zoom affiché, qui glisse vers `zoom`
    /**
     * Zero means no frame yet, which animate treats as zero elapsed time.
     */
    private long lastFrame = 0L;
    private double anchorX, anchorY; // point fixe du dernier zoom en cours
    /**
     * While true, every frame recentres on the player. Dragging, showAll, view and tracking from
     * the list turn it off.
     */
    private boolean follow = true;
    private boolean dragging = false;
    /**
     * Sum of |dx|+|dy| over the current drag. Up to 2 pixels still counts as a click on release.
     */
    private double moved = 0;
    /**
     * Index in entries of the first visible row.
     */
    private int scroll = 0;
    private boolean settings = false;
    private List<Entry> entries = new ArrayList<>();

    /**
     * The hover fields are cleared and set again on every frame while drawing, and the mouse
     * handlers read them.
     */
    private MapView.Marker hovered = null;
    private MobRadar.Spotted hoveredMob = null;
    private MobRadar.Other hoveredPlayer = null;
    private MobRadar.Chest hoveredChest = null;
    /**
     * Set by a hovered Chip while widgets render, cleared just before, and drawn after them.
     */
    private String tip = null;
    private String notice = null; // petit message de contrôle (ajout de point, liste pleine…)
    /**
     * Wall-clock time in milliseconds after which the notice is no longer drawn.
     */
    private long noticeUntil = 0L;
    /**
     * First click on the clear button arms this, and the second click with it armed empties the
     * points.
     */
    private boolean confirmClear = false; // confirmation avant d'effacer les repères

    public MapScreen(Screen parent) {
        super(Component.literal(Lang.t("Carte")));
        this.parent = parent;
    }

    /**
     * 28% of the screen width, clamped to 128..180: a width of 480 gives 134, and 854 gives 239,
     * capped to 180. When the list is closed this is 0, so midX becomes the true centre.
     */
    private int panelW() {
        return listOpen ? Math.max(128, Math.min(180, width * 28 / 100)) : 0;
    }

    private int px0() {
        return width - panelW() - 6;
    }

    private int py0() {
        return 28;
    }

    /**
     * Runs from y=28 and leaves 36 pixels at the bottom for the chip bar.
     */
    private int ph() {
        return height - 28 - 36;
    }

    /**
     * The first row sits 17 pixels below the panel top, under the title and count line.
     */
    private int rowsY() {
        return py0() + 17;
    }

    /**
     * At least one row. With a height of 300, ph is 236 and (236-19)/24 gives 9 rows.
     */
    private int visibleRows() {
        return Math.max(1, (ph() - 19) / ROW);
    }

    // Centre du terrain visible (à gauche de la liste si elle est ouverte).
    private float midX() {
        // The terrain centre shifts left by half the panel: a width of 480 with a 134-wide panel
        // gives (480-140)/2 = 170.
        return (width - (listOpen ? panelW() + 6 : 0)) / 2f;
    }

    private float midY() {
        return height / 2f;
    }

    // La barre des catégories, centrée en bas : une case par catégorie plus mobs,
    // joueurs, coffres et cadeaux.
    private int chipsW() {
        // 28 pixels per chip plus 4 of padding. With 5 categories there are 9 chips, so the bar is
        // 256 wide.
        return (MapView.categories().size() + 4) * 28 + 4;
    }

    private int chipsX() {
        return (int) midX() - chipsW() / 2;
    }

    /**
     * True over the top band, the tool column, the open settings box, the open list panel and the
     * chip bar. It stops hovers there, and clicks there stop before touching the terrain.
     */
    private boolean overUi(double x, double y) {
        if (y < 24) return true;                             // le bandeau du haut
        if (x < 34 && y >= 28 && y < 143) return true;       // la colonne d'outils
        if (settings && Ui.in(x, y, 36, 28, 150, 204)) return true;
        if (listOpen && Ui.in(x, y, px0(), py0(), panelW(), ph())) return true;
        return Ui.in(x, y, chipsX(), height - 32, chipsW(), 28);
    }

    @Override
    protected void init() {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        LocalPlayer p = Minecraft.getInstance().player;
        // Toggles call rebuildWidgets, which runs init again, so this keeps the view on the player
        // after each rebuild while following.
        if (follow && p != null) {
            centerX = p.getX();
            centerZ = p.getZ();
        }

        addRenderableWidget(new FlatButton(width - 22, 4, 16, 16, "x", this::onClose));
        addRenderableWidget(new FlatButton(width - 70, 4, 44, 16, "Liste", () -> {
            listOpen = !listOpen;
            rebuildWidgets();
        }).selected(() -> listOpen, Ui.accent()));

        // Tool rows are 23 pixels apart from y=30. The zoom buttons anchor on the middle of the
        // visible terrain, so that point stays still.
        tool(0, "+", () -> zoomAt(STEP, midX(), midY()));
        tool(1, "-", () -> zoomAt(1f / STEP, midX(), midY()));
        tool(2, "Moi", () -> follow = true);
        tool(3, "Tout", this::showAll);
        tool(4, "...", () -> {
            settings = !settings;
            rebuildWidgets();
        });

        // Réglages de la mini-carte, dépliés à côté des outils quand ils sont ouverts.
        if (settings) {
            // Laid out inside the settings box drawn at 36,28 with a size of 150x204.
            int x = 40;
            int y = py0() + 4;
            int w = 142;
            // The slider value is an index into MapView.ZOOMS, rounded before use. The label shows
            // zoomLabel without its first five characters.
            addRenderableWidget(new FlatSlider(x, y, w, "Zoom mini-carte", 0,
                    MapView.ZOOMS.length - 1, () -> MapView.zoomIndex(),
                    v -> MapView.setZoom((int) Math.round(v)),
                    v -> MapView.zoomLabel(MapView.ZOOMS[(int) Math.round(v)]).substring(5)));
            addRenderableWidget(new FlatSlider(x, y + 26, w, "Taille mini-carte", 60, 160, () -> c.mapSize,
                    v -> {
                        // Snaps to multiples of 5 before saving: 97 gives round(19.4) = 19, so the
                        // size is 95.
                        c.mapSize = (int) (Math.round(v / 5) * 5);
                        c.save();
                    }, v -> Math.round(v) + " px"));
            addRenderableWidget(new FlatSlider(x, y + 52, w, "Taille des icônes", 0.7, 1.8,
                    () -> c.mapIconScale, v -> {
                        // Keeps one decimal: 1.26 becomes 13/10 = 1.3.
                        c.mapIconScale = (float) (Math.round(v * 10) / 10.0);
                        c.save();
                    }, v -> Math.round(v * 100) + "%"));
            toggle(x, y + 80, w, "Mini-carte", () -> c.mapEnabled, () -> c.mapEnabled = !c.mapEnabled);
            toggle(x, y + 100, w, "Ronde", () -> c.mapRound, () -> c.mapRound = !c.mapRound);
            toggle(x, y + 120, w, "Coordonnées", () -> c.mapCoords, () -> c.mapCoords = !c.mapCoords);
            toggle(x, y + 140, w, "Mobs", () -> c.mapMobs, () -> c.mapMobs = !c.mapMobs);
            toggle(x, y + 160, w, "Joueurs", () -> c.mapPlayers, () -> c.mapPlayers = !c.mapPlayers);
            addRenderableWidget(new FlatButton(x, y + 180, (w - 4) / 2, 18, "La placer",
                    () -> Minecraft.getInstance().gui.setScreen(new HudEditScreen(this))));
            // The label is a supplier, so it tracks the live point count and the armed state. With
            // points present, the first click only arms. The second click clears the points and
            // leaves confirmClear false, since it was true. With no points, it never arms.
            addRenderableWidget(new FlatButton(x + (w - 4) / 2 + 4, y + 180, (w - 4) / 2, 18,
                    () -> confirmClear ? "Sûr ?" : "Vider (" + c.mapPoints.size() + ")", () -> {
                        if (confirmClear) {
                            MapPoints.clear();
                            refreshList();
                        }
                        confirmClear = !confirmClear && !c.mapPoints.isEmpty();
                    }));
        }

        // Chips sit 28 pixels apart from 4 pixels inside the bar, category chips first and then
        // the four fixed ones. This matches the width from chipsW.
        int x = chipsX() + 4;
        for (String cat : MapView.categories()) {
            addRenderableWidget(new Chip(x, height - 30, cat));
            x += 28;
        }
        addRenderableWidget(new Chip(x, height - 30, "MOBS"));
        addRenderableWidget(new Chip(x + 28, height - 30, "PLAYERS"));
        addRenderableWidget(new Chip(x + 56, height - 30, "CHESTS"));
        addRenderableWidget(new Chip(x + 84, height - 30, "GIFTS"));
        // Runs last so the list is filled before the first frame.
        refreshList();
    }

    private void tool(int row, String label, Runnable action) {
        FlatButton b = new FlatButton(8, 30 + row * 23, 24, 20, label, action);
        // Rows 2 and 4 light up from live state, so the follow and settings buttons show whether
        // that mode is on.
        if (row == 2) b.selected(() -> follow, Ui.accent());
        if (row == 4) b.selected(() -> settings, Ui.accent());
        addRenderableWidget(b);
    }

    /**
     * Each toggle saves the config right after flipping, so changes persist without a separate
     * save step.
     */
    private void toggle(int x, int y, int w, String label, BooleanSupplier get, Runnable flip) {
        addRenderableWidget(new FlatButton(x, y, w, 18, label, () -> {
            flip.run();
            ZenbetoConfig.INSTANCE.save();
        }).toggle(get, Ui.accent()));
    }

    /**
     * Measures from the player to the centre of the tracked block (+0.5) and shows the name, the
     * rounded metres and the heading. x is kept at 38 or more to clear the tool column, and at 190
     * or more when the settings box (36+150) is open.
     */
    private void banner(GuiGraphicsExtractor g, LocalPlayer p) {
        if (p == null) return;
        MapView.Marker m = MapView.tracked(p);
        if (m == null) return;
        double dx = m.spot().x() + 0.5 - p.getX();
        double dz = m.spot().z() + 0.5 - p.getZ();
        String s = m.target().source() + "  " + Math.round(Math.hypot(dx, dz)) + " m  "
                + heading(dx, dz);
        int w = font.width(Lang.t(s)) + 34;
        int x = Math.max(38, (int) midX() - w / 2);
        int y = 29;
        // pas sous les réglages de la mini-carte quand ils sont ouverts
        if (settings && x < 190) x = 190;
        Ui.box(g, x, y, w, 20, GLASS, m.color());
        MapView.badge(g, x + 12, y + 10, m.category(), m.target().source(), 14);
        g.text(font, Lang.t(s), x + 25, y + 6, Ui.TEXT, false);
    }

    /**
     * The step doubles from 16 blocks until lines are at least 64 pixels apart. At zoom 0.5 it
     * goes 16, 32, 64, 128, stopping at 128 since 128*0.5 = 64.
     */
    private void grid(GuiGraphicsExtractor g) {
        // un pas de quadrillage en blocs, choisi pour rester lisible au zoom courant
        int step = 16;
        while (step * shownZoom < 64) step *= 2;
        // Starts at the first multiple of step at or left of the screen edge, so the lines stay on
        // round world coordinates while panning.
        long gx = (long) Math.floor(worldX(0) / step) * step;
        for (; screenX(gx) <= width; gx += step) {
            int sx = screenX(gx);
            if (sx >= 0) g.fill(sx, 0, sx + 1, height, 0x18FFFFFF);
        }
        long gz = (long) Math.floor(worldZ(0) / step) * step;
        for (; screenY(gz) <= height; gz += step) {
            int sy = screenY(gz);
            if (sy >= 0) g.fill(0, sy, width, sy + 1, 0x18FFFFFF);
        }
    }

    /**
     * Draws rows from scroll onward. A tracked row gets a lighter card, and the border takes the
     * category colour when the row is tracked or hovered.
     */
    private void list(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = px0(), y = py0(), w = panelW(), h = ph();
        Ui.box(g, x, y, w, h, GLASS, Ui.BORDER);
        g.text(font, Lang.t("Destinations"), x + 7, y + 5, Ui.accent(), false);
        String count = Integer.toString(entries.size());
        g.text(font, Lang.t(count), x + w - 7 - font.width(Lang.t(count)), y + 5, Ui.DIM, false);

        if (entries.isEmpty()) {
            g.text(font, Lang.t("Rien à afficher"), x + 7, rowsY() + 4, Ui.DIM, false);
            return;
        }

        int rows = visibleRows();
        for (int i = 0; i < rows && scroll + i < entries.size(); i++) {
            Entry e = entries.get(scroll + i);
            int ry = rowsY() + i * ROW;
            boolean hov = Ui.in(mouseX, mouseY, x + 3, ry, w - 8, ROW - 2);
            boolean tracked = e.marker().tracked();
            int color = MapView.colorOf(e.category());
            Ui.box(g, x + 3, ry, w - 8, ROW - 2, tracked ? 0xFF343F55 : (hov ? Ui.HOVER : Ui.CARD),
                    !tracked && !hov ? Ui.BORDER : color);
            g.nextStratum();

            MapView.badge(g, x + 15, ry + 11, e.category(), e.target().source(), 17);
            int tx = x + 27;
            // l'icône de droite ne s'affiche que s'il reste de la place pour le nom
            boolean room = font.width(Lang.t(e.target().source())) <= w - 52;
            g.text(font, Lang.t(font.plainSubstrByWidth(Lang.t(e.target().source()), w - 33)), tx, ry + 3, Ui.TEXT,
                    false);
            // A danger spot gets a "!" prefix and the warning colour, which take priority over the
            // tracked colour.
            boolean danger = e.target().spots().get(e.index()).danger();
            String sub = (danger ? "! " : "") + Math.round(e.distance()) + " m "
                    + e.heading();
            g.text(font, Lang.t(sub), tx, ry + 13, danger ? Ui.WARN : (tracked ? Ui.TEXT : Ui.DIM),
                    false);
            if (room) MapView.item(g, MapView.icon(e.category(), e.target().source()), x + w - 22, ry + 4, 14);
        }

        // Example: h=236 gives a track of 216. With 30 entries and 9 rows the knob is 64. At the
        // largest scroll, 21, it sits 152 below rowsY. The divisor is positive because this branch
        // needs more entries than rows.
        if (entries.size() > rows) { // petite barre de défilement
            int track = h - 20;
            int knob = Math.max(10, track * rows / entries.size());
            int ky = rowsY() + (track - knob) * scroll / (entries.size() - rows);
            g.fill(x + w - 4, ky, x + w - 2, ky + knob, Ui.accent());
        }
    }

    /**
     * Rounds the bearing to the nearest of 8 compass points using French letters (O for west).
     * dx=0, dz=-10 gives atan2(0,10) = 0, which is N. dx=10, dz=0 gives 90°, which is index 2, E.
     * The %8 sends 337.5° and above back to N.
     */
    private static String heading(double dx, double dz) {
        String[] names = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
        // 0° = nord, 90° = est (axe Z vers le sud dans ce jeu)
        double deg = (Math.toDegrees(Math.atan2(dx, -dz)) + 360) % 360;
        return names[(int) Math.round(deg / 45) % 8];
    }

    /**
     * With no player, distances are measured from 0,0. Targets in hidden categories, and targets
     * with no nearest spot, are left out. Rows are sorted nearest first. The scroll clamp goes to
     * 0 when there are fewer entries than visible rows.
     */
    private void refreshList() {
        LocalPlayer p = Minecraft.getInstance().player;
        double x = p == null ? 0 : p.getX(), z = p == null ? 0 : p.getZ();
        List<Entry> out = new ArrayList<>();
        for (String cat : MapView.categories()) {
            if (hidden.contains(cat)) continue;
            for (WaypointData.Target t : MapView.targets(cat)) {
                // indexOf records the first spot equal to the nearest one, and that index later
                // identifies the tracked spot.
                WaypointData.Spot near = WaypointHud.nearest(t, x, z);
                if (near == null) continue;
                double dx = near.x() + 0.5 - x, dz = near.z() + 0.5 - z;
                out.add(new Entry(cat, t, t.spots().indexOf(near), Math.hypot(dx, dz),
                        heading(dx, dz)));
            }
        }
        out.sort(Comparator.comparingDouble(Entry::distance));
        entries = out;
        scroll = Math.max(0, Math.min(scroll, entries.size() - visibleRows()));
    }

    /**
     * Only sets the target and the fixed point. animate moves shownZoom and the centre over the
     * next frames. 8*1.5 is clamped back to 8.
     */
    private void zoomAt(float factor, double sx, double sy) {
        zoom = Math.max(MIN, Math.min(MAX, zoom * factor));
        anchorX = sx;
        anchorY = sy;
    }

    // Cadre la vue sur les limites de la carte et sur tous les repères visibles.
    private void showAll() {
        int[] b = MapData.bounds();
        for (MapView.Marker m : MapView.markers(hidden)) {
            int x = m.spot().x(), z = m.spot().z();
            b = b == null ? new int[]{x, z, x, z}
                    : new int[]{Math.min(b[0], x), Math.min(b[1], z), Math.max(b[2], x), Math.max(b[3], z)};
        }
        if (b == null) return;
        double viewW = midX() * 2 - 60, viewH = height - 80;
        // on dézoome jusqu'à tout montrer, sans jamais agrandir au-delà de 1
        zoom = (float) Math.max(MIN, Math.min(1.0,
                Math.min(viewW / Math.max(1, b[2] - b[0]), viewH / Math.max(1, b[3] - b[1]))));
        follow = false;
        centerX = (b[0] + b[2]) / 2.0;
        centerZ = (b[1] + b[3]) / 2.0;
        anchorX = midX();
        anchorY = midY();
    }

    // Le zoom glisse vers sa cible d'un pas qui ne dépend pas du FPS, et le centre
    // est ajusté pour que le point d'ancrage ne bouge pas.
    private void animate() {
        long now = System.currentTimeMillis();
        long dt = lastFrame == 0 ? 0 : Math.min(100, now - lastFrame);
        lastFrame = now;
        if (shownZoom == zoom) return;
        final double halfLife = 55.0;
        float next = (float) (shownZoom * Math.pow(zoom / shownZoom, 1 - Math.exp(-dt / halfLife)));
        if (Math.abs(next - zoom) / zoom < 0.01F) next = zoom; // collage exact en fin de course
        if (!follow) {
            // Keeps the world point under the anchor fixed: centre + ox/shown must equal newCentre
            // + ox/next. While following this is skipped, because the centre is reset to the
            // player anyway.
            double ox = anchorX - midX(), oz = anchorY - midY(); // déplacement pour garder le point fixe
            centerX += ox / shownZoom - ox / next;
            centerZ += oz / shownZoom - oz / next;
        }
        shownZoom = next;
    }

    /**
     * Inverse of worldX/worldZ. World Z goes down the screen, so north is up.
     */
    private int screenX(double wx) {
        return (int) Math.round(midX() + (wx - centerX) * shownZoom);
    }

    private int screenY(double wz) {
        return (int) Math.round(midY() + (wz - centerZ) * shownZoom);
    }

    private double worldX(double sx) {
        return centerX + (sx - midX()) / shownZoom;
    }

    private double worldZ(double sy) {
        return centerZ + (sy - midY()) / shownZoom;
    }

    /** Position à l'écran d'un point du monde. */
    public int[] screenPos(double wx, double wz) {
        return new int[]{screenX(wx), screenY(wz)};
    }

    /** Recadre la vue sur un point du monde et un zoom donné. */
    public void view(double x, double z, float newZoom) {
        follow = false;
        centerX = x;
        centerZ = z;
        shownZoom = newZoom;
        zoom = newZoom;
    }

    // On prend la main sur tout le fond.
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fill(0, 0, width, height, 0xFF0C0E13);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        LocalPlayer p = Minecraft.getInstance().player;
        animate();
        if (follow && p != null) {
            centerX = p.getX();
            centerZ = p.getZ();
        }
        // La liste ne se réordonne pas sous la souris : rafraîchie seulement hors du panneau.
        if (!Ui.in(mouseX, mouseY, px0(), py0(), panelW(), ph())) refreshList();
        boolean overMap = !overUi(mouseX, mouseY);

        // l'image du monde
        MapView.terrain(g, 0, 0, width, height,
                centerX + (width / 2f - midX()) / shownZoom, centerZ, shownZoom);

        grid(g);
        if (p != null) route(g, p);

        // marqueurs : le suivi passe toujours au-dessus de ses voisins
        hovered = null;
        hoveredMob = null;
        hoveredPlayer = null;
        List<MapView.Marker> markers = MapView.markers(hidden);
        List<MapView.Marker> drawOrder = new ArrayList<>(markers);
        // Tracked pins come last, so they draw on top. Since later matches overwrite hovered, they
        // also win the hover over a neighbour.
        drawOrder.sort(Comparator.comparing(MapView.Marker::tracked)); // false (0) avant true (1)
        float size = MapView.icon(shownZoom < 0.15f ? 12 : shownZoom < 0.6f ? 16 : 20);
        List<MapView.Marker> onScreen = new ArrayList<>();
        for (MapView.Marker m : drawOrder) {
            // Two passes: the first culls and finds the hovered pin, and the second draws. The
            // hovered pin is enlarged, and that is only known once every pin has been tested.
            float[] off = MapView.spread(m, markers, size);
            int px = screenX(m.spot().x() + 0.5) + Math.round(off[0]);
            int py = screenY(m.spot().z() + 0.5) + Math.round(off[1]);
            if (px < -20 || px > width + 20 || py < -20 || py > height + 20) continue; // hors écran
            onScreen.add(m);
            if (overMap && Math.hypot(mouseX - px, mouseY - py) <= size / 2 + 1) hovered = m;
        }
        for (MapView.Marker m : onScreen) {
            float[] off = MapView.spread(m, markers, size);
            int px = screenX(m.spot().x() + 0.5) + Math.round(off[0]);
            int py = screenY(m.spot().z() + 0.5) + Math.round(off[1]);
            g.nextStratum();
            MapView.pin(g, px, py, m, m.equals(hovered) ? size * 1.3f : size);
            // libellé à fort zoom, seulement pour un pin qui n'a pas été écarté de sa place
            if (shownZoom >= 1 && off[0] == 0 && off[1] == 0) {
                String name = m.target().source();
                int w = font.width(Lang.t(name)) + 18;
                int lx = px - w / 2, ly = py + (int) size / 2 + 2;
                Ui.rect(g, lx, ly, w, 13, 0xD0111420);
                MapView.item(g, MapView.icon(m.category(), name), lx + 2, ly + 1, 11);
                g.text(font, Lang.t(name), lx + 15, ly + 3, 0xFFFFFFFF, false);
            }
        }
        // les coffres repérés
        hoveredChest = null;
        // Chests are drawn only when the chest chip is on. The hover radius is 8 pixels.
        for (MobRadar.Chest chest : ZenbetoConfig.INSTANCE.mapChests ? MobRadar.chests() : List.<MobRadar.Chest>of()) {
            int px = screenX(chest.x()), py = screenY(chest.z());
            if (px < -10 || px > width + 10 || py < -10 || py > height + 10) continue;
            g.nextStratum();
            MapView.chest(g, px, py, chest, MapView.icon(shownZoom >= 1.5f ? 18 : 14));
            if (overMap && Math.hypot(mouseX - px, mouseY - py) <= 8) hoveredChest = chest;
        }

        // les cadeaux : clic droit pour les marquer trouvés ou à trouver
        hoveredGift = null;
        for (Cadeaux.Cadeau gift : ZenbetoConfig.INSTANCE.mapGifts ? Cadeaux.here() : List.<Cadeaux.Cadeau>of()) {
            int px = screenX(gift.x), py = screenY(gift.z);
            if (px < -10 || px > width + 10 || py < -10 || py > height + 10) continue;
            g.nextStratum();
            MapView.gift(g, px, py, gift, MapView.icon(shownZoom >= 1.5f ? 18 : 15));
            if (overMap && Math.hypot(mouseX - px, mouseY - py) <= 8) hoveredGift = gift;
        }

        // les souvenirs d'abord (dessous), les bêtes vivantes au-dessus
        for (MobRadar.Memory m : ZenbetoConfig.INSTANCE.mapMobs ? MobRadar.remembered() : List.<MobRadar.Memory>of()) {
            g.nextStratum();
            MapView.ghost(g, screenX(m.x()), screenY(m.z()), m, MapView.icon(14));
        }
        for (MobRadar.Spotted s : ZenbetoConfig.INSTANCE.mapMobs ? MobRadar.mobs() : List.<MobRadar.Spotted>of()) {
            int px = screenX(s.x()), py = screenY(s.z());
            if (px < -10 || px > width + 10 || py < -10 || py > height + 10) continue;
            g.nextStratum();
            MapView.mob(g, px, py, s, MapView.icon(shownZoom >= 1.5f ? 22 : 18));
            if (overMap && Math.hypot(mouseX - px, mouseY - py) <= 8) hoveredMob = s;
        }
        // les autres joueurs
        for (MobRadar.Other o : MobRadar.players()) {
            int px = screenX(o.x()), py = screenY(o.z());
            if (px < -10 || px > width + 10 || py < -10 || py > height + 10) continue;
            g.nextStratum();
            MapView.head(g, px, py, o, MapView.icon(shownZoom >= 1.5f ? 16 : 12));
            // Names appear at zoom 1 or more, in the guild colour when o.guild() is set.
            if (shownZoom >= 1) g.centeredText(font, Lang.t(o.name()), px, py + 10,
                    o.guild() ? MapView.GUILD_COLOR : 0xFFFFFFFF);
            if (overMap && Math.hypot(mouseX - px, mouseY - py) <= 7) hoveredPlayer = o;
        }

        // le joueur, par-dessus tout le reste
        g.nextStratum();
        if (p != null) MapView.player(g, screenX(p.getX()), screenY(p.getZ()), p.getYRot(), 22);

        // --- barres ---
        g.nextStratum();
        g.fill(0, 0, width, 24, GLASS);
        g.fill(0, 24, width, 25, Ui.alpha(Ui.accent(), 0.8f));
        Ui.rect(g, 5, 27, 30, 118, GLASS);

        if (settings) Ui.box(g, 36, 28, 150, 204, GLASS, Ui.accent());

        // le fond de la barre des catégories ; les cases sont les widgets posés dans init()
        Ui.rect(g, chipsX(), height - 32, chipsW(), 30, GLASS);
        scaleBar(g);
        banner(g, p);
        if (listOpen) list(g, mouseX, mouseY);
        // Cleared just before super renders the widgets, because a hovered Chip sets it during
        // that call.
        tip = null;
        super.extractRenderState(g, mouseX, mouseY, a);

        // par-dessus les widgets : la bande de titre et les infobulles
        g.nextStratum();
        header(g, mouseX, mouseY, overMap);
        // Only one tooltip shows, in this order: gift, player, chest, pin, mob.
        if (hoveredGift != null) {
            String label = (hoveredGift.found ? "Cadeau trouvé" : "Cadeau à trouver")
                    + (Streamer.hides("coords") ? "" : "  ·  " + (int) Math.floor(hoveredGift.x)
                            + " " + (int) Math.floor(hoveredGift.y) + " "
                            + (int) Math.floor(hoveredGift.z))
                    + "  ·  clic droit : "
                    + (hoveredGift.found ? "à trouver" : "trouvé");
            int tw = font.width(Lang.t(label)) + 12;
            // Placed to the right of the pointer, but pulled left so the box stays 4 pixels inside
            // the right edge and never goes below x=2.
            int tx = Math.max(2, Math.min(mouseX + 12, width - tw - 4));
            Ui.box(g, tx, mouseY + 8, tw, 16, 0xF4101319, 0xFFF2B33D);
            g.text(font, Lang.t(label), tx + 6, mouseY + 12, Ui.TEXT, false);
        } else if (hoveredPlayer != null) {
            playerTooltip(g, mouseX, mouseY, p, hoveredPlayer);
        } else if (hoveredChest != null) {
            String label = (hoveredChest.improved() ? "Coffre amélioré" : "Coffre")
                    + (hoveredChest.stars() > 0 ? "  " + "★".repeat(hoveredChest.stars()) : "")
                    + (Streamer.hides("coords") ? "" : "  ·  " + (int) hoveredChest.x()
                            + " " + (int) hoveredChest.y() + " " + (int) hoveredChest.z());
            int tw = font.width(Lang.t(label)) + 12;
            int tx = Math.max(2, Math.min(mouseX + 12, width - tw - 4));
            Ui.box(g, tx, mouseY + 8, tw, 16, 0xF4101319, 0xFFF2B33D);
            g.text(font, Lang.t(label), tx + 6, mouseY + 12, Ui.TEXT, false);
        } else if (hovered != null) {
            tooltip(g, mouseX, mouseY, hovered);
        } else if (hoveredMob != null) {
            mobTooltip(g, mouseX, mouseY, p, hoveredMob);
        }
        // A message from say() stays visible for 2.5 s above the chip bar.
        if (notice != null && System.currentTimeMillis() < noticeUntil) {
            int nw = font.width(Lang.t(notice)) + 14;
            int nx = (int) midX() - nw / 2;
            Ui.box(g, nx, height - 52, nw, 17, 0xF4101319, 0xFFF2B33D);
            g.text(font, Lang.t(notice), nx + 7, height - 47, Ui.TEXT, false);
        }
        if (tip != null) {
            int tw = font.width(Lang.t(tip)) + 12;
            int tx = Math.max(2, Math.min(mouseX - tw / 2, width - tw - 2));
            Ui.box(g, tx, height - 49, tw, 15, 0xF4101319, Ui.accent());
            g.text(font, Lang.t(tip), tx + 6, height - 45, Ui.TEXT, false);
        }
    }

    /**
     * Over the map it shows the world block under the pointer. Elsewhere it shows the player's
     * block. Streamer mode replaces either with a notice.
     */
    private void header(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean overMap) {
        Ui.logo(g, 6, 2, 20);
        Ui.title(g, font, "CARTE", 30, 8, Ui.accent());
        LocalPlayer p = Minecraft.getInstance().player;
        String coords = overMap
                ? "Souris  " + (int) Math.floor(worldX(mouseX)) + "  " + (int) Math.floor(worldZ(mouseY))
                : (p == null ? "" : "Toi  " + p.blockPosition().getX() + "  " + p.blockPosition().getZ());
        if (Streamer.hides("coords")) coords = "Coordonnées cachées (mode streameur)";
        g.text(font, Lang.t(coords), 72, 8, overMap ? Ui.TEXT : Ui.DIM, false);
        // le nombre de mobs repérés, à droite du bandeau
        int mobs = ZenbetoConfig.INSTANCE.mapMobs ? MobRadar.mobs().size() : 0;
        // The mob count is shown only when the screen is wider than 330 pixels.
        if (mobs > 0 && width > 330) {
            String s = mobs + (mobs > 1 ? " mobs" : " mob");
            int x = width - 80 - font.width(Lang.t(s));
            MapView.sprite(g, "m_loup", x - 9, 12, 12);
            g.text(font, Lang.t(s), x, 8, Ui.TEXT, false);
        }
    }

    // Un repère d'échelle qui porte son nombre de blocs.
    private void scaleBar(GuiGraphicsExtractor g) {
        int blocks = 8;
        while (blocks * shownZoom < 40) blocks *= 2;
        int len = Math.round(blocks * shownZoom);
        String s = blocks + " blocs";
        int y = height - 8;
        // remonte au-dessus de la barre des catégories si elle déborde dessous
        if (chipsX() < 14 + Math.max(len, font.width(Lang.t(s)))) y = height - 38;
        Ui.rect(g, 5, y - 14, Math.max(len, font.width(Lang.t(s))) + 10, 19, GLASS);
        g.text(font, Lang.t(s), 10, y - 11, Ui.TEXT, false);
        g.fill(10, y, 10 + len, y + 2, 0xFFFFFFFF);
        g.fill(10, y - 2, 11, y + 2, 0xFFFFFFFF);
        g.fill(9 + len, y - 2, 10 + len, y + 2, 0xFFFFFFFF);
    }

    // Le tracé jusqu'au repère suivi : des tirets qui « coulent » vers la cible.
    private void route(GuiGraphicsExtractor g, LocalPlayer p) {
        MapView.Marker m = MapView.tracked(p);
        if (m == null) return;
        float ax = screenX(p.getX()), ay = screenY(p.getZ());
        float dx = screenX(m.spot().x() + 0.5) - ax;
        float dy = screenY(m.spot().z() + 0.5) - ay;
        int len = (int) Math.min(20000, Math.hypot(dx, dy));
        int phase = (int) ((System.currentTimeMillis() / 60) % 11);
        g.pose().pushMatrix();
        g.pose().translate(ax, ay);
        g.pose().rotate((float) Math.atan2(dy, dx));
        for (int d = 10 + phase; d < len - 8; d += 11) {
            g.fill(d - 1, -2, d + 7, 3, 0xD0101319); // liseré sombre, lisible sur un terrain clair
            g.fill(d, -1, d + 6, 2, 0xFF00D6FF);
        }
        g.pose().popMatrix();
    }

    /**
     * Three lines: the name, the coordinates with an optional count and unit, and the click hint
     * or danger warning. PERSO pins add the right-click hint. y is capped at height-50 to keep the
     * 44-pixel box above the bottom.
     */
    private void tooltip(GuiGraphicsExtractor g, int mouseX, int mouseY, MapView.Marker m) {
        WaypointData.Spot s = m.spot();
        String l1 = m.target().source();
        String l2 = s.x() + " " + s.y() + " " + s.z()
                + (s.count() > 0 ? "  ·  " + s.count() + " " + s.unit() : "");
        String l3 = s.danger() ? "! Mobs de haut niveau"
                : m.tracked() ? "Clic : ne plus suivre" : "Clic : suivre";
        if (m.category().equals("PERSO")) l3 = l3 + "  ·  droit : modifier";
        int w = Math.max(font.width(Lang.t(l1)) + 20,
                Math.max(font.width(Lang.t(l2)), font.width(Lang.t(l3)))) + 12;
        int x = Math.max(2, Math.min(mouseX + 12, width - w - 4));
        int y = Math.min(mouseY + 10, height - 50);
        Ui.box(g, x, y, w, 44, 0xF4101319, m.color());
        MapView.item(g, MapView.icon(m.category(), l1), x + 5, y + 3, 15);
        g.text(font, Lang.t(l1), x + 25, y + 7, m.color(), false);
        g.text(font, Lang.t(l2), x + 6, y + 21, Ui.TEXT, false);
        g.text(font, Lang.t(l3), x + 6, y + 32, s.danger() ? Ui.WARN : Ui.DIM, false);
    }

    private void mobTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY, LocalPlayer p,
            MobRadar.Spotted s) {
        String l1 = s.name() + (s.kind() == MobRadar.Kind.BOSS ? "  (boss)" : "");
        String l2 = p == null ? ""
                : String.format(Locale.ROOT, "%d m", Math.round(Math.hypot(
                        s.x() - p.getX(), s.z() - p.getZ())));
        int w = Math.max(font.width(Lang.t(l1)), font.width(Lang.t(l2))) + 12;
        int x = Math.max(2, Math.min(mouseX + 12, width - w - 4));
        Ui.box(g, x, mouseY + 8, w, 26, 0xF4101319,
                s.kind() == MobRadar.Kind.ANIMAL ? 0xFFFAD65A : 0xFFE83434);
        g.text(font, Lang.t(l1), x + 6, mouseY + 12, Ui.TEXT, false);
        g.text(font, Lang.t(l2), x + 6, mouseY + 22, Ui.DIM, false);
    }

    private void playerTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY, LocalPlayer p,
            MobRadar.Other o) {
        String l1 = o.name();
        // Distance is flat, on X and Z only. The height is the player's floored y.
        String l2 = p == null ? "" : Math.round(Math.hypot(o.x() - p.getX(), o.z() - p.getZ()))
                + " m  ·  hauteur " + (int) Math.floor(o.y());
        int w = Math.max(font.width(Lang.t(l1)), font.width(Lang.t(l2))) + 12;
        int x = Math.max(2, Math.min(mouseX + 12, width - w - 4));
        Ui.box(g, x, mouseY + 8, w, 26, 0xF4101319, o.guild() ? MapView.GUILD_COLOR : 0xFFFFFFFF);
        g.text(font, Lang.t(l1), x + 6, mouseY + 12, Ui.TEXT, false);
        g.text(font, Lang.t(l2), x + 6, mouseY + 22, Ui.DIM, false);
    }

    /** Bascule le suivi d'un repère. */
    public static void toggleTracking(MapView.Marker m) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        if (m.tracked() && c.wpSpot == m.index()) {
            c.wpJob = "";
            c.wpSource = "";
            c.wpSpot = -1;
        } else {
            c.wpJob = m.category();
            c.wpSource = m.target().source();
            c.wpSpot = m.index();
            c.waypointEnabled = true; // suivre ne doit jamais ressembler à un clic mort
        }
        c.save();
    }

    // Ouvre l'éditeur d'un repère perso ; retour ici à la fermeture.
    private void edit(String name) {
        ZenbetoConfig.MapPoint m = MapPoints.point(name);
        if (m != null) Minecraft.getInstance().gui.setScreen(new MapPointScreen(this, m));
    }

    private void say(String text) {
        notice = text;
        noticeUntil = System.currentTimeMillis() + 2500;
    }

    /**
     * The row index is scroll + (y - rowsY)/24. With scroll 3, a pointer 50 pixels below rowsY
     * picks 3+2 = 5. Past the last entry it returns null, although the hit area covers every
     * visible row.
     */
    private Entry entryAt(double mouseX, double mouseY) {
        if (listOpen && Ui.in(mouseX, mouseY, px0() + 3, rowsY(), panelW() - 8, visibleRows() * ROW)) {
            int i = scroll + (int) ((mouseY - rowsY()) / ROW);
            return i < entries.size() ? entries.get(i) : null;
        }
        return null;
    }

    /**
     * Order matters: a right-click on a gift is handled first. Widgets get left clicks. List rows
     * come before the terrain. The terrain is never reached through the chrome.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // clic droit sur un cadeau : on bascule trouvé/à trouver, avant le reste
        if (event.button() == 1 && hoveredGift != null) {
            Cadeaux.setFound(hoveredGift, !hoveredGift.found);
            return true;
        }
        boolean right = event.button() == 1;
        // Right clicks skip the widgets, so the right button never presses a chip or a button.
        if (!right && super.mouseClicked(event, doubleClick)) return true;
        Entry e = entryAt(event.x(), event.y());
        if (e != null) {
            if (right) {
                if (e.category().equals("PERSO")) edit(e.target().source());
            } else {
                // After toggling, a row that is now tracked also recentres the map on its spot and
                // stops following.
                toggleTracking(e.marker());
                if (e.marker().tracked()) {
                    follow = false;
                    centerX = e.marker().spot().x() + 0.5;
                    centerZ = e.marker().spot().z() + 0.5;
                }
            }
            refreshList();
            return true;
        }
        // sur l'interface : widgets seuls (déjà servis), le terrain n'est pas touché
        if (overUi(event.x(), event.y())) return false;
        if (right) {
            if (hovered != null && hovered.category().equals("PERSO")) {
                edit(hovered.target().source()); // clic droit sur un de ses repères : le modifier
            } else if (!event.hasShiftDown() && !InputConstants.isKeyDown(225) && !InputConstants.isKeyDown(229)) {
                say("Maj + clic droit pour poser un repère");
            } else if (MapPoints.full()) {
                say("20 repères au maximum : retires-en un");
            } else {
                LocalPlayer p = Minecraft.getInstance().player;
                // Unhides PERSO so the new point shows up right away.
                hidden.remove("PERSO"); // le nouveau repère doit être visible
                // x and z come from the world point under the cursor. y is the player's block
                // height, or 64 with no player.
                WaypointData.Target t = MapPoints.add((int) Math.floor(worldX(event.x())),
                        p == null ? 64 : p.blockPosition().getY(), (int) Math.floor(worldZ(event.y())));
                // The new point is tracked at once through its only spot, index 0, and its editor
                // then opens so it can be named.
                toggleTracking(new MapView.Marker("PERSO", t, 0, t.spots().get(0)));
                edit(t.source()); // on le nomme tout de suite
            }
            refreshList();
            return true;
        }
        // A left press on the terrain starts a drag. Whether it was a click is decided on release.
        dragging = true;
        moved = 0;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!dragging) return super.mouseDragged(event, dx, dy);
        moved += Math.abs(dx) + Math.abs(dy);
        // Once the drag passes 2 pixels, the map pans. Dividing by shownZoom turns pixels into
        // blocks, and subtracting makes the map follow the cursor.
        if (moved > 2) {
            follow = false;
            centerX -= dx / shownZoom;
            centerZ -= dy / shownZoom;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A press-release with at most 2 pixels of movement over a pin counts as a click and
        // toggles its tracking.
        if (dragging && moved <= 2 && hovered != null) toggleTracking(hovered);
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Events with no vertical scroll are consumed without effect.
        if (sy == 0) return true;
        // sur le panneau, la molette fait défiler la liste ; ailleurs, elle zoome
        if (listOpen && Ui.in(x, y, px0(), py0(), panelW(), ph()))
            scroll = Math.max(0, Math.min(entries.size() - visibleRows(), scroll - (int) Math.signum(sy)));
        else
            zoomAt(sy > 0 ? STEP : 1 / STEP, x, y);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The map key closes the screen as well as opening it.
        if (ZenbetoClient.mapKey().matches(event)) { onClose(); return true; }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    // Une case par catégorie dans la barre du bas : cliquer masque ou affiche la
    // catégorie ; une case masquée reste visible sous un voile.
    private class Chip extends AbstractWidget {
        private final String category;

        Chip(int x, int y, String category) {
            super(x, y, 26, 26, Component.empty());
            this.category = category;
        }

        private boolean on() {
            if (category.equals("MOBS")) return ZenbetoConfig.INSTANCE.mapMobs;
            if (category.equals("PLAYERS")) return ZenbetoConfig.INSTANCE.mapPlayers;
            if (category.equals("CHESTS")) return ZenbetoConfig.INSTANCE.mapChests;
            if (category.equals("GIFTS")) return ZenbetoConfig.INSTANCE.mapGifts;
            return !hidden.contains(category);
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
            boolean hov = Ui.in(mx, my, getX(), getY(), getWidth(), getHeight());
            // The tooltip text names the chip, adds gift progress for GIFTS, and appends
            // "(masqués)" when the chip is off.
            if (hov) tip = (category.equals("MOBS") ? "Mobs"
                    : category.equals("PLAYERS") ? "Joueurs"
                    : category.equals("CHESTS") ? "Coffres"
                    : category.equals("GIFTS") ? "Cadeaux " + Cadeaux.progress()
                    : MapView.labelOf(category)) + (on() ? "" : " (masqués)");
            g.nextStratum();
            String sprite = category.equals("MOBS") ? "m_loup"
                    : category.equals("PLAYERS") ? "players"
                    : category.equals("CHESTS") ? "pin_coffre"
                    : category.equals("GIFTS") ? "cadeau_rouge" : MapView.pinName(category);
            // The sprite grows from 23 to 26 when hovered.
            MapView.sprite(g, sprite, getX() + 13, getY() + 13, hov ? 26 : 23);
            if (!on()) { // masqué : un voile dessus, l'icône reste pour reconnaître ce qu'on a éteint
                g.nextStratum();
                Ui.rect(g, getX() + 2, getY() + 2, 22, 22, 0xB8111420);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            ZenbetoConfig c = ZenbetoConfig.INSTANCE;
            if (category.equals("GIFTS")) {
                c.mapGifts = !c.mapGifts;
                c.save();
                rebuildWidgets();
            } else if (category.equals("MOBS") || category.equals("PLAYERS") || category.equals("CHESTS")) {
                if (category.equals("MOBS")) c.mapMobs = !c.mapMobs;
                else if (category.equals("PLAYERS")) c.mapPlayers = !c.mapPlayers;
                else c.mapChests = !c.mapChests;
                c.save();
                rebuildWidgets();
            } else {
                // remove returns false when the category was not hidden, so it is added instead;
                // this flips visibility.
                if (!hidden.remove(category)) hidden.add(category);
                // The list length changes, so the old scroll position no longer applies.
                scroll = 0;
                refreshList();
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    private static final String MOBS = "MOBS";
    private static final String PLAYERS = "PLAYERS";
    private static final String CHESTS = "CHESTS";
    private static final String GIFTS = "GIFTS";
    /**
     * Set while drawing gifts and cleared each frame. mouseClicked reads it for the right-click
     * found toggle.
     */
    private Cadeaux.Cadeau hoveredGift;
}
