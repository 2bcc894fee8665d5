/*
 * Builds and draws the mod's settings window, with a column of tab buttons on the left and the
 * active tab's controls on the right. init computes the window and content rectangles, adds the
 * close button, the header shortcuts and the tab column, then calls the single initX method chosen
 * by the static tab index. Clicking a tab, or any choice that changes colours or language, calls
 * rebuildWidgets so init runs again. Most controls read and write ZenbetoConfig.INSTANCE directly
 * and save after each change. extractRenderState draws the widgets, then the header hint and
 * per-tab labels and previews, at offsets that match the widget layout of the matching initX
 * method; keyPressed finishes a key rebinding started on the Options tab.
 */
package fr.zenbeto.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Menu de configuration.
 * Layout : panneau gauche = onglets, panneau droit = contenu de l'onglet actif.
 */
public class ZenbetoConfigScreen extends Screen {

    // Onglet actif, conservé entre deux ouvertures du menu.
    private static int tab = 0;
    /** Icônes des onglets, même ordre que TABS. */
    private static final Item[] TAB_ICONS = {Items.IRON_PICKAXE, Items.SPYGLASS, Items.PAINTING, Items.WHEAT_SEEDS,
            Items.BELL, Items.WRITABLE_BOOK, Items.GLOW_INK_SAC, Items.GOLDEN_HELMET, Items.COMMAND_BLOCK,
            Items.COMPARATOR, Items.ENDER_EYE, Items.MAP};
    /**
     * Tab index is the position in this array, and TAB_ICONS, TAB_KEYS, TAB_DESC, tagTitle and the
     * switch statements in init and extractRenderState all rely on that same numbering, so adding
     * or reordering a tab means updating every one of them.
     */
    private static final String[] TABS =
            {"Métiers", "HUD", "Affichage", "Farm", "Alertes", "Notifs", "Style", "Rôles", "Commandes", "Options", "Streameur", "Langue"};
    /** Clés des sprites SAO par onglet, même ordre que TABS. */
    private static final String[] TAB_KEYS = {"metiers", "hud", "affichage", "farm", "alertes", "notifs", "style", "roles", "commandes", "options", "streameur", "langue"};
    /** Bord gauche des raccourcis de l'en-tête, limite de la ligne d'aide. */
    private int headerRight = 0;

    /**
     * Sets the static index with no range check, so the next init uses it. Indexes 7 and 8 are
     * reset to 0 there. Any other value without its own case falls to the Streamer branch in init,
     * while the description lookup clamps the index into TAB_DESC.
     */
    public static void setTab(int t) {
        tab = t;
    }

    /** Onglets affichés dans la colonne de gauche. */
    private static final int[] VIS = {0, 1, 2, 3, 4, 5, 6, 9, 10, 11};

    /** Titre en capitales de l'onglet actif. */
    String tagTitle() {
        // Indexes 7 and 8 have titles here but are never active after init. Index 10 and any
        // unlisted value both reach the default title.
        return switch (tab) {
            case 0 -> "MÉTIERS";
            case 1 -> "CONFIGURATION DU HUD";
            case 2 -> "CONFIGURATION : AFFICHAGE";
            case 3 -> "PARAMÈTRES DE FARM";
            case 4 -> "PARAMÈTRES DES ALERTES";
            case 5 -> "PARAMÈTRES DES NOTIFICATIONS";
            case 6 -> "CONFIGURATION DU STYLE";
            case 7 -> "CONFIGURATION DES RÔLES";
            case 8 -> "COMMANDES";
            case 9 -> "OPTIONS DU MOD";
            case 11 -> "LANGUE";
            default -> "CONFIGURATION : STREAMEUR";
        };
    }

    /** Description de chaque onglet, affichée sous le titre quand rien n'est survolé. */
    private static final String[] TAB_DESC = {"Tes 8 métiers. Pastille = visible sur le HUD, clic = détail.",
            "Taille et forme du panneau des métiers en jeu.",
            "Les infos affichées dans le panneau des métiers.",
            "Une flèche te guide vers une ressource ou un donjon.",
            "Alerte à l'écran quand ta vie est basse.",
            "Son et taille des notifications (level up, potions).", "Couleurs, thème saisonnier et animations.",
            "", "", "Synchronise tes métiers en premier, puis règle les touches.",
            "Cache ce que tu choisis quand tu streames.", "Langue du mod, avec un message de test."};

    /** Aide affichée sous le titre quand on survole un réglage. */
    private static final Map<String, String> HINTS = Map.ofEntries(
            Map.entry("HUD activé", "Affiche ou masque le panneau des métiers en jeu."),
            Map.entry("Opacité", "Transparence du panneau : plus bas = plus discret."),
            Map.entry("Taille", "Agrandit ou réduit l'élément."),
            Map.entry("Largeur", "Largeur du panneau des métiers."),
            Map.entry("Barres", "Épaisseur des barres de progression."),
            Map.entry("Espacement", "Espace entre deux métiers dans le panneau."),
            Map.entry("Éditer la position  >", "Ouvre l'éditeur : glisse les éléments à la souris, molette pour la taille."),
            Map.entry("Fond du panneau", "Fond sombre derrière le panneau des métiers."),
            Map.entry("Ombre du texte", "Ombre sous le texte, plus lisible sur fond clair."),
            Map.entry("Mode compact", "Une seule ligne par élément, sans barre ni détails."),
            Map.entry("Niveau du métier", "Affiche le niveau à côté du nom du métier."),
            Map.entry("Chiffres d'XP", "Affiche « XP actuelle / XP nécessaire »."),
            Map.entry("XP restante", "Affiche l'XP qui manque au lieu du total (ex. -114)."),
            Map.entry("Niveau du joueur", "Ajoute ton niveau de joueur en haut du panneau."),
            Map.entry("Ressources", "Combien de ressources récolter pour monter de niveau."),
            Map.entry("Choisir une ressource à farmer  >", "Choisis une ressource ou un donjon : une flèche t'y guide."),
            Map.entry("Indicateur actif", "Affiche ou masque la flèche de farm (touche N)."),
            Map.entry("Coordonnées", "Affiche les coordonnées de la zone."),
            Map.entry("Quantité", "Affiche le nombre de ressources sur place."),
            Map.entry("Alerte danger", "Prévient des mobs de haut niveau sur le chemin."),
            Map.entry("Centrer en haut", "Replace l'indicateur de farm en haut au centre."),
            Map.entry("Taille de l'indicateur", "Agrandit ou réduit l'indicateur de farm."),
            Map.entry("Alerte HP LOW", "Active l'alerte quand ta vie est basse."),
            Map.entry("Clignotement", "Fait clignoter l'alerte tant que ta vie est basse."),
            Map.entry("Bord rouge", "Colore les bords de l'écran en rouge."),
            Map.entry("Afficher le %", "Affiche ton pourcentage de vie sous l'alerte."),
            Map.entry("Seuil de vie", "L'alerte s'affiche sous ce pourcentage de vie."),
            Map.entry("Vitesse", "Nombre de clignotements par seconde."),
            Map.entry("Tester", "Affiche un aperçu pendant quelques secondes."),
            Map.entry("Position", "Ouvre l'éditeur pour placer l'élément à la souris."),
            Map.entry("Volume", "Volume du son des notifications."),
            Map.entry("Pastel", "Couleurs douces pour les métiers."),
            Map.entry("Vives", "Couleurs saturées pour les métiers."),
            Map.entry("Thème", "Tous les métiers prennent la couleur du thème."),
            Map.entry("Synchroniser mes métiers (/jobs)", "Ouvre /jobs, lit tes niveaux et ton XP, puis referme le menu tout seul."),
            Map.entry("Suivi de l'XP en direct", "Met ton XP à jour pendant que tu farmes. Laisse-le activé."),
            Map.entry("Carte", "Grande carte : terrain exploré, points de farm et donjons."),
            Map.entry("Wiki", "Tous les crafts des métiers : niveaux, XP et ingrédients."),
            Map.entry("Statistiques d'utilisation", "Envoie ton pseudo et les versions (mod, Minecraft) à l'auteur, une fois par session. Décoché = données effacées."),
            Map.entry("x", "Fermer la fenêtre."));

