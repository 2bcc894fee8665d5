// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Draws straight into an ARGB picture and keeps the strings drawn, in screen coordinates. */
public class GuiGraphicsExtractor {
    public record Drawn(String text, int x, int y, int color) {}

    private final BufferedImage image;
    private final Graphics2D g2;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<Drawn> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g2 = image.createGraphics();
        g2.setComposite(AlphaComposite.SrcOver);
    }

    public BufferedImage image() {
        return image;
    }

    public List<Drawn> texts() {
        return texts;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    /** Draw order is paint order here, so a new layer needs nothing. */
    public void nextStratum() {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = bounds(x1, y1, x2, y2);
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
    }

    public void disableScissor() {
        scissors.poll();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        prepare(color);
        g2.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        prepare(top);
        g2.setPaint(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        g2.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    /** A one-pixel frame inside the box (x, y, width, height). */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || (color >>> 24) == 0) return;
        if (shadow) glyphs(font, text, x + 1, y + 1, color, true);
        glyphs(font, text, x, y, color, false);
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        int sx = Math.round(at.x), sy = Math.round(at.y);
        Rectangle clip = scissors.isEmpty() ? new Rectangle(0, 0, image.getWidth(), image.getHeight()) : scissors.peek();
        if (clip.contains(sx, sy)) texts.add(new Drawn(Font.strip(text), sx, sy, color));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, false);
    }

    public void blit(RenderPipelines pipeline, Identifier id, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        blit(pipeline, id, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, -1);
    }

    /** Draws the region (u, v, regionWidth, regionHeight) of a textureWidth x textureHeight texture
     *  into (x, y, width, height), tinted by color; a negative region size mirrors. */
    public void blit(RenderPipelines pipeline, Identifier id, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        BufferedImage tex = Minecraft.getInstance().getTextureManager().image(id);
        // An identifier with no image draws nothing here, while Minecraft shows its
        // missing-texture pattern.
        if (tex == null || width == 0 || height == 0 || (color >>> 24) == 0) return;
        if (color != -1) tex = tint(tex, color);
        float kx = tex.getWidth() / (float) textureWidth, ky = tex.getHeight() / (float) textureHeight;
        prepare(0xFFFFFFFF);
        g2.drawImage(tex, x, y, x + width, y + height, Math.round(u * kx), Math.round(v * ky),
                Math.round((u + regionWidth) * kx), Math.round((v + regionHeight) * ky), null);
    }

    /** An item as a plain 16 x 16 tile (there are no item models here). */
    public void fakeItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF6B5A3E);
        fill(x + 3, y + 3, x + 13, y + 13, 0xFFB89A6A);
    }

    /** The characters with their "§x" colours; a shadow is the same colour four times darker. */
    private void glyphs(Font font, String text, int x, int y, int color, boolean shadow) {
        int c = color;
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '§' && i < text.length()) {
                c = Font.formatColor(text.charAt(i), color, c);
                i++;
                continue;
            }
            if (cp != ' ') {
                prepare(shadow ? (c & 0xFF000000) | ((c & 0xFCFCFC) >> 2) : c);
                font.drawGlyph(g2, cp, cx, y);
            }
            cx += Font.ADVANCE;
        }
    }

    /** Sets colour, pose and scissor on the Java2D context before one drawing operation. */
    private void prepare(int color) {
        g2.setTransform(new AffineTransform());
        g2.setClip(scissors.isEmpty() ? null : scissors.peek());
        Matrix3x2f m = pose;
        g2.setTransform(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        g2.setPaint(new Color(color, true));
    }

    /** The screen-space box holding the rectangle after the pose. */
    private Rectangle bounds(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
        Vector2f c = pose.transformPosition(new Vector2f(x1, y2));
        Vector2f d = pose.transformPosition(new Vector2f(x2, y1));
        int l = Math.round(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
        int t = Math.round(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        int r = Math.round(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
        int bt = Math.round(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        return new Rectangle(l, t, Math.max(0, r - l), Math.max(0, bt - t));
    }

    private static BufferedImage tint(BufferedImage src, int color) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < src.getHeight(); py++)
            for (int px = 0; px < src.getWidth(); px++) {
                int s = src.getRGB(px, py), r = 0;
                for (int shift = 0; shift < 32; shift += 8)
                    r |= ((s >>> shift & 0xFF) * (color >>> shift & 0xFF) / 255) << shift;
                out.setRGB(px, py, r);
            }
        return out;
    }
}
