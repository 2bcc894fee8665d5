/*
 * Draws HUD shapes at physical-pixel resolution. Each shape method divides the pose by the GUI
 * scale, fills one-pixel rows or columns, then pops the matrix, so edges land on real screen
 * pixels. round does scanline rounded rectangles with partly transparent edge pixels, and circle,
 * the bar track and the icons are built on it, while bar and triangle fill column by column. mix
 * and fade blend packed ARGB channels. accentOf, vivid and second turn decoded image pixels into a
 * pair of accent colours, falling back to VIOLET.
 */
package fr.zenbeto.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Anti-aliased drawing helpers for the Spotify HUD: rounded rectangles with
 * gradients, progress bars, transport icons, the equalizer and accent colours
 * taken from album art.
 */
final class SpotifyArt {
	static final int VIOLET = 0xFF9B5CFF;

	private SpotifyArt() {}

	/**
	 * Interpolates the four 8-bit channels at shifts 0, 8, 16 and 24 independently, so t=0 gives a
	 * and t=1 gives b; mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives round(127.5)=128 per colour
	 * channel, that is 0xFF808080.
	 */
	static int mix(int a, int b, float t) {
		int out = 0;
		for (int s = 0; s <= 24; s += 8) {
			int ca = (a >>> s) & 0xFF, cb = (b >>> s) & 0xFF;
			out |= Math.round(ca + (cb - ca) * t) << s;
		}
		return out;
	}

	/**
	 * Scales only the alpha byte and keeps RGB: alpha 0xFF with factor 0.5 becomes 128.
	 */
	private static int fade(int argb, float factor) {
		return (Math.round((argb >>> 24) * factor) << 24) | (argb & 0xFFFFFF);
	}

	/**
	 * Clamped to at least 1 so the 1/s pose scaling below stays finite.
	 */
	private static float scale() {
		return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
	}

	/**
	 * Anti-aliased rounded rectangle with a vertical gradient. Drawn at integer
	 * physical pixels and scanline-filled with fractional corner coverage.
	 */
	static void round(
			GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int top, int bottom) {
		float s = scale();
		int px = Math.round(x * s), py = Math.round(y * s), pw = Math.round(w * s), ph = Math.round(h * s);
		// Radius in physical pixels, capped at half the shorter side so opposite corner arcs never
		// overlap.
		float r = Math.min(radius * s, Math.min(pw, ph) / 2f);
		g.pose().pushMatrix();
		g.pose().scale(1 / s, 1 / s);
		for (int row = 0; row < ph; row++) {
			// Vertical distance from the corner arc's centre to this row's pixel centre, used only
			// in the top and bottom r rows; middle rows get 0 and are filled full width. With r=4,
			// row 0 gives dy=3.5 and inset=4-sqrt(16-12.25)≈2.06.
			float dy = row < r ? r - row - 0.5f : (row >= ph - r ? row - (ph - r) + 0.5f : 0);
			float inset = dy <= 0 ? 0 : r - (float) Math.sqrt(Math.max(0f, r * r - dy * dy));
			// Gradient parameter runs from 0 on the first row to 1 on the last; a one-row shape
			// uses top only.
			int color = top == bottom ? top : mix(top, bottom, ph > 1 ? (float) row / (ph - 1) : 0);
			int i = (int) inset;
			// Coverage of the boundary pixel: inset 2.06 gives i=2 and edge 0.94, so column 2 is
			// drawn at 94% alpha and the solid run starts at column 3.
			float edge = 1f - (inset - i);
			if (inset <= 0) g.fill(px, py + row, px + pw, py + row + 1, color);
			else {
				g.fill(px + i + 1, py + row, px + pw - i - 1, py + row + 1, color);
				g.fill(px + i, py + row, px + i + 1, py + row + 1, fade(color, edge));
				g.fill(px + pw - i - 1, py + row, px + pw - i, py + row + 1, fade(color, edge));
			}
		}
		g.pose().popMatrix();
	}

	static void round(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int color) {
		round(g, x, y, w, h, radius, color, color);
	}

	static void circle(GuiGraphicsExtractor g, float cx, float cy, float radius, int top, int bottom) {
		round(g, cx - radius, cy - radius, radius * 2, radius * 2, radius, top, bottom);
	}

	/** Rounded progress bar. */
	static void bar(GuiGraphicsExtractor g, float x, float y, float w, float h, float progress, int left, int right) {
		// Dark translucent track over the full width, drawn before the coloured fill.
		round(g, x, y, w, h, h / 2, 0x66000000);
		float done = w * Math.max(0, Math.min(1, progress));
		// Fills shorter than half a GUI unit are skipped.
		if (done < 0.5f) return;
		float s = scale();
		// Fill width is at least h so both rounded ends fit even near zero progress.
		int px = Math.round(x * s), py = Math.round(y * s), pw = Math.round(Math.max(done, h) * s), ph = Math.round(h * s);
		float r = ph / 2f;
		g.pose().pushMatrix();
		g.pose().scale(1 / s, 1 / s);
		for (int col = 0; col < pw; col++) {
			float dx = col < r ? r - col - 0.5f : (col >= pw - r ? col - (pw - r) + 0.5f : 0);
			// Per-column vertical inset of a circle of radius ph/2, rounded to whole pixels, so
			// unlike round these ends get no partial alpha.
			int inset = dx <= 0 ? 0
					: Math.round(r - (float) Math.sqrt(Math.max(0f, r * r - dx * dx)));
			g.fill(px + col, py + inset, px + col + 1, py + ph - inset,
					mix(left, right, (float) col / Math.max(1, pw - 1)));
		}
		g.pose().popMatrix();
	}