    // -- Géométrie ----------------------------------------------------------
    private final Screen parent;
    /**
     * Window rectangle in screen pixels, recomputed on every init from the current screen size.
     */
    private int wx, wy, ww, wh;   // fenêtre
    /**
     * Content rectangle to the right of the tab column. Every initX method and every per-tab
     * drawing in extractRenderState positions itself relative to cx and cy.
     */
    private int cx, cy, cw, ch;   // zone de contenu

    /** Touche actuellement en attente d'assignation. */
    private KeyMapping listening = null;

    /**
     * The parent is the screen that onClose returns to.
     */
    public ZenbetoConfigScreen(Screen parent) {
        super(Component.literal(Lang.t("Zenbeto")));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Window is capped at 460 by 280 and keeps an 8-pixel margin on each side of smaller
        // screens. For example, a 500 by 300 screen gives ww = 460, wh = 280, wx = 20 and wy = 10.
        ww = Math.min(width - 16, 460);
        wh = Math.min(height - 16, 280);
        wx = (width - ww) / 2;
        wy = (height - wh) / 2;
        // SAO : la fenêtre est moins haute et descend sous le logo.
        if (Ui.isSao()) {
            // For the same 500 by 300 screen in SAO mode, wh = min(226, 264) = 226, and wy =
            // max(70, 37 + 22) = 70, so the top edge never rises above 70.
            wh = Math.min(height - 74, 264);
            wy = Math.max(70, (height - wh) / 2 + 22);
        }
        // Content starts 104 pixels in, past the 86-pixel tab buttons at wx + 8 and the separator
        // drawn at wx + 100. It is 38 pixels below the header line, and cw and ch leave an 8-pixel
        // margin on the right and bottom.
        cx = wx + 104;
        cy = wy + 38;
        cw = ww - 112;
        ch = wh - 46;

        // Close button in the top-right corner; its label "x" is also the HINTS key that shows its
        // help line.
        addRenderableWidget(new FlatButton(wx + ww - 22, wy + 9, 15, 15, "x", this::onClose));

        // Raccourcis de l'en-tête : Wiki, Carte et Spotify, alignés à droite.
        String[] scLabel = {"Wiki", "Carte", "Spotify"};
        String[] scSprite = {"sao_ui_sc_wiki", "sao_ui_sc_carte", "sao_ui_sc_spotify"};
        // Actions line up with scLabel and scSprite by index. The map and Spotify shortcuts do
        // nothing while the streamer settings hide those features.
        Runnable[] scAct = {
                () -> Minecraft.getInstance().gui.setScreen(new WikiScreen(this)),
                () -> { if (!Streamer.hides("map")) Minecraft.getInstance().gui.setScreen(new MapScreen(this)); },
                () -> { if (!Streamer.hides("spotify")) Minecraft.getInstance().gui.setScreen(new SpotifyScreen(this)); }};
        // Buttons are placed right to left, starting 28 pixels from the window's right edge so
        // they stay clear of the close button.
        int scRight = wx + ww - 28;
        for (int i = 0; i < scLabel.length; i++) {
            // Width is the translated label width plus padding, which is wider in SAO to make room
            // for the sprite.
            int bw = font.width(Lang.t(scLabel[i])) + (Ui.isSao() ? 25 : 16);
            // Each button's left edge is the running position after subtracting its width,
            // followed by a 4-pixel gap. With three buttons, scRight ends 4 pixels left of the
            // leftmost one.
            scRight -= bw;
            addRenderableWidget(new FlatButton(scRight, wy + 9, bw, 15, scLabel[i], scAct[i])
                    .sprite(scSprite[i]).selected(() -> true, Ui.accent()));
            scRight -= 4;
        }
        // Saved for extractRenderState, which cuts the help line short before it reaches these
        // buttons.
        headerRight = scRight;

        // Les onglets Rôles et Commandes ne sont pas affichés : on retombe sur Métiers.
        if (tab == 7 || tab == 8) tab = 0;
        // Boutons d'onglets à gauche, seuls ceux de VIS sont affichés.
        int tabPitch = Math.max(15, Math.min(23, (wh - 38 - 22) / VIS.length));
        // Row pitch divides the height below the header among the visible tabs, clamped to 15..23
        // pixels. For wh = 280 that gives (280 - 60) / 10 = 22, so buttons are 19 pixels tall with
        // a 3-pixel gap.
        for (int i = 0; i < VIS.length; i++) {
            // idx is the real tab index, while i is only the row. The click lambda and the
            // selected check capture idx.
            int idx = VIS[i];
            addRenderableWidget(new FlatButton(wx + 8, wy + 38 + i * tabPitch, 86, tabPitch - 3,
                            TABS[idx], () -> {
                        // A tab click drops any pending key capture, then rebuilds so init lays
                        // out the new tab's controls.
                        tab = idx;
                        listening = null;
                        rebuildWidgets();
                    }).icon(new ItemStack(TAB_ICONS[idx])).sprite("sao_ui_tab_" + TAB_KEYS[idx])
                    .tab().selected(() -> tab == idx, Ui.accent()));
        }

        // Exactly one tab's controls are added per init, and the default branch serves the
        // Streamer tab (index 10) and any unlisted index.
        switch (tab) {
            case 0 -> initJobs();
            case 1 -> initHud();
            case 2 -> initDisplay();
            case 3 -> initFarm();
            case 4 -> initAlerts();
            case 5 -> initNotifs();
            case 6 -> initStyle();
            case 9 -> initOptions();
            case 11 -> initLanguage();
            default -> initStreamer();
        }
    }

    // -- Onglets ------------------------------------------------------------

    private FlatButton toggle(int x, int y, int w, String label, BooleanSupplier get, Runnable flip) {
        // Shared on/off button. The click runs the given flip and then saves the whole config, and
        // the checked state is read back through get each time it is drawn, so it always reflects
        // the config.
        return new FlatButton(x, y, w, 18, label, () -> {
            flip.run();
            ZenbetoConfig.INSTANCE.save();
        }).toggle(get, Ui.accent());
    }

    // - Métiers : une carte par métier, qui remplit le panneau

    private void initJobs() {
        // Two columns with a 6-pixel gap, and card height capped at 50 so that four rows fit in
        // ch. For cw = 348 and ch = 234, cardW = 171 and cardH = min(50, 54) = 50.
        int gap = 6;
        int cardW = (cw - gap) / 2;
        int cardH = Math.min(50, (ch - 3 * gap) / 4);
        Job[] jobs = Job.values();
        for (int i = 0; i < jobs.length; i++) {
            // Jobs fill the grid row by row in enum order: index 0 and 1 share the top row, 2 and
            // 3 the next.
            int col = i % 2, row = i / 2;
            // The job's index is passed so that the SAO entrance animation can stagger the cards.
            addRenderableWidget(new JobCard(cx + col * (cardW + gap), cy + row * (cardH + gap),
                    cardW, cardH, jobs[i], i));
        }
    }

