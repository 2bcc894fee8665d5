package fr.zenbeto.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suivi des cadeaux cachés : chaque cadeau est un ItemDisplay (ou une tête
 * d'ArmorStand) au modèle {@code cadeau_cache<couleur>}. On enregistre chaque
 * cadeau vu dans une liste persistante par position, et le message de trouvaille
 * marque comme trouvé le cadeau le plus proche du joueur.
 */
public final class Cadeaux {

	/** Un cadeau connu et sa position. */
	public static final class Cadeau {
		public String dim = "";
		/** couleur du modèle ; « » quand le cadeau a été enregistré par le
		 * message de trouvaille avant d'être vu comme entité. */
		public String color = "";
		public double x, y, z;
		public boolean found;
	}

	private static final class Saved {
		List<Cadeau> gifts = new ArrayList<>();
		/** compteur du message de trouvaille (N/M). */
		int count, total;
	}

	private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

	/** « Cadeau trouvé (N/M) », texte normalisé en minuscules. */
	private static final java.util.regex.Pattern FOUND =
			java.util.regex.Pattern.compile("^\\W*cadeau trouve\\s*\\((\\d{1,3})\\s*/\\s*(\\d{1,3})\\)");

	private static Saved saved;
	private static int ticks = 0;
	/**
	 * Keyed by object identity, since Cadeau does not override equals or hashCode. It counts
	 * consecutive sweeps in which a nearby unfound gift was not seen. An entry is dropped as soon
	 * as the gift is seen, found, or out of range.
	 */
	private static final Map<Cadeau, Integer> missing = new HashMap<>();
	/** lignes déjà écrites dans le journal des cadeaux (modèle + position). */
	private static final java.util.Set<String> traced = new java.util.HashSet<>();

	private Cadeaux() {}

	private static Path file() {
		return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("zenbeto-cadeaux.json");
	}

	/**
	 * Loads once, lazily. On a read error, or a file without a gift list, the empty list is kept,
	 * and the next store() writes it over the file.
	 */
	private static Saved saved() {
		if (saved == null) {
			saved = new Saved();
			try {
				if (!TestMode.offline() && Files.exists(file())) {
					Saved read = GSON.fromJson(Files.readString(file()), Saved.class);
					if (read != null && read.gifts != null) saved = read;
				}
			} catch (IOException | RuntimeException e) {
				System.err.println("[Zenbeto] Liste des cadeaux illisible : " + e.getClass().getSimpleName());
			}
		}
		return saved;
	}

	private static void store() {
		if (TestMode.offline()) return;
		try { Files.writeString(file(), GSON.toJson(saved())); }
		catch (IOException e) { System.err.println("[Zenbeto] Impossible d'enregistrer les cadeaux : " + e); }
	}

	private static String dim() {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		return mc.level == null ? "" : mc.level.dimension().identifier().toString();
	}

	/** Les cadeaux repérés dans la dimension courante (pour la liste / le compteur). */
	public static List<Cadeau> here() {
		String dim = dim();
		return saved().gifts.stream().filter(c -> c.dim.equals(dim)).toList();
	}

	public static String progress() {
		Saved s = saved();
		return s.total > 0 ? s.count + "/" + s.total : "";
	}

	/**
	 * Nearest gift in the current dimension by horizontal distance only (y is ignored), with the
	 * range inclusive. Squares are compared: range 10 accepts dx 6, dz 8 (36 + 64 = 100).
	 */
	private static Cadeau near(double x, double z, double range) {
		String dim = dim();
		Cadeau best = null;
		double bestDistance = range * range;
		for (Cadeau c : saved().gifts) {
			double d = (c.x - x) * (c.x - x) + (c.z - z) * (c.z - z);
			if (c.dim.equals(dim) && d <= bestDistance) {
				best = c;
				bestDistance = d;
			}
		}
		return best;
	}

	/** Bascule manuelle trouvé/à trouver. */
	public static void setFound(Cadeau c, boolean found) {
		c.found = found;
		// Drops any pending absence count so it cannot mark the gift found again later.
		missing.remove(c);
		store();
	}

	/** Message de trouvaille : « Cadeau trouvé (N/M) » ou « Tu as déjà … cadeau ». */
	public static void onMessage(String raw) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		if (raw == null || mc.player == null) return;
		String text = Job.normalize(raw).toLowerCase(java.util.Locale.ROOT).trim();
		java.util.regex.Matcher m = FOUND.matcher(text);
		boolean found = m.find();
		// The « déjà » message only marks the nearest known gift; it never updates the counter and
		// never adds a gift.
		boolean already = !found && text.startsWith("tu as deja") && text.contains("cadeau");
		if (!found && !already) return;
		Cadeau c = near(mc.player.getX(), mc.player.getZ(), 10);
		if (found) {
			// At most three digits each, so parsing cannot overflow.
			saved().count = Integer.parseInt(m.group(1));
			saved().total = Integer.parseInt(m.group(2));
			// trouvé mais pas encore connu : on l'enregistre à la position du joueur
			if (c == null || c.found) c = add("", mc.player.getX(), mc.player.getY(), mc.player.getZ());
		}
		if (c != null) c.found = true;
		store();
	}

	private static Cadeau add(String color, double x, double y, double z) {
		Cadeau c = new Cadeau();
		c.dim = dim();
		c.color = color;
		c.x = x;
		c.y = y;
		c.z = z;
		saved().gifts.add(c);
		return c;
	}

	/** Le modèle de l'item d'un ItemDisplay ou de la tête d'un ArmorStand. */
	private static String model(net.minecraft.world.entity.Entity e) {
		net.minecraft.world.item.ItemStack stack =
				e instanceof net.minecraft.world.entity.Display.ItemDisplay d ? d.getSlot(0).get()
				: e instanceof net.minecraft.world.entity.decoration.ArmorStand a
						? a.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD) : null;
		return stack == null ? null : MobRadar.model(stack);
	}

	/** Balayage des entités visibles, tous les dix ticks. */
	public static void tick(net.minecraft.client.Minecraft mc) {
		// ticks only advances while a level, a player and the server are present, so a sweep runs
		// on every tenth such tick.
		if (mc.level == null || mc.player == null || !Server.onSao() || ++ticks % 10 != 0) return;
		List<net.minecraft.world.entity.Entity> visible = new ArrayList<>();
		boolean changed = false;
		for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
			String m = model(e);
			if (m == null || !m.startsWith("cadeau_cache")) continue;
			visible.add(e);
			// The suffix with underscores removed, e.g. cadeau_cache_ab gives ab. A bare
			// cadeau_cache gives an empty colour, which looks like a message-registered gift and
			// sets changed again on every sweep.
			String color = m.substring("cadeau_cache".length()).replace("_", "");
			// A gift entity within 2.5 blocks horizontally is taken as an already known gift.
			Cadeau known = near(e.getX(), e.getZ(), 2.5);
			if (known == null) {
				add(color, e.getX(), e.getY(), e.getZ());
				changed = true;
				// trace du modèle et de la position du nouveau cadeau
				trace(m + " " + Math.round(e.getX()) + " " + Math.round(e.getY()) + " " + Math.round(e.getZ()));
				if (ZenbetoConfig.INSTANCE.mapGifts)
					Notify.alert("Cadeau repéré !", "à " + Math.round(Math.sqrt(e.distanceToSqr(mc.player))) + " m");
			} else if (known.color.isEmpty()) {
				known.color = color;
				changed = true;
			}
		}
		// un cadeau non trouvé, à moins de 8 blocs mais invisible pendant six
		// balayages de suite, est tenu pour trouvé
		String dim = dim();
		for (Cadeau c : saved().gifts) {
			// 64 is 8 blocks squared, measured in 3D from the player.
			if (c.found || !c.dim.equals(dim) || mc.player.distanceToSqr(c.x, c.y, c.z) > 64) {
				missing.remove(c);
				continue;
			}
			if (visible.stream().anyMatch(e -> Math.abs(e.getX() - c.x) < 2.5 && Math.abs(e.getZ() - c.z) < 2.5)) {
				missing.remove(c);
				continue;
			}
			// merge returns the updated count, so the sixth miss in a row (about 60 ticks) marks
			// the gift found.
			if (missing.merge(c, 1, Integer::sum) >= 6) {
				c.found = true;
				changed = true;
				missing.remove(c);
			}
		}
		if (changed) store();
	}

	/** Dédoublonne et ajoute une ligne au journal des cadeaux. */
	private static void trace(String line) {
		// Duplicates are skipped through the set. Once more than 200 distinct lines exist, nothing
		// more is written for the session.
		if (TestMode.offline() || traced.size() > 200 || !traced.add(line)) return;
		try {
			Files.writeString(net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
							.resolve("zenbeto-cadeaux.log"), line + System.lineSeparator(),
					java.nio.charset.StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE,
					java.nio.file.StandardOpenOption.APPEND);
		} catch (IOException ignored) {}
	}
}
