/*
 * Shows a centred window for searching the wiki. Each edit in the box stores the text in a static
 * query, reruns search, and rebuilds one button per visible row. Clicking a row opens that entry
 * in a WikiScreen whose parent is this screen. Because the query is static, it survives closing
 * and reopening the screen. Scrolling moves the row offset and rebuilds the buttons, results()
 * keeps the offset in range, the background draws the frame and a status line, and closing returns
 * to the parent screen.
 */
package fr.zenbeto.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class WikiSearchScreen extends Screen {
    /** Un résultat : un objet du wiki, et pourquoi il correspond (son nom, ou une recette). */
    public record Hit(WikiData.Found found, String detail) {}

    /** On retient la requête entre deux ouvertures. */
    private static String query = "";

    private final Screen parent;
    private int wx, wy, ww, wh;
    private int scroll = 0;
    private int rows = 1;
    private List<Hit> hits = new ArrayList<>();
    private final List<FlatButton> buttons = new ArrayList<>();

    public WikiSearchScreen(Screen parent) {
        super(Component.literal(Lang.t("Recherche du wiki")));
        this.parent = parent;
    }

    /** Les objets qui se nomment ainsi, puis ceux que cette recherche contient dans leur recette. */
    public static List<Hit> search(String text) {
        // The query and every name pass through the same Job.normalize call, so matching ignores
        // exactly what that function folds away.
        String q = Job.normalize(text).trim();
        List<Hit> named = new ArrayList<>();
        List<Hit> using = new ArrayList<>();
        // Under two letters after normalizing and trimming, nothing is searched. The footer in
        // extractBackground tests the same limit on the raw text.
        if (q.length() < 2) return named;
        for (WikiData.Found f : WikiData.all()) {
            // A name match wins and skips the ingredient check, so an entry matching both ways is
            // listed once, among the named hits.
            if (Job.normalize(f.entry().name()).contains(q)) {
                named.add(new Hit(f, f.section()));
                continue;
            }
            for (WikiData.Ingredient in : f.entry().ingredients()) {
                if (Job.normalize(in.name()).contains(q)) {
                    using.add(new Hit(f, "utilise " + in.count() + " × " + in.name()));
                    // Only the first matching ingredient is reported for each entry.
                    break;
                }
            }
        }
        // Name matches come first in the returned list, then recipe matches, each kept in
        // WikiData.all() order.
        named.addAll(using);
        return named;
    }

    @Override
    protected void init() {
        // The window is capped at 420×280 with at least 8 px of margin on each side: a 300 px wide
        // screen gives ww 284 and wx 8.
        ww = Math.min(width - 16, 420);
        wh = Math.min(height - 16, 280);
        wx = (width - ww) / 2;
        wy = (height - wh) / 2;
        // Sous le ruban de profil.
        if (Ui.isSao()) { wh = Math.min(wh, height - 84); wy = Math.max(70, (height - wh) / 2 + 22); }

        addRenderableWidget(new FlatButton(wx + ww - 22, wy + 8, 15, 15, "x", this::onClose));

        EditBox box = new EditBox(font, wx + 16, wy + 35, ww - 32, 12, Component.literal(Lang.t("Recherche")));
        box.setBordered(false);
        box.setMaxLength(48);
        box.setValue(query);
        box.setHint(Component.literal(Lang.t("Un objet ou un ingrédient…")));
        // The offset goes back to 0 on each edit, so a new result list always starts at its top.
        box.setResponder(text -> {
            query = text;
            scroll = 0;
            results();
        });
        addRenderableWidget(box);
        this.setInitialFocus(box);

        buttons.clear();
        results();
    }

    private void results() {
        for (FlatButton b : buttons) removeWidget(b);
        buttons.clear();
        hits = search(query);
        // This is how many 20 px rows fit below the header and above the footer: wh 280 gives 10
        // rows, and there is always at least 1.
        rows = Math.max(1, (wh - 70) / 20);
        // With 25 hits and 10 rows the offset is held between 0 and 15. With fewer hits than rows
        // the upper bound is negative, so the offset becomes 0.
        scroll = Math.max(0, Math.min(scroll, hits.size() - rows));

        for (int i = 0; i < rows && scroll + i < hits.size(); i++) {
            Hit h = hits.get(scroll + i);
            String left = h.found().entry().name();
            // The name gets half the row width and the detail gets 24 px less, which leaves room
            // for the separator. The label is a supplier, so it is cut again each time it is
            // drawn.
            int half = (ww - 20) / 2;
            FlatButton b = new FlatButton(wx + 10, wy + 56 + i * 20, ww - 20, 18,
                    () -> font.plainSubstrByWidth(Lang.t(left), half) + "  ·  "
                            + font.plainSubstrByWidth(Lang.t(h.detail()), half - 24), () -> {
                // The entry is handed to WikiScreen.open before the new screen is built. That
                // screen gets this one as parent, so going back shows the same query.
                WikiScreen.open(h.found());
                Minecraft.getInstance().gui.setScreen(new WikiScreen(this));
            }).leftAligned();
            buttons.add(addRenderableWidget(b));
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Each wheel step moves two rows, and scrolling up lowers the offset. results() then
        // clamps the offset and rebuilds the buttons.
        scroll -= (int) Math.signum(scrollY) * 2;
        results();
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xB0090B10);
        Ui.window(g, wx, wy, ww, wh);
        Ui.title(g, font, "RECHERCHE DU WIKI", wx + 10, wy + 12, Ui.accent());

        Ui.box(g, wx + 10, wy + 30, ww - 20, 18, Ui.PANEL, Ui.BORDER);

        // The "molette" hint appears only when there are more hits than visible rows.
        String info = query.trim().length() < 2 ? "Écris au moins deux lettres."
                : hits.isEmpty() ? "Rien trouvé."
                : hits.size() + " résultats" + (hits.size() > rows ? "  •  molette pour défiler" : "");
        // Aucun résultat : un pictogramme au centre plutôt qu'une ligne en bas.
        if (hits.isEmpty() && Ui.isSao() && wh > 120) {
            // The icon sits just above the vertical centre of the area below the search strip,
            // with the status text 26 px lower.
            Picto.empty(g, "search", wx + ww / 2, wy + 30 + (wh - 30) / 2 - 8);
            g.centeredText(font, Lang.t(info), wx + ww / 2, wy + 30 + (wh - 30) / 2 + 18, Ui.DIM);
        } else {
            g.text(font, Lang.t(info), wx + 10, wy + wh - 13, Ui.DIM, false);
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