    /**
     * Card for one job. It draws level, XP and progress from JobTracker and the saved JobState; a
     * click on its pill toggles HUD visibility and a click anywhere else opens the job's detail
     * screen.
     */
    private class JobCard extends AbstractWidget {
        private final Job job;
        private final int idx;
        private float hoverT = 0f;   // SAO : survol lissé 0→1
        /**
         * Size and position are fixed when it is built; the empty message means narration relies
         * only on the default button text.
         */
        JobCard(int x, int y, int w, int h, Job job, int idx) {
            super(x, y, w, h, Component.empty());
            this.job = job;
            this.idx = idx;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
            // State is looked up on every frame, so a change made elsewhere shows immediately.
            ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(job);
            Font f = Minecraft.getInstance().font;
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            boolean hov = Ui.in(mx, my, x, y, w, h);
            if (Ui.isSao()) {
                // With animations on, hoverT moves a quarter of the remaining distance toward 1 or
                // 0 each frame, for example 0 → 0.25 → 0.4375; with animations off it snaps
                // straight to the target.
                hoverT = Ui.animOn() ? hoverT + ((hov ? 1f : 0f) - hoverT) * 0.25f : (hov ? 1f : 0f);
                boolean max = JobTracker.isMax(job);
                // XP text is empty at max level, a percentage when JobTracker only knows the
                // percentage, and otherwise "xp / needed XP", with "~" for an approximate need and
                // "?" when the need is unknown.
                String xp = max ? "" : JobTracker.percentOnly(job)
                        ? HudRenderer.percent(s.percent)
                        : s.xp + " / " + (JobTracker.known(job)
                        ? (JobTracker.isApprox(job) ? "~" : "") + JobTracker.needed(job) : "?") + " XP";
                float slide = 0;
                // The offset starts near 26 pixels and goes to 0 as the eased value grows, and
                // each card starts 55 ms after the previous one, so card 2 begins moving 110 ms
                // after the screen opens.
                if (Ui.animOn()) // entrée : glisse depuis la droite, décalée par carte
                    slide = 26f * (1f - Ui.ease((Ui.sinceOpen() - idx * 55L) / 380f));
                // The translation is pushed and popped around the card only, so the slide and lift
                // do not leak into widgets drawn later.
                g.pose().pushMatrix();
                // Lifts the card by up to one pixel as hoverT reaches 1.
                g.pose().translate(slide, -hoverT); // flottement vers le haut au survol
                Sao.jobCard(g, x, y, w, h, hoverT, job, max ? "Niveau MAX" : "Niveau " + s.level,
                        xp, max ? 1f : JobTracker.progress(job), s.shown, idx);
                g.pose().popMatrix();
                return;
            }
            // Classic style, where the border takes the job colour only while the mouse is over
            // the card.
            Ui.box(g, x, y, w, h, hov ? Ui.HOVER : Ui.CARD,
                    hov ? Ui.alpha(job.color(), 0.8f) : Ui.BORDER);
            g.fill(x + 1, y + 2, x + 4, y + h - 2, job.color()); //   liseré de couleur

            // Icon size is capped at 26 and shrinks on short cards. With h = 50 it is 26, and the
            // text column tx then starts 40 pixels from the card's left edge.
            int is = Math.min(26, h - 8);
            int tx = x + 10 + is + 4;
            // Vertically centred in the space above the progress bar, which takes the bottom 11
            // pixels.
            Ui.icon(g, job.icon(), x + 8, y + (h - 11 - is) / 2f + 2, is);
            g.text(f, Lang.t(job.label), tx, y + 6, job.color(), false);
            Ui.pill(g, x + w - 30, y + 5, s.shown, job.color());          // état montré/caché

            // At max level the card shows "Niveau MAX" and the XP line on the right is skipped.
            boolean max = JobTracker.isMax(job);
            g.text(f, Lang.t(max ? "Niveau MAX" : "Niveau " + s.level), tx, y + 19, Ui.TEXT, false);
            if (!max) {
                boolean known = JobTracker.known(job);
                String xp = JobTracker.percentOnly(job) ? HudRenderer.percent(s.percent)
                        : s.xp + " / " + (known ? (JobTracker.isApprox(job) ? "~" : "")
                        + JobTracker.needed(job) : "?") + " XP";
                // Right-aligned 8 pixels from the card's edge, using the width of the translated
                // text.
                g.text(f, Lang.t(xp), x + w - 8 - f.width(Lang.t(xp)), y + 19, Ui.DIM, false);
            }
            // Progress bar sits 11 pixels above the bottom edge with a 10-pixel side inset.
            Ui.bar(g, x + 10, y + h - 11, w - 20, 4, JobTracker.progress(job), job.color());
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // The pill hit zone must match where the pill is drawn: the top-right 20 by 18 pixels
            // in SAO, or 32 by 18 starting 34 pixels from the right edge and 2 pixels down in
            // classic style.
            ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(job);
            // Zone de la pastille, plus petite en SAO.
            if (Ui.in(event.x(), event.y(), getX() + getWidth() - (Ui.isSao() ? 20 : 34),
                    getY() + (Ui.isSao() ? 0 : 2), Ui.isSao() ? 20 : 32, 18)) {
                s.shown = !s.shown;              // bascule montré/caché
                ZenbetoConfig.INSTANCE.save();
            } else {
                // The config screen is passed as parent so that closing the detail screen comes
                // back here.
                Minecraft.getInstance().gui.setScreen(new JobDetailScreen(ZenbetoConfigScreen.this, job));
            }
        }

        /**
         * Narration reuses the standard button text, which for this widget is its empty message.
         */
        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    // - HUD

    private void initHud() {
        // Controls go in the right part of the content area; the first 164 pixels are left for the
        // HUD preview that extractRenderState draws there, 156 pixels wide.
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        int x = cx + 164, w = cw - 164;   // à droite de l'aperçu
        int y = cy;
        addRenderableWidget(toggle(x, y, w, "HUD activé", () -> c.hudEnabled, () -> c.hudEnabled = !c.hudEnabled));
        y += 24;
        // Each slider saves on every value change. Opacity is stored as a float between 0.2 and
        // 1.0 and shown as a percentage.
        addRenderableWidget(new FlatSlider(x, y, w, "Opacité", 0.2, 1.0, () -> c.opacity, v -> { c.opacity = (float) v; c.save(); }, v -> Math.round(v * 100) + "%"));
        y += 26;
        // Scale is rounded to tenths before it is stored, so a slider value of 1.23 becomes 1.2.
        addRenderableWidget(new FlatSlider(x, y, w, "Taille", 0.5, 2.5, () -> c.scale, v -> { c.scale = (float) (Math.round(v * 10) / 10.0); c.save(); }, v -> Math.round(v * 100) + "%"));
        y += 26;
        // Width, bar height and spacing are whole pixels rounded from the slider value.
        addRenderableWidget(new FlatSlider(x, y, w, "Largeur", 110, 220, () -> c.hudWidth, v -> { c.hudWidth = (int) Math.round(v); c.save(); }, v -> Math.round(v) + " px"));
        y += 26;
        addRenderableWidget(new FlatSlider(x, y, w, "Barres", 1, 6, () -> c.barHeight, v -> { c.barHeight = (int) Math.round(v); c.save(); }, v -> Math.round(v) + " px"));
        y += 26;
        addRenderableWidget(new FlatSlider(x, y, w, "Espacement", 0, 10, () -> c.rowSpacing, v -> { c.rowSpacing = (int) Math.round(v); c.save(); }, v -> Math.round(v) + " px"));

        // Pinned to the bottom of the content area, under the preview, and opens the position
        // editor with this screen as parent.
        addRenderableWidget(new FlatButton(cx, cy + ch - 22, 156, 22, "Éditer la position  >",
                () -> Minecraft.getInstance().gui.setScreen(new HudEditScreen(this)))
                .selected(() -> true, Ui.accent()));
    }

