package fr.zenbeto.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Capture structurée « clic → action serveur → réponse serveur → résultat UI »,
 * active quand le mode capture est allumé.
 */
public final class CaptureLog {

	public static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("zenbeto-capture.log");
	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	private CaptureLog() {}

	/** Le dernier menu SAO vu (titre + contenu), réécrit à chaque appel. */
	public static final Path MENUS = FabricLoader.getInstance().getConfigDir().resolve("zenbeto-menus.log");

	public static void writeMenu(String title, String dump) {
		try {
			// No open options, so the file is created or truncated and only the last menu remains.
			Files.writeString(MENUS, LocalTime.now().format(FMT) + " \"" + title + "\"" + System.lineSeparator() + dump);
		} catch (IOException ignored) {}
	}

	/**
	 * Write failures are ignored so capturing never interrupts the game.
	 */
	public static void log(String kind, String text) {
		if (!ZenbetoConfig.INSTANCE.captureMode) return;
		try {
			// cap de taille : une capture oubliée ne doit pas remplir le disque
			if (Files.exists(FILE) && Files.size(FILE) > 5_000_000) Files.delete(FILE);
			// After the deletion above, CREATE starts a fresh file with this line; the old capture
			// is not trimmed but lost.
			Files.writeString(FILE, LocalTime.now().format(FMT) + " [" + kind + "] " + text + System.lineSeparator(),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ignored) {}
	}
}
