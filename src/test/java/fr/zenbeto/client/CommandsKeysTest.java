/*
 * Drives the /zenbeto command, its subcommands and the mod's key bindings through the test game,
 * checking which screen opens or which config field flips. The helpers capture the screen one tick
 * after the action and then close it, so each step starts with no screen open. Toggles are applied
 * twice to bring the shared config back to its starting value.
 */
package fr.zenbeto.client;

import static fr.zenbeto.client.TestGame.mc;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

class CommandsKeysTest {

    /**
     * Returns the screen open one tick after the command, or null, and clears it so the next call
     * starts from no screen.
     */
    private static Screen run(String command) {
        mc.command(command);
        TestGame.ticks(1);
        Screen s = mc.gui.screen();
        mc.gui.setScreen(null);
        return s;
    }

    private static Screen press(int key) {
        mc.pressKey(key, 0);
        TestGame.ticks(1);
        Screen s = mc.gui.screen();
        mc.gui.setScreen(null);
        return s;
    }

    @Test
    void zenbetoCommandOpensHomeOnceChatClosesAndSubcommandsWork() throws Exception {
        TestGame.start();
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        mc.gui.setScreen(new ChatScreen());
        mc.command("zenbeto");
        TestGame.ticks(1);
        // While chat is open the command leaves it in place; the home screen only opens on the
        // tick after chat closes.
        assertInstanceOf(ChatScreen.class, mc.gui.screen());
        mc.gui.setScreen(null);
        TestGame.ticks(1);
        assertInstanceOf(ZenbetoConfigScreen.class, mc.gui.screen());
        mc.gui.setScreen(null);
        assertInstanceOf(HudEditScreen.class, run("zenbeto hud"));
        assertInstanceOf(MapScreen.class, run("zenbeto map"));
        assertInstanceOf(WikiScreen.class, run("zenbeto wiki"));
        assertInstanceOf(SpotifyScreen.class, run("zenbeto spotify"));
        boolean streamer = c.streamer, waypoint = c.waypointEnabled;
        mc.command("zenbeto streamer");
        assertEquals(!streamer, c.streamer);
        mc.command("zenbeto streamer");
        assertEquals(streamer, c.streamer);
        // farm and waypoint both flip waypointEnabled, so the second call undoes the first.
        mc.command("zenbeto farm");
        assertEquals(!waypoint, c.waypointEnabled);
        Thread.sleep(260);
        mc.command("zenbeto waypoint");
        assertEquals(waypoint, c.waypointEnabled);
        int sent = Minecraft.shown.size();
        mc.command("zenbeto sync");
        // Only messages added after the count taken above are searched, so an earlier /jobs cannot
        // satisfy the check.
        assertTrue(Minecraft.shown.subList(sent, Minecraft.shown.size()).contains("[sent] /jobs"));
        MenuScanner.startSync(true);
        // Ending the sync here keeps it from reporting into later tests.
        MenuScanner.abort();
        Thread.sleep(260);
    }

    @Test
    void keysFireOnSaoWorldOnly() throws Exception {
        TestGame.start();
        mc.gui.setScreen(null);
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        int hide = c.hidePlayers;
        boolean streamer = c.streamer;
        // On a server other than the expected one the keys open nothing and the hide key leaves
        // the mode unchanged; the finally block rejoins the expected server so later tests keep
        // working keys.
        mc.joinServer("play.example.net");
        try {
            for (int key : new int[] {14, 13, 11}) assertNull(press(key));
            press(28);
            assertEquals(hide, c.hidePlayers);
        } finally {
            mc.joinServer("play.saoworld.fr");
        }
        Thread.sleep(260);
        assertInstanceOf(ZenbetoConfigScreen.class, press(14));
        assertInstanceOf(MapScreen.class, press(13));
        press(28);
        // Hide modes cycle through three values, so from mode 2 the press wraps to 0.
        assertEquals((hide + 1) % 3, c.hidePlayers);
        assertTrue(Notify.lastToast().startsWith("Joueurs "));
        c.hidePlayers = hide;
        press(65);
        assertEquals(!streamer, c.streamer);
        press(65);
        assertEquals(streamer, c.streamer);
        float zoom = c.mapZoom;
        press(82);
        // Zooming in moves to the next ZOOMS entry, stores it in mapZoom and draws a zoom x label;
        // the other key brings back the old value.
        assertEquals(MapView.ZOOMS[MapView.zoomIndex()], c.mapZoom);
        assertTrue(c.mapZoom > zoom);
        assertTrue(TestGame.frame().stream().anyMatch(s -> s.startsWith("zoom x")));
        press(81);
        assertEquals(zoom, c.mapZoom);
        c.pinned = "MINEUR/Lingot";
        press(76);
        // Clearing the pinned craft empties the string and raises a toast.
        assertEquals("", c.pinned);
        assertTrue(Notify.lastToast().startsWith("Craft retiré de l'écran"));
        Notify.clearToasts();
        c.save();
        Thread.sleep(260);
    }

    @Test
    void hudEditorKeyOpensEditorAndLeavesFarmArrow() throws Exception {
        TestGame.start();
        mc.gui.setScreen(null);
        boolean waypoint = ZenbetoConfig.INSTANCE.waypointEnabled;
        // The key is held over a frame and a tick before release; the editor must open and
        // waypointEnabled must not change.
        mc.keyDown(11, 0);
        TestGame.frame();
        TestGame.ticks(1);
        mc.keyUp(11);
        assertInstanceOf(HudEditScreen.class, mc.gui.screen());
        assertEquals(waypoint, ZenbetoConfig.INSTANCE.waypointEnabled);
        mc.gui.setScreen(null);
        Thread.sleep(260);
    }

    @Test
    void pauseMenuButtonOpensHome() {
        TestGame.start();
        mc.gui.setScreen(new PauseScreen());
        assertTrue(TestGame.frame().contains("Zenbeto"));
        // The Zenbeto button drawn on the pause screen covers this point; the next key press goes
        // back to the pause screen rather than closing everything.
        mc.click(10, 10, 0);
        assertInstanceOf(ZenbetoConfigScreen.class, mc.gui.screen());
        mc.pressKey(41, 0);
        assertInstanceOf(PauseScreen.class, mc.gui.screen());
        mc.gui.setScreen(null);
    }
}