    // - Affichage

    private void initDisplay() {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // Two equal columns with a 6-pixel gap. For cw = 348, half = 171 and the second column
        // starts at cx + 177.
        int half = (cw - 6) / 2;
        int x1 = cx, x2 = cx + half + 6;
        // Starts 14 pixels down so the rows sit under the section label that extractRenderState
        // draws at cy for this tab.
        int y = cy + 14;   // sous le sous-titre
        addRenderableWidget(toggle(x1, y, half, "Fond du panneau", () -> c.hudBackground, () -> c.hudBackground = !c.hudBackground));
        addRenderableWidget(toggle(x2, y, half, "Ombre du texte", () -> c.textShadow, () -> c.textShadow = !c.textShadow));
        y += 22;
        addRenderableWidget(toggle(x1, y, half, "Mode compact", () -> c.compact, () -> c.compact = !c.compact));
        addRenderableWidget(toggle(x2, y, half, "Niveau du métier", () -> c.showLevel, () -> c.showLevel = !c.showLevel));
        y += 22;
        addRenderableWidget(toggle(x1, y, half, "Chiffres d'XP", () -> c.showNumbers, () -> c.showNumbers = !c.showNumbers));
        addRenderableWidget(toggle(x2, y, half, "XP restante", () -> c.showXpMissing, () -> c.showXpMissing = !c.showXpMissing));
        y += 22;
        addRenderableWidget(toggle(x1, y, half, "Niveau du joueur", () -> c.showPlayerLevel, () -> c.showPlayerLevel = !c.showPlayerLevel));
        addRenderableWidget(toggle(x2, y, half, "Ressources", () -> c.showResources, () -> c.showResources = !c.showResources));
    }

    // - Farm

    private void initFarm() {
        // Rows step 28, 22, 22 and 24 pixels, ending at cy + 96 for the slider; drawFarmInfo
        // starts its info box at cy + 124, below that slider.
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        int half = (cw - 6) / 2;
        int x1 = cx, x2 = cx + half + 6;
        int y = cy;
        // Opens the waypoint picker with this screen as parent; the chosen target later appears in
        // drawFarmInfo.
        addRenderableWidget(new FlatButton(cx, y, cw, 22, "Choisir une ressource à farmer  >",
                () -> Minecraft.getInstance().gui.setScreen(new WaypointScreen(this)))
                .selected(() -> true, Ui.accent()));
        y += 28;
        addRenderableWidget(toggle(x1, y, half, "Indicateur actif", () -> c.waypointEnabled, () -> c.waypointEnabled = !c.waypointEnabled));
        addRenderableWidget(toggle(x2, y, half, "Mode compact", () -> c.farmCompact, () -> c.farmCompact = !c.farmCompact));
        y += 22;
        addRenderableWidget(toggle(x1, y, half, "Coordonnées", () -> c.farmShowCoords, () -> c.farmShowCoords = !c.farmShowCoords));
        addRenderableWidget(toggle(x2, y, half, "Quantité", () -> c.farmShowCount, () -> c.farmShowCount = !c.farmShowCount));
        y += 22;
        addRenderableWidget(toggle(x1, y, half, "Alerte danger", () -> c.farmShowDanger, () -> c.farmShowDanger = !c.farmShowDanger));
        // One click writes fixed position values, farmX = -1 and wpY = 8, and saves.
        addRenderableWidget(new FlatButton(x2, y, half, 18, "Centrer en haut",
                () -> { c.farmX = -1; c.wpY = 8; c.save(); }));
        y += 24;
        // Full-width slider; the value is rounded to tenths like the HUD scale.
        addRenderableWidget(new FlatSlider(x1, y, cw, "Taille de l'indicateur", 0.5, 2.5, () -> c.farmScale,
                v -> { c.farmScale = (float) (Math.round(v * 10) / 10.0); c.save(); }, v -> Math.round(v * 100) + "%"));
    }

    // - Alertes

    private void initAlerts() {
        // Layout follows the section label at cy; each y step matches what extractRenderState
        // expects, and the text field row ends up at cy + 138 next to the "Texte" label drawn at
        // cy + 142.
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        int half = (cw - 6) / 2;
        int x1 = cx, x2 = cx + half + 6;
        int y = cy + 14;   // sous "Alerte de vie basse"
        addRenderableWidget(toggle(x1, y, half, "Alerte HP LOW", () -> c.hpAlert, () -> c.hpAlert = !c.hpAlert));
        addRenderableWidget(toggle(x2, y, half, "Clignotement", () -> c.hpBlink, () -> c.hpBlink = !c.hpBlink));
        y += 22;
        addRenderableWidget(toggle(x1, y, half, "Bord rouge", () -> c.hpVignette, () -> c.hpVignette = !c.hpVignette));
        addRenderableWidget(toggle(x2, y, half, "Afficher le %", () -> c.hpShowPercent, () -> c.hpShowPercent = !c.hpShowPercent));
        y += 24;
        // Threshold is a whole percentage from 1 to 99.
        addRenderableWidget(new FlatSlider(x1, y, cw, "Seuil de vie", 1, 99, () -> c.hpThreshold,
                v -> { c.hpThreshold = (int) Math.round(v); c.save(); }, v -> Math.round(v) + " %"));
        y += 26;
        addRenderableWidget(new FlatSlider(x1, y, half, "Taille", 0.5, 6.0, () -> c.hpScale,
                v -> { c.hpScale = (float) (Math.round(v * 10) / 10.0); c.save(); }, v -> Math.round(v * 100) + "%"));
        // Blink speed is rounded to halves, so 2.3 gives round(4.6) / 2 = 2.5.
        addRenderableWidget(new FlatSlider(x2, y, half, "Vitesse", 0.5, 6.0, () -> c.hpBlinkSpeed,
                v -> { c.hpBlinkSpeed = (float) (Math.round(v * 2) / 2.0); c.save(); }, v -> (Math.round(v * 10) / 10.0) + " /s"));

        // Couleur de l'avertissement : pastilles sur une ligne.
        y += 28;
        // Four swatches per line with 6-pixel gaps. For cw = 348 each is (348 - 18) / 4 = 82
        // pixels wide.
        int qw = (cw - 18) / 4;
        // All entries are laid out on a single line at i * (qw + 6), so only four fit within cw.
        for (int i = 0; i < HpAlert.COLOR_NAMES.length; i++) {
            int idx = i;
            // A stored colour of 0 is shown with the theme accent. The accent is read when the
            // button is built, so changing theme requires the rebuild that the Style tab performs.
            int col = HpAlert.COLORS[i] == 0 ? Ui.accent() : HpAlert.COLORS[i];
            addRenderableWidget(new FlatButton(cx + i * (qw + 6), y, qw, 18, HpAlert.COLOR_NAMES[i],
                    () -> { c.hpColor = idx; c.save(); }).selected(() -> c.hpColor == idx, col));
        }

        // Texte de l'avertissement + bouton tester.
        y += 24;
        // Starts 34 pixels in, leaving room for the "Texte" label drawn by extractRenderState.
        EditBox text = new EditBox(font, cx + 34, y, half - 34, 18, Component.literal(Lang.t("Texte")));
        // Input is limited to 32 characters.
        text.setMaxLength(32);
        text.setValue(c.hpText);
        // Every keystroke writes the new text to the config and saves.
        text.setResponder(v -> { c.hpText = v; c.save(); });
        addRenderableWidget(text);
        // The right half is split between Tester and Position with a 6-pixel gap.
        int qw2 = (half - 6) / 2;
        addRenderableWidget(new FlatButton(x2, y, qw2, 18, "Tester", HpAlert::test)
                .selected(() -> true, Ui.accent()));
        addRenderableWidget(new FlatButton(x2 + qw2 + 6, y, qw2, 18, "Position",
                () -> Minecraft.getInstance().gui.setScreen(new HudEditScreen(this))));
    }

