/*
 * Clicks through the mod's home screen by the text it draws: labels are found in a rendered frame
 * and clicked just inside their origin. The tests check each tab's content, that toggles and
 * sliders reach the saved JSON file at once, the header shortcuts, key rebinding and the language
 * switch. Animations are turned off around every test, and each test restores what it changed.
 */
package fr.zenbeto.client;

import static fr.zenbeto.client.TestGame.mc;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;

class ConfigScreenTest {
    private boolean animations;

    /** The first string drawn that equals {@code s}, else the first that starts with it. */
    static Drawn drawn(String s) {
        // Exact matches win over prefix matches, so HUD finds the tab rather than HUD activé; when
        // neither exists, the failure lists the whole frame.
        List<Drawn> all = mc.frame(0, 0).texts();
        return all.stream().filter(d -> d.text().equals(s)).findFirst()
                .or(() -> all.stream().filter(d -> d.text().startsWith(s)).findFirst())
                .orElseThrow(() -> new AssertionError(s + " not in " + TestGame.frame()));
    }

    static void click(String s) {
        Drawn d = drawn(s);
        // The point is one pixel right of and two below the text's origin, so it falls on the
        // drawn text.
        mc.click(d.x() + 1, d.y() + 2, 0);
    }

    static void home() {
        mc.gui.setScreen(null);
        mc.command("zenbeto");
        TestGame.ticks(1);
        assertInstanceOf(ZenbetoConfigScreen.class, mc.gui.screen());
    }

    static JsonObject saved() throws Exception {
        // Reads config/zenbeto.json from the test game directory, so assertions see what was
        // written to disk, not the in-memory config.
        return JsonParser.parseString(Files.readString(TestGame.dir.resolve("config/zenbeto.json"))).getAsJsonObject();
    }

    @BeforeEach
    void still() {
        TestGame.start();
        animations = ZenbetoConfig.INSTANCE.animations;
        // The old value is kept in a field and put back in close().
        ZenbetoConfig.INSTANCE.animations = false;
    }

    @AfterEach
    void close() {
        ZenbetoConfig.INSTANCE.animations = animations;
        mc.gui.setScreen(null);
    }

    @Test
    void everyTabShowsItsSettings() {
        home();
        // Each pair is a tab label and a text that must appear once that tab is selected.
        String[][] tabs = {{"HUD", "Aperçu"}, {"Affichage", "Éléments affichés sur le HUD"},
                {"Farm", "Indicateur actif"}, {"Alertes", "Alerte de vie basse"},
                {"Notifs", "Son des notifications"}, {"Style", "Thème des interfaces"},
                {"Options", "Synchroniser mes métiers (/jobs)"}, {"Streameur", "Cacher : Spotify"},
                {"Langue", "Langue du mod"}, {"Métiers", "Bûcheron"}};
        for (String[] t : tabs) {
            click(t[0]);
            assertTrue(TestGame.frame().contains(t[1]), t[0]);
        }
    }

    @Test
    void toggleAndSliderAreSaved() throws Exception {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        float opacity = c.opacity;
        home();
        click("HUD");
        click("HUD activé");
        assertFalse(c.hudEnabled);
        // The file already holds false right after the click, so each change is saved immediately.
        assertFalse(saved().get("hudEnabled").getAsBoolean());
        click("HUD activé");
        assertTrue(saved().get("hudEnabled").getAsBoolean());
        Drawn label = drawn("Opacité");
        // A click 3 pixels right of and 15 below the Opacité label lands on the slider and gives
        // 0.2.
        mc.click(label.x() + 3, label.y() + 15, 0);
        assertEquals(0.2f, c.opacity, 1e-4);
        assertEquals(0.2f, saved().get("opacity").getAsFloat(), 1e-4);
        c.opacity = opacity;
        c.save();
    }

    @Test
    void headerShortcutsOpenTheirScreens() {
        home();
        for (String[] s : new String[][] {{"Wiki", "WikiScreen"}, {"Carte", "MapScreen"}, {"Spotify", "SpotifyScreen"}}) {
            click(s[0]);
            assertEquals(s[1], mc.gui.screen().getClass().getSimpleName());
            // Each shortcut screen returns to the home screen on this key instead of closing.
            mc.pressKey(41, 0);
            assertInstanceOf(ZenbetoConfigScreen.class, mc.gui.screen());
        }
    }

    @Test
    void optionsRebindKeyAndEscapeCancels() throws Exception {
        home();
        click("Options");
        // Clicking a binding puts it in listening mode, shown as Appuie..., and the next key
        // becomes the open-config binding.
        click("K");
        assertTrue(TestGame.frame().contains("Appuie..."));
        mc.pressKey(15, 0);
        assertEquals(15, ZenbetoClient.openConfigKey().getKey().getValue());
        click("L");
        // While listening, this key cancels: the binding stays 15 and the home screen stays open.
        mc.pressKey(41, 0);
        assertInstanceOf(ZenbetoConfigScreen.class, mc.gui.screen());
        assertEquals(15, ZenbetoClient.openConfigKey().getKey().getValue());
        mc.gui.setScreen(null);
        Thread.sleep(260);
        mc.pressKey(15, 0);
        TestGame.ticks(1);
        assertInstanceOf(ZenbetoConfigScreen.class, mc.gui.screen());
        click("Options");
        click("L");
        mc.pressKey(14, 0);
        // Binding back to 14 restores the key that other tests press to open the home screen.
        assertEquals(14, ZenbetoClient.openConfigKey().getKey().getValue());
        Thread.sleep(260);
    }

    @Test
    void languageTabTranslatesLabels() {
        String language = ZenbetoConfig.INSTANCE.language;
        home();
        click("Langue");
        click("English");
        List<String> en = TestGame.frame();
        // After choosing English, tab and option labels are drawn translated and the French
        // Métiers is gone.
        assertTrue(en.containsAll(List.of("Jobs", "Language", "Mod language", "Notifs")), en.toString());
        assertFalse(en.contains("Métiers"));
        assertEquals("en", ZenbetoConfig.INSTANCE.language);
        click("Français");
        assertTrue(TestGame.frame().contains("Métiers"));
        assertEquals("fr", ZenbetoConfig.INSTANCE.language);
        ZenbetoConfig.INSTANCE.language = language;
        ZenbetoConfig.INSTANCE.save();
    }
}
