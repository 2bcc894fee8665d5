package fr.zenbeto.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class ZenbetoConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("zenbeto.json");
	public static ZenbetoConfig INSTANCE = new ZenbetoConfig();

	public static class JobState {
		public boolean shown = false;
		public int level = 1;
		public int serverLevel = 0;              // niveau confirmé par le serveur (0 = inconnu)
		public float percent = -1f;
		public int xp = 0;
		public int[] xpTable = defaultTable();   // cout de chaque niveau
		/** true = certains couts sont estimes (en attendant une vraie mesure). */
		public boolean[] approx = new boolean[9];
		public boolean cleanLevel = false;
		public List<Source> sources = new ArrayList<>();
	}

	public static class Source {
		public String name = "";
		public int xp = 0;
		public int minLevel = 1;

		public Source() {
		}

		public Source(String name, int xp, int minLevel) {
			this.name = name;
			this.xp = xp;
			this.minLevel = minLevel;
		}
	}

	// preferences globales
	public boolean hudEnabled = true;
	public int hudX = 6, hudY = 6;
	public float scale = 1.0f;
	public float opacity = 0.75f;
	public boolean showXpMissing = false, showPlayerLevel = false, showResources = true;
	public boolean waypointEnabled = true;
	public String wpJob = "", wpSource = "";
	public int wpSpot = -1, wpY = 8;
	public boolean showLevel = true, showNumbers = true, compact = false;
	public int hudWidth = 140, barHeight = 2, rowSpacing = 0;
	public boolean textShadow = false, hudBackground = true;
	public int theme = 0;   // index dans Ui.THEMES
	public int look = 0;    // index dans Ui.LOOKS
	public boolean lookAuto = false;  // true = la forme se cale sur la date
	public boolean animations = true, warm = true, streamer = false;
	/** Code de langue de l'interface. */
	public String language = "";
	/** Elements masques automatiquement en mode streamer. */
	public List<String> streamHide = new ArrayList<>(List.of("coords", "map", "waypoint", "spotify", "chat", "notifs"));
	public int jobPalette = 0; // 0=pastel, 1=vif, 2=theme
	public boolean hpAlert = true; public int hpThreshold = 30;
	public float hpScale = 2.5f; public int hpX = -1, hpY = -1;
	public boolean hpBlink = true; public float hpBlinkSpeed = 2.0f; public boolean hpVignette = true;
	public boolean hpShowPercent = true; public int hpColor = 0;
	public String hpText = "";                                     // texte affiche a bas PV
	public int pingSound = 0; public float pingVolume = 1.0f;      // son pour les mini-alertes
	public Map<String,Integer> announced = new HashMap<>();        // mini-alertes deja lancees
	public boolean levelUpNotif = true;                            // annonce a la montee de niveau
	public boolean buffHud = true; public int buffX = -1, buffY = -1; public float buffScale = 1.0f;
	public List<BuffTimers.Buff> buffs = new ArrayList<>();
	public float notifScale = 1.0f; public int notifX = -1, notifY = 8;   // pop-ups : echelle + position
	public boolean spotifyHud = true; public boolean spotifyAutoplay = true, spotifySmart = false; public int spotifyX = -1, spotifyY = -1; public float spotifyScale = 1.0f;
	public boolean mapEnabled = true; public int mapSize = 110, mapX = -1, mapY = 6; public float mapZoom = 1.0f; public boolean mapCoords = true, mapSpots = true;
	public String myServer = "";
	public int playerLevel = 0;
	public String myClass = "";
	public boolean targetHud = true;
	public Map<String, double[]> mobHp = new HashMap<>();
	public boolean bossHud = true; public int bossX = -1, bossY = -1; public float bossScale = 1.0f;
	public int hidePlayers = 1;  // 0..2
	public String pinned = ""; public int pinX = -1, pinY = -1; public float pinScale = 0.85f;
	public int targetX = -1, targetY = -1; public float targetScale = 0.85f;
	public boolean mapMobs = true, mapChests = true, mapGifts = true;
	public float mapIconScale = 1.0f;  // taille des pastilles : 0.7 .. 1.8
	public boolean mapPlayers = true;          // affiche les marqueurs de joueurs
	public boolean mapRound = true;            // carte ronde (false = carree)
	public List<MapPoint> mapPoints = new ArrayList<>();   // mes reperes sur la carte

	/** Un repere pose sur la carte. Nom, position, icone et couleur. */
	public static class MapPoint {
		public String name; public int x, y, z;
		public String icon = "pin_perso";  // cle du registre d'icones (MapPoints)
		public int color = MapPoints.COLOR;     // couleur du pin

		public MapPoint() {}
		public MapPoint(String name, int x, int y, int z) { this.name = name; this.x = x; this.y = y; this.z = z; }
	}
	public float farmScale = 1.0f; public int farmX = -1;
	public boolean farmCompact = false;
	public boolean farmShowCoords = true, farmShowCount = true, farmShowDanger = true;
	public Map<String,String> dropJobs = new LinkedHashMap<>();  // drop -> nom de metier
	public List<String> seenOrders = new ArrayList<>();           // ordres deja reperes
	public boolean autoDetect = true;             // detection automatique
	public boolean autoRefresh = false;           // rafraichissement periodique
	public int refreshSeconds = 5;
	public int actionbarDedupMs = 1500;
	public boolean captureMode = false;
	public Map<Job, JobState> jobs = new EnumMap<>(Job.class);

	public static int[] defaultTable() {
		return new int[9];
	}

	public JobState state(Job j) {
		return jobs.computeIfAbsent(j, k -> {
			JobState s = new JobState();
			s.shown = k == Job.BUCHERON;
			s.sources = defaultSources(k);
			s.xpTable = tableFor(k);
			for (int i = 0; i < s.approx.length; i++) {
				s.approx[i] = estimated(k, i);
			}
			return s;
		});
	}

	public int dataVersion = 0;
	public boolean usageStats = true;
	public String installId = "";
	public boolean usageStatsNoticeShown = false;

	/** Table d'XP connue par metier. */
	public static int[] tableFor(Job j) {
		return switch (j) {
			case CUISINIER, FORGERON, ARTISAN, ALCHIMISTE -> new int[]{0, 0, 0, 0, 0, 1800, 2185, 0, 0};
			default -> new int[9];
		};
	}

	/** Vrai si le cout du niveau i est une estimation (a mesurer). */
	public static boolean estimated(Job j, int i) {
		return switch (j) {
			case CUISINIER, FORGERON, ARTISAN, ALCHIMISTE -> i == 2 || i == 5;
			default -> false;
		};
	}

	/** Sources par metier, avec l'XP et le niveau minimum de chacune. */
	public static List<Source> defaultSources(Job j) {
		List<Source> s = new ArrayList<>();
		switch (j) {
			case BUCHERON -> {
				s.add(new Source("Chêne", 3, 1));
				s.add(new Source("Sapin", 6, 3));
				s.add(new Source("Mangrove", 12, 5));
				s.add(new Source("Bouleau", 18, 8));
				s.add(new Source("Bois mort", 28, 10));
			}
			case MINEUR -> {
				s.add(new Source("Charbon", 3, 1));
				s.add(new Source("Minerai de cuivre", 6, 3));
				s.add(new Source("Minerai de fer", 12, 5));
				s.add(new Source("Minerai de sel", 18, 8));
				s.add(new Source("Veine d'argent", 28, 10));
			}
			case HERBORISTE -> {
				s.add(new Source("Trèfle", 3, 1));
				s.add(new Source("Fleur bleue", 6, 3));
				s.add(new Source("Ortie", 12, 5));
				s.add(new Source("Belladone", 18, 8));
				s.add(new Source("Champignon", 28, 10));
			}
			case PECHEUR -> {
				s.add(new Source("Étang calme", 9, 1));
				s.add(new Source("Rivière", 18, 3));
				s.add(new Source("Marais", 36, 5));
				s.add(new Source("Caverne inondée", 54, 8));
				s.add(new Source("Lac profond", 84, 10));
			}
			default -> {
				// CUISINIER/FORGERON/ALCHIMISTE/ARTISAN : pas de sources par defaut
			}
		}
		return s;
	}

	public static void load() {
		try {
			if (Files.exists(FILE)) {
				ZenbetoConfig c = GSON.fromJson(Files.readString(FILE), ZenbetoConfig.class);
				if (c != null) INSTANCE = c;
			}
		} catch (Exception e) {
			System.err.println("[Zenbeto] Config illisible, valeurs par défaut: " + e);
			try { Files.copy(FILE, FILE.resolveSibling("zenbeto.json.bak"), StandardCopyOption.REPLACE_EXISTING); } catch (IOException ignored) {}
		}
		INSTANCE.sanitize();
		INSTANCE.save();
	}

	/** Applique la forme d'interface (Auto => decide par la date). */
	public void applyLook() { Ui.applyLook(lookAuto ? Seasons.forDate(LocalDate.now()) : look); }

	private void sanitize() {
		if (jobs == null) jobs = new EnumMap<>(Job.class);
		for (Job j : Job.values()) {
			JobState s = state(j);
			if (s.xpTable == null || s.xpTable.length != 9) s.xpTable = defaultTable();
			if (s.approx == null || s.approx.length != 9) s.approx = new boolean[9];
			if (s.sources == null) s.sources = new ArrayList<>();
			// migration v1: ancienne table placeholder 100,200,... = reset
			boolean oldPlaceholder = true;
			for (int i = 0; i < s.xpTable.length; i++) if (s.xpTable[i] != 100 * (i + 1)) oldPlaceholder = false;
			if (oldPlaceholder) s.xpTable = defaultTable();
			s.level = Math.max(1, Math.min(Job.MAX_LEVEL, s.level));
			s.xp = Math.max(0, s.xp);
		}
		// v2 : sources par defaut de chaque metier.
		if (dataVersion < 2) {
			for (Job j : Job.values()) {
				List<Source> d = defaultSources(j);
				if (!d.isEmpty()) state(j).sources = d;
			}
			dataVersion = 2;
		}
		// v3 : la table connue remplace les couts sauvegardes.
		if (dataVersion < 3) {
			for (Job j : Job.values()) {
				int[] known = tableFor(j);
				int[] t = state(j).xpTable;
				for (int i = 0; i < known.length; i++) {
					if (known[i] > 0) t[i] = known[i];
				}
			}
			dataVersion = 3;
		}
		// v4 : nettoyage one-shot d'une source parasite des sauvegardes.
		if (dataVersion < 4) {
			for (Job j : Job.values()) {
				state(j).sources.removeIf(s -> "".equalsIgnoreCase(s.name));
			}
			dataVersion = 4;
		}
		// v5 : "afficher mon niveau" remis a faux.
		if (dataVersion < 5) {
			showPlayerLevel = false;
			dataVersion = 5;
		}
		// v6 : recale une fois les couts des niveaux 6 a 8 des metiers de recolte
		// sur la table connue.
		if (dataVersion < 6) {
			for (Job j : new Job[]{Job.MINEUR, Job.BUCHERON, Job.HERBORISTE, Job.PECHEUR}) {
				JobState st = state(j);
				int[] known = tableFor(j);
				for (int i = 5; i <= 7; i++) {
					st.xpTable[i] = known[i];
					st.approx[i] = false;
				}
			}
			dataVersion = 6;
		}
		if (dropJobs == null) dropJobs = new LinkedHashMap<>();
		if (seenOrders == null) seenOrders = new ArrayList<>();
		scale = Math.max(0.5f, Math.min(2.5f, scale));
		farmScale = Math.max(0.5f, Math.min(2.5f, farmScale));
		refreshSeconds = Math.max(3, Math.min(60, refreshSeconds));
		if (dataVersion < 7) { mapZoom = 0.5f; dataVersion = 7; }
		if (dataVersion < 8) { mapZoom = 1.0f; dataVersion = 8; }
		captureMode = false;
		// v9: rafraichissement periodique desactive par defaut
		if (dataVersion < 9) { autoRefresh = false; dataVersion = 9; }
		// v12: un cout de niveau reste a 0 est comble depuis la table connue.
		if (dataVersion < 12) {
			for (Job j : Job.values()) {
				int[] known = tableFor(j);
				int[] t = state(j).xpTable;
				for (int i = 0; i < known.length; i++) {
					if (known[i] > 0 && t[i] == 0) {
						t[i] = known[i];
						state(j).approx[i] = estimated(j, i);
					}
				}
			}
			dataVersion = 12;
		}
		// v13: correction des couts des niveaux 6 et 7 des metiers de craft.
		if (dataVersion < 13) {
			for (Job j : new Job[]{Job.CUISINIER, Job.FORGERON, Job.ARTISAN, Job.ALCHIMISTE}) {
				JobState st = state(j);
				if (st.xpTable[5] == 2185) { st.xpTable[5] = 1800; st.approx[5] = true; }
				if (st.xpTable[6] == 0) { st.xpTable[6] = 2185; st.approx[6] = false; }
			}
			dataVersion = 13;
		}
		mapIconScale = Math.max(0.7f, Math.min(1.8f, mapIconScale));
		// un ancien JSON n'a pas ces cles -> null, restaurees ici.
		if (announced == null) announced = new HashMap<>();
		if (myServer == null) myServer = "";
		if (myClass == null) myClass = "";
		targetScale = Math.max(0.5f, Math.min(2.5f, targetScale));
		if (pinned == null) pinned = "";
		pinScale = Math.max(0.5f, Math.min(2.5f, pinScale));
		hidePlayers = Math.max(HidePlayers.NEVER, Math.min(HidePlayers.ALWAYS, hidePlayers));
		bossScale = Math.max(0.5f, Math.min(2.5f, bossScale));
		if (mobHp == null) mobHp = new HashMap<>();
		if (buffs == null) buffs = new ArrayList<>();
		buffScale = Math.max(0.5f, Math.min(2.5f, buffScale));
		spotifyScale = Math.max(0.5f, Math.min(2.5f, spotifyScale));
		if (mapPoints == null) mapPoints = new ArrayList<>();
		// icones inconnues -> defaut ; couleur absente -> couleur par defaut
		for (MapPoint m : mapPoints) {
			if (m.icon == null || m.icon.isEmpty() || !MapPoints.icons().contains(m.icon)) m.icon = "pin_perso";
			if (m.color == 0) m.color = MapPoints.COLOR;
		}
		mapSize = Math.max(60, Math.min(160, mapSize));
		mapZoom = Math.max(0.25f, Math.min(4.0f, mapZoom));
		notifScale = Math.max(0.5f, Math.min(3.0f, notifScale));
		pingVolume = Math.max(0f, Math.min(1f, pingVolume));
		// aides HUD : bornes
		hpScale = Math.max(0.5f, Math.min(6f, hpScale));
		hpThreshold = Math.max(1, Math.min(99, hpThreshold));
		hpBlinkSpeed = Math.max(0.5f, Math.min(6f, hpBlinkSpeed));
		if (hpText == null) hpText = "";
		hudWidth = Math.max(110, Math.min(220, hudWidth));
		barHeight = Math.max(1, Math.min(6, barHeight));
		rowSpacing = Math.max(0, Math.min(10, rowSpacing));
		// theme = index circulaire
		theme = Math.floorMod(theme, Ui.THEMES.length);
		look = Math.floorMod(look, Ui.LOOKS.length);
		applyLook();
		jobPalette = Math.floorMod(jobPalette, 3);
		opacity = Math.max(0.2f, Math.min(1.0f, opacity));
	}

	public void save() {
		try {
			Files.createDirectories(FILE.getParent());
			Files.writeString(FILE, GSON.toJson(this));
		} catch (IOException e) {
			System.err.println("[Zenbeto] Impossible de sauvegarder la config: " + e);
		}
	}
}