    // - Notifications

    private void initNotifs() {
        // The sound section starts at cy + 14 under its label; two rows of buttons are assumed
        // when the volume slider is placed.
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // Son : une ligne de pastilles, son joué au clic pour l'entendre.
        int cols = 4;
        // Four equal columns with 6-pixel gaps. For cw = 348, bw = (348 - 18) / 4 = 82.
        int bw = (cw - (cols - 1) * 6) / cols;
        for (int i = 0; i < Notify.SOUND_NAMES.length; i++) {
            int idx = i;
            // Buttons wrap every four sounds to a new row 22 pixels lower, and a click stores the
            // choice, saves and plays the sound so it can be heard.
            addRenderableWidget(new FlatButton(cx + (i % cols) * (bw + 6), cy + 14 + (i / cols) * 22, bw, 18,
                            Notify.SOUND_NAMES[i], () -> { c.pingSound = idx; c.save(); Notify.playSound(); })
                    .selected(() -> c.pingSound == idx, Ui.accent()));
        }
        // Places the slider below exactly two rows of sound buttons; more than eight sounds would
        // overlap it.
        int y = cy + 14 + 2 * 22;   // sous les deux rangées du son
        // Volume is rounded to steps of 0.05, so 0.33 gives round(6.6) / 20 = 0.35.
        addRenderableWidget(new FlatSlider(cx, y, cw, "Volume", 0.0, 1.0, () -> c.pingVolume,
                v -> { c.pingVolume = (float) (Math.round(v * 20) / 20.0); c.save(); }, v -> Math.round(v * 100) + "%"));

        // Notification à l'écran : taille + position + test.
        y += 44;
        int half = (cw - 6) / 2;
        // Slider sits at cy + 102, 14 pixels below the "Notification à l'écran" label drawn at cy
        // + 88.
        addRenderableWidget(new FlatSlider(cx, y, half, "Taille", 0.5, 3.0, () -> c.notifScale,
                v -> { c.notifScale = (float) (Math.round(v * 10) / 10.0); c.save(); }, v -> Math.round(v * 100) + "%"));
        y += 28;
        // Shows a sample toast and plays the current sound with the current volume.
        addRenderableWidget(new FlatButton(cx, y, half, 18, "Tester", () -> { Notify.toast("Mineur : niveau 6 !", "Zenbeto"); Notify.playSound(); })
                .selected(() -> true, Ui.accent()));
        addRenderableWidget(new FlatButton(cx + half + 6, y, half, 18, "Position",
                () -> Minecraft.getInstance().gui.setScreen(new HudEditScreen(this))));

        // Bascules : quoi notifier.
        y += 22;
        // Three equal columns; only the first two are used.
        int third = (cw - 12) / 3;
        addRenderableWidget(toggle(cx, y, third, "Level up", () -> c.levelUpNotif, () -> c.levelUpNotif = !c.levelUpNotif));
        addRenderableWidget(toggle(cx + third + 6, y, third, "Potions", () -> c.buffHud, () -> c.buffHud = !c.buffHud));
    }

    // - Style

    private void initStyle() {
        // Theme buttons are laid out in three columns; a click stores the index, saves and
        // rebuilds because several buttons captured the old accent colour when built.
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        int cols = 3;
        int bw = (cw - (cols - 1) * 6) / cols;
        // Rows wrap every three themes and step 22 pixels, starting under the section label at cy.
        for (int i = 0; i < Ui.THEMES.length; i++) {
            int idx = i;
            Ui.Theme t = Ui.THEMES[i];
            // Each theme button is highlighted in its own accent colour rather than the current
            // one.
            addRenderableWidget(new FlatButton(cx + (i % cols) * (bw + 6), cy + 14 + (i / cols) * 22, bw, 18, t.name(),
                            () -> { c.theme = idx; c.save(); rebuildWidgets(); })
                    .selected(() -> c.theme == idx, t.accent()));
        }
        // Palette de couleurs des métiers.
        int rows = (Ui.THEMES.length + cols - 1) / cols;
        // Rows is a ceiling division, for example 7 themes give 3 rows. The palette row sits 18
        // pixels below the last theme row, 12 pixels below the "Couleurs des métiers" label drawn
        // in extractRenderState.
        int y = cy + 14 + rows * 22 + 18;
        String[] palettes = {"Pastel", "Vives", "Thème"};
        for (int i = 0; i < palettes.length; i++) {
            int idx = i;
            addRenderableWidget(new FlatButton(cx + i * (bw + 6), y, bw, 18, palettes[i],
                    () -> { c.jobPalette = idx; c.save(); }).selected(() -> c.jobPalette == idx, Ui.accent()));
        }
        // Apparence de la fenêtre. Choisir une apparence désactive la saison automatique.
        int ly = y + 44;
        // Look index wraps around with floorMod in both directions, even if the stored value is
        // out of range.
        int n = Ui.LOOKS.length;
        // Previous look. With n = 4 and look = 0, floorMod(-1, 4) gives 3.
        addRenderableWidget(new FlatButton(cx, ly, 24, 18, "<", () -> {
            // Picking a look by hand turns off automatic season selection, then the look is
            // applied, saved and the widgets rebuilt so accent colours update.
            c.look = Math.floorMod(c.look - 1, n); c.lookAuto = false;
            c.applyLook(); c.save(); rebuildWidgets();
        }));
        // The centre button shows the current look and its 1-based position, for example "(2/4)",
        // and advances to the next look like ">".
        addRenderableWidget(new FlatButton(cx + 28, ly, cw - 56, 18,
                () -> "Apparence : " + Ui.LOOKS[Math.floorMod(c.look, n)].name()
                        + "  (" + (Math.floorMod(c.look, n) + 1) + "/" + n + ")", () -> {
            c.look = Math.floorMod(c.look + 1, n); c.lookAuto = false;
            c.applyLook(); c.save(); rebuildWidgets();
        }).selected(() -> true, Ui.accent()));
        // Same as the centre button: next look with wrap-around.
        addRenderableWidget(new FlatButton(cx + cw - 24, ly, 24, 18, ">", () -> {
            c.look = Math.floorMod(c.look + 1, n); c.lookAuto = false;
            c.applyLook(); c.save(); rebuildWidgets();
        }));
        int half = (cw - 6) / 2;
        // Toggling the automatic season reapplies the look immediately and rebuilds so colours
        // follow.
        addRenderableWidget(new FlatButton(cx, ly + 24, half, 18, "Saison automatique", () -> {
            c.lookAuto = !c.lookAuto; c.applyLook(); c.save(); rebuildWidgets();
        }).toggle(() -> c.lookAuto, Ui.accent()));
        addRenderableWidget(toggle(cx + half + 6, ly + 24, half, "Animations",
                () -> c.animations, () -> c.animations = !c.animations));
        addRenderableWidget(toggle(cx, ly + 48, cw, "Ambiance chaleureuse (lueurs, bougies, lucioles)",
                () -> c.warm, () -> c.warm = !c.warm));
    }

