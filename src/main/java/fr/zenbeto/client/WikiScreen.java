package fr.zenbeto.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * WIKI DES CRAFTS — consultation des crafts par métier.
 *
 * - Colonne gauche : les métiers fabricables et la vue Noël.
 * - En haut du contenu : les sous-catégories du métier, puis ses catégories.
 * - Liste des crafts de la catégorie, cliquable et défilable.
 * - Panneau de droite : le détail du craft sélectionné — icônes ou images, ingrédients,
 *   niveaux requis, effet et crafts qui l'utilisent.
 */
public class WikiScreen extends Screen {

    /** Les métiers couverts par le wiki. */
    public static final Job[] CRAFT_JOBS = {Job.ARTISAN, Job.FORGERON, Job.ALCHIMISTE, Job.CUISINIER};

    /** Etat persistant entre deux ouvertures. */
    private static Job job = Job.ARTISAN;
    private static int category = 0;
    private static int entry = -1; // -1 = liste des icônes, sinon index du craft détaillé

    /** Ouvre le wiki sur un métier, une catégorie et un craft. */
    public static void show(Job j, int c, int e) {
        noel = false;
        job = j;
        category = c;
        entry = e;
        scroll = 0;
    }

    /** Vue "Noël" (crafts saisonniers). */
    private static boolean noel = false;
    private static final int NOEL_COLOR = 0xFFE4545C;

    /** Ouvre directement la vue Noël sur une catégorie. */
    public static void showNoel(int category, int entry) {
        noel = true;
        WikiScreen.category = category;
        WikiScreen.entry = entry;
        WikiScreen.scroll = 0;
    }
    /** Ouvre le wiki sur un craft précis. */
    public static void open(WikiData.Found found) {
        noel = found.job() == null;
        if (!noel) job = found.job();
        group = found.category().group();
        // indexOf returns -1 if the category is not in the list; this clamps it to the first
        // category.
        category = Math.max(0, (noel ? WikiData.christmas()
                : WikiData.categories(job, group)).indexOf(found.category()));
        java.util.List<WikiData.Entry> sorted = new java.util.ArrayList<>(found.category().entries());
        sorted.sort(java.util.Comparator.comparingInt(WikiData.Entry::level)
                .thenComparingInt(WikiData.Entry::xp));
        // Sorted exactly like entries() so that `entry` indexes the list as displayed; if the
        // craft is not found this is -1 and the screen opens on the list view.
        entry = sorted.indexOf(found.entry());
        // Example: entry 10 gives scroll 7, so the selected craft is the fourth visible row. If
        // entry is -1, scroll is 0; init() then clamps it to the list length.
        scroll = Math.max(0, entry - 3); // ramène la ligne sélectionnée dans la vue
    }
    private static int tint() { return noel ? NOEL_COLOR : job.color(); }

    private static String section() { return noel ? "NOEL" : job.name(); }

    /** Dimensions de la texture du bloc ingrédients. */
    private static final int ING_W = 148, ING_H = 40;
    /** Dimensions de la texture de grille d'une catégorie. */
    private static final int GRID_W = 140, GRID_H = 108;

    private record Badge(int x, int y, int w, String text, int color) {}
    private final java.util.List<Badge> badges = new java.util.ArrayList<>();

    private final Screen parent;

    private int wx, wy, ww, wh, cx, cw, listTop;

    public WikiScreen(Screen parent) {
        super(Component.literal(Lang.t("Wiki Zenbeto")));
        this.parent = parent;
        boolean ok = false;
        // A remembered job outside CRAFT_JOBS is replaced by ARTISAN.
        for (Job j : CRAFT_JOBS) if (j == job) ok = true;
        if (!ok) job = Job.ARTISAN;
    }

    /** Sous-catégorie courante (par défaut la première). */
    private static String group = null;

    private String curGroup() {
        java.util.List<String> gs = noel ? java.util.List.of() : WikiData.groups(job);
        if (gs.isEmpty()) return null;
        // A group remembered from another job or the Noël view falls back to the first group.
        return gs.contains(group) ? group : gs.get(0);
    }

