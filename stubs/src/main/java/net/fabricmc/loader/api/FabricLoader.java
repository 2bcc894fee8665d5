// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: only what Zenbeto calls, written from its callers.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(System.getProperty("zenbeto.gameDir", "run"));
    private List<ModContainer> mods;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Host: the game directory (system property zenbeto.gameDir, default "run"). */
    public Path getGameDir() {
        return gameDir;
    }

    /** Host. */
    public void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** gameDir/config, made on first use. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    /** Host: the game itself as mod "minecraft", then one container per fabric.mod.json on the classpath. */
    public synchronized List<ModContainer> getAllMods() {
        // Only the game and the fabric.mod.json files on the class path are listed. Fabric Loader
        // also lists itself and java, reads nested jars, and rejects two mods with one id. Here,
        // two mods with one id both stay in the list and getModContainer returns the first.
        if (mods == null) {
            List<ModContainer> found = new ArrayList<>();
            JsonObject game = new JsonObject();
            game.addProperty("id", "minecraft");
            game.addProperty("version", net.minecraft.client.Minecraft.VERSION);
            found.add(new ModContainer(new net.fabricmc.loader.api.metadata.ModMetadata(game)));
            try {
                Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
                while (urls.hasMoreElements()) {
                    try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                        found.add(new ModContainer(new net.fabricmc.loader.api.metadata.ModMetadata(json)));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods = found;
        }
        return mods;
    }
}