	/** Filled triangle pointing right (+1) or left (-1), as a per-column taper. */
	private static void triangle(GuiGraphicsExtractor g, float cx, float cy, float width, float height, int direction, int color) {
		float s = scale();
		// Minimum 2 by 3 physical pixels so tiny sizes still show a shape.
		int w = Math.max(2, Math.round(width * s)), h = Math.max(3, Math.round(height * s));
		int x = Math.round(cx * s - w / 2f), y = Math.round(cy * s - h / 2f);
		g.pose().pushMatrix();
		g.pose().scale(1 / s, 1 / s);
		for (int col = 0; col < w; col++) {
			// t is 0 at the base column and nears 1 at the tip; direction -1 mirrors the columns.
			float t = direction > 0 ? (float) col / w : (float) (w - 1 - col) / w;
			// Half-height shrinks linearly toward the tip but keeps at least 1 pixel; with h=10
			// the base column spans 10 pixels.
			int half = Math.max(1, Math.round(h / 2f * (1f - t)));
			int mid = y + h / 2;
			g.fill(x + col, mid - half, x + col + 1, mid + half, color);
		}
		g.pose().popMatrix();
	}

	/** Transport button icon: 1 play, 2 next, 3 pause, anything else previous. */
	static void icon(GuiGraphicsExtractor g, int kind, float cx, float cy, float size, int color) {
		// Thickness of the end bar used by the next and previous icons: 22% of size.
		float bar = size * 0.22f;
		switch (kind) {
			case 1 -> triangle(g, cx + size * 0.08f, cy, size * 0.85f, size, 1, color);
			case 2 -> {
				triangle(g, cx - bar / 2, cy, size * 0.7f, size, 1, color);
				round(g, cx + size * 0.35f - bar / 2, cy - size / 2, bar, size, 0.5f, color);
			}
			case 3 -> {
				round(g, cx - size * 0.36f, cy - size / 2, size * 0.26f, size, 0.6f, color);
				round(g, cx + size * 0.1f, cy - size / 2, size * 0.26f, size, 0.6f, color);
			}
			default -> {
				// Mirror of case 2: left-pointing triangle with the bar on its left.
				triangle(g, cx + bar / 2, cy, size * 0.7f, size, -1, color);
				round(g, cx - size * 0.35f - bar / 2, cy - size / 2, bar, size, 0.5f, color);
			}
		}
	}

	/**
	 * Animated equalizer bars ("les barres qui sautent"). Pure function of the clock:
	 * cheap, deterministic and frozen when nothing is playing.
	 */
	static void equalizer(GuiGraphicsExtractor g, float x, float bottom, float height, boolean playing, int color) {
		long time = System.currentTimeMillis();
		// Each bar gets its own period divisor (170, 217, 264, 311) and phase offset, so the four
		// bars move out of step.
		for (int i = 0; i < 4; i++) {
			// Playing heights range from 35% to 100% of height; otherwise every bar sits at a
			// fixed 20%.
			double wave = playing
					? 0.35 + 0.65 * Math.abs(Math.sin(time / (170.0 + i * 47) + i * 1.7))
					: 0.2;
			float h = (float) (height * wave);
			// Bars are 2 units wide on a 3-unit pitch, bottom-aligned at bottom.
			round(g, x + i * 3f, bottom - h, 2, h, 1, color);
		}
	}

	/** Saturation-weighted average colour of the image, stretched into a vivid accent. */
	static int accentOf(int[] pixels) {
		double r = 0, g = 0, b = 0, total = 0;
		// Samples every 7th pixel only.
		for (int i = 0; i < pixels.length; i += 7) {
			int p = pixels[i];
			int pr = (p >> 16) & 0xFF, pg = (p >> 8) & 0xFF, pb = p & 0xFF;
			int max = Math.max(pr, Math.max(pg, pb)), min = Math.min(pr, Math.min(pg, pb));
			// Weight is saturation squared times brightness, so greys and black add nothing; pure
			// red weighs 1, while (200,100,100) weighs 0.25×200/255≈0.196. The max==0 guard avoids
			// dividing by zero.
			double weight = max == 0 ? 0 : Math.pow((max - min) / (double) max, 2) * (max / 255.0);
			r += pr * weight;
			g += pg * weight;
			b += pb * weight;
			total += weight;
		}
		// Too little coloured weight, including an empty array, falls back to VIOLET.
		if (total < 1) return VIOLET;
		return vivid((int) (r / total), (int) (g / total), (int) (b / total));
	}

	private static int vivid(int r, int g, int b) {
		int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		if (max - min < 20) return VIOLET;
		float low = 70, high = 255;
		// Stretches channels linearly so the smallest becomes 70 and the largest 255: (200,100,50)
		// becomes (255,132,70).
		r = Math.round(low + (r - min) * (high - low) / (max - min));
		g = Math.round(low + (g - min) * (high - low) / (max - min));
		b = Math.round(low + (b - min) * (high - low) / (max - min));
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/**
	 * Rotates channels (new red from blue, green from red, blue from green) and moves 55% toward
	 * that colour; VIOLET (155,92,255) gives about (210,127,165).
	 */
	static int second(int accent) {
		int r = (accent >> 16) & 0xFF, g = (accent >> 8) & 0xFF, b = accent & 0xFF;
		return mix(accent, 0xFF000000 | (b << 16) | (r << 8) | g, 0.55f);
	}
}