    // - Commandes

    /** Touches assignables, dans l'ordre d'affichage. */
    private List<KeyMapping> keys() {
        // The order here must match KEY_LABELS, because initOptions creates one button per key and
        // extractRenderState draws one label per entry at the same y positions.
        return List.of(ZenbetoClient.openConfigKey(), ZenbetoClient.toggleWaypointKey(),
                ZenbetoClient.hudEditKey(), ZenbetoClient.mapKey(), ZenbetoClient.streamerKey());
    }

    /** Libellés des touches, dans l'ordre de {@link #keys()}. */
    private static final String[] KEY_LABELS = {
            "Ouvrir Zenbeto", "Afficher / masquer la farm",
            "Éditeur de HUD", "Grande carte", "Mode streameur"};

    /** Y (relatif à {@code cy}) où commence la zone des touches. */
    private static final int OPT_KEYS_Y = 104;

    /**
     * The sync button comes first, then the two toggles, then the key buttons starting at cy +
     * OPT_KEYS_Y + 14, which is where extractRenderState draws their labels.
     */
    private void initOptions() {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // Starts 36 pixels down, below the three guide lines drawn by the Options branch of
        // extractRenderState.
        int y = cy + 36;
        addRenderableWidget(new FlatButton(cx, y, cw, 22, "Synchroniser mes métiers (/jobs)", () -> {
            // The sync is started before the screen closes, so the server's jobs menu can open
            // once this screen is gone.
            Actions.syncJobs();
            onClose();   // ferme le menu : /jobs s'ouvre tout seul derrière
        }).selected(() -> true, Ui.accent()));
        y += 40;
        int half = (cw - 6) / 2;
        addRenderableWidget(toggle(cx, y, half, "Suivi de l'XP en direct",
                () -> c.autoDetect, () -> c.autoDetect = !c.autoDetect));
        // Turning statistics off also calls UsageStats.forget; the toggle helper then saves the
        // new value.
        addRenderableWidget(toggle(cx + half + 6, y, half, "Statistiques d'utilisation",
                () -> c.usageStats, () -> { c.usageStats = !c.usageStats; if (!c.usageStats) UsageStats.forget(); }));

        y = cy + OPT_KEYS_Y + 14;
        // One button per key, 18 pixels apart, right-aligned in a 110-pixel column.
        for (KeyMapping km : keys()) {
            // Clicking only marks the key as waiting; keyPressed records the next key press. While
            // waiting, the label reads "Appuie..." instead of the bound key.
            addRenderableWidget(new FlatButton(cx + cw - 110, y, 110, 16,
                    () -> listening == km ? "Appuie..." : km.getTranslatedKeyMessage().getString(),
                    () -> listening = km).selected(() -> listening == km, 0xFFD9A07A));
            y += 18;
        }
    }

    /** Vrai si les métiers ont déjà été lus sur le serveur (sinon le HUD est vide). */
    static boolean synced() {
        // Null entries are skipped.
        for (ZenbetoConfig.JobState st : ZenbetoConfig.INSTANCE.jobs.values()) {
            // A single job with a server level above 0 is enough to count as synced.
            if (st != null && st.serverLevel > 0) return true;
        }
        // An empty map also gives false, so the warning shows until a sync has filled it.
        return false;
    }

    // - Langue

    private void initLanguage() {
        // Une pilule par langue, sous le titre ; un clic change la langue du mod (Lang).
        int n = Lang.CODES.length;
        // All language buttons share one row.
        int gap = 4;
        // Width is split evenly after the gaps. For cw = 348 and four languages, bw = (348 - 12) /
        // 4 = 84.
        int bw = (cw - gap * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            int idx = i;
            // Switches the language and rebuilds so the widgets are laid out again with the new
            // texts.
            addRenderableWidget(new FlatButton(cx + i * (bw + gap), cy + 16, bw, 22,
                    Lang.NAMES[i], () -> { Lang.set(idx); rebuildWidgets(); })
                    .selected(() -> Lang.index() == idx, Ui.accent()));
        }
    }

    // - Streameur

    private void initStreamer() {
        // The master switch comes first, then a two-column grid of per-feature hide toggles
        // starting 40 pixels lower.
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        int y = cy + 14;
        // The label is a supplier, so it follows the current state without a rebuild.
        addRenderableWidget(new FlatButton(cx, y, cw, 22,
                () -> c.streamer ? "Mode streameur : ACTIVÉ" : "Mode streameur : désactivé", () -> {
            c.streamer = !c.streamer;
            c.save();
        }).toggle(() -> c.streamer, Ui.accent()));
        y += 40;
        int half = (cw - 6) / 2;
        // Each FEATURES entry holds the key in column 0 and the label in column 1; buttons fill
        // two columns, row by row, 22 pixels apart.
        for (int i = 0; i < Streamer.FEATURES.length; i++) {
            // The key is copied into a local so that each lambda captures its own feature.
            String key = Streamer.FEATURES[i][0];
            // Clicking flips the hidden flag through Streamer, and the checked state is read back
            // from Streamer on each draw.
            addRenderableWidget(new FlatButton(cx + (i % 2) * (half + 6), y + (i / 2) * 22, half, 18,
                    "Cacher : " + Streamer.FEATURES[i][1], () -> Streamer.setHidden(key, !Streamer.isHidden(key)))
                    .toggle(() -> Streamer.isHidden(key), Ui.accent()));
        }
    }

    /**
     * Captures the next key press for a pending rebinding; otherwise the key goes to the normal
     * screen handling.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // listening is set only by the key buttons on the Options tab, and is cleared on tab
        // change.
        if (listening != null) {
            KeyMapping km = listening;
            // Cleared first, so the capture ends after this one key whatever it is.
            listening = null;
            if (event.key() != 41) {  // la touche 41 annule sans réassigner
                // Binds the pressed key to the waiting mapping.
                km.setKey(InputConstants.getKey(event));
                // Rebuilds the game's key-to-mapping table so the new binding takes effect right
                // away.
                KeyMapping.resetMapping();
                // Persists the new binding in the game's options file.
                Minecraft.getInstance().options.save();
            }
            // The key is consumed, so it does not also trigger the screen's usual key handling.
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    // Fond assombri, fenêtre, logo, titre et version.
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen behind the window.
        g.fill(0, 0, width, height, 0xB0090B10);   // voile sombre
        Ui.window(g, wx, wy, ww, wh);

        // Header row: logo, then title and version on the same line at wy + 9.
        Ui.logo(g, wx + 8, wy + 6, 22);
        Ui.title(g, font, "ZENBETO", wx + 36, wy + 9, Ui.accent());
        // Header divider at wy + 32; content and tab buttons start below it at wy + 38.
        g.fill(wx + 1, wy + 32, wx + ww - 1, wy + 33, Ui.BORDER);

        // Vertical separator between the tab column and the content area.
        g.fill(wx + 100, wy + 38, wx + 101, wy + wh - 8, Ui.BORDER);

        // Version comes from the loaded mod's metadata, and "?" is shown if no mod with that id is
        // found.
        String version = FabricLoader.getInstance().getModContainer("zenbeto")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?");
        g.text(font, Lang.t("v" + version), wx + 42 + font.width(Lang.t("ZENBETO")), wy + 9, Ui.DIM, false);

        // Crédit en bas à gauche, masqué en SAO.
        String credit = "Created By Nimbus_";
        // Credit line sits 14 pixels above the window's bottom edge.
        if (!Ui.isSao()) g.text(font, Lang.t(credit), wx + 8, wy + wh - 14,
                Ui.alpha(Ui.accent(), 0.85f), false);
    }

    /**
     * Section heading in the dim colour at the given spot.
     */
    private void section(GuiGraphicsExtractor g, String title, int x, int y) {
        g.text(font, Lang.t(title), x, y, Ui.DIM, false);
    }

