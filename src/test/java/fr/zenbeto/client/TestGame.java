/*
 * Harness shared by all tests: start boots the game once, ticks and until advance it, and frame
 * reads back what one frame draws. Every test works on the same Minecraft, so config, screens and
 * inventory carry over from one test to the next.
 */
package fr.zenbeto.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.GameStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Starts the mod once per test run in the stand-in game, as the loader does, on an empty game directory,
 *  joined to a SaoWorld server. */
final class TestGame {
    static final Minecraft mc = Minecraft.getInstance();
    /**
     * Null until the first start; it also serves as the already-started flag.
     */
    static Path dir;

    private TestGame() {}

    static synchronized Minecraft start() {
        if (dir != null) return mc;
        try {
            dir = Files.createTempDirectory("zenbeto-game");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Before any mod class loads: its HTTP clients keep the trust store they were made with.
        standin.web.Web.start();
        // Set before boot so the mod's config is written inside the temporary directory.
        FabricLoader.getInstance().setGameDir(dir);
        GameStart.boot();
        mc.joinServer("play.saoworld.fr");
        return mc;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) mc.tick();
    }

    /** The strings one frame draws, in drawing order. */
    static List<String> frame() {
        GuiGraphicsExtractor g = mc.frame(0, 0);
        return g.texts().stream().map(GuiGraphicsExtractor.Drawn::text).toList();
    }

    /** Ticks until {@code done} holds, for at most 6 s (network answers come on other threads). */
    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 6000;
        while (!done.getAsBoolean()) {
            // The failure message includes every text drawn in the current frame.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what + " " + frame());
            mc.tick();
            try {
                // Pauses 20 ms between ticks to give other threads time to answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
