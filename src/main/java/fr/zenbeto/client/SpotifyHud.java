/*
 * Renders the now-playing pill and manages album-art textures. draw lays the pill out each frame
 * from the current track, drawing the disc, title, artist or controls and a progress bar. disc,
 * cover and accent request images through picture, which caches one Picture per URL (a "disc:"
 * prefix marks the disc rendering) and returns an empty entry at once. An async HTTPS download,
 * STB decode and optional disc rendering later fill that entry; the callback touches the cache
 * only inside Minecraft.execute. While chat is open, draw stores the button hit boxes and a
 * timestamp, and click ignores boxes older than 500 ms.
 */
package fr.zenbeto.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The Spotify now-playing HUD: a rounded pill with a spinning disc made from the
 * album art, the title, the artist (or transport controls while the chat is open)
 * and a progress bar tinted with the art's accent colour.
 */
public final class SpotifyHud {
	/**
	 * Unscaled pill size in GUI units.
	 */
	private static final int W = 128, H = 34;
	static final int GREEN = 0xFF1DB954;
	/**
	 * Side of every generated disc and shine bitmap, in texels.
	 */
	private static final int DISC = 192;
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/**
	 * id stays null until a texture is uploaded, and accent 0 means no colour has been computed
	 * yet.
	 */
	private static final class Picture {
		Identifier id;
		int w, h;
		int accent;
	}

	private record Pixels(int[] argb, int w, int h) {}

	private static final Map<String, Picture> PICTURES = new HashMap<>();
	/**
	 * Counter giving each uploaded texture a unique identifier path.
	 */
	private static int textures = 0;
	private static Picture shine;
	/**
	 * Current disc rotation in radians, and the time of the last disc call in milliseconds (0
	 * before the first).
	 */
	private static float angle = 0f;
	private static long lastTurn = 0L;

	private SpotifyHud() {}

	static String fit(Font font, String text, int width) {
		// Returns the text untranslated when its translation fits; otherwise returns a cut of the
		// translated text, leaving room for the ellipsis width, plus the ellipsis.
		if (font.width(Lang.t(text)) <= width) return text;
		return font.plainSubstrByWidth(Lang.t(text), width - font.width(Lang.t("\u2026"))) + "\u2026";
	}

	/** Square album image, or a placeholder while it is missing or still loading. */
	static void cover(GuiGraphicsExtractor g, String url, int x, int y, int size) {
		Picture p = url.isEmpty() ? null : picture(url, false);
		// A null id means the art is still downloading or was refused, or failed, so a grey square
		// with a violet centre is drawn instead.
		if (p == null || p.id == null) {
			Ui.rect(g, x, y, size, size, 0xFF2A303D);
			g.fill(x + size / 3, y + size / 3, x + size - size / 3, y + size - size / 3, SpotifyArt.VIOLET);
			return;
		}
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		// Maps the bitmap's native size onto a size-by-size square.
		g.pose().scale((float) size / p.w, (float) size / p.h);
		blit(g, p);
		g.pose().popMatrix();
	}

	private static void blit(GuiGraphicsExtractor g, Picture p) {
		// Draws the whole texture at its native size at the origin; callers place and scale it
		// through the pose.
		g.blit(RenderPipelines.GUI_TEXTURED, p.id, 0, 0, 0, 0, p.w, p.h, p.w, p.h, p.w, p.h);
	}

	/** Spinning disc bitmap with a fixed specular glint drawn over it. */
	static void disc(GuiGraphicsExtractor g, String art, float cx, float cy, int size, boolean playing) {
		long time = System.currentTimeMillis();
		// Advances 0.0011 rad per elapsed ms, capped at 100 ms so a long gap cannot jump; a 16 ms
		// frame adds 0.0176 rad. lastTurn is still updated while paused, so resuming does not
		// jump.
		if (playing && lastTurn > 0) angle = (angle + Math.min(100, time - lastTurn) * 0.0011f) % (float) (Math.PI * 2);
		lastTurn = time;
		Picture disc = art.isEmpty() ? null : picture(art, true);
		if (disc == null || disc.id == null) disc = blank();
		g.pose().pushMatrix();
		g.pose().translate(cx, cy);
		// Rotates around the disc centre, then shifts back by half the size so the bitmap is
		// centred.
		g.pose().rotate(angle);
		g.pose().translate(-size / 2f, -size / 2f);
		g.pose().scale(size / (float) DISC, size / (float) DISC);
		blit(g, disc);
		g.pose().popMatrix();
		// The glint is built once and drawn unrotated, so it stays fixed while the disc spins.
		if (shine == null) shine = upload(new Picture(), shinePixels());
		g.pose().pushMatrix();
		g.pose().translate(cx - size / 2f, cy - size / 2f);
		g.pose().scale(size / (float) DISC, size / (float) DISC);
		blit(g, shine);
		g.pose().popMatrix();
	}