    /** Catégories du métier dans la sous-catégorie courante (Noël : pas de sous-catégorie). */
    private java.util.List<WikiData.Category> cats() {
        return noel ? WikiData.christmas() : WikiData.categories(job, curGroup());
    }
    private WikiData.Category cat() {
        java.util.List<WikiData.Category> c = cats();
        // Clamps a leftover index. Example: category 5 with 3 categories shows index 2; a negative
        // value shows 0.
        return c.isEmpty() ? null : c.get(Math.max(0, Math.min(category, c.size() - 1)));
    }
    private java.util.List<WikiData.Entry> entries() {
        WikiData.Category c = cat();
        if (c == null) return java.util.List.of();
        // Sorting a copy leaves the category's own order untouched, and that order is still needed
        // for image numbering in the detail panel.
        java.util.List<WikiData.Entry> l = new java.util.ArrayList<>(c.entries());
        l.sort(java.util.Comparator.comparingInt(WikiData.Entry::level)
                .thenComparingInt(WikiData.Entry::xp)); // du plus simple au plus avancé
        return l;
    }

    /** Nombre total de crafts pour un métier. */
    private static int count(Job j) {
        int n = 0;
        for (WikiData.Category c : WikiData.categories(j)) n += c.entries().size();
        return n;
    }

    /** Première ligne visible de la liste (après défilement). */
    private static int scroll = 0;
    /** Lignes réellement affichées (calculé selon la hauteur). */
    private int visibleRows = 1;
    private static final int PITCH = 18;

    @Override
    protected void init() {
        // init() runs again on every rebuildWidgets(), so badges must be emptied first or each
        // rebuild would draw them twice.
        badges.clear();
        ww = Math.min(this.width - 16, 500);
        wh = Math.min(this.height - 16, 300);
        wx = (this.width - ww) / 2;
        wy = (this.height - wh) / 2;
        if (Ui.isSao()) {
            wh = Math.min(wh, this.height - 84);
            wy = Math.max(70, (this.height - wh) / 2 + 22); // sous la bannière du titre
        }
        // The content starts 108 px in, to the right of the 92 px sidebar and the rule at wx +
        // 103.
        cx = wx + 108;
        cw = ww - 116;

        addRenderableWidget(new FlatButton(wx + ww - 22, wy + 9, 15, 15, "x", this::onClose));
        // bouton recherche à gauche de la croix
        addRenderableWidget(new FlatButton(wx + ww - 96, wy + 9, 70, 15, "Rechercher",
                () -> Minecraft.getInstance().gui.setScreen(new WikiSearchScreen(this))));

        // Sélecteur de métier (sidebar gauche) ; en vue Noël, c'est le bouton
        // Noël qui est sélectionné à la place.
        for (int i = 0; i < CRAFT_JOBS.length; i++) {
            final Job j = CRAFT_JOBS[i];
            int y = wy + 44 + i * 30;
            addRenderableWidget(new FlatButton(wx + 8, y, 92, 26, j.label, () -> {
                noel = false; job = j; group = null; category = 0; entry = -1; scroll = 0; this.rebuildWidgets();
            }).icon(j.icon()).leftAligned().selected(() -> !noel && job == j, j.color()));
        }

        // Placed in the slot just below the last job button, which are 30 px apart.
        addRenderableWidget(new FlatButton(wx + 8, wy + 44 + CRAFT_JOBS.length * 30, 92, 26, "Noël", () -> {
            showNoel(0, -1); this.rebuildWidgets();
        }).icon(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SPRUCE_SAPLING)).leftAligned()
          .selected(() -> noel, NOEL_COLOR));

