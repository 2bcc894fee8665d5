package fr.zenbeto.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.body.DialogBody;
import net.minecraft.server.dialog.body.PlainMessage;

/**
 * Relevé de la progression des métiers envoyée par le serveur en boîte de
 * dialogue : les niveaux des huit onglets après « fabrication », puis la carte
 * détaillée « métier niv.N » avec, si elle suit de près, l'expérience « N / M ».
 * Les séparateurs de milliers « 1 500 » sont acceptés.
 */
public final class DialogReader {

	private static final Job[] TABS = {Job.BUCHERON, Job.HERBORISTE, Job.MINEUR, Job.PECHEUR,
			Job.ALCHIMISTE, Job.ARTISAN, Job.CUISINIER, Job.FORGERON};
	/**
	 * Either grouped thousands (1 500, 12 000 000) or plain digits. The lookahead rejects 1 5000
	 * as a group.
	 */
	private static final String NUMBER = "(\\d{1,3}(?: \\d{3}(?!\\d))+|\\d+)";
	private static final Pattern DETAIL = Pattern.compile(
			"(bucheron|herboriste|mineur|pecheur|alchimiste|artisan|cuisinier|forgeron)"
					+ "[\\s|]*niv\\.[\\s|]*(\\d{1,2})(?!\\d)");
	/**
	 * The lookbehind keeps a match from starting inside a number, e.g. on the 500 of 1 500.
	 */
	private static final Pattern FRACTION = Pattern.compile(
			"(?<![\\d ])\\s*" + NUMBER + " / " + NUMBER);
	private static final Pattern INTEGER = Pattern.compile("\\d+");

	private DialogReader() {}

	public static int read(Dialog dialog) {
		StringBuilder text = new StringBuilder();
		text.append(dialog.common().title().getString()).append('\n');
		for (DialogBody b : dialog.common().body())
			if (b instanceof PlainMessage m)
				text.append(m.contents().getString()).append('\n');
		int jobs = parse(text.toString());
		if (jobs > 0 || Job.normalize(text.toString()).contains("metier")) log(dialog, text.toString());
		return jobs;
	}

	/** Remplace les glyphes privés par « | » et les espaces insécables par des espaces. */
	private static String clean(String raw) {
		StringBuilder b = new StringBuilder(raw.length());
		raw.codePoints().forEach(c -> {
			// Private-use BMP glyphs and every code point from U+30000 become |. Runs of them are
			// then collapsed into a single " | ".
			boolean privateGlyph = c >= 0xE000 && c <= 0xF8FF || c >= 0x30000;
			if (privateGlyph) b.append('|');
			else b.appendCodePoint(c == 0xA0 || c == 0x202F ? ' ' : c);
		});
		return Job.normalize(b.toString()).replaceAll("\\|+", " | ");
	}

	public static int parse(String raw) {
		String t = clean(raw);
		Matcher d = DETAIL.matcher(t);
		if (!d.find()) return 0;
		int read = 0;
		int tabs = t.indexOf("fabrication");
		// The tab row is only read when « fabrication » comes before the detail card.
		if (tabs >= 0 && tabs < d.start()) {
			// Niveaux des onglets, dans l'ordre de TABS ; un nombre de plus de deux chiffres est invalide.
			List<Integer> levels = new ArrayList<>();
			Matcher n = INTEGER.matcher(t.substring(tabs, d.start()));
			// Reads at most nine numbers, so a ninth number makes the row invalid.
			while (n.find() && levels.size() <= TABS.length)
				levels.add(n.group().length() > 2 ? -1 : Integer.parseInt(n.group()));
			// Exactly eight levels, each from 1 to 10. Numbers of three or more digits became -1
			// and fail here.
			if (levels.size() == TABS.length && levels.stream().allMatch(v -> v >= 1 && v <= Job.MAX_LEVEL)) {
				for (int i = 0; i < TABS.length; i++)
					JobTracker.onJobCard(TABS[i], "niveau : " + levels.get(i));
				read = TABS.length;
			}
		}
		// sans la rangée d'onglets, la carte détaillée est ignorée
		if (read == 0) return 0;
		Job job = null;
		for (Job j : Job.values())
			if (Job.normalize(j.label).equals(d.group(1))) job = j;
		if (job == null) return read;
		StringBuilder card = new StringBuilder("niveau : ").append(d.group(2));
		Matcher f = FRACTION.matcher(t);
		// Experience is taken only if the fraction starts within 80 characters after the card.
		if (f.find(d.end()) && f.start() - d.end() < 80)
			card.append(" | exp : ").append(f.group(1)).append('/').append(f.group(2));
		if (JobTracker.onJobCard(job, card.toString())) read = Math.max(read, 1);
		return read;
	}

	private static void log(Dialog dialog, String text) {
		try {
			Path p = FabricLoader.getInstance().getConfigDir().resolve("zenbeto-dialog.log");
			// TRUNCATE_EXISTING keeps only the last logged dialog.
			Files.writeString(p, "=== " + dialog.getClass().getSimpleName() + "\n" + text,
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException ignored) {}
	}
}
