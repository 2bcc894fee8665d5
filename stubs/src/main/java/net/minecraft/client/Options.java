// Stand-in for Minecraft's net.minecraft.client.Options: only what Zenbeto calls, written from its callers.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.loader.api.FabricLoader;

/** Key bindings saved to gameDir/options.txt as "key_<name>:<key>" lines. */
public class Options {
    /** The use key: right mouse button. */
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, null);

    public int getEffectiveRenderDistance() {
        // This stub always returns 8, while Minecraft follows the player's render distance
        // setting.
        return 8;
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("options.txt");
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        // Only key bindings are written, while Minecraft's options.txt also holds every other
        // setting.
        for (KeyMapping km : KeyMapping.ALL) lines.add("key_" + km.getName() + ":" + km.saveString());
        try {
            Files.createDirectories(file().getParent());
            Files.write(file(), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host: gives each key mapping the key saved for it, if any. */
    public void load() {
        if (!Files.exists(file())) return;
        try {
            for (String line : Files.readAllLines(file())) {
                int colon = line.lastIndexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                for (KeyMapping km : KeyMapping.ALL) {
                    if (km.getName().equals(line.substring(4, colon))) {
                        km.setKey(InputConstants.getKey(line.substring(colon + 1)));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
