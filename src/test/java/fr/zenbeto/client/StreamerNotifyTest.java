/*
 * Checks streamer mode and notification toasts by driving the shared game through commands, key
 * presses and clicks. The first test compares drawn HUD texts and the messages recorded in
 * Minecraft.shown before and after toggling streamer mode. The second changes notification
 * settings through the config screen, then sets ZenbetoConfig fields directly and reads toast
 * positions from a drawn frame, restoring the fields at the end.
 */
package fr.zenbeto.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;

class StreamerNotifyTest {
    static final Minecraft mc = TestGame.mc;

    @Test
    void streamerModeHidesChosenHudElementsAndClosesHiddenScreens() {
        TestGame.start();
        var p = mc.player.blockPosition();
        // The HUD draws the player's block coordinates as one string with two spaces between the
        // numbers; the test looks for that exact text.
        String coords = p.getX() + "  " + p.getY() + "  " + p.getZ();
        assertTrue(TestGame.frame().contains(coords));
        mc.command("zenbeto map");
        TestGame.ticks(1);
        // Counts the messages shown so far, so the check below sees only those produced by
        // toggling streamer mode.
        int shown = Minecraft.shown.size();
        mc.command("zenbeto streamer");
        assertTrue(ZenbetoConfig.INSTANCE.streamer);
        TestGame.ticks(1);
        assertNull(mc.gui.screen());
        assertTrue(Minecraft.shown.subList(shown, Minecraft.shown.size()).containsAll(List.of("[actionbar] Mode streameur : activé",
                "[actionbar] Caché par le mode streameur")));
        List<String> t = TestGame.frame();
        assertFalse(t.contains(coords));
        assertTrue(t.contains("Bûcheron"));
        // Scancode 65 is f8 in InputConstants.NAMES; pressing it turns streamer mode back off.
        mc.pressKey(65, 0);
        TestGame.ticks(1);
        assertFalse(ZenbetoConfig.INSTANCE.streamer);
        assertTrue(TestGame.frame().contains(coords));
    }

    /**
     * Returns the first drawn text equal to title, with its position; throws
     * NoSuchElementException when the toast is not drawn.
     */
    static Drawn toast(String title) {
        return mc.frame(0, 0).texts().stream().filter(d -> d.text().equals(title)).findFirst().orElseThrow();
    }

    @Test
    void notificationsShowTopRightWithSoundAndFollowScaleAndPosition() throws Exception {
        TestGame.start();
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        mc.command("zenbeto");
        TestGame.ticks(1);
        WikiTest.click("Notifs");
        WikiTest.click("Pling");
        assertEquals(1, cfg.pingSound);
        int sounds = mc.getSoundManager().played.size();
        WikiTest.click("Tester");
        assertEquals("Mineur : niveau 6 ! | Zenbeto", Notify.lastToast());
        assertEquals("minecraft:block.note_block.pling", mc.getSoundManager().played.get(sounds).sound().toString());
        // The second flat slider on the notifications page is the one read back as notifScale.
        var size = mc.gui.screen().widgets().stream().filter(w -> w instanceof FlatSlider).toList().get(1);
        // Clicks 60% along the slider track, 3 px in from each edge, which the next line expects
        // to give a scale of 2.
        mc.click(size.getX() + 3 + 0.6 * (size.getWidth() - 6), size.getY() + 5, 0);
        assertEquals(2f, cfg.notifScale);
        WikiTest.click("Cloche");
        mc.gui.setScreen(null);
        Thread.sleep(260);
        cfg.notifScale = 1f;
        Drawn d = toast("Mineur : niveau 6 !");
        var map = MapView.miniLayout();
        // At scale 1 the toast sits in the right part of the 640-wide screen, below the minimap.
        assertTrue(d.x() > 500 && d.y() > map.y() + map.h(), d.toString());
        cfg.notifScale = 2f;
        cfg.notifX = 100;
        cfg.notifY = 200;
        d = toast("Mineur : niveau 6 !");
        assertEquals(List.of(164, 212), List.of(d.x(), d.y()));
        // The config and the toasts belong to the one game that all tests share, so these are put
        // back for later tests.
        cfg.notifScale = 1f;
        cfg.notifX = -1;
        cfg.notifY = 8;
        Notify.clearToasts();
    }
}
