/*
 * Scans the client's rendered entities on every second call to tick while Server.onSao holds, and
 * keeps the lists the overlays read: spotted mobs, other players, treasure chests, and golden mobs
 * or bosses remembered after they leave view. Item displays and armor stands are identified by the
 * modelengine item model on their display slot or head, looked up in the MODELS allowlist that the
 * static block fills. Ordinary visible Mob entities are read by their name. tick fixes the order:
 * collect and sort the entities, build entries through merge, drop plain twins, then update chests
 * and memory, then publish. All state is static and is reset on a new level or when the player
 * leaves.
 */
package fr.zenbeto.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;

/**
 * Finds the custom mobs, treasure chests and other players around, from the
 * models that item displays and armor stands wear and from the entities in view.
 */
public final class MobRadar {

	/**
	 * Ordinary mobs are only ever HOSTILE or ANIMAL, chosen by whether they implement Enemy. BOSS
	 * widens the merge radius to 6 and always earns a memory.
	 */
	public enum Kind { ANIMAL, HOSTILE, BOSS }

	/**
	 * model is the allowlist key with any _nomme suffix removed, or empty for a mob read by its
	 * name. The coordinates are read live from the entity, so they follow it between scans.
	 */
	public record Spotted(String name, Kind kind, String model, Entity entity, boolean golden) {

		public double x() {
			return at(entity).x;
		}

		public double y() {
			return at(entity).y;
		}

		public double z() {
			return at(entity).z;
		}
	}

	/** Where an entity is for this frame, between the last two ticks. */
	private static net.minecraft.world.phys.Vec3 at(net.minecraft.world.entity.Entity e) {
		// Interpolates between the previous and the current tick position with the frame's partial
		// tick, so markers drawn every frame glide instead of jumping once per tick.
		return e.getPosition(net.minecraft.client.Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true));
	}
	

/** Une autre joueuse, lue comme un mob : son nom, son skin et son entité. */
public record Other(String name, net.minecraft.world.entity.player.PlayerSkin skin, boolean guild, net.minecraft.world.entity.Entity entity) {
	/**
	 * Interpolated like Spotted, so player markers also move at frame rate.
	 */
	public double x() { return at(entity).x; }
	public double y() { return at(entity).y; }
	public double z() { return at(entity).z; }
}

/**
 * Replaced by a new list on each scan rather than edited; players() drops removed entities at read
 * time.
 */
private static List<Other> players = List.of();

/** Un coffre à trésor : amélioré ou non, et le nombre d'étoiles écrit au-dessus. */
public record Chest(boolean improved, int stars, double x, double y, double z, long seen) {}
/**
 * Outlives the scan that found each chest: readChests replaces entries near a fresh sighting and
 * drops them after ten minutes or once the player is within 24 blocks.
 */
private static final List<Chest> CHESTS = new ArrayList<>();

/** A golden mob or a boss, kept where it was last seen once out of view. */
public record Memory(String name, String model, boolean golden, double x, double y, double z, long seen) {}
/**
 * Only remember adds here, and only sightings from lastSeen that vanished; cleared together with
 * CHESTS on a new level or when leaving the server.
 */
private static final List<Memory> MEMORY = new ArrayList<>();

/**
 * Copies, so the overlay can iterate while tick keeps editing the backing lists.
 */