	private static Picture blank() {
		// Uses the same key picture would build for an empty disc URL; disc and accent never
		// request one.
		Picture p = PICTURES.get("disc:");
		if (p == null) {
			// A 1×1 violet image makes the label a solid violet.
			p = upload(new Picture(), discPixels(new Pixels(new int[]{SpotifyArt.VIOLET}, 1, 1)));
			PICTURES.put("disc:", p);
		}
		return p;
	}

	private static float clamp(float v) {
		return Math.max(0, Math.min(1, v));
	}

	private static Pixels discPixels(Pixels art) {
		int[] out = new int[DISC * DISC];
		// With DISC=192: centre 96, radius 95, label radius about 58.9, hole about 6.65.
		float c = DISC / 2f, radius = c - 1, label = radius * 0.62f, hole = radius * 0.07f;
		for (int y = 0; y < DISC; y++) for (int x = 0; x < DISC; x++) {
			float dx = x + 0.5f - c, dy = y + 0.5f - c, d = (float) Math.sqrt(dx * dx + dy * dy);
			// Anti-aliases the rim: alpha is 1 inside, 0 once the pixel centre is half a pixel
			// beyond the radius.
			float alpha = clamp(radius - d + 0.5f);
			if (alpha <= 0) continue;
			int rgb;
			// Rings from the centre outward: dark hole, light 2.5-texel ring, art label, dark
			// ring, faint sine grooves, and a brighter rim in the last 2.5 texels.
			if (d < hole) rgb = 0x0C0E12;
			else if (d < hole + 2.5f) rgb = 0xC9CDD4;
			else if (d < label) {
				// Maps the label's bounding square onto the whole image, clamped to the last
				// index; the circle crops the image's corners.
				int ax = (int) clamp(art.w() - 1, (dx + label) / (2 * label) * art.w());
				int ay = (int) clamp(art.h() - 1, (dy + label) / (2 * label) * art.h());
				rgb = art.argb()[ay * art.w() + ax] & 0xFFFFFF;
			} else if (d < label + 2.5f) rgb = 0x050506;
			else {
				int v = 20 + (int) (7 * Math.max(0, Math.sin(d * 1.5)));
				if (d > radius - 2.5f) v = 48;
				rgb = (v << 16) | (v << 8) | (v + 3);
			}
			out[y * DISC + x] = ((int) (alpha * 255) << 24) | rgb;
		}
		return new Pixels(out, DISC, DISC);
	}

	private static float clamp(int max, float v) {
		return Math.max(0, Math.min(max, v));
	}

	private static Pixels shinePixels() {
		int[] out = new int[DISC * DISC];
		float c = DISC / 2f, radius = c - 1, label = radius * 0.62f;
		for (int y = 0; y < DISC; y++) for (int x = 0; x < DISC; x++) {
			float dx = x + 0.5f - c, dy = y + 0.5f - c, d = (float) Math.sqrt(dx * dx + dy * dy);
			// The glint covers only the groove band, between 3 texels outside the label and 2
			// inside the rim.
			if (d > radius - 2 || d < label + 3) continue;
			// cos(2θ) peaks at -135° and at the opposite +45°, giving two opposite beams; the 6th
			// power narrows them, with alpha at most 70.
			double beam = Math.max(0, Math.cos(2 * (Math.atan2(dy, dx) - Math.toRadians(-135))));
			int alpha = (int) (70 * Math.pow(beam, 6));
			out[y * DISC + x] = (alpha << 24) | 0xFFFFFF;
		}
		return new Pixels(out, DISC, DISC);
	}

	/**
	 * Copies the pixels into a NativeImage, registers it as a DynamicTexture under a new
	 * identifier, uploads it, then fills the picture's size and id.
	 */
	private static Picture upload(Picture picture, Pixels pixels) {
		NativeImage image = new NativeImage(pixels.w(), pixels.h(), false);
		for (int y = 0; y < pixels.h(); y++) for (int x = 0; x < pixels.w(); x++)
			image.setPixel(x, y, pixels.argb()[y * pixels.w() + x]);
		Identifier id = Identifier.fromNamespaceAndPath("zenbeto", "spotify/" + (textures++));
		DynamicTexture texture = new DynamicTexture(() -> "zenbeto spotify", image);
		Minecraft.getInstance().getTextureManager().register(id, texture);
		texture.upload();
		picture.w = pixels.w();
		picture.h = pixels.h();
		picture.id = id;
		return picture;
	}

