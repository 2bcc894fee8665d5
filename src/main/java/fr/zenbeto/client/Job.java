/*
 * Describes each job with a display label, two colours, an icon and aliases, and matches free text
 * against those aliases. Callers must pass text through normalize before calling matches, because
 * the aliases are plain lowercase ASCII and matching compares characters directly.
 */
package fr.zenbeto.client;

import java.text.Normalizer;
import java.util.Locale;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum Job {
	BUCHERON("Bûcheron", 0xFF8FB58A, 0xFF5FD068, true, "bucheron", "lumberjack", "woodcutter", "woodcutting"),
	MINEUR("Mineur", 0xFF8EA6C4, 0xFF5B9BFF, true, "mineur", "miner", "mining"),
	PECHEUR("Pêcheur", 0xFF7FB8C2, 0xFF3FD0E0, true, "pecheur", "fisher", "fishing"),
	ALCHIMISTE("Alchimiste", 0xFFB596C4, 0xFFB86BFF, false, "alchimiste", "alchemist", "alchemy"),
	HERBORISTE("Herboriste", 0xFFA6C48A, 0xFF9BE15D, true, "herboriste", "herbalist", "herbalism"),
	ARTISAN("Artisan", 0xFFC4A98A, 0xFFE8A85A, false, "artisan", "crafter", "crafting"),
	FORGERON("Forgeron", 0xFFC48F86, 0xFFFF6B5B, false, "forgeron", "blacksmith", "smithing"),
	CUISINIER("Cuisinier", 0xFFC9B67F, 0xFFFFD25A, false, "cuisinier", "cook", "cooking");

	// palier max.
	public static final int MAX_LEVEL = 10;

	public final String label;
	private final int pastel, vivid;
	public final boolean hasResources;
	public final String[] aliases;

	Job(String label, int pastel, int vivid, boolean hasResources, String... aliases) {
		this.label = label;
		this.pastel = pastel;
		this.vivid = vivid;
		this.hasResources = hasResources;
		this.aliases = aliases;
	}

	// icone du metier
	public ItemStack icon() {
		Item item = switch (this) {
			case BUCHERON -> Items.IRON_AXE;
			case MINEUR -> Items.IRON_PICKAXE;
			case PECHEUR -> Items.FISHING_ROD;
			case ALCHIMISTE -> Items.BREWING_STAND;
			case HERBORISTE -> Items.POPPY;
			case ARTISAN -> Items.CRAFTING_TABLE;
			case FORGERON -> Items.ANVIL;
			case CUISINIER -> Items.BREAD;
		};
		return new ItemStack(item);
	}

	public int color() {
		// Values 1 and 2 pick the vivid colour or the theme accent; any other value falls back to
		// pastel.
		return switch (ZenbetoConfig.INSTANCE.jobPalette) {
			case 1 -> vivid;
			case 2 -> Ui.accent();
			default -> pastel;
		};
	}

	// valeurs des petites capitales du mod font, a mapper vers [a-z]
	private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

	/** Normalise pour matcher : retire les codes couleur §, remplace les petites
	 *  capitales du mod, decompose (NFD) et met en minuscules. */
	public static String normalize(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Drops the § and the code character after it, while a trailing § with nothing after
			// it is kept as text.
			if (c == '§' && i + 1 < s.length()) { i++; continue; } // saute le code couleur
			int sc = SMALL_CAPS.indexOf(c);
			// The position in SMALL_CAPS gives the letter, so index 0 becomes 'a' and index 25
			// becomes 'z'.
			if (sc >= 0) b.append((char) ('a' + sc));
			else if (c == 'ғ') b.append('f');
			else if (c == 'ʟ') b.append('l');
			else if (Character.isSurrogate(c) || (c >= '\uE000' && c <= '\uF8FF')) { /* glyphe d'usage prive */ }
			else b.append(c);
		}
		// NFD splits accented letters and the \p{M} removal drops the accents, so "Pêcheur"
		// becomes "pecheur".
		return Normalizer.normalize(b, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/** Vrai si le texte deja normalise parle de ce metier (mot entier, singulier/pluriel). */
	public boolean matches(String normalizedText) {
		for (String alias : aliases) {
			int i = normalizedText.indexOf(alias);
			while (i >= 0) {
				// An alias counts only as a whole word: "pecheurs" matches through the optional
				// trailing 's', but "pecheurx" fails because a letter follows.
				boolean startOk = i == 0 || !Character.isLetter(normalizedText.charAt(i - 1));
				int end = i + alias.length();
				if (end < normalizedText.length() && normalizedText.charAt(end) == 's') end++;
				boolean endOk = end >= normalizedText.length() || !Character.isLetter(normalizedText.charAt(end));
				if (startOk && endOk) return true;
				// Searching again from i + 1 lets a later whole-word occurrence match after an
				// earlier one inside a longer word.
				i = normalizedText.indexOf(alias, i + 1);
			}
		}
		return false;
	}
}
