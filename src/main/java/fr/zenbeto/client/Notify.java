/*
 * Shows one toast at a time on the HUD and plays the configured alert sound. toast and alert
 * replace the current toast at once; queue adds to a FIFO that next drains one message whenever no
 * toast is up or the current one is over five seconds old. drawPing calls next on every real
 * frame, animates the five-second slide-in, rest and slide-out, and clears the toast once it
 * expires. Streamer.hides("notifs") silences both the sounds and the toasts.
 */
package fr.zenbeto.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Toasts and alert sounds: one look for every notification, whatever sent it.
 */
public final class Notify {

/** The alert sound names, in the order of {@code pingSound}. */
public static final String[] SOUND_NAMES = { "Cloche", "Pling", "Améthyste",
		"Carillon", "Orbe d'XP", "Niveau", "Aucun" };

/** The configured notification sound, at the configured volume. "Aucun"
 *  (volume 0 or an unknown pick) stays silent, as does streamer mode. */
public static void playSound() {
	ZenbetoConfig c = ZenbetoConfig.INSTANCE;
	if (c.pingVolume <= 0f || Streamer.hides("notifs")) return;
	net.minecraft.sounds.SoundEvent ev = switch (c.pingSound) {
		case 0 -> net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value();
		case 1 -> net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value();
		case 2 -> net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME;
		case 3 -> net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value();
		case 4 -> net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP;
		case 5 -> net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP;
		// Any value outside 0 to 5 maps to null and returns without a sound.
		default -> null;
	};
	if (ev == null) return;
	try {
		// Pitch is fixed at 1.2; playback exceptions are swallowed so a notification never fails
		// its caller.
		Minecraft.getInstance().getSoundManager().play(
				net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
						ev, 1.2f, c.pingVolume));
	} catch (RuntimeException ignored) {}
}

/** The notification sound three times, 220 ms apart. */
public static void playAlert() {
	playSound();
	// The repeats wait 220 and 440 ms on a background executor, then go back through
	// Minecraft.execute so playSound runs on the client thread.
	for (int i = 1; i <= 2; i++)
		java.util.concurrent.CompletableFuture.delayedExecutor(i * 220L,
				java.util.concurrent.TimeUnit.MILLISECONDS)
				.execute(() -> net.minecraft.client.Minecraft.getInstance()
						.execute(Notify::playSound));
}

	/**
	 * null means no toast on screen; pingAt is the millisecond the current one started.
	 */
	private static String pingTitle = null;
	private static String pingSub = "Zenbeto";
	private static long pingAt = 0;

/** What is on screen now, as title and subtitle joined by " | ", or null. */
public static String lastToast() {
	return pingTitle == null ? null : pingTitle + " | " + pingSub;
}

/** Drops what is waiting and what is on screen. */
public static void clearToasts() { QUEUE.clear(); pingTitle = null; }

	/** A toast with the repeated alert sound. */
	public static void alert(String body, String sender) {
		toast(body, sender);
		playAlert();
	}

private static final java.util.ArrayDeque<String[]> QUEUE = new java.util.ArrayDeque<>();

/** Waits for the current toast to end, so that no message is lost. */
public static void queue(String body, String sender) {
	if (Streamer.hides("notifs")) return;
	QUEUE.add(new String[] { body, sender });
	// Shows the message now if the screen is free; otherwise drawPing's next call picks it up
	// later.
	next();
}

private static void next() {
	// A toast still up and at most 5000 ms old blocks the queue; an expired title not yet cleared
	// does not.
	if (QUEUE.isEmpty() || pingTitle != null && System.currentTimeMillis() - pingAt <= 5000) return;
	String[] n = QUEUE.poll();
	// Queued messages play the sound once, not the triple alert.
	toast(n[0], n[1]);
	playSound();
}

	/**
	 * Bypasses the queue: replaces any toast on screen and restarts the five-second clock.
	 */
	public static void toast(String body, String sender) {
		if (Streamer.hides("notifs")) return;
		pingTitle = body;
		pingSub = sender;
		pingAt = System.currentTimeMillis();
	}

