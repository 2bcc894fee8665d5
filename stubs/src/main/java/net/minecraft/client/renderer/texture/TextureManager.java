// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: only what Zenbeto calls, written from its callers.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/** Registered dynamic textures, and PNGs read once from the resources. */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> dynamic = new HashMap<>();
    private final Map<Identifier, Optional<BufferedImage>> files = new HashMap<>();

    public TextureManager() {
    }

    public void register(Identifier id, DynamicTexture texture) {
        dynamic.put(id, texture);
    }

    public void release(Identifier id) {
        dynamic.remove(id);
        files.remove(id);
    }

    /** Host: the picture a blit of id draws: the registered texture's last upload, or else the
     *  PNG at assets/<ns>/<path>; null if neither exists. */
    public BufferedImage image(Identifier id) {
        DynamicTexture t = dynamic.get(id);
        if (t != null) return t.image();
        // A missing or unreadable PNG is cached as empty, so it is not read again until release.
        return files.computeIfAbsent(id, TextureManager::read).orElse(null);
    }

    private static Optional<BufferedImage> read(Identifier id) {
        Optional<Resource> r = Minecraft.getInstance().getResourceManager().getResource(id);
        if (r.isEmpty()) return Optional.empty();
        try (InputStream in = r.get().open()) {
            return Optional.ofNullable(ImageIO.read(in));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
