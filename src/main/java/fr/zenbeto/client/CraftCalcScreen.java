package fr.zenbeto.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Calculateur de craft : quantité (+/- 1/10), matières dérivées du wiki. */
public class CraftCalcScreen extends Screen {

	private final Screen parent;
	private final WikiData.Entry entry;

	/** Un besoin de craft : nom affiché, modèle de l'icône et quantité. */
	public record Need(String name, String model, long count) {}

	private int quantity = 1;
	private int wx, wy, ww, wh;
	private int scroll = 0;
	private int maxScroll = 0;

	public CraftCalcScreen(Screen parent, WikiData.Entry entry) {
		super(Component.literal(Lang.t("Calculateur de craft")));
		this.parent = parent;
		this.entry = entry;
	}

	/**
	 * Les matières de base à réunir pour {@code e} × {@code quantity} : chaque
	 * ingrédient qui a sa propre recette est développé récursivement, les
	 * quantités des feuilles sont additionnées. Un ingrédient déjà présent dans
	 * la branche courante (cycle) est traité comme une feuille.
	 */
	public static List<Need> base(WikiData.Entry e, int quantity) {
		// Normalized name to entry. With duplicate names, the first entry from WikiData.all()
		// wins.
		Map<String, WikiData.Entry> crafts = new HashMap<>();
		for (WikiData.Found f : WikiData.all())
			crafts.putIfAbsent(Job.normalize(f.entry().name()), f.entry());
		Map<String, Need> total = new LinkedHashMap<>();
		expand(e, quantity, crafts, total, new HashSet<>());
		return new ArrayList<>(total.values());
	}

	/** Descend chaque ingrédient PRODUIT et cumule les FEUILLES (les matières de base). */
	private static void expand(WikiData.Entry e, long quantity, Map<String, WikiData.Entry> crafts,
	                           Map<String, Need> total, Set<String> path) {
		// path holds only the current chain of ancestors. It is undone below, so the same product
		// in sibling branches is still expanded.
		path.add(Job.normalize(e.name()));
		for (WikiData.Ingredient in : e.ingredients()) {
			String k = Job.normalize(in.name());
			// Quantities multiply down the tree: making 3 of an item that needs 2 of a product
			// needing 4 of a leaf adds 3 × 2 × 4 = 24. A long holds deep chains.
			long count = quantity * in.count();
			WikiData.Entry made = crafts.get(k);
			// PRODUIT (a sa propre recette) et PAS dans la branche courante ⇒ on
			// descend ; sinon (matière de base, ou cycle) ⇒ c'est une feuille, cumulée.
			if (made != null && !made.ingredients().isEmpty() && !path.contains(k)) {
				expand(made, count, crafts, total, path);
			} else {
				// Keeps the first name and model and sums the counts; LinkedHashMap keeps the
				// first-seen order.
				total.merge(k,
						new Need(in.name(), in.model(), count),
						(a, b) -> new Need(a.name(), a.model(), a.count() + b.count()));
			}
		}
		path.remove(Job.normalize(e.name()));
	}

	private static String number(long n) {
		// 12345 gives "12 345": US grouping, with the commas then turned into spaces.
		return String.format(Locale.US, "%,d", n).replace(',', ' ');
	}

	private void change(int by) {
		// Quantity stays within 1 to 999.
		quantity = Math.max(1, Math.min(999, quantity + by));
	}

	@Override
	protected void init() {
		ww = Math.min(width - 16, 320);
		wh = Math.min(height - 16, 280);
		wx = (width - ww) / 2;
		wy = (height - wh) / 2;
		// SAO : fenêtre descendue sous la barre du haut.
		if (Ui.isSao()) {
			wh = Math.min(wh, height - 84);
			wy = Math.max(70, (height - wh) / 2 + 22);
		}
		addRenderableWidget(new FlatButton(wx + ww - 22, wy + 8, 15, 15, "x", this::onClose));
		int[] steps = {-10, -1, 1, 10};
		for (int i = 0; i < steps.length; i++) {
			int s = steps[i];
			// The first two buttons sit on the left and the last two sit flush right. With ww 320:
			// -10 at wx+10, -1 at wx+44, +1 at wx+244, +10 at wx+278.
			int bx = wx + 10 + (i < 2 ? i * 34 : (ww - 20 - 66 + (i - 2) * 34));
			addRenderableWidget(new FlatButton(bx, wy + 30, 32, 18, (s > 0 ? "+" : "") + s, () -> change(s)));
		}
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double dx, double dy) {
		// 24 pixels per wheel notch, clamped to the range 0 to maxScroll.
		scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(dy) * 24));
		return true;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
		g.fill(0, 0, width, height, 0xB0090B10);
		Ui.window(g, wx, wy, ww, wh);
		g.text(font, Lang.t(font.plainSubstrByWidth(Lang.t("CALCUL : " + entry.name()), ww - 40)), wx + 10, wy + 12, Ui.accent(), false);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
		super.extractRenderState(g, mx, my, pt);
		g.centeredText(font, Lang.t("Quantité : " + quantity), wx + ww / 2, wy + 35, Ui.TEXT);

		List<Need> direct = new ArrayList<>();
		for (WikiData.Ingredient in : entry.ingredients())
			direct.add(new Need(in.name(), in.model(), (long) quantity * in.count()));
		List<Need> base = base(entry, quantity);

		int top = wy + 56, bottom = wy + wh - 8, y = top - scroll;
		y = section(g, "À mettre dans l'atelier", direct, y, top, bottom);
		// Records compare name, model and count, so this section is hidden when no ingredient was
		// expanded or merged.
		if (!base.equals(direct)) y = section(g, "Matières de base à réunir", base, y + 6, top, bottom);

		// y + scroll is where the content ends unscrolled; whatever lies past bottom is
		// scrollable. scroll is clamped again when the content shrinks.
		maxScroll = Math.max(0, y + scroll - bottom);
		scroll = Math.min(scroll, maxScroll);
		if (scroll < maxScroll) g.centeredText(font, Lang.t("▼"), wx + ww - 12, bottom - 10, Ui.DIM);
	}

	private int section(GuiGraphicsExtractor g, String title, List<Need> items, int y, int top, int bottom) {
		if (y >= top && y + 9 <= bottom) g.text(font, Lang.t(title), wx + 10, y, Ui.DIM, false);
		y += 12;
		for (Need it : items) {
			// Only rows lying entirely between top and bottom are drawn, but y advances for every
			// row so the total height stays right.
			if (y >= top && y + 16 <= bottom) {
				Ui.rect(g, wx + 10, y, ww - 20, 16, Ui.CARD);
				ItemIcons.draw(g, it.model(), wx + 13, y + 1, 14);
				g.nextStratum();  // le texte passe au-dessus de l'icône
				String n = number(it.count());
				String name = font.plainSubstrByWidth(Lang.t(it.name()), ww - 50 - font.width(Lang.t(n)));
				g.text(font, Lang.t(name), wx + 31, y + 4, Ui.TEXT, false);
				g.text(font, Lang.t(n), wx + ww - 16 - font.width(Lang.t(n)), y + 4, Ui.accent(), false);
			}
			y += 18;
		}
		return y;
	}

	@Override
	public void onClose() {
		Minecraft.getInstance().gui.setScreen(parent);
	}
}