        // Sous-catégories du métier au-dessus des catégories.
        java.util.List<String> gs = noel ? java.util.List.of() : WikiData.groups(job);
        int top = wy + 44;
        if (!gs.isEmpty()) {
            String cur = curGroup();
            // Splits the width with a 4 px gap. Example: cw 384 and 3 groups gives (384 - 8) / 3 =
            // 125 px each.
            int gbw = (cw - (gs.size() - 1) * 4) / gs.size();
            for (int i = 0; i < gs.size(); i++) {
                final String g = gs.get(i);
                addRenderableWidget(new FlatButton(cx + i * (gbw + 4), top, gbw, 19, g, () -> {
                    group = g; category = 0; entry = -1; scroll = 0; this.rebuildWidgets();
                }).selected(() -> g.equals(cur), tint()));
            }
            top += 24;
        }
        // Une seule catégorie du même nom que la sous-catégorie = la ligne de
        // catégories est redondante, pas de bouton dupliqué (Noël : pas de sous-catégorie).
        java.util.List<WikiData.Category> cs = cats();
        // The category row is hidden only when a single category has the same name as the current
        // group.
        boolean showCats = cs.size() > 1 || gs.isEmpty()
                || (cs.size() == 1 && !cs.get(0).name().equals(curGroup()));
        // Les catégories s'adaptent à la largeur : rangée quand ça tient, sinon grille
        int per = cs.size() <= 4 ? Math.max(1, cs.size()) : (cw >= 372 ? cs.size() : 3);
        int cbw = cs.isEmpty() ? 0 : (cw - (per - 1) * 4) / per;
        if (showCats) {
            for (int i = 0; i < cs.size(); i++) {
                final int idx = i;
                WikiData.Category c = cs.get(i);
                addRenderableWidget(new FlatButton(cx + (i % per) * (cbw + 4), top + (i / per) * 22, cbw, 19, c.name(), () -> {
                    category = idx; entry = -1; scroll = 0; this.rebuildWidgets();
                }).selected(() -> category == idx, tint()));
            }
        }
        // Ceiling division. Example: 7 categories at 3 per row gives 3 rows, so the list starts 3
        // × 22 + 8 px below `top`.
        int rows = cs.isEmpty() || !showCats ? 0 : (cs.size() + per - 1) / per;
        listTop = top + rows * 22 + 8;

        // Liste des crafts de la catégorie, cliquable, défilable si plus longue que la fenêtre
        java.util.List<WikiData.Entry> es = entries();
        if (!es.isEmpty()) {
            int pitch = PITCH;
            // At least one row, even in a very short window. Example: 150 px of free height at 18
            // px each gives 8 rows.
            visibleRows = Math.max(1, (wy + wh - 8 - listTop) / pitch);
            // Keeps the last page full; when everything fits, es.size() - visibleRows is negative
            // and max brings scroll back to 0.
            scroll = Math.max(0, Math.min(scroll, es.size() - visibleRows));
            int myLevel = ZenbetoConfig.INSTANCE.state(job).level;
            for (int i = scroll; i < Math.min(es.size(), scroll + visibleRows); i++) {
                final int idx = i;
                WikiData.Entry e = es.get(i);
                int y = listTop + (i - scroll) * pitch;
                // nom tronqué pour laisser la place au badge de niveau
                addRenderableWidget(new FlatButton(cx, y, 140, pitch - 2, () ->
                        font.plainSubstrByWidth(Lang.t(e.name()), noel ? 128 : 100), () -> {
                    // Clicking the selected craft again returns to the list view.
                    entry = entry == idx ? -1 : idx; this.rebuildWidgets();
                }).leftAligned().selected(() -> entry == idx, tint()));
                // Badge de niveau requis, coin droit de la ligne
                if (!noel) badges.add(new Badge(cx, y, 140, "niv " + e.level(),
                        e.level() <= myLevel ? Ui.OK : Ui.DANGER));
            }
        }

