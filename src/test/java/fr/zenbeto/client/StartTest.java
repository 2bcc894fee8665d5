/*
 * Checks the mod's first start on an empty game directory: after two ticks the config file holds
 * data version 13 and the HUD draws Bûcheron, and the FORGERON detail screen draws its level
 * costs.
 */
package fr.zenbeto.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void freshInstallWritesConfigAndShowsJobsHud() throws Exception {
        TestGame.start();
        TestGame.ticks(2);
        Path file = TestGame.dir.resolve("config/zenbeto.json");
        assertTrue(Files.exists(file));
        assertTrue(Files.readString(file).contains("\"dataVersion\": 13"));
        assertTrue(TestGame.frame().stream().anyMatch(s -> s.contains("Bûcheron")));
    }

    @Test
    void craftJobShowsItsKnownLevelCosts() {
        TestGame.start();
        TestGame.mc.gui.setScreen(new JobDetailScreen(null, Job.FORGERON));
        var texts = TestGame.frame();
        // Closing the screen before asserting leaves the shared game without it even when an
        // assertion fails.
        TestGame.mc.gui.setScreen(null);
        assertTrue(texts.contains("2185"), texts.toString());
        assertTrue(texts.contains("~1800"));
    }
}
