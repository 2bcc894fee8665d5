/*
 * Uses the HUD editor and the map screen through mouse input and checks the config in memory and
 * on disk. Changed values are restored and saved at the end.
 */
package fr.zenbeto.client;

import static fr.zenbeto.client.TestGame.mc;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class HudEditorTest {

    @Test
    void dragScaleAndToggleAreSaved() throws Exception {
        TestGame.start();
        mc.gui.setScreen(null);
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        int x = c.hudX, y = c.hudY;
        float scale = c.scale;
        Job job = Job.values()[0];
        boolean shown = c.state(job).shown;
        mc.command("zenbeto hud");
        TestGame.ticks(1);
        assertInstanceOf(HudEditScreen.class, mc.gui.screen());
        TestGame.frame();
        // Dragging 100 across and 60 down moves hudX and hudY by the same amounts, and hudY is
        // already on disk.
        mc.drag(x + 5, y + 5, x + 105, y + 65);
        assertEquals(x + 100, c.hudX);
        assertEquals(y + 60, ConfigScreenTest.saved().get("hudY").getAsInt());
        mc.scroll(x + 105, y + 65, 1);
        ConfigScreenTest.click(job.label);
        assertEquals(!shown, c.state(job).shown);
        mc.pressKey(41, 0);
        assertNull(mc.gui.screen());
        JsonObject saved = ConfigScreenTest.saved();
        // One scroll step adds 0.1, rounded to one decimal: from 1.0 the saved scale is 1.1.
        assertEquals(Math.round((scale + 0.1f) * 10) / 10f, saved.get("scale").getAsFloat(), 1e-4);
        assertEquals(x + 100, saved.get("hudX").getAsInt());
        c.hudX = x;
        c.hudY = y;
        c.scale = scale;
        c.state(job).shown = shown;
        c.save();
    }

    @Test
    void mapChipBarIsCentredAndGiftsChipTogglesGifts() {
        TestGame.start();
        mc.gui.setScreen(null);
        boolean gifts = ZenbetoConfig.INSTANCE.mapGifts;
        mc.command("zenbeto map");
        TestGame.ticks(1);
        // The centre moves left when the Destinations panel is listed: (640 - 185) / 2 = 227
        // instead of 320.
        int mid = TestGame.frame().contains("Destinations") ? (640 - 185) / 2 : 320;
        int n = MapView.categories().size();
        // The chip bar is n + 4 chips of 28 plus 4, centred on mid, and the gifts chip is at index
        // n + 3; with 5 categories and mid 320 the bar starts at 192 and the click lands at 433.
        int giftX = mid - ((n + 4) * 28 + 4) / 2 + 4 + (n + 3) * 28 + 13;
        mc.click(giftX, 343, 0);
        assertEquals(!gifts, ZenbetoConfig.INSTANCE.mapGifts);
        assertInstanceOf(MapScreen.class, mc.gui.screen());
        mc.click(giftX, 343, 0);
        assertEquals(gifts, ZenbetoConfig.INSTANCE.mapGifts);
        mc.gui.setScreen(null);
    }
}