private Notify() {}

public static String myName() {
	Minecraft mc = Minecraft.getInstance();
	return mc.player != null ? mc.player.getGameProfile().name() : "";
}

public static WaypointHud.Layout drawPing(GuiGraphicsExtractor g) {
	return drawPing(g, false);
}

public static WaypointHud.Layout drawPing(GuiGraphicsExtractor g, boolean preview) {
	// Preview draws never drain the queue, so a layout preview cannot consume real messages.
	if (!preview) next();

	String title = pingTitle;
	String sub = pingSub;
	long t = System.currentTimeMillis() - pingAt;
	// With nothing live, the preview shows a sample fixed at 1000 ms, fully slid in.
	if (preview && (title == null || t > 5000)) {
		title = "Mineur : niveau 6 !";
		sub = "Zenbeto";
		t = 1000;
	}
	if (title == null) return null;

	// Expiry is also detected here, so a toast is cleared on its first frame past five seconds.
	if (t > 5000) {
		pingTitle = null;
		return null;
	}

	ZenbetoConfig c = ZenbetoConfig.INSTANCE;
	Minecraft mc = Minecraft.getInstance();
	Font font = mc.font;
	//edge: truncate to 220px
	title = font.plainSubstrByWidth(Lang.t(title), 220);

	// The extra 42 px covers the 32 px text indent plus a margin; the width is measured on the
	// already truncated title.
	int w = Math.max(font.width(Lang.t(title)), font.width(Lang.t(sub))) + 42;
	int h = 30;
	float sc = c.notifScale;
	int sw = Math.round(w * sc);
	int shh = Math.round(h * sc);
	int screenW = mc.getWindow().getGuiScaledWidth();
	int screenH = mc.getWindow().getGuiScaledHeight();

	//Slides in over 250 ms, rests, and slides out over the last 300 ms of its
	//five seconds: nothing has to be dismissed
	float slide = preview ? 1f : (t < 250 ? t / 250f : t > 4700 ? (5000 - t) / 300f : 1f);
	//A position set by the player is kept, clamped to the screen
	int baseX = c.notifX < 0 ? screenW - sw - 8 : Math.max(0, Math.min(screenW - sw, c.notifX));
	//A negative X means the default corner: it comes in from the right edge
	int x = c.notifX < 0 ? screenW - Math.round((sw + 8) * slide) : baseX;
	int y = Math.max(0, Math.min(screenH - shh, c.notifY));

	//At the default spot, the toast moves below the mini map when that one is
	//in its default corner too. A position the player chose is left alone.
	if (c.notifX < 0 && c.mapEnabled && c.mapX < 0) {
		WaypointHud.Layout map = MapView.miniLayout();
		// Moves the toast down only if its band overlaps the map's rows, plus a 4 px gap.
		if (y < map.y() + map.h() + 4 && y + shh > map.y())
			y = Math.min(screenH - shh, map.y() + map.h() + 4);
	}

	g.pose().pushMatrix();
	g.pose().translate(x, y);
	g.pose().scale(sc, sc);
	// At the default corner the toast slides; at a chosen spot it fades in place, using slide as
	// its alpha.
	Ui.rect(g, 0, 0, w, h, Ui.alpha(0xEE101319, c.notifX < 0 ? 1f : slide));
	g.fill(0, 1, 2, h - 1, Ui.accent());
	Ui.logo(g, 6, 5, 20);
	g.text(font, Lang.t(title), 32, 6, Ui.TEXT, false);
	g.text(font, Lang.t(sub), 32 , 17, Ui.alpha(Ui.accent(), 0.9f), false);
	g.pose().popMatrix();
	//The returned rect is already scaled
	return new WaypointHud.Layout(baseX, y, sw, shh);
}
}