	private static Picture picture(String url, boolean disc) {
		String key = (disc ? "disc:" : "") + url;
		Picture picture = PICTURES.get(key);
		if (picture != null) return picture;
		// Past 150 entries every cached texture is released and the cache is emptied before the
		// new entry is added.
		if (PICTURES.size() > 150) {
			PICTURES.values().forEach(p -> {
				if (p.id != null) Minecraft.getInstance().getTextureManager().release(p.id);
			});
			PICTURES.clear();
		}
		final Picture fresh = new Picture();
		// The empty entry is cached before any download, so later frames reuse it instead of
		// fetching again; a refused or failed fetch leaves it without a texture until the next
		// flush.
		PICTURES.put(key, fresh);

		if (TestMode.offline()) return fresh;
		URI uri;
		try {
			uri = URI.create(url);
		} catch (IllegalArgumentException e) {
			return fresh;
		}
		// only fetch art from Spotify's image CDNs over https
		if (!"https".equals(uri.getScheme()) || uri.getHost() == null
				|| !(uri.getHost().endsWith(".scdn.co") || uri.getHost().endsWith(".spotifycdn.com"))) return fresh;

		HTTP.sendAsync(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
				.thenAccept(response -> {
					// Rejects non-200 responses and bodies over 2,000,000 bytes.
					if (response.statusCode() != 200 || response.body().length > 2_000_000) return;
					Pixels decoded = decode(response.body());
					if (decoded == null) return;
					// Disc rendering and accent run in the HTTP callback, not on the render
					// thread; the accent comes from the original art, not the disc rendering.
					Pixels result = disc ? discPixels(decoded) : decoded;
					int accent = SpotifyArt.accentOf(decoded.argb());
					Minecraft.getInstance().execute(() -> {
						// An entry flushed meanwhile gets no texture: nothing would release it.
						if (PICTURES.get(key) != fresh) return;
						upload(fresh, result);
						fresh.accent = accent;
					});
				});
		return fresh;
	}

	private static Pixels decode(byte[] data) {
		// The bytes are copied into natively allocated memory for STB to read.
		ByteBuffer in = MemoryUtil.memAlloc(data.length), pixels = null;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			in.put(data).flip();
			IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), channels = stack.mallocInt(1);
			// Requests 4 channels so the result is always RGBA bytes, whatever the source format.
			pixels = STBImage.stbi_load_from_memory(in, w, h, channels, 4);
			// Images wider or taller than 1200 pixels are rejected.
			if (pixels == null || w.get(0) > 1200 || h.get(0) > 1200) return null;
			int width = w.get(0), height = h.get(0);
			int[] out = new int[width * height];
			for (int i = 0; i < out.length; i++) {
				int p = i * 4;
				// Repacks each pixel from RGBA byte order into one ARGB int.
				out[i] = ((pixels.get(p + 3) & 0xFF) << 24) | ((pixels.get(p) & 0xFF) << 16)
						| ((pixels.get(p + 1) & 0xFF) << 8) | (pixels.get(p + 2) & 0xFF);
			}
			return new Pixels(out, width, height);
		} finally {
			if (pixels != null) STBImage.stbi_image_free(pixels);
			MemoryUtil.memFree(in);
		}
	}

	static int accent(Spotify.Track track) {
		// Looks up the disc entry, the same one disc() uses, so it can also start that download;
		// accent 0 (not loaded yet) falls back to VIOLET.
		Picture p = track == null || track.art().isEmpty() ? null : picture(track.art(), true);
		return p != null && p.accent != 0 ? p.accent : SpotifyArt.VIOLET;
	}

	// ---- controls, re-laid every frame and consumed on click ----

	private static final int[][] BUTTONS = new int[3][4];
	private static long drawnAt = 0L;

	public static boolean click(double mx, double my) {
		// Boxes not refreshed within 500 ms (chat closed or HUD hidden) are ignored.
		if (System.currentTimeMillis() - drawnAt > 500L) return false;
		for (int i = 0; i < 3; i++) {
			int[] b = BUTTONS[i];
			if (Ui.in(mx, my, b[0], b[1], b[2], b[3])) {
				if (i == 0) Spotify.previous();
				else if (i == 1) Spotify.playPause();
				else Spotify.next();
				return true;
			}
		}
		return false;
	}

	/** Actual on-screen centre of a transport button. */
	public static int[] buttonCenter(int i) {
		return new int[]{BUTTONS[i][0] + BUTTONS[i][2] / 2, BUTTONS[i][1] + BUTTONS[i][3] / 2};
	}

	public static WaypointHud.Layout draw(GuiGraphicsExtractor g, boolean preview) {
		ZenbetoConfig c = ZenbetoConfig.INSTANCE;
		if (!c.spotifyHud) return null;
		Spotify.Now now = Spotify.now();
		if (!preview && (!Spotify.connected() || now.track() == null)) return null;
		// Preview without a track shows a placeholder 200 s long, 70 s in, playing.
		if (now.track() == null)
			now = new Spotify.Now(new Spotify.Track("", "Titre de la musique", "Artiste", 200_000, "", ""),
					true, 70_000, System.currentTimeMillis());
		Spotify.Track track = now.track();

		Font font = Minecraft.getInstance().font;
		int sw = g.guiWidth(), sh = g.guiHeight();
		int w = Math.round(W * c.spotifyScale), h = Math.round(H * c.spotifyScale);
		// A negative X anchors the pill 6 px from the right edge; otherwise X is clamped to keep
		// the pill on screen.
		int x = c.spotifyX < 0 ? sw - w - 6 : Math.min(c.spotifyX, Math.max(0, sw - w));
		// A negative Y places the pill below the minimap (mapSize+72) or at 40, but no lower than
		// 6 px above the screen bottom.
		int y = c.spotifyY < 0 ? Math.min(sh - h - 6, c.mapEnabled ? c.mapSize + 72 : 40) : Math.min(c.spotifyY, Math.max(0, sh - h));
		int accent = accent(track), second = SpotifyArt.second(accent);

		// with the chat open the artist line is replaced by clickable controls
		boolean chat = !preview && Minecraft.getInstance().gui.screen() instanceof ChatScreen;
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(c.spotifyScale, c.spotifyScale);

		SpotifyArt.round(g, 0, 0, W, H, H / 2f,
				Ui.alpha(accent, c.opacity), Ui.alpha(second, c.opacity)); // glowing container border (r=17)
		// Inset 1 unit inside the outer gradient, so the outer shape shows as a 1-unit border.
		SpotifyArt.round(g, 1, 1, W - 2, H - 2, H / 2f - 1,
				Ui.alpha(SpotifyArt.mix(0xFF17131F, accent, 0.32f), Math.min(1, c.opacity + 0.15f)),
				Ui.alpha(0xFF100E17, Math.min(1, c.opacity + 0.15f))); // the fill stops before the border
		disc(g, track.art(), 17, 17, 28, now.playing());
				// Text starts at 36, just right of the disc (centre 17, size 28, right edge 31);
				// tw = 128-36-12 = 80, so mid = 76.
				int tx = 26 + 10, tw = W - tx - 12;
				g.text(font, Lang.t(fit(font, track.title(), tw)), tx, 5, 0xFFFFFFFF, true);
				int mid = tx + tw / 2;
				if (chat) {
					int[] xs = {mid - 20, mid, mid + 20};
					// Kind 0 falls to the icon switch's default, the previous icon.
					SpotifyArt.icon(g, 0, xs[0], 19, 7, 0xFFFFFFFF); // no circle: just the triangle
					SpotifyArt.circle(g, xs[1], 19, 6, accent, second);
					SpotifyArt.icon(g, now.playing() ? 3 : 1, xs[1], 19, 6, 0xFFFFFFFF);
					SpotifyArt.icon(g, 2, xs[2], 19, 7, 0xFFFFFFFF); // no circle: just the triangle
				} else {
					String artist = now.playing() ? track.artists() : "En pause";
					g.text(font, Lang.t(fit(font, artist, tw)), tx, 16, 0xFFC9C4D8, false);
				}
				int progress = now.progress(System.currentTimeMillis());
				SpotifyArt.bar(g, tx, 28, tw, 2,
						track.durationMs() > 0 ? (float) progress / track.durationMs() : 0, accent, second);
		g.pose().popMatrix();
		if (chat) { // the real icon hit boxes in screen px
			int[] offsets = {-20, 0, 20};
			float s = c.spotifyScale;
			for (int i = 0; i < 3; i++) {
				// Each box is 16×14 GUI units around its icon (x from mid+offset-8, y 12..26
				// around icon centre 19), converted to screen pixels with the pill's offset and
				// scale; at scale 1 the previous box spans x+48 to x+64.
				BUTTONS[i][0] = Math.round(x + (mid + offsets[i] - 8) * s);
				BUTTONS[i][1] = Math.round(y + 12 * s);
				BUTTONS[i][2] = Math.round(16 * s);
				BUTTONS[i][3] = Math.round(14 * s);
			}
			drawnAt = System.currentTimeMillis();
		}
		// The pill's screen-space rectangle, using the scaled width and height.
		return new WaypointHud.Layout(x, y, w, h);
	}
}