    /**
     * Draws the widgets first, then the header help line and the active tab's extra labels and
     * previews on top.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Cleared before the widgets are drawn, so only a label set while drawing this frame
        // selects a hint.
        Ui.hoverLabel = null;
        // Draws background and widgets; any widget under the mouse may set Ui.hoverLabel here.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Le survol des contrôles change le sous-titre (description du réglage) : sans lui,
        // la ligne affiche la description de l'onglet retenue dans TAB_DESC.
        String help = Ui.hoverLabel != null ? HINTS.get(Ui.hoverLabel) : null;
        // A hovered label with no HINTS entry gives null and falls back to the tab text.
        boolean hovered = help != null;
        // The sync warning replaces the Métiers description only when nothing is hovered and no
        // job has been read yet.
        boolean warn = !hovered && tab == 0 && !synced();
        // The description index is clamped, so an out-of-range tab still shows the first or last
        // entry.
        if (!hovered) help = warn
                ? "Pas encore synchronisé : onglet Options > Synchroniser mes métiers."
                : TAB_DESC[Math.max(0, Math.min(TAB_DESC.length - 1, tab))];
        // {@link #headerRight} = bord gauche des raccourcis de l'en-tête, calculé à l'init ;
        // le texte est tronqué avant de les atteindre.
        int helpW = (headerRight > 0 ? headerRight : wx + ww - 254) - wx - 40;
        // Texts wider than helpW are cut to helpW minus the ellipsis width, trailing spaces
        // removed, then "…" appended. For example, with headerRight = wx + 200, helpW = 160, and
        // the text starting at wx + 36 stops before the shortcuts.
        String shown = font.width(Lang.t(help)) <= helpW ? help
                : font.plainSubstrByWidth(Lang.t(help), helpW - font.width(Lang.t("…"))).stripTrailing() + "…";
        // Colour shows the state: warning colour for the sync warning, normal text for a hover
        // hint, dim for the tab description.
        g.text(font, Lang.t(shown), wx + 36, wy + 19,
                warn ? Ui.WARN : hovered ? Ui.TEXT : Ui.DIM, false);
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;

        // Each case draws labels at offsets that match its tab's initX layout; changing one means
        // changing the other.
        switch (tab) {
            // HUD preview drawn with the live HUD renderer inside the 156-pixel box left empty by
            // initHud.
            case 1 -> {
                // Aperçu du HUD avec les réglages en cours.
                Ui.box(g, cx, cy, 156, ch - 28, Ui.PANEL, Ui.BORDER);
                section(g, "Aperçu", cx + 8, cy + 6);
                // Jobs currently marked visible on the HUD.
                List<Job> jobs = HudRenderer.visibleJobs(false);
                // If none is marked visible, the first three of the full list are shown so the
                // preview is never empty.
                if (jobs.isEmpty()) jobs = HudRenderer.visibleJobs(true).subList(0, 3);
                // Shrinks the preview to fit the 140 pixels inside the box. For a HUD width of
                // 220, fit = 140 / 220 ≈ 0.64; narrower HUDs keep scale 1.
                float fit = Math.min(1f, 140f / HudRenderer.width());
                // Translation and scale stay between push and pop so they do not affect later
                // drawing.
                g.pose().pushMatrix();
                g.pose().translate(cx + 8, cy + 20);
                // Scale is applied after translation so the preview shrinks from its top-left
                // corner at cx + 8, cy + 20.
                g.pose().scale(fit, fit);
                // Draws the HUD as configured, so slider changes appear in the preview
                // immediately.
                HudRenderer.draw(g, jobs);
                g.pose().popMatrix();
            }
            // Heading above the two-column toggles that initDisplay places at cy + 14.
            case 2 -> section(g, "Éléments affichés sur le HUD", cx, cy);
            // Farm info is drawn below the farm controls.
            case 3 -> drawFarmInfo(g, c);
            // Heading at cy and the label for the text field, aligned with the field that
            // initAlerts places at cy + 138.
            case 4 -> {
                section(g, "Alerte de vie basse", cx, cy);
                // Drawn 4 pixels below the top of the 18-pixel text field so it is centred on it.
                g.text(font, Lang.t("Texte"), cx, cy + 142, Ui.DIM, false);
            }
            // Headings for the sound row and, at cy + 88, the on-screen notification block whose
            // slider starts at cy + 102.
            case 5 -> {
                section(g, "Son des notifications", cx, cy);
                section(g, "Notification à l'écran", cx, cy + 14 + 44 + 30);
            }
            // Labels for the Style tab, whose buttons were laid out by initStyle.
            case 6 -> {
                // Libellés des sélections (les boutons portent déjà les noms).
                section(g, "Thème des interfaces", cx, cy);
                // Same ceiling division as initStyle, (n + 2) / 3, so the heading lands just above
                // the palette buttons.
                int rows = (Ui.THEMES.length + 2) / 3;
                // Heading 6 pixels after the last theme row, 12 pixels above the palette buttons.
                int y = cy + 14 + rows * 22 + 6;
                // Heading for the job colour palette row.
                section(g, "Couleurs des métiers", cx, y);
                // Échantillon de la palette active.
                int py = y + 40, x = cx;
                // A row of 10-pixel swatches 14 pixels apart, one per job in enum order, using
                // each job's current colour so the active palette is visible.
                for (Job j : Job.values()) {
                    Ui.rect(g, x, py, 10, 10, j.color());
                    x += 14;
                }
                // Caption placed right after the last swatch.
                g.text(font, Lang.t("Aperçu de la palette"), x + 4, py + 1, Ui.DIM, false);
            }
            // Streamer tab headings and notes around the toggles laid out by initStreamer.
            case 10 -> {
                // The key for streamer mode is changed on the Options tab.
                section(g, "Mode streameur  (touche réglable dans Options)", cx, cy);
                g.text(font, Lang.t("Chaque bouton coché est caché tant que le mode est activé."), cx, cy + 14 + 26, Ui.DIM, false);
                // Placed below the feature toggles, which start at cy + 54.
                g.text(font, Lang.t("Les coordonnées de F3 (vanilla) restent à masquer à la main."), cx, cy + 14 + 40 + 110 + 4, Ui.DIM, false);
            }
            case 0 -> {}
            // Language tab: a flag and a test sentence in a dark block 50 pixels below the
            // heading.
            case 11 -> {
                // Langue : drapeau ondulant et message de test dans la langue choisie.
                section(g, "Langue du mod", cx, cy);
                // Current language index, used for both the flag and the test text.
                int li = Lang.index();
                // Block is 46 pixels tall, starting at cy + 50.
                int by = cy + 50;
                int bh = 46;

                // Pulsation : la barre d'accent à gauche du bloc respire doucement.
                float pul = Ui.animOn()
                        ? 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 400.0)
                        : 0.6f;
                // Translucent dark backdrop behind the flag and test text.
                g.fill(cx, by, cx + cw, by + bh, Ui.alpha(0xFF000000, 0.35f));
                // Accent bar alpha goes from 0.6 to 1.0 as the sine pulse goes from 0 to 1. The
                // sine has a period of about 2.5 seconds, and with animations off pul stays at
                // 0.6, giving alpha 0.84.
                g.fill(cx, by, cx + 2, by + bh, Ui.alpha(Ui.accent(), 0.6f + 0.4f * pul));

                // Drapeau découpé en bandes de 2 px, chacune décalée par un sinus = ondulation.
                for (int col = 0; col < 30; col += 2) {
                    // Offset for this strip. The phase shifts by 0.25 per pixel of column, so
                    // neighbouring strips are slightly out of step and the flag looks wavy;
                    // without animations the offset is 0 and the flag is flat.
                    int wave = Ui.animOn()
                            ? Math.round((float) Math.sin(System.currentTimeMillis() / 220.0 - col * 0.25) * 1.5f)
                            : 0;
                    // Clips drawing to one 2-pixel column of the 30 by 20 flag, shifted by the
                    // strip's offset.
                    g.enableScissor(cx + 10 + col, by + 8 + wave, cx + 12 + col, by + 28 + wave);
                    // The whole flag is drawn each time, but the scissor keeps only this strip, so
                    // 15 draws make one flag.
                    Lang.flag(g, li, cx + 10, by + 8 + wave, 30, 20);
                    // Disabled after each strip so the next one gets a fresh clip and later
                    // drawing is not clipped.
                    g.disableScissor();
                }

                // Aperçu dans la langue cible.
                g.text(font, Lang.t("Message de test :"), cx + 50, by + 8, Ui.DIM, false);
                // Message de test qui s'écrit lettre à lettre à chaque changement.
                String msg = Lang.test();
                // Time since the language last changed.
                long since = System.currentTimeMillis() - Lang.changedAt;
                // Reveals one character every 30 ms, clamped to the message length. For example,
                // 300 ms after a change, 10 characters are shown; without animations the full
                // message is shown.
                int n = Ui.animOn() ? (int) Math.min(msg.length(), Math.max(0, since / 30)) : msg.length();
                // The revealed prefix, drawn at the test message line.
                String typed = msg.substring(0, n);
                g.text(font, Lang.t(typed), cx + 50, by + 22, Ui.TEXT, false);
                // Cursor stays visible while typing, then blinks, on for 450 ms and off for 450
                // ms.
                if (n < msg.length() || System.currentTimeMillis() / 450 % 2 == 0)
                    g.fill(cx + 51 + font.width(Lang.t(typed)), by + 21,
                            cx + 52 + font.width(Lang.t(typed)), by + 31, Ui.accent());
            }
            // Reached for the Options tab: sync guide, sync status and key labels.
            default -> {
                // Onglet Options : guide de synchronisation, puis les touches.
                section(g, "1.  Synchronise tes métiers  (à faire en premier)", cx, cy);
                g.text(font, Lang.t("Le mod ouvre /jobs, lit tes niveaux et ton XP, puis referme."), cx, cy + 12, Ui.TEXT, false);
                g.text(font, Lang.t("Ensuite ton XP se met à jour toute seule en farmant."), cx, cy + 12 + 11, Ui.DIM, false);
                // Status line colour and text follow synced(), re-checked every frame.
                boolean ok = synced();
                // Placed at cy + 62, between the guide lines and the sync button that initOptions
                // places at cy + 36.
                g.text(font, Lang.t(ok ? "✔ Métiers synchronisés. Refais-le si un niveau est faux."
                                : "⚠ Pas encore synchronisé : le HUD reste vide sans ça."),
                        cx, cy + 62, ok ? 0xFF6EE07A : Ui.WARN, false);

                // Libellés des touches, précédés d'un pictogramme en SAO quand il existe.
                section(g, "2.  Touches  (clic, puis la nouvelle touche)", cx, cy + OPT_KEYS_Y);
                // Same start and 18-pixel step as the key buttons in initOptions, so each label
                // sits beside its button.
                int y = cy + OPT_KEYS_Y + 14;
                // Labels are drawn in KEY_LABELS order, which must match keys().
                for (String label : KEY_LABELS) {
                    // Icons are only looked up in SAO; a label without a pictogram falls back to
                    // plain text.
                    String pic = Ui.isSao() ? Picto.forLabel(label) : null;
                    if (pic != null) {
                        // With an icon, the label moves 16 pixels right to make room for it.
                        Picto.drawCentered(g, pic, cx + 6, y + 8, 11, Sao.CYAN, 0.2f);
                        g.text(font, Lang.t(label), cx + 16, y + 4, Ui.TEXT, false);
                    } else {
                        g.text(font, Lang.t(label), cx, y + 4, Ui.TEXT, false);
                    }
                    y += 18;
                }
            }
        }
    }

    /** Informations sur la ressource de farm choisie, dessinées sous les réglages. */
    private void drawFarmInfo(GuiGraphicsExtractor g, ZenbetoConfig c) {
        // Box starts at cy + 124, below the farm controls laid out by initFarm, and fills the rest
        // of the content height.
        int y = cy + 28 + 66 + 30;   // sous les réglages
        // Remaining height down to the content bottom. For ch = 234 that is 234 - 124 = 110.
        int h = cy + ch - y;
        // On windows too short for a useful box, nothing is drawn.
        if (h < 30) return;
        Ui.box(g, cx, y, cw, h, Ui.PANEL, Ui.BORDER);
        // The selected target and its job, both taken from WaypointHud.
        WaypointData.Target t = WaypointHud.selected();
        Job j = WaypointHud.selectedJob();
        // Without a target, only a placeholder line is shown.
        if (t == null) {
            g.text(font, Lang.t("Aucune ressource choisie"), cx + 10, y + 8, Ui.DIM, false);
            return;
        }
        // Source name in the job colour, or a fixed colour when no job is linked.
        g.text(font, Lang.t(t.source()), cx + 10, y + 8, j != null ? j.color() : 0xFFB596C4, false);
        // Type in brackets: the job's label, "Repère" when the saved job is PERSO, otherwise
        // "Donjon".
        g.text(font, Lang.t("(" + (j != null ? j.label : "PERSO".equals(c.wpJob) ? "Repère" : "Donjon") + ")"),
                cx + 10 + 6 + font.width(Lang.t(t.source())), y + 8, Ui.DIM, false);
        // Location line, chosen by how many spots the target has and whether a valid spot is
        // saved.
        String where;
        // With several spots and a saved index in range, that spot's coordinates are shown.
        if (t.spots().size() > 1 && c.wpSpot >= 0 && c.wpSpot < t.spots().size()) {
            WaypointData.Spot s = t.spots().get(c.wpSpot);
            where = s.x() + " " + s.y() + " " + s.z();
        } else if (t.spots().size() > 1) {
            where = "Zone la plus proche (" + t.spots().size() + " zones)";
        } else {
            // A single-spot target shows that spot's coordinates.
            WaypointData.Spot s = t.spots().get(0);
            where = s.x() + " " + s.y() + " " + s.z();
        }
        // The location line is drawn only when the box is at least 40 pixels tall.
        if (h >= 40) g.text(font, Lang.t(where), cx + 10, y + 20, Ui.TEXT, false);
    }

    /**
     * Closing saves the whole config once more before leaving, whatever tab was open.
     */
    @Override
    public void onClose() {
        // Written before the screen changes, so the file holds the latest values when the parent
        // appears.
        ZenbetoConfig.INSTANCE.save();
        // Returns to the screen that opened this one.
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
