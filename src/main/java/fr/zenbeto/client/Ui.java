package fr.zenbeto.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class Ui {

	// ── FORME ────────────────────────────────────────────────────────────────
	private static int shape = 0, size = 1, bw = 1, button = 0, pattern = 0, deco = 0, lookAccent = 0;
	private static int bg2 = 0;            // 0 = fond plein, sinon dégradé vertical
	private static boolean pillMode = false;  // coins arrondis max, pour les pills
	private static int selFill = 0xFF7A1D22, selEdge = 0xFFE8B84A;  // couleurs de sélection par défaut

	private static long lastWindow = 0L;      // dernière frame où une fenêtre a été dessinée

	// État d'animation des pills : clé = position écran, valeur = fraction (0 off … 1 on).
	private static final Map<Long, Float> KNOBS = new HashMap<>();

	/** Animations UI activées ? — lit l'option à la volée. */
	public static boolean animOn() {
		return ZenbetoConfig.INSTANCE.animations;
	}

	/** Millisecondes écoulées depuis l'ouverture de la fenêtre. */
	public static long sinceOpen() {
		return System.currentTimeMillis() - openStamp;
	}

	private static long openStamp = 0L;

	/** easeOutCubic : départ vif, arrivée douce. */
	public static float ease(float t) {
		// Clamping lets callers pass unbounded ratios such as age / 230. For example, t = 0.5
		// gives 1 - 0.125 = 0.875.
		t = Math.max(0f, Math.min(1f, t));
		float u = 1f - t;
		return 1f - u * u * u;
	}

	public record Look(String name, int bg, int bg2, int panel, int card, int hover, int border, int text, int dim,
			int shape, int size, int bw, int button, int pattern, int deco, int accent) {}

	public static final Look[] LOOKS = buildLooks();

	private static Look[] buildLooks() {
		Look[] base = {
				new Look("Classique", 0xF2101319, 0, 0xFF161920, 0xFF1D2129, 0xFF272C37, 0xFF2E3441, 0xFFE8EAEE, 0xFF98A0AC, 0, 1, 1, 0, 0, 0, 0),
				new Look("Pilule", 0xEE1B2540, 0xEE0B101E, 0xFF182037, 0xFF202B49, 0xFF2D3C66, 0xFF34436E, 0xFFE8EEFF, 0xFF93A3CC, 0, 5, 1, 1, 1, 1, 0xFF7DD3FC),
				new Look("Cristal", 0xEE08141C, 0, 0xFF0B1C27, 0xFF0D2330, 0xFF123649, 0xFF1F7F99, 0xFFD2F4FF, 0xFF6BB2C7, 1, 4, 1, 3, 2, 2, 0xFF22D3EE),
				new Look("Souligné", 0xF0090A0D, 0, 0xFF0F1014, 0xFF14151A, 0xFF1D1E26, 0xFF2A2B35, 0xFFEDEBE4, 0xFF8D8B84, 0, 1, 1, 2, 0, 4, 0xFFE0B84C),
				new Look("Pixel épais", 0xF01E1630, 0, 0xFF251B3C, 0xFF2D2149, 0xFF3C2C63, 0xFF7C5CD6, 0xFFF1EBFF, 0xFFA797D6, 0, 0, 2, 0, 3, 1, 0xFFFF9EC7),
				new Look("Bulle", 0xEE2A1A2C, 0xEE140D18, 0xFF301E33, 0xFF3B2540, 0xFF52335A, 0xFF6A4272, 0xFFFFEAF5, 0xFFCFA0BE, 0, 9, 1, 1, 1, 1, 0xFFFF8FB8),
				new Look("Terminal", 0xF00A120C, 0, 0xFF0D1810, 0xFF102016, 0xFF173022, 0xFF1F7A45, 0xFFC8FFD9, 0xFF63A67C, 1, 3, 1, 3, 4, 2, 0xFF4ADE80),
				new Look("Grimoire", 0xF22E2016, 0xF2180F0A, 0xFF35261B, 0xFF402E20, 0xFF54402C, 0xFF8A6A38, 0xFFF3E4C2, 0xFFBE9D62, 0, 1, 1, 0, 1, 3, 0xFFD4A94F),
				themed(new Look("Noël", 0xF03A2314, 0xF01E110A, 0xFF2A180E, 0xFF1F4A2B, 0xFF2D6A3C, 0xFF9C7430, 0xFFFFF1D6, 0xFFD8BE8C, 0, 2, 1, 4, 1, 5, 0xFFFF7A70)),
				themed(new Look("Printemps", 0xF0352029, 0xF01F1118, 0xFF3C2530, 0xFF4F2F3E, 0xFF6E4258, 0xFFC49A78, 0xFFFFF0F4, 0xFFD4A8B8, 0, 2, 1, 4, 1, 6, 0xFFFF8FB8)),
				themed(new Look("Été", 0xF0132634, 0xF00A141E, 0xFF173044, 0xFF1D4560, 0xFF2A6384, 0xFFC9A468, 0xFFFFF6E0, 0xFF9CC4D8, 0, 2, 1, 4, 1, 7, 0xFF38BDF8)),
				themed(new Look("Automne", 0xF02E1A0E, 0xF01A0E08, 0xFF3A2212, 0xFF5A3418, 0xFF7A4A22, 0xFFD08A3A, 0xFFFFEBD0, 0xFFD0A070, 0, 2, 1, 4, 1, 8, 0xFFFF9A3C)),
				themed(new Look("Hiver", 0xF0101C2E, 0xF0081018, 0xFF15263C, 0xFF1C3552, 0xFF2A4F78, 0xFF7FB6E8, 0xFFEAF6FF, 0xFF8DB4D8, 0, 2, 1, 4, 1, 9, 0xFF7DD3FC)),
				themed(new Look("Halloween", 0xF0170E24, 0xF00C0614, 0xFF1F1330, 0xFF2D1C45, 0xFF44296A, 0xFFD97A1E, 0xFFFFE9D0, 0xFFB596D0, 0, 2, 1, 4, 1, 10, 0xFFFF8A1E)),
				themed(new Look("Pâques", 0xF02C2433, 0xF019141F, 0xFF362C40, 0xFF4A3A58, 0xFF63507A, 0xFFD9B27C, 0xFFFFF4FB, 0xFFCDB6E0, 0, 2, 1, 4, 1, 11, 0xFFF9A8D4)),
				themed(new Look("Nouvel An", 0xF0141230, 0xF0090818, 0xFF1B1840, 0xFF282458, 0xFF3A3480, 0xFFE8B84A, 0xFFFFF4D6, 0xFFB9A8E0, 0, 2, 1, 4, 1, 12, 0xFFFFD24A)),
				themed(new Look("Saint-Valentin", 0xF0301018, 0xF01A080E, 0xFF3D1822, 0xFF58202E, 0xFF7C2E42, 0xFFE8B8A0, 0xFFFFEEF0, 0xFFE0A0B0, 0, 2, 1, 4, 1, 13, 0xFFFF5A7A)),
				themed(new Look("Lanternes", 0xF0220E14, 0xF0120608, 0xFF2E141A, 0xFF4A1C20, 0xFF6C2A2C, 0xFFE0B040, 0xFFFFEFD2, 0xFFD8A878, 0, 2, 1, 4, 1, 14, 0xFFFFC040)),
				themed(new Look("Hacker", 0xF2040906, 0xF2010302, 0xFF07110A, 0xFF0A180F, 0xFF12301D, 0xFF1FA050, 0xFFB8FFD0, 0xFF4FA070, 1, 2, 1, 3, 4, 15, 0xFF3DFF7A)),
				themed(new Look("NuxHuo", 0xF0140A22, 0xF00A0412, 0xFF1C1030, 0xFF2A1646, 0xFF42226E, 0xFFB44CFF, 0xFFF3E6FF, 0xFFB69AD8, 0, 2, 1, 4, 1, 17, 0xFFB44CFF)),
				new Look("SAO World", 0xF00A1E36, 0xF0061224, 0xFF0F2744, 0xFF13365C, 0xFF1E5282, 0xFF4FC3F7, 0xFFEAF8FF, 0xFF8FB9DA, 0, 2, 1, 5, 1, 18, 0xFF4FC3F7),
		};
		List<Look> l = new ArrayList<>(List.of(base));
		for (Board.Theme t : Board.all()) {
			// Board themes with deco below 19 are already in the base array through themed(), so
			// only higher ones are added here; otherwise they would appear twice.
			if (t.deco() >= 19) l.add(Board.look(t)); // deco < 19 : déjà dans la liste de base
		}
		return l.toArray(new Look[0]);
	}

	/** Palette depuis le thème Board du même nom, sinon la palette de repli. */
	private static Look themed(Look fallback) {
		Board.Theme t = Board.byName(fallback.name());
		// With no Board theme of this name, the palette written here is used.
		return t == null ? fallback : Board.look(t);
	}

	public static int lookIndex(String name) {
		for (int i = 0; i < LOOKS.length; i++) if (LOOKS[i].name().equals(name)) return i;
		// An unknown name falls back to index 0, never -1.
		return 0;
	}

	public static void applyLook(int idx) {
		// floorMod wraps any index into range, so -1 gives the last look.
		Look l = LOOKS[Math.floorMod(idx, LOOKS.length)];
		BG = l.bg(); bg2 = l.bg2(); PANEL = l.panel(); CARD = l.card(); HOVER = l.hover();
		BORDER = l.border(); TEXT = l.text(); DIM = l.dim();
		shape = l.shape(); size = l.size(); bw = l.bw(); button = l.button();
		pattern = l.pattern(); deco = l.deco(); lookAccent = l.accent();
		// Couleurs de sélection : thème Board, saison, ou défaut.
		if (Board.has(deco)) {
			Board.Theme bt = Board.get(deco);
			// The alpha is forced to opaque whatever the Board colour carries.
			selFill = 0xFF000000 | (bt.sel() & 0xFFFFFF);
			selEdge = 0xFF000000 | (bt.frameHi() & 0xFFFFFF);
		} else if (deco >= 6) {
			Seasons.Spec sp = Seasons.spec(deco - 6);
			selFill = sp.selFill(); selEdge = sp.selEdge();
		} else {
			selFill = 0xFF7A1D22; selEdge = 0xFFE8B84A;
		}
	}

	// ── BASE ─────────────────────────────────────────────────────────────────
	public record Theme(String name, int accent) {}

	public static final Theme[] THEMES = {
			new Theme("Impérial",    0xFFE0444C),
			new Theme("Ardoise",     0xFF8EA6C4),
			new Theme("Sakura",      0xFFE8A0BF),
			new Theme("Émeraude",    0xFF6FCF97),
			new Theme("Ambre",       0xFFE6B566),
			new Theme("Améthyste",   0xFFB39DDB),
			new Theme("Glace",       0xFF7FD6E8),
			new Theme("Rubis",       0xFFE57373),
			new Theme("Neige",       0xFFD8DEE9),
	};

	public static int BG      = 0xF2101319;
	public static int PANEL   = 0xFF161920;
	public static int CARD    = 0xFF1D2129;
	public static int HOVER   = 0xFF272C37;
	public static int BORDER  = 0xFF2E3441;
	public static int TEXT    = 0xFFE8EAEE;
	public static int DIM     = 0xFF98A0AC;
	public static final int DANGER = 0xFFD98A80;
	public static final int OK     = 0xFF8FB58A;
	public static final int WARN   = 0xFFD9A07A;

	public static String hoverLabel = null;

	private Ui() {}

	public static int accent() {
		// An accent of 0 means the look has none and the configured base theme is used instead.
		if (lookAccent != 0) return lookAccent;
		return THEMES[Math.floorMod(ZenbetoConfig.INSTANCE.theme, THEMES.length)].accent();
	}

	// ── DESSIN ───────────────────────────────────────────────────────────────

	/** Retrait horizontal de la rangée i d'un coin de rayon r, selon la forme active. */
	private static int inset(int i, int r) {
		// A bevel is ignored in pill mode, so pills always get round ends.
		if (shape == 1 && !pillMode) return Math.max(0, r - i);  // biseau : 45° constant
		double d = r - i - 0.5;
		// This samples the circle at each row's centre. For example, r = 3 gives insets 2, 1, 1
		// for rows 0, 1, 2.
		return r - (int) Math.sqrt(Math.max(0, r * r - d * d));  // arc de cercle
	}

	/**
	 * fill arrondi : rectangle central + bandes haut/bas en escalier. {@code pillMode} force
	 * un rayon de h/2 (plafonné à 10).
	 */
	public static void rect(GuiGraphicsExtractor g, int x, int y, int w, int h, int c) {
		if (w <= 0 || h <= 0) return;
		int r = pillMode ? Math.min(h / 2, 10) : size;
		// The radius is capped so the top and bottom bands never overlap. For example, h = 5
		// allows r ≤ 2, leaving one middle row.
		r = Math.min(r, (Math.min(w, h) - 1) / 2);
		if (r <= 0) {
			g.fill(x, y, x + w, y + h, c);
			return;
		}
		for (int i = 0; i < r; i++) {
			int in = inset(i, r);
			g.fill(x + in, y + i, x + w - in, y + i + 1, c);            // bande du haut
			g.fill(x + in, y + h - i - 1, x + w - in, y + h - i, c);    // bande du bas
		}
		g.fill(x, y + r, x + w, y + h - r, c);
	}

	/** Bord puis remplissage, avec l'épaisseur de bord du thème. */
	public static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
		rect(g, x, y, w, h, border);
		// If w or h is no more than 2·bw, rect returns early and only the border shows.
		rect(g, x + bw, y + bw, w - 2 * bw, h - 2 * bw, fill);
	}

	/** Bouton basique : survol tout ou rien. */
	public static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover, boolean selected, int accent) {
		button(g, x, y, w, h, hover ? 1f : 0f, selected, accent);
	}

	/** Bouton avancé : {@code t} = survol 0→1, interpolé (la courbe d'easing est à l'appelant). */
	public static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, float t, boolean selected, int accent) {
		// Styles 2 and 3 do not blend, so they treat the hover as on past half way.
		boolean hover = t > 0.5f;
		int edge = selected ? accent : BORDER;
		if (selected && animOn()) {  // souffle doux de la bordure sélectionnée
			// 0.5 + 0.5·sin spans 0 to 1, so the edge moves up to 18% towards white, with a period
			// of about 2.4 s.
			edge = mix(accent, 0xFFFFFFFF, 0.18f * (0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 380.0)));
		}
		switch (button) {
			case 1: // pilule
				// rect and inset read pillMode as a static flag, so it is raised only around this
				// box call and lowered right after; otherwise every later shape would get pill
				// corners.
				pillMode = true;
				box(g, x, y, w, h, mix(CARD, HOVER, t), edge);
				pillMode = false;
				break;

			case 2: // fond au survol + soulignement
				if (hover || selected) g.fill(x, y, x + w, y + h, selected ? alpha(accent, 0.14f) : alpha(HOVER, 0.7f));
				g.fill(x, y + h - (selected ? 2 : 1), x + w, y + h, edge);
				break;

			case 3: // contour 1px, coins chanfreinés si la forme est en biseau
				if (hover || selected) {
					rect(g, x + 1, y + 1, w - 2, h - 2, selected ? alpha(accent, 0.16f) : alpha(HOVER, 0.8f));
				}
				// The chamfer size is capped at 3 px and is zero unless the shape is bevelled.
				int c = shape == 1 ? Math.min(size, 3) : 0;
				g.fill(x + c, y,         x + w - c, y + 1,         edge);
				g.fill(x + c, y + h - 1, x + w - c, y + h,         edge);
				g.fill(x,         y + c, x + 1,         y + h - c, edge);
				g.fill(x + w - 1, y + c, x + w,         y + h - c, edge);
				for (int i = 0; i < c; i++) {
					g.fill(x + c - 1 - i,     y + i,         x + c - i,     y + i + 1,     edge);
					g.fill(x + w - c + i,     y + i,         x + w - c + i + 1, y + i + 1, edge);
					g.fill(x + c - 1 - i,     y + h - 1 - i, x + c - i,     y + h - i,     edge);
					g.fill(x + w - c + i,     y + h - 1 - i, x + w - c + i + 1, y + h - i,   edge);
				}
				break;

			case 4: // cadre du thème + reflet en haut
				box(g, x, y, w, h, selected ? selFill : mix(CARD, HOVER, t), selected ? selEdge : edge);
				if (!selected) g.fill(x + 3, y + 1, x + w - 3, y + 2, 0x22FFFFFF);
				if (deco >= 6) Seasons.cardTrim(g, x, y, w, h, selected);
				break;

			case 5: // cadre SAO
				Sao.button(g, x, y, w, h, t, selected, animOn());
				break;

			default: // uni
				box(g, x, y, w, h, mix(CARD, HOVER, t), edge);
				break;
		}
	}

	/** Barre de progression : piste, remplissage, reflet mobile. progress ∈ [0,1]. */
	public static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, float progress, int color) {
		rect(g, x, y, w, h, 0xFF0C0E12);
		int fw = Math.round(w * Math.max(0f, Math.min(1f, progress)));
		// A non-zero fill is drawn at least 2 px wide (or w if smaller) so a tiny progress stays
		// visible.
		if (fw > 0) rect(g, x, y, Math.max(fw, Math.min(w, 2)), h, color);
		if (fw > 8 && h >= 3 && animOn()) {
			// Reflet de 10px qui avance d'un pixel toutes les 14 ms.
			int sx = (int) ((System.currentTimeMillis() / 14) % (fw + 30)) - 14;
			int a0 = Math.max(x, x + sx), a1 = Math.min(x + fw, x + sx + 10);
			if (a1 > a0) g.fill(a0, y, a1, y + h, 0x40FFFFFF);
		}
	}

	/** Toggle animé : le bouton glisse, sa couleur se mélange. */
	public static void pill(GuiGraphicsExtractor g, int x, int y, boolean on, int accent) {
		float v = on ? 1f : 0f;
		if (animOn()) {
			// Toggles are keyed by screen position, so two toggles at the same spot share one
			// animation state. Keys stay distinct while y is between 0 and 100002.
			long key = x * 100003L + y;
			// On the first sight of a key, the value starts at its target, so a toggle does not
			// animate when it first appears.
			float cur = KNOBS.getOrDefault(key, v);
			// Each frame closes 35% of the remaining gap, for example 0 → 0.35 → 0.58. The speed
			// therefore depends on frame rate, and the value snaps to the target within 0.02.
			cur += (v - cur) * 0.35f;  // interpolation exponentielle par frame
			if (Math.abs(cur - v) < 0.02f) cur = v;
			KNOBS.put(key, cur);
			v = cur;
		}
		if (isSao()) { Sao.pill(g, x, y, v, animOn()); return; }
		rect(g, x, y, 22, 12, mix(0xFF3A404C, accent, v));
		// The 8 px knob travels 10 px, from x + 2 to x + 12, leaving a 2 px margin inside the 22
		// px track.
		rect(g, x + 2 + Math.round(v * 10), y + 2, 8, 8, mix(0xFF9AA0AA, 0xFFFFFFFF, v));
	}

	/** Icône d'item, version SAO ou rendu de la carte. */
	public static void icon(GuiGraphicsExtractor g, ItemStack stack, float x, float y, float size) {
		if (isSao()) { Sao.icon(g, stack, x, y, size); return; }
		MapView.item(g, stack, x, y, size);
	}

	// ── ÉTAT DU THÈME ──
	public static int selEdge() { return selEdge; }
	/**
	 * Every Board theme is drawn in SAO style, not only SAO World.
	 */
	public static boolean isSao() { return deco == 18 || Board.has(deco); }
	public static boolean isSaoWorld() { return deco == 18; }
	/** Le décor du thème courant. */
	public static int decoId() { return deco; }
	public static boolean isHacker() { return deco == 15; }
	/**
	 * Both ranges are half-open, so the right and bottom edges are outside.
	 */
	public static boolean in(double mx, double my, int x, int y, int w, int h) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}
	/**
	 * This scales the existing alpha rather than replacing it, so 0x80 at 0.5 gives 0x40.
	 */
	public static int alpha(int argb, float a) {
		int base = (argb >>> 24) & 0xFF;
		return ((int) (base * Math.max(0f, Math.min(1f, a))) << 24) | (argb & 0x00FFFFFF);
	}
	public static int blend(int a, int b, float t) { return mix(a, b, t); }

	/** Mélange linéaire de deux ARGB, canal par canal. */
	private static int mix(int a, int b, float t) {
		int r = 0;
		for (int s = 0; s <= 24; s += 8) {
			// The alpha channel is mixed too, and values are truncated. For example, opaque black
			// and white at 0.5 give 0xFF7F7F7F.
			r |= ((int) (((a >>> s) & 0xFF) * (1f - t) + ((b >>> s) & 0xFF) * t)) << s;
		}
		return r;
	}

	/** Texture du logo du mod. */
	public static final Identifier LOGO =
			Identifier.fromNamespaceAndPath("zenbeto", "textures/gui/logo.png");

	/** Logo du mod avec le picto « crest ». */
	public static void logo(GuiGraphicsExtractor g, int x, int y, int size) { logo(g, x, y, size, "crest"); }

	/** En SAO, une vague de halo parcourt les lettres du titre dans l'ordre. */
	public static void title(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
		text = Lang.t(text);
		if (isSao() && animOn()) {
			// Le halo est un boost de luminosité, plus un léger soulèvement de la lettre.
			double t = System.currentTimeMillis() / 1000.0;
			// The wave moves 9 characters a second from -3 to len + 11. For example, an 8-letter
			// title loops every 22 / 9 ≈ 2.4 s.
			double head = t * 9.0 % (text.length() + 14) - 3.0;  // commence avant et finit après le mot
			int cx = x;
			for (int i = 0; i < text.length(); i++) {
				String ch = String.valueOf(text.charAt(i));
				float d = (float) Math.abs(i - head);
				// The glow fades to zero 2.5 characters from the head, and the shadow is drawn
				// only on strongly lit letters.
				float k = Math.max(0f, 1f - d / 2.5f);
				int c = blend(color, 0xFFFFFFFF, k * 0.8f);
				g.text(font, Lang.t(ch), cx, y - Math.round(k * 1.4f), c, k > 0.3f);
				cx += font.width(Lang.t(ch));
			}
			return;
		}
		g.text(font, Lang.t(text), x, y, color, false);
	}

	/**
	 * Logo animé : le picto flotte et pulse, trois points tournent en orbite autour,
	 * une étoile brille brièvement de temps en temps.
	 */
	static void logo(GuiGraphicsExtractor g, int x, int y, int size, String picto) {
		boolean anim = animOn();
		double t = System.currentTimeMillis() / 1000.0;
		float p = anim ? 0.5f + 0.5f * (float) Math.sin(t * 2.4) : 0.5f;  // pulsation [0..1]
		int col = isSao() ? Sao.CYAN : accent();

		float cx = x + size / 2f, cy = y + size / 2f + (anim ? (float) Math.sin(t * 1.6) : 0f);
		if (anim) {  // 3 points en orbite elliptique
			double a = t * 2.2;
			int r = Math.round(size * 0.55f);
			for (int k = 0; k < 3; k++) {
				double b = a + k * Math.PI * 2 / 3;
				int ox = Math.round(cx + (float) Math.cos(b) * r), oy = Math.round(cy + (float) Math.sin(b) * r * 0.45f);
				g.fill(ox, oy, ox + 1, oy + 1, alpha(col, 0.5f + 0.4f * (float) Math.sin(b)));
			}
		}
		// The picto size is rounded down to a multiple of 11, at least 11. For example, size 32
		// gives 22 and size 16 gives 11.
		Picto.drawCentered(g, picto, cx, cy, Math.max(11, size * 11 / 16 / 11 * 11), col, 0.35f + 0.45f * p);

		if (anim) {  // étoile éphémère : une fois toutes les 2,5 s
			// The phase loops every 2.5 s. The star shows for the first 18% (0.45 s), its
			// intensity rising and falling along a half sine.
			double ph = (t * 0.4) % 1.0;
			if (ph < 0.18) Sao.star(g, Math.round(cx), Math.round(cy - size * 0.3f), 3, 0xFFFFFFFF, (float) Math.sin(ph / 0.18 * Math.PI));
		}
	}

	/** Fenêtre avec son apparition : la boîte part resserrée et s'élargit jusqu'à sa taille. */
	public static void window(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		long now = System.currentTimeMillis();
		// Nouvelle ouverture si aucune fenêtre n'a été dessinée depuis plus de 200 ms.
		if (now - lastWindow > 200) openStamp = now;
		lastWindow = now;
		long age = now - openStamp;
		if (animOn()) {
			// The opening lasts 230 ms. For example, at 115 ms k = 0.875, so the inset is
			// round(1.5) = 2 px per side, down from 12.
			float k = ease(age / 230f);
			int d = Math.round((1f - k) * 12f);  // départ resserré de 12px → boîte pleine
			if (d > 0) { x += d; y += d; w -= 2 * d; h -= 2 * d; }
		}
		windowBody(g, x, y, w, h);
	}

	/** Cadre global : ombre + bord du thème + intérieur + motif + décor. */
	private static void windowBody(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		rect(g, x - 2, y - 2, w + 4, h + 4, 0x44000000);  // ombre discrète
		// Decorated looks use a 4 px frame whatever their own border width.
		int wb = deco >= 5 ? 4 : bw;  // thèmes décorés = cadre épais
		boolean board = Board.has(deco);
		rect(g, x, y, w, h, board ? BORDER : deco == 5 ? 0xFF6B4424 : deco > 5 ? Seasons.frame(deco - 6) : BORDER);
		rect(g, x + wb, y + wb, w - 2 * wb, h - 2 * wb, BG);

		int ix = x + wb, iy = y + wb, iw = w - 2 * wb, ih = h - 2 * wb;
		if (pattern == 1 && bg2 != 0) {
			// Dégradé vertical ligne par ligne, en respectant les coins arrondis
			int r = Math.min(size, (Math.min(iw, ih) - 1) / 2);
			for (int j = 0; j < ih; j++) {
				int in = j < r ? inset(j, r) : (ih - 1 - j < r ? inset(ih - 1 - j, r) : 0);
				// j / ih stays below 1, so the last row never fully reaches bg2.
				g.fill(ix + in, iy + j, ix + iw - in, iy + j + 1, mix(BG, bg2, j / (float) ih));
			}
		} else if (pattern == 2) { // quadrillage, espacement 16px
			for (int gx = 16; gx < iw - 4; gx += 16) g.fill(ix + gx, iy + 4, ix + gx + 1, iy + ih - 4, 0x0F9FD8FF);
			for (int gy = 16; gy < ih - 4; gy += 16) g.fill(ix + 4, iy + gy, ix + iw - 4, iy + gy + 1, 0x0F9FD8FF);
		} else if (pattern == 3) { // points en quinconce
			for (int py = 6; py < ih - 4; py += 8) {
				// Odd rows are shifted by 4 px to stagger the dots.
				for (int px = 6 + (py / 8 % 2) * 4; px < iw - 4; px += 8) {
					g.fill(ix + px, iy + py, ix + px + 1, iy + py + 1, 0x22FFFFFF);
				}
			}
		} else if (pattern == 4) { // scanlines
			for (int ly = 2; ly < ih - 2; ly += 3) g.fill(ix + 2, iy + ly, ix + iw - 2, iy + ly + 1, 0x30000000);
		}

		// Les thèmes Board dessinent eux-mêmes leur décor.
		if (board) { Board.draw(g, x, y, w, h); return; }

		if (deco == 5 && animOn()) flakes(g, ix, iy, iw, ih);

		int a = accent();
		// The inner lines stay at least 2 px clear of the corners.
		int c = Math.max(2, size);
		switch (deco) {
			case 0: g.fill(x + 1, y + 1, x + w - 1, y + 2, a); break;                       // filet accent sous le bord
			case 2: { // équerres aux quatre angles
				int s = 9;
				g.fill(x - 1,         y - 1,         x + s,         y,             a);
				g.fill(x - 1,         y - 1,         x,             y + s,         a);
				g.fill(x + w - s,     y - 1,         x + w + 1,     y,             a);
				g.fill(x + w,         y - 1,         x + w + 1,     y + s,         a);
				g.fill(x - 1,         y + h,         x + s,         y + h + 1,     a);
				g.fill(x - 1,         y + h - s,     x,             y + h + 1,     a);
				g.fill(x + w - s,     y + h,         x + w + 1,     y + h + 1,     a);
				g.fill(x + w,         y + h - s,     x + w + 1,     y + h + 1,     a);
				break;
			}
			case 3: // filet intérieur sur les quatre côtés
				g.fill(x + 3 + c, y + 3,         x + w - 3 - c, y + 4,         a);
				g.fill(x + 3 + c, y + h - 4,     x + w - 3 - c, y + h - 3,     a);
				g.fill(x + 3,     y + 3 + c,     x + 4,         y + h - 3 - c, a);
				g.fill(x + w - 4, y + 3 + c,     x + w - 3,     y + h - 3 - c, a);
				break;
			case 4: g.fill(x + 8, y + 1, x + w - 8, y + 3, a); break;                    // trait épais sous le bord
			case 5: festive(g, x, y, w, h);                                                // décor de Noël
				Deco.warm(g, x, y, w, h, animOn(), System.currentTimeMillis() / 1000.0);
				Deco.drawNoel(g, x, y, w, h,
						Minecraft.getInstance().getWindow().getGuiScaledWidth());
				break;
			default:
				if (deco >= 6) Seasons.draw(g, deco - 6, x, y, w, h);                     // saisons
				break;
		}
	}

	/** Flocons : points blancs qui tombent en ondulant, positions déterministes. */
	private static void flakes(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		// Areas under 20 px are skipped.
		if (w < 20 || h < 20) return;
		double t = System.currentTimeMillis() / 1000.0;
		for (int i = 0; i < 42; i++) {
			double speed = 12 + (i * 7 % 13);
			int fy = (int) ((t * speed + i * 37) % h);
			// Adding w before the modulo keeps fx non-negative when the sine sway pulls a flake
			// left of 0.
			int fx = (int) ((i * 73 % w + Math.sin(t * 0.9 + i) * 6 + w) % w);
			int sz = (i % 4 == 0) ? 2 : 1;
			g.fill(x + fx, y + fy, x + fx + sz, y + fy + sz, i % 3 == 0 ? 0x66FFFFFF : 0x40FFFFFF);
		}
	}

	// ── Décor de Noël ──

	/** Sprite qui se balance légèrement autour de son point d'accroche en haut. */
	private static void swing(GuiGraphicsExtractor g, String name, int x, int y, int w, int h, int tw, int th, double phase) {
		if (!animOn()) { sprite(g, name, x, y, w, h, tw, th); return; }
		// The pivot is the top centre, 2 px down, so the sprite swings from its hanging point.
		float angle = (float) (Math.sin(System.currentTimeMillis() / 700.0 + phase) * 0.07);  // ≈ ±4°
		g.pose().pushMatrix();
		g.pose().translate(x + w / 2f, y + 2f);
		g.pose().rotate(angle);
		g.pose().translate(-(x + w / 2f), -(y + 2f));
		sprite(g, name, x, y, w, h, tw, th);
		g.pose().popMatrix();
	}

	/** Texture de assets/zenbeto/textures/gui/noel/. */
	private static Identifier noel(String name) {
		return Identifier.fromNamespaceAndPath(
				"zenbeto", "textures/gui/noel/" + name + ".png");
	}

	/** Tas de neige plus large que le sprite, puis le sprite posé dessus, remonté de 3px. */
	private static void mound(GuiGraphicsExtractor g, String name, int x, int y, int w, int h, int tw, int th) {
		int base = y + h;
		g.fill(x - 3, base - 1, x + w + 3, base + 1, 0xFFF8FAFF);              // dôme
		g.fill(x - 1, base - 3, x + w + 1, base - 1, 0xFFF8FAFF);
		g.fill(x + 3, base - 4, x + w - 3, base - 3, 0xFFF8FAFF);
		g.fill(x - 3, base + 1, x + w + 3, base + 3, 0xFFB8D0EC);              // lèvre bleutée
		g.fill(x + 2, base + 3, x + w - 2, base + 4, 0x66B8D0EC);
		g.fill(x + 4, base - 2, x + w - 4, base - 1, 0x33000000);              // ombre de creux
		sprite(g, name, x, y - 3, w, h, tw, th);
	}

	/** Sprite du pack Noël, étiré de la texture tw×th vers w×h. */
	private static void sprite(GuiGraphicsExtractor g, String name, int x, int y, int w, int h, int tw, int th) {
		// The whole texture, tw×th, is scaled into the w×h rectangle.
		g.blit(RenderPipelines.GUI_TEXTURED, noel(name), x, y, 0f, 0f, w, h, tw, th, tw, th);
	}

	/** Décor de Noël : liseré, bords en sucre d'orge, neige, guirlande, sprites et tas de neige. */
	private static void festive(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		g.fill(x + 4, y + 4, x + w - 4, y + 5, 0xFF2A180E);
		g.fill(x + 5, y + 5, x + w - 5, y + 6, 0x66E8B84A);

		// — Bords latéraux en sucre d'orge rayé
		for (int side = 0; side < 2; side++) {
			int lx = side == 0 ? x - 4 : x + w - 2;
			for (int j = 14; j < h - 14; j++) {
				for (int i = 0; i < 6; i++) {
					// (j + i) / 4 gives 4 px diagonal stripes that move one column per row.
					boolean red = ((j + i) / 4) % 2 == 0;
					g.fill(lx + i, y + j, lx + i + 1, y + j + 1, red ? 0xFFC8262C : 0xFFF4F1EA);
				}
			}
		}

		// — Neige sur le bord du haut : bosses de largeurs variées
		int[] pf = {9, 5, 12, 7, 10, 6, 13, 8, 11, 5};
		int sx = x - 2, topBump = 0;
		while (sx < x + w + 2) {
			// Bump height ranges from 2 to 5 px, taken from a shifted entry so it does not follow
			// the width.
			int bw2 = pf[topBump % pf.length], bh = 2 + pf[(topBump + 3) % pf.length] % 4;
			g.fill(sx, y - bh + 1, Math.min(sx + bw2, x + w + 2), y + 2, 0xFFF8FAFF);
			g.fill(sx + 1, y + 1, Math.min(sx + bw2 - 1, x + w + 2), y + 3, 0xFFB8D0EC);  // ombre sous la bosse
			sx += bw2 + 2;
			topBump++;
		}

		// — Guirlande lumineuse qui scintille
		int[] chaud = {0xFFFFD84A, 0xFFFF5A4A, 0xFF5AB8FF, 0xFFFFD84A, 0xFF6EE08A};
		int gx = x + 10, bulb = 0;
		while (gx < x + w - 10) {
			int yy = y + 8 + (bulb % 2);
			float tw = animOn() ? 0.55f + 0.45f * (float) Math.sin(System.currentTimeMillis() / 260.0 + bulb * 1.7) : 1f;
			g.fill(gx - 1, yy - 1, gx + 2, yy + 2, alpha(chaud[(bulb + 2) % chaud.length], 0.32f * tw));  // halo
			g.fill(gx, yy, gx + 1, yy + 1, alpha(chaud[(bulb + 2) % chaud.length], 0.5f + 0.5f * tw));
			gx += 22;
			bulb++;
		}

		// — Sprites : nœud, rouge-gorge, lanternes
		sprite(g, "bow", x + w / 2 - 86, y - 33, 172, 37, 429, 91);                // nœud au-dessus du bord
		// sin > 0.8 holds about 20% of an 8.2 s period, so the robin is raised for roughly 1.7 s.
		int bob = (animOn() && Math.sin(System.currentTimeMillis() / 1300.0) > 0.8) ? 1 : 0;
		sprite(g, "robin", x + w - 52, y - 26 + bob, 30, 28, 72, 68);              // sautille de temps en temps
		swing(g, "lantern_l", x - 20, y + h / 2 - 21, 26, 43, 51, 85, 0.0);        // lanterne gauche
		swing(g, "lantern_r", x + w - 6, y + h / 2 - 21, 28, 43, 56, 85, 1.9);     // lanterne droite

		// — Neige sur le bord du bas
		int bbx = x + 4, bottomBump = 3;
		while (bbx < x + w - 4) {
			int bw2 = pf[bottomBump % pf.length] + 4, bh = 2 + pf[(bottomBump + 5) % pf.length] % 4;
			g.fill(bbx, y + h - 2, Math.min(bbx + bw2, x + w - 4), y + h + bh, 0xFFF8FAFF);
			g.fill(bbx + 1, y + h + bh - 1, Math.min(bbx + bw2 - 1, x + w - 4), y + h + bh, 0xFFB8D0EC);
			bbx += bw2 + 1;
			bottomBump++;
		}

		// — Objets sur des tas de neige à côté du cadre, s'il reste la place à l'écran
		int screenW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
		// Each item is drawn only when its whole width fits on screen beside the frame.
		if (x >= 64) mound(g, "gifts", x - 60, y + h - 38, 56, 41, 167, 121);
		if (x >= 96) mound(g, "ginger", x - 90, y + h - 32, 24, 28, 76, 87);
		if (screenW - (x + w) >= 60) mound(g, "train", x + w + 6, y + h - 22, 52, 26, 144, 72);
	}
}