public static List<Memory> remembered() { return List.copyOf(MEMORY); }
public static List<Chest> chests() { return List.copyOf(CHESTS); }
	


	
	/**
	 * Maps a model base name to its display name and kind; filled once by the static block through
	 * add, and addModel ignores any model not found here.
	 */
	private static final Map<String, Info> MODELS = new HashMap<>();


	
	private record Info(String name, Kind kind) {}


	
	private static List<Spotted> spotted = List.of();
	/**
	 * Models already written by note, so each is logged once per session.
	 */
	private static final Set<String> logged = new HashSet<>();
	/**
	 * Incremented before the scan check in tick, so scans run on even counts only.
	 */
	private static int ticks;
	
	/**
	 * Player states already written by trace.
	 */
	private static final java.util.Set<String> traced = new java.util.HashSet<>();
	/**
	 * The level from the previous tick; a different instance resets chests and memories.
	 */
	private static net.minecraft.client.multiplayer.ClientLevel lastLevel = null;
	/** A name plate: the name, then "niv." or "nv." and the level. */
	private static final Pattern PLATE = Pattern.compile("^(.{2,40}?)\\s+n(?:i?v|iveau)\\.?\\s*\\d+");
	
	/** {@code entities} is already sorted by network id. */
	private static void readChests(Minecraft mc, List<net.minecraft.world.entity.Entity> entities) {
		// A chest is an item display or armor stand wearing coffre or coffre_ameliorer; its star
		// count comes from a text display above it.
		long now = System.currentTimeMillis();
		List<Chest> found = new ArrayList<>();
		for (net.minecraft.world.entity.Entity e : entities) {
			String m = model(stackOf(e));
			if (m == null || !(m.equals("coffre") || m.equals("coffre_ameliorer"))) continue;
			// Several entities can carry the same chest model; only the first within 1.5 blocks on
			// X and Z counts, and the sort by network id keeps that choice stable.
			if (found.stream().anyMatch(o -> Math.abs(o.x() - e.getX()) < 1.5 && Math.abs(o.z() - e.getZ()) < 1.5)) continue;
			int stars = 0;
			// Stars are the ★ characters of a nearby label whose normalized text contains coffre;
			// with several such labels the last in id order wins, and with none the count stays 0.
			for (net.minecraft.world.entity.Entity t : entities)
				if (t instanceof Display.TextDisplay text && near(t, e, 1.2, 4.0)) {
					String s = text.getText().getString();
					if (Job.normalize(s).contains("coffre")) stars = (int) s.chars().filter(ch -> ch == '★').count();
				}
			found.add(new Chest(m.equals("coffre_ameliorer"), stars, e.getX(), e.getY(), e.getZ(), now));
		}
		// Drops entries older than ten minutes, entries a fresh sighting replaces, and entries
		// within 24 blocks of the player, which were not found this scan and so are taken as gone.
		CHESTS.removeIf(old -> now - old.seen() > 10 * 60 * 1000
				|| found.stream().anyMatch(f -> Math.abs(f.x() - old.x()) < 1.5 && Math.abs(f.z() - old.z()) < 1.5)
				|| mc.player.distanceToSqr(old.x(), old.y(), old.z()) < 24 * 24);
		// Appended after the purge, so each chest seen now is stored once with the current time.
		for (Chest chest : found) CHESTS.add(chest);
	}

	private MobRadar() {}

	/** What the overlay draws. Dead or unloaded entities drop out between scans. */
	public static List<Spotted> mobs() {
		// Filtering at read time hides a mob killed since the last scan on the next frame.
		return spotted.stream().filter(s -> !s.entity().isRemoved()).toList();
	}

	/** Les joueurs visibles. */
	public static List<Other> players() {
		return players.stream().filter(o -> !o.entity().isRemoved()).toList();
	}

	/** Les autres joueurs à montrer : dans la liste du serveur, ni spectateurs ni
	 *  accroupis, visibles ou portant un avatar, et avec un nom de joueur valide. */
	private static List<Other> readPlayers(Minecraft mc, List<Entity> avatars) {
		List<Other> out = new ArrayList<>();
		for (net.minecraft.client.player.AbstractClientPlayer p : mc.level.players()) {
			if (p == mc.player) continue;
			//On n'affiche qu'un joueur présent dans la liste du serveur.
			boolean listed = TestMode.offline()
					|| (mc.getConnection() != null && mc.getConnection().getPlayerInfo(p.getUUID()) != null);
			//Un avatar « skin_ » tout près du joueur.
			boolean avatar = avatars.stream().anyMatch(a -> Math.abs(a.getX() - p.getX()) < 1.5
					&& Math.abs(a.getZ() - p.getZ()) < 1.5 && Math.abs(a.getY() - p.getY()) < 3.0);
			// The profile name, checked below against a 2 to 16 character pattern of letters,
			// digits and underscores.
			String name = p.getGameProfile().name();
			//Un joueur invisible n'est gardé que s'il porte un avatar.
			boolean shown = listed
					&& !p.isSpectator()
					&& !p.isCrouching()
					&& (!p.isInvisible() || avatar)
					//Un nom qu'un serveur n'accepterait pas n'est pas un joueur.
					&& name.matches("[A-Za-z0-9_]{2,16}");
			// Each distinct combination is logged once, showing which check hid a player without
			// growing the log every scan.
			trace("invisible=" + p.isInvisible() + " accroupi=" + p.isCrouching() + " tab=" + listed + " avatar=" + avatar + " affiché=" + shown);
			if (shown) out.add(new Other(name, p.getSkin(), false, p));
		}
		return out;
	}

	/** Note chaque état de lecture d'un joueur, une seule fois, dans zenbeto-players.log. */
	private static void trace(String state) {
		// Set.add returns false for a repeat, so a state is appended at most once; write failures
		// are swallowed so logging never stops a tick.
		if (!traced.add(state)) return;
		try {
			java.nio.file.Files.writeString(net.fabricmc.loader.api.FabricLoader.getInstance()
					.getConfigDir().resolve("zenbeto-players.log"), state + System.lineSeparator(),
					java.nio.charset.StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE,
					java.nio.file.StandardOpenOption.APPEND);
		} catch (java.io.IOException ignored) {}
	}

	public static void tick(Minecraft mc) {
		ZenbetoConfig c = ZenbetoConfig.INSTANCE;
		// Without a world or off the server everything is wiped, chest history and memory
		// included, so nothing carries into the next session.
		if (mc.level == null || mc.player == null || !Server.onSao()) {
			spotted = List.of();
			players = List.of();
			CHESTS.clear();
			MEMORY.clear();
			lastSeen = List.of();
			lastLevel = null;
			return;
		}
		//Un nouveau monde efface coffres et souvenirs.
		if (mc.level != lastLevel) {
			lastLevel = mc.level;
			CHESTS.clear();
			MEMORY.clear();
			lastSeen = List.of();
		}
		// Scans run on every second call; the world checks above still run on every call.
		if (++ticks % 2 != 0) return;
		// With every feature that reads the radar switched off, the scan is skipped; chests and
		// memory are left as they were.
		if (!c.mapMobs && !c.mapPlayers && !c.targetHud && !c.bossHud && !c.mapChests) {
			spotted = List.of();
			players = List.of();
			return;
		}

		List<Entity> avatars = new ArrayList<>();
		List<Spotted> out = new ArrayList<>();
		List<net.minecraft.world.entity.Entity> entities = new ArrayList<>();
		// Copied into a list because the sort below needs a mutable one.
		for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) entities.add(e);
		//Trié par identifiant réseau, pour un ordre stable d'un scan à l'autre.
		entities.sort(java.util.Comparator.comparingInt(net.minecraft.world.entity.Entity::getId));
		for (net.minecraft.world.entity.Entity e : entities) {
			if (e instanceof Display.ItemDisplay display) {
				String m = model(display.getSlot(0).get());
				// skin_ models are collected for readPlayers' rule on invisible players, then
				// still go through addModel, which drops them unless allowlisted.
				if (m != null && m.startsWith("skin_")) avatars.add(e);
				addModel(out, m, bone(display.getSlot(0).get()), e, entities);
			}
			else if (e instanceof ArmorStand stand) {
				String m = model(stand.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD));
				if (m != null && m.startsWith("skin_")) avatars.add(e);
				addModel(out, m, bone(stand.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD)), e, entities);
			}
			//Un mob ordinaire et visible se lit à son nom.
			else if (e instanceof net.minecraft.world.entity.Mob m && !m.isInvisible()) {
				// Entries read by name have an empty model and are never golden or BOSS, so
				// dropPlainTwins never removes them and remember never keeps them.
				merge(out, new Spotted(m.getName().getString(), m instanceof net.minecraft.world.entity.monster.Enemy ? Kind.HOSTILE : Kind.ANIMAL, "", m, false));
			}
		}
		// Runs once every entry exists: a golden entry can come after its plain twin in id order,
		// and merge only compares against earlier entries.
		dropPlainTwins(out);
		readChests(mc, entities);
		remember(mc, out);
		// Kept when any mob display is on or hidePlayers is not NEVER; otherwise published empty,
		// though chests and memory were still updated.
		spotted = (!c.mapMobs && !c.targetHud && !c.bossHud && c.hidePlayers == HidePlayers.NEVER) ? List.of() : out;
		players = c.mapPlayers ? readPlayers(mc, avatars) : List.of();
	}

	/** Le nom interne du modèle porté par un objet, ou {@code null}. */
	static String model(ItemStack stack) {
		// Example: modelengine:loup/head gives loup; a path with no slash is returned whole; any
		// other namespace gives null.
		if (stack == null || stack.isEmpty()) return null;
		Identifier id = stack.get(DataComponents.ITEM_MODEL);
		if (id == null || !id.getNamespace().equals("modelengine")) return null;
		int slash = id.getPath().indexOf('/');
		return slash < 0 ? id.getPath() : id.getPath().substring(0, slash);
	}

	/** La pièce du modèle que porte l'objet, ou {@code null}. */
	static String bone(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		Identifier id = stack.get(DataComponents.ITEM_MODEL);
		if (id == null || !id.getNamespace().equals("modelengine")) return null;
		int slash = id.getPath().indexOf('/');
		// The same example gives head; a path with no slash has no bone and gives null.
		return slash < 0 ? null : id.getPath().substring(slash + 1);
	}

	private static void addModel(List<Spotted> out, String model, String bone, net.minecraft.world.entity.Entity e,
			List<net.minecraft.world.entity.Entity> entities) {
		if (model == null) return;
		//Un modèle « _nomme » compte pour son espèce.
		String base = model.endsWith("_nomme") ? model.substring(0, model.length() - "_nomme".length()) : model;
		Info info = MODELS.get(base);
		// Logs every model met, listed or not, so unknown models show up in the log.
		note(model, info);
		if (info != null)
			merge(out, new Spotted(info.name(), info.kind(), base, e, golden(e, entities)));
	}

	/** Retire une entrée ordinaire quand une entrée dorée du même modèle se
	 *  trouve à moins de trois blocs : c'est le même mob. */
	private static void dropPlainTwins(List<Spotted> out) {
		List<Spotted> gold = out.stream().filter(Spotted::golden).toList();
		if (gold.isEmpty()) return;
		// Example: a plain loup at x 10 and a golden loup at x 12, same z: the gap of 2 is under
		// 3, so the plain one is removed. Entries with an empty model are never touched.
		out.removeIf(s -> !s.golden() && !s.model().isEmpty() && gold.stream()
				.anyMatch(g -> g.model().equals(s.model())
						&& Math.abs(g.entity().getX() - s.entity().getX()) < 3
						&& Math.abs(g.entity().getZ() - s.entity().getZ()) < 3));
	}

	/** An avatar and the model below it read as one mob, dorée pair included. Deux
	 *  mobs d'un même nom plus largement séparés restent bien deux vues. */
	private static void merge(List<Spotted> out, Spotted s) {
		// An incoming entry is dropped when an earlier one has the same name within the radius on
		// both X and Z, unless the incoming is golden and the earlier plain: a golden sighting is
		// never swallowed, and dropPlainTwins removes the plain one later.
		double radius = s.kind() == Kind.BOSS ? 6 : s.golden() ? 3 : 1.5;
		for (Spotted o : out)
			if (o.name().equals(s.name()) && (o.golden() || !s.golden())
					&& Math.abs(o.entity().getX() - s.entity().getX()) < radius
					&& Math.abs(o.entity().getZ() - s.entity().getZ()) < radius) return;
		out.add(s);
	}

	/** Doré : l'objet du modèle est teint en or, ou l'étiquette posée au-dessus est écrite en or. */
	private static boolean golden(net.minecraft.world.entity.Entity e, List<net.minecraft.world.entity.Entity> entities) {
		// Either the model item is tinted 0xFFAA00, or a name plate near the model has its first
		// letter in that colour, with alpha masked off.
		if (tint(stackOf(e)) == 0xFFAA00) return true;
		for (net.minecraft.world.entity.Entity t : entities)
			if (t instanceof Display.TextDisplay text && near(t, e, 1.4, 5.0)) {
				Plate p = plate(text);
				if (p != null && (p.color() & 0xFFFFFF) == 0xFFAA00) return true;
			}
		return false;
	}

	/** The item an entity shows, before its model name is read out of it. */
	private static ItemStack stackOf(net.minecraft.world.entity.Entity e) {
		// Anything else gives null, which model, bone and tint treat as no item.
		return e instanceof Display.ItemDisplay d ? d.getSlot(0).get()
				: e instanceof ArmorStand a ? a.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD) : null;
	}

	/** The colour an item is tinted with: its dyed colour, else the first custom
	 *  model data colour, else -1. */
	private static int tint(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return -1;
		var dyed = stack.get(DataComponents.DYED_COLOR);
		// Alpha is masked off so the comparison with 0xFFAA00 ignores it.
		if (dyed != null) return dyed.rgb() & 0xFFFFFF;
		var cmd = stack.get(DataComponents.CUSTOM_MODEL_DATA);
		return cmd != null && !cmd.colors().isEmpty() ? cmd.colors().get(0) & 0xFFFFFF : -1;
	}

	/** Whether {@code a} is within {@code side} blocks of {@code b} horizontally,
	 *  and from one block below it to {@code up} blocks above. */
	private static boolean near(net.minecraft.world.entity.Entity a, net.minecraft.world.entity.Entity b,
			double side, double up) {
		double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ(), dy = a.getY() - b.getY();
		// Example: a at (1, 3, 1) and b at the origin with side 1.4: 1 + 1 = 2 exceeds 1.96, so a
		// is not near, however small dy is.
		return dx * dx + dz * dz <= side * side && dy >= -1 && dy <= up;
	}

	/** Private-use and high supplementary-plane codepoints: font glyphs drawn as
	 *  decoration, not letters of the name. */
	private static boolean decoration(int c) {
		return (c >= 0xE000 && c <= 0xF8FF) || c >= 0x30000;
	}

	/** One reading of a floating label: what it says, and the colour the plate
	 *  wore (RGB, -1 when uncoloured). Read in the same pass, so the two cannot
	 *  drift apart. */
	private record Plate(String name, int color) {}

	/** Le nom et la couleur d'une étiquette de mob (« Nom niv.12 »), ou null pour
	 *  tout autre texte : métiers, paliers « niv.N+ ». */
	private static Plate plate(Display.TextDisplay t) {
		// Flattens the styled text without decoration glyphs and keeps one colour per UTF-16 char,
		// so a string index also indexes colors.
		StringBuilder plain = new StringBuilder();
		List<Integer> colors = new ArrayList<>();
		//Une couleur par caractère, pour retrouver celle de la première lettre.
		t.getText().visit((style, piece) -> {
			int argb = style.getColor() == null ? -1 : style.getColor().getValue();
			piece.codePoints().filter(c -> !decoration(c)).forEach(c -> {
				plain.appendCodePoint(c);
				// A supplementary code point takes two chars, so it gets two colour entries to
				// keep both lists aligned.
				for (int i = Character.charCount(c); i > 0; i--) colors.add(argb);
			});
			// Returning empty lets the visit continue over every styled piece.
			return Optional.empty();
		}, Style.EMPTY);
		String flat = plain.toString();
		// The number of leading spaces is the index of the first visible letter, whose colour
		// becomes the plate colour.
		int bullet = 0;
		while (bullet < flat.length() && flat.charAt(bullet) == ' ') bullet++;
		String trimmed = flat.substring(bullet).trim();
		String n = fr.zenbeto.client.Job.normalize(trimmed);
		// Rejects text whose normalized form has a different length, since the match lengths below
		// would no longer line up with the original, plus the recolter and pecher labels and tier
		// labels matching niv. followed by digits and +.
		if (n.length() != trimmed.length() || n.contains("recolter") || n.contains("pecher")
				|| (n.contains("niv.") && n.matches(".*niv\\.\\d+\\+.*"))) return null;
		java.util.regex.Matcher m = PLATE.matcher(n);
		if (!m.find()) return null;
		// The name is cut from the original text by the length of group 1, which the equal-length
		// check keeps valid.
		return new Plate(trimmed.substring(0, m.group(1).length()).trim(), bullet < colors.size() ? colors.get(bullet) : -1);
	}

	/** Même endroit : à moins de douze blocs sur chaque axe. */
	private static boolean same(Memory a, double x, double z) {
		return Math.abs(a.x() - x) < 12 && Math.abs(a.z() - z) < 12;
	}

	/**
	 * Golden mobs and bosses from the previous scan; any of them not seen now moves into MEMORY.
	 */
	private static List<Memory> lastSeen = List.of();

	/** Keeps golden mobs and bosses that left view, for three minutes. */
	private static void remember(net.minecraft.client.Minecraft mc, List<Spotted> out) {
		long now = System.currentTimeMillis();
		List<Memory> seen = new ArrayList<>();
		for (Spotted s : out) {
			//Seuls les mobs dorés et les boss valent un souvenir.
			if (!s.golden() && s.kind() != Kind.BOSS) continue;
			seen.add(new Memory(s.name(), s.model(), s.golden(), s.entity().getX(), s.entity().getY(), s.entity().getZ(), now));
		}

		//Ce qui était vu au tick précédent et que rien ne remplace ici a quitté la vue.
		for (Memory old : lastSeen)
			if (seen.stream().noneMatch(s -> same(old, s.x(), s.z()))) MEMORY.add(old);
		lastSeen = seen;
		// Example: a boss last seen at (100, 64, 200) and gone on the next scan enters MEMORY; it
		// leaves after three minutes, when a golden mob or boss shows within 12 blocks, or when
		// the player comes within 24 blocks.
		MEMORY.removeIf(m -> now - m.seen() > 3 * 60 * 1000
				|| seen.stream().anyMatch(s -> same(m, s.x(), s.z()))
				//On est revenu à moins de 24 blocs : le souvenir n'a plus lieu d'être.
				|| mc.player.distanceToSqr(m.x(), m.y(), m.z()) < 24 * 24);
	}
	
	private static void note(String model, Info info) {
		// Logged once per model per session; I/O errors are ignored so a tick never fails on them.
		if (!logged.add(model)) return;
		try {
			java.nio.file.Files.writeString(
					net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("zenbeto-mobs.log"),
					model + (info == null ? "  (ignoré)" : "  -> " + info.name()) + "\n",
					java.nio.charset.StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		} catch (java.io.IOException ignored) {}
	}

	static {
		
		//Allowlist. Any model not listed here is ignored.
		add(Kind.ANIMAL,
			"cerf", "Cerf",
				"cerf_noel", "Cerf de Noël",
				"dodo", "Dodo",
				"ecureuil", "Écureuil",
				"grenouille", "Grenouille",
				"chocobo", "Chocobo",
				"lapin_feuillu", "Lapin feuillu"
		);
		add(Kind.HOSTILE,
			"bandit", "Bandit",
				"bonhomme_corrompu", "Bonhomme corrompu",
				"cloporte_blinde", "Cloporte blindé",
				"crocodile", "Crocodile",
				"guepe", "Guêpe",
				"kobold", "Kobold",
				"loup", "Loup",
				"lutin_givre", "Lutin du givre",
				"nepenthes", "Népenthès",
				"plante_carnivore", "Plante carnivore",
				"sanglier", "Sanglier",
				"sapin_maudit", "Sapin maudit",
				"slime", "Slime",
				"slime_osseux", "Slime osseux",
				"slime_royal_minion", "Slime royal (petit)",
				"fourmi", "Fourmi",
				"gobelin_chef", "Chef gobelin",
				"gobelin_combattant", "Gobelin combattant",
				"minotaure", "Minotaure",
				"scarabee", "Scarabée",
				"scorpion_desert", "Scorpion du désert",
				"scorpion_noir", "Scorpion noir",
				"taureau", "Taureau",
				"ver_sables", "Ver des sables"
		);
		// Bosses get the widest merge radius and are always remembered once they leave view.
		add(Kind.BOSS,
			"boss_illfang", "Illfang",
				"nicholas", "Nicholas",
				"rootlord", "Rootlord",
				"slime_royal", "Slime royal",
				"asterius", "Asterius",
				"scorpion_roi", "Scorpion roi"
		);
	}

	/**
	 * Arguments alternate model id and display name; an odd count throws on the last pair, and a
	 * repeated id overwrites the earlier entry.
	 */
	private static void add(Kind kind, String... idThenName) {
		for (int i = 0; i < idThenName.length; i += 2)
			MODELS.put(idThenName[i], new Info(idThenName[i + 1], kind));
	}
}