        pinButton();
    }

    /** Bouton Épingler/Retirer selon le craft sélectionné. */
    private void pinButton() {
        java.util.List<WikiData.Entry> es = entries();
        // No selection, or an index left over from a longer list, means no Pin or Calculer
        // buttons.
        if (entry < 0 || entry >= es.size()) return;
        WikiData.Entry e = es.get(entry);
        String section = section();
        addRenderableWidget(new FlatButton(wx + ww - 74, listTop + 4, 62, 14,
                () -> PinHud.isPinned(section, e) ? "Retirer" : "Épingler",
                () -> PinHud.toggle(section, e))
                .selected(() -> PinHud.isPinned(section, e), tint()));
        if (!e.ingredients().isEmpty())
            addRenderableWidget(new FlatButton(wx + ww - 74, wy + wh - 26, 62, 14, "Calculer",
                    () -> Minecraft.getInstance().gui.setScreen(new CraftCalcScreen(this, e))));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fill(0, 0, this.width, this.height, 0xB0090B10);

        Ui.window(g, wx, wy, ww, wh);
        Ui.logo(g, wx + 8, wy + 6, 22);
        Ui.title(g, font, "WIKI DES CRAFTS", wx + 36, wy + 9, Ui.accent());

        WikiData.Category c = cat();
        // nombre de crafts ; « bientôt » s'il n'y en a aucun
        int total = noel ? WikiData.christmas().stream().mapToInt(x -> x.entries().size()).sum()
                : count(job);
        String crumb = (noel ? "Noël" : job.label) + (total > 0 ? " (" + total + " crafts)" : " (bientôt)")
                + (curGroup() != null ? "  >  " + curGroup() : "")
                + (c == null || c.name().equals(curGroup()) ? "" : "  >  " + c.name());
        g.text(font, Lang.t(crumb), wx + 36, wy + 19, Ui.DIM, false);
        g.fill(wx + 1, wy + 32, wx + ww - 1, wy + 33, Ui.BORDER);
        // Filet vertical entre la sidebar des métiers et la zone de contenu
        g.fill(wx + 103, wy + 40, wx + 104, wy + wh - 8, Ui.BORDER);

        // Panneau de détail (droite), masqué si la catégorie n'a aucun craft.
        if (!entries().isEmpty()) {
            // cx + 148 is the 140 px list column plus an 8 px gap; it matches px in
            // extractRenderState.
            Ui.box(g, cx + 148, listTop, cw - 148, wy + wh - 8 - listTop, Ui.PANEL, Ui.BORDER);
        }
        // Signature mini (comme le guide)
        if (!Ui.isSao())
            g.text(font, Lang.t("Created By Sample_Author") , wx + 8, wy + wh - 14, Ui.alpha(Ui.accent(), 0.85f), false);
    }

    /** Dessine l'icône d'un item ; repli : les deux premières lettres du nom. */
    private void icon(GuiGraphicsExtractor g, String model, String name, int x, int y, int size) {
        if (!ItemIcons.draw(g, model, x, y, size))
            g.centeredText(font, Lang.t(name.substring(0, 2)), x + size / 2, y + size / 2 - 4, Ui.TEXT);
    }

    /** Dessine une ligne clé/valeur alignée sur le bord droit du panneau. */
    private void row(GuiGraphicsExtractor g, int px, int pw, int y, String label, String value, int color) {
        g.text(font, Lang.t(label), px + 10, y, Ui.DIM, false);
        g.text(font, Lang.t(value), px + pw - 10 - font.width(Lang.t(value)), y, color, false);
    }

    /** Image intégrée : cadre léger + texture à sa proportion. `w` = largeur à l'écran ; retourne la hauteur. */
    private int tex(GuiGraphicsExtractor g, String name, int texW, int texH, int x, int y, int w) {
        // Keeps the texture's aspect ratio; multiplying before dividing keeps precision. Example:
        // a 148×40 texture drawn 133 px wide is 36 px high.
        int h = Math.round((float) (w * texH) / texW);
        Ui.rect(g, x - 2, y - 2, w + 4, h + 4, Ui.BORDER);
        Ui.rect(g, x - 1, y - 1, w + 2, h + 2, 0xFFC6BFC6);
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.fromNamespaceAndPath(
                "zenbeto", "textures/gui/wiki/" + name + ".png");
        g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, id,
                x, y, 0f, 0f, w, h, texW, texH, texW, texH);
        return h;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);

        // Indications de défilement de la liste
        java.util.List<WikiData.Entry> all = entries();
        if (scroll > 0) g.centeredText(font, Lang.t("▲"), cx + 70, listTop - 8, Ui.DIM);
        if (scroll + visibleRows < all.size()) {
            g.centeredText(font, Lang.t("▼ molette"), cx + 70, listTop + visibleRows * PITCH - 1, Ui.DIM);
        }
        // Badges de niveau (coin droit de chaque ligne)
        for (Badge b : badges)
            g.text(font, Lang.t(b.text()), b.x() + b.w() - 6 - font.width(Lang.t(b.text())),
                    b.y() + 4, b.color(), false);

        java.util.List<WikiData.Category> cs = cats();
        // A job with no categories shows only the "bientôt disponible" notice and nothing else.
        if (cs.isEmpty()) {
            Ui.box(g, cx, wy + 44, cw, 56, Ui.PANEL, Ui.BORDER);
            g.text(font, Lang.t("Wiki " + job.label + " : bientôt disponible"), cx + 12, wy + 58, tint(), false);
            g.text(font, Lang.t("Les crafts de ce métier arrivent dans une prochaine version."), cx + 12, wy + 74, Ui.DIM, false);
            return;
        }

        WikiData.Category c = cat();
        java.util.List<WikiData.Entry> es = entries();
        if (es.isEmpty()) {
            Ui.box(g, cx, listTop, cw, 40, Ui.PANEL, Ui.BORDER);
            g.text(font, Lang.t(c.name() + " : bientôt disponible"), cx + 12, listTop + 15, Ui.DIM, false);
            return;
        }

        // Panneau d'informations à droite.
        int px = cx + 148, pw = cw - 148;
        int top = listTop;
        int ph = wy + wh - 8 - top;
        int myLevel = ZenbetoConfig.INSTANCE.state(job).level;
        if (entry >= 0 && entry < es.size()) {
            WikiData.Entry e = es.get(entry);
            int y = top + 8;
            g.text(font, Lang.t(font.plainSubstrByWidth(Lang.t(e.name()), pw - 80)), px + 10, y, tint(), false);
            y += 14;

            // Icônes d'items : résultat → ingrédients avec leur quantité.
            if (noel || ItemIcons.stack(e.model()) != null) {
                Ui.rect(g, px + 10, y, 32, 32, Ui.CARD);
                icon(g, e.model(), e.name(), px + 12, y + 2, 28);
                g.text(font, Lang.t("→"), px + 47, y + 12, tint(), false);
                int ix = px + 60; // juste après la flèche
                for (WikiData.Ingredient in : e.ingredients()) {
                    // Ingredients that would overflow the panel's right edge are left out.
                    if (ix + 24 > px + pw) break;
                    Ui.rect(g, ix, y + 4, 24, 24, Ui.CARD);
                    icon(g, in.model(), in.name(), ix + 3, y + 7, 18);
                    // Moves to a new layer so the count is drawn over the item icon, not under it.
                    g.nextStratum();
                    String n = String.valueOf(in.count());
                    g.text(font, Lang.t(n), ix + 24 - font.width(Lang.t(n)), y + 21, 0xFFFFFFFF, true);
                    ix += 27;
                }
                y += 40;
            } else if (e.image() != null) {
                // Pas d'icône d'item : repli sur les images intégrées
                // (résultat + bloc ingrédients), proportions conservées.
                int idx = c.entries().indexOf(e);
                String gridImg = c.entries().get(0).image();
                // Le bloc ingrédients garde la proportion de sa texture (148×40).
                int box = 36;
                int stripH = box;
                // Target width is 36 × 148 / 40 = 133, capped by the space left after the result
                // box and arrow; the height is then recomputed from that width so the ratio holds
                // when the cap applies.
                int stripW = Math.min(pw - 20 - box - 22, Math.round(stripH * ING_W / (float) ING_H));
                stripH = Math.round(stripW * ING_H / (float) ING_W);
                int rowX = px + (pw - (box + 22 + stripW)) / 2; // ensemble centré
                g.text(font, Lang.t("Résultat"), rowX, y, Ui.DIM, false);
                g.text(font, Lang.t("Ingrédients"), rowX + box + 22, y, Ui.DIM, false);
                y += 11;
                if (gridImg != null && idx >= 0)
                    tex(g, gridImg + "_i" + idx, 32, 32, rowX, y, box);
                g.text(font, Lang.t("→"), rowX + box + 7, y + box / 2 - 4, tint(), false);
                if (!e.stale())
                    tex(g, e.image() + "_ing", ING_W, ING_H, rowX + box + 22, y + (box - stripH) / 2, stripW);
                else g.text(font, Lang.t("voir la liste"), rowX + box + 22, y + box / 2 - 4, Ui.DIM, false);
                y += box + 10;
            }

            // --- Corps du détail, DÉFILANT à la molette ---
            String key = section() + category + "/" + entry + "/" + group;
            if (!key.equals(detailKey)) { detailKey = key; detailScroll = 0; }
            // Each row is {kind, label, value, colour, height in pixels}; the heights are summed
            // below to size the scroll area.
            java.util.List<Object[]> rows = new java.util.ArrayList<>();
            rows.add(new Object[]{"title", "Recette", "", Ui.DIM, 11});
            if (e.ingredients().isEmpty()) rows.add(new Object[]{"line", "à compléter", "", Ui.DIM, 10});
            for (WikiData.Ingredient in : e.ingredients())
                rows.add(new Object[]{"line", in.count() + " × " + in.name(), "", Ui.TEXT, 10});

            WikiData.EventInfo info = noel ? WikiData.eventInfo(e) : null;
            if (info != null) {
                rows.add(new Object[]{"row", "Où", info.station(), tint(), 12});
                rows.add(new Object[]{"row", "Temps", info.time(), Ui.TEXT, 12});
                if (!info.rarity().isEmpty())
                    rows.add(new Object[]{"row", "Rareté", info.rarity(), Ui.TEXT, 12});
            } else {
                boolean ok = e.level() <= myLevel;
                rows.add(new Object[]{"row", "Niveau " + job.label.toLowerCase(), e.level() + (ok ? "  ✓" : "  ✗"), ok ? Ui.OK : Ui.DANGER, 12});
                if (e.playerLevel() > 0) {
                    int pl = ZenbetoConfig.INSTANCE.playerLevel;
                    boolean pok = pl >= e.playerLevel();
                    // A player level of 0 shows the requirement with no ✓/✗ and in neutral colour.
                    rows.add(new Object[]{"row", "Niveau joueur", e.playerLevel() + (pl == 0 ? "" : (pok ? "  ✓" : "  ✗")), pl == 0 ? Ui.TEXT : (pok ? Ui.OK : Ui.DANGER), 12});
                }
                rows.add(new Object[]{"row", "XP gagnée", "+" + e.xp() + " XP", tint(), 12});
                // The max(1) avoids division by zero for a craft with no ingredients, and
                // Locale.ROOT forces a decimal point. Example: 30 XP for 8 ingredients shows
                // "3.8".
                rows.add(new Object[]{"row", "XP par ressource", String.format(java.util.Locale.ROOT, "%.1f", e.xp() / (float) Math.max(1, e.totalIngredients())), Ui.TEXT, 12});
            }
            if (!e.effect().isEmpty()) {
                rows.add(new Object[]{"title", "Effet", "", Ui.DIM, 11});
                // effet découpé en lignes, coupées aux espaces
                String rest = e.effect();
                while (!rest.isEmpty()) {
                    String line = font.plainSubstrByWidth(Lang.t(rest), pw - 24);
                    // If the text was truncated, cut at the last space; otherwise take the whole
                    // line. Each pass trims, so `rest` shrinks and the loop ends.
                    int cut = line.length() < rest.length() && line.lastIndexOf(' ') > 0
                            ? line.lastIndexOf(' ') : line.length();
                    // Only happens when not even one character fits; cutting one character keeps
                    // the loop from running forever.
                    if (cut == 0) cut = 1; // panneau trop étroit : avancer d'au moins un caractère
                    rows.add(new Object[]{"line", rest.substring(0, cut).trim(), "", 0xFFD9A07A, 10});
                    rest = rest.substring(cut).trim();
                }
            }
            // « Sert à » : les crafts où ce résultat entre en composition
            java.util.List<WikiData.Found> uses = WikiData.usedIn(e.name());
            if (!uses.isEmpty()) {
                rows.add(new Object[]{"title", "Sert à fabriquer", "", Ui.DIM, 11});
                for (WikiData.Found f : uses)
                    rows.add(new Object[]{"line", f.entry().name(), "", Ui.TEXT, 10});
            }

            int total = 0; for (Object[] r : rows) total += (int) r[4];
            // Leaves 26 px at the bottom: top + ph is wy + wh - 8, so yMax = wy + wh - 34, which
            // stays above the "Calculer" button at wy + wh - 26.
            int yMax = top + ph - 26; // bas de la zone défilante
            int view = yMax - y;
            // Example: 150 px of rows in a 100 px view gives detailMax = 50; content that fits
            // gives 0, and then scrolling is disabled.
            detailMax = Math.max(0, total - view);
            // Re-clamped every frame because a different craft can have a shorter body than the
            // previous scroll offset.
            detailScroll = Math.min(detailScroll, detailMax);
            int yy = y - detailScroll;
            for (Object[] r : rows) {
                int h = (int) r[4];
                // Only rows that fit entirely between the top of the body and the bottom margin
                // are drawn; partially visible rows are skipped instead of clipped.
                if (yy >= y - 1 && yy + 9 <= top + ph - 20) {
                    switch ((String) r[0]) {
                        case "row" -> row(g, px, pw, yy, (String) r[1], (String) r[2], (int) r[3]);
                        case "title" -> g.text(font, Lang.t((String) r[1]), px + 10, yy, (int) r[3], false);
                        default -> g.text(font, Lang.t(font.plainSubstrByWidth(Lang.t((String) r[1]), pw - 24)), px + 14, yy, (int) r[3], false);
                    }
                }
                yy += h;
            }
            if (detailScroll > 0) g.centeredText(font, Lang.t("▲"), px + pw - 10, y - 1, Ui.DIM);
            if (detailScroll < detailMax) g.centeredText(font, Lang.t("▼"), px + pw - 10, top + ph - 30, Ui.DIM);
        } else {
            g.text(font, Lang.t(c.name()), px + 10, top + 8, tint(), false);
            String sub = es.size() + " crafts  •  clique un craft pour le détail";
            g.text(font, Lang.t(font.plainSubstrByWidth(Lang.t(sub), pw - 20)), px + 10, top + 20, Ui.DIM, false);
            // Sans icône d'item, l'image de grille de la catégorie sert d'illustration.
            if (!noel && ItemIcons.stack(es.get(0).model()) == null) {
                String img = es.get(0).image();
                if (img != null) {
                    // Ratio de la texture gardé.
                    int gw = Math.min(pw - 24, Math.round((ph - 46) * GRID_W / (float) GRID_H));
                    gw = Math.max(40, gw);
                    tex(g, img + "_grid", GRID_W, GRID_H, px + (pw - gw) / 2, top + 36, gw);
                }
                return;
            }
            // Sinon, grille des icônes des crafts.
            int cols = Math.max(1, (pw - 12) / 24);
            // Stops at the first cell whose bottom would pass the panel; further crafts are not
            // shown.
            for (int i = 0; i < es.size() && top + 36 + (i / cols) * 24 + 20 < top + ph; i++) {
                int ix = px + 8 + (i % cols) * 24;
                int iy = top + 36 + (i / cols) * 24;
                Ui.rect(g, ix, iy, 22, 22, Ui.CARD);
                icon(g, es.get(i).model(), es.get(i).name(), ix + 3, iy + 3, 16);
            }
        }
    }

    /**
     * Static so the detail scroll survives reopening; detailMax is computed during rendering and
     * read by mouseScrolled, so it reflects the last frame drawn.
     */
    private static String detailKey = "";
    private static int detailScroll = 0;
    private static int detailMax = 0;

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Le volet de détail défile (recette longue)
        if (x >= cx + 148 && detailMax > 0) {
            detailScroll = Math.max(0, Math.min(detailMax, detailScroll - (int) Math.signum(sy) * 20));
            return true;
        }
        // Over the 140 px list column each notch moves one row; widgets are rebuilt only when the
        // offset actually changes.
        if (x >= cx && x < cx + 140) {
            int max = Math.max(0, entries().size() - visibleRows);
            int next = Math.max(0, Math.min(max, scroll - (int) Math.signum(sy)));
            if (next != scroll) { scroll = next; this.rebuildWidgets(); }
            return true;
        }
        return super.mouseScrolled(x, y, sx, sy);
    }

    @Override
    public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }
}
