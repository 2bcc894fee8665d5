/*
 * Tests how job progress is learnt from what the server shows: chat and action-bar messages, boss
 * bars, floating text, menu cards, drop messages and the detail screen, plus the level-up toasts
 * and the HUD row. The helpers feed system chat, empty and restore the job states, and build named
 * paper items with lore lines for menu packets. Every test takes the old states with freshJobs and
 * puts them back with restore in a finally block, which also saves, so the shared config file ends
 * as it began.
 */
package fr.zenbeto.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

class JobsTest {
    /**
     * Started once for the class; JobsSyncTest imports these helpers statically.
     */
    static final Minecraft mc = TestGame.start();

    /**
     * overlay true sends the text to the action bar instead of the chat log.
     */
    static void msg(String text, boolean overlay) {
        mc.getConnection().handleSystemChat(Component.literal(text), overlay);
    }

    /** Empties the job states (fresh defaults) and returns the old ones. */
    static Map<Job, ZenbetoConfig.JobState> freshJobs() {
        // The copy is taken before clearing and holds the same JobState objects, which restore
        // puts back.
        Map<Job, ZenbetoConfig.JobState> old = new HashMap<>(ZenbetoConfig.INSTANCE.jobs);
        ZenbetoConfig.INSTANCE.jobs.clear();
        return old;
    }

    static void restore(Map<Job, ZenbetoConfig.JobState> old) {
        ZenbetoConfig.INSTANCE.jobs.clear();
        ZenbetoConfig.INSTANCE.jobs.putAll(old);
        // Saving writes the restored states back, undoing anything saved during the test.
        ZenbetoConfig.INSTANCE.save();
    }

    static ZenbetoConfig.JobState st(Job j) {
        return ZenbetoConfig.INSTANCE.state(j);
    }

    /**
     * A paper stack named after name, with each lore string as one line, the shape that menu cards
     * and tools are read from.
     */
    static ItemStack item(String name, String... lore) {
        ItemStack s = new ItemStack(Items.PAPER);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        s.set(DataComponents.LORE, new ItemLore(java.util.Arrays.stream(lore).map(l -> (Component) Component.literal(l)).toList()));
        return s;
    }

    @Test
    void liveXpFromChatActionBarAndBossPanel() {
        var old = freshJobs();
        UUID bar = UUID.randomUUID();
        try {
            // An action-bar gain adds to the stored experience: 12 from 0.
            msg("Mineur +12 xp", true);
            assertEquals(12, st(Job.MINEUR).xp);
            // A chat line with current/needed sets both: experience 120 and 500 needed.
            msg("Mineur 120/500 xp", false);
            assertEquals(120, st(Job.MINEUR).xp);
            assertEquals(500, JobTracker.needed(Job.MINEUR));
            // A level-up line sets the level and resets experience to 0.
            msg("Tu passes Mineur niveau 4", false);
            assertEquals(4, st(Job.MINEUR).level);
            assertEquals(0, st(Job.MINEUR).xp);
            msg("Bûcheron +5 xp", true);
            assertEquals(5, st(Job.BUCHERON).xp);
            msg("Tu passes Pêcheur niveau 2", false);
            assertEquals(2, st(Job.PECHEUR).level);
            // Small-capital letters still match the job name.
            msg("ᴍɪɴᴇᴜʀ +7 xp", true);
            assertEquals(7, st(Job.MINEUR).xp);
            // A boss bar of the form name niv. level | gain | percent gives level 3 and 45 %, with
            // progress as the fraction 0.45 after two ticks.
            mc.gui.hud.getBossOverlay().update(bar, Component.literal("Bûcheron niv. 3 | +12 xp | 45%"), 0.45f);
            TestGame.ticks(2);
            assertEquals(3, st(Job.BUCHERON).level);
            assertEquals(45f, st(Job.BUCHERON).percent);
            assertEquals(0.45f, JobTracker.progress(Job.BUCHERON), 1e-4);
        } finally {
            mc.gui.hud.getBossOverlay().remove(bar);
            restore(old);
        }
    }

    @Test
    void floatingTextRepeatedActionBarAndOtherPlayersLinesCountOnce() {
        var old = freshJobs();
        mc.getConnection().addPlayer("Asuna");
        Display.TextDisplay text = new Display.TextDisplay(6001);
        // The text display is placed two blocks from the player.
        text.setPos(mc.player.getX() + 2, mc.player.getY() + 1, mc.player.getZ());
        text.setText(Component.literal("Mineur +4 xp"));
        try {
            mc.level.addEntity(text);
            TestGame.ticks(4);
            // The floating +4 is counted once even though four ticks pass.
            assertEquals(4, st(Job.MINEUR).xp);
            msg("Mineur +6 xp", true);
            // The same action-bar line twice in a row counts once: 4 + 6 = 10.
            msg("Mineur +6 xp", true);
            assertEquals(10, st(Job.MINEUR).xp);
            // A level-up naming another player leaves the level at its default 1 and the
            // experience at 10.
            msg("Asuna passe Mineur niveau 7 (+6 xp)", false);
            assertEquals(1, st(Job.MINEUR).level);
            assertEquals(10, st(Job.MINEUR).xp);
        } finally {
            mc.level.removeEntity(6001);
            mc.getConnection().removePlayer("Asuna");
            restore(old);
        }
    }

    @Test
    void levelUpShowsToastAndSoundOnlyWhenOnAndOnce() {
        var old = freshJobs();
        var cfg = ZenbetoConfig.INSTANCE;
        int notifX = cfg.notifX;
        // Toasts are placed at x 300 during the test; the old value is restored in finally.
        cfg.notifX = 300;
        var played = mc.getSoundManager().played;
        try {
            Notify.clearToasts();
            int sounds = played.size();
            msg("Tu passes Mineur niveau 4", false);
            msg("Tu passes Bûcheron niveau 3", false);
            var shown = TestGame.frame();
            assertTrue(shown.contains("Mineur : niveau 4 !"));
            // Two level-ups in a row queue their toasts: only the first is drawn and one sound is
            // played.
            assertFalse(shown.contains("Bûcheron : niveau 3 !"));
            assertEquals(sounds + 1, played.size());
            // The second toast and its sound come once the first is done; until polls frames for
            // it.
            TestGame.until("second toast", () -> TestGame.frame().contains("Bûcheron : niveau 3 !"));
            assertEquals(sounds + 2, played.size());
            Notify.clearToasts();
            // Repeating a level already reached shows no toast and plays no sound.
            msg("Tu passes Mineur niveau 4", false);
            assertFalse(TestGame.frame().contains("Mineur : niveau 4 !"));
            assertEquals(sounds + 2, played.size());
            // With levelUpNotif off the level still becomes 5, but nothing is shown or played.
            cfg.levelUpNotif = false;
            msg("Tu passes Mineur niveau 5", false);
            assertEquals(5, st(Job.MINEUR).level);
            assertFalse(TestGame.frame().contains("Mineur : niveau 5 !"));
            assertEquals(sounds + 2, played.size());
        } finally {
            cfg.levelUpNotif = true;
            cfg.notifX = notifX;
            Notify.clearToasts();
            restore(old);
        }
    }

    @Test
    void hudPanelRowAtConfiguredPlaceAndScale() {
        var old = freshJobs();
        var cfg = ZenbetoConfig.INSTANCE;
        int x = cfg.hudX, y = cfg.hudY;
        float scale = cfg.scale;
        try {
            var s = st(Job.MINEUR);
            s.shown = true;
            s.level = 4;
            // The experience needed at level 4 is stored at index 3 of xpTable.
            s.xpTable[3] = 500;
            s.xp = 120;
            cfg.hudX = 100;
            cfg.hudY = 50;
            cfg.scale = 2f;
            GuiGraphicsExtractor g = mc.frame(0, 0);
            // At hudX 100 and scale 2 the name is at x 112, the level at 192 and 120/500 at 284,
            // all on one row, which is 6, 46 and 92 units from hudX times the scale.
            Drawn name = g.texts().stream().filter(d -> d.text().equals("Mineur") && d.x() == 112).findFirst().orElseThrow();
            assertTrue(g.texts().stream().anyMatch(d -> d.text().equals("4") && d.x() == 192 && d.y() == name.y()));
            assertTrue(g.texts().stream().anyMatch(d -> d.text().equals("120/500") && d.x() == 284 && d.y() == name.y()));
            // The row also shows an item count prefixed with ~ for one of the job's resources.
            assertTrue(g.texts().stream().anyMatch(d -> d.text().equals("~64 × Minerai de cuivre")));
            int barY = name.y() + 23;
            // Pixels 23 below the name at x 122 and x 250 differ, showing a bar only partly filled
            // at 120 of 500.
            assertNotEquals(g.image().getRGB(122, barY), g.image().getRGB(250, barY));
        } finally {
            cfg.hudX = x;
            cfg.hudY = y;
            cfg.scale = scale;
            restore(old);
        }
    }

    @Test
    void resourcesLearntFromMenuCardAndFromDrops() {
        var old = freshJobs();
        var inv = mc.player.getInventory();
        ItemStack held = inv.getSelectedItem();
        try {
            // A Ressources menu with two Mineur cards; the first lists a drop line and the second
            // words its level the other way.
            mc.getConnection().handleOpenScreen(new ClientboundOpenScreenPacket(6101, 3, Component.literal("Ressources")));
            mc.getConnection().handleContainerContent(6101, List.of(item("Minerai de fer",
                    "Métier : Mineur", "Requis : niveau 1", "+3 exp", "● Éclat lunaire x1 50%"),
                    item("Charbon", "Métier : Mineur", "Niveau 2 requis", "+4 exp")));
            TestGame.ticks(1);
            mc.player.closeContainer();
            // The drop listed on the first card is now tied to Mineur.
            assertEquals(Job.MINEUR, ResourceJobs.jobFor("Éclat lunaire"));
            var fer = st(Job.MINEUR).sources.stream().filter(src -> src.name.equals("Minerai de fer")).findFirst().orElseThrow();
            assertEquals(3, fer.xp);
            assertEquals(1, fer.minLevel);
            var charbon = st(Job.MINEUR).sources.stream().filter(src -> src.name.equals("Charbon")).findFirst().orElseThrow();
            assertEquals(4, charbon.xp);
            // Both Requis : niveau 1 and Niveau 2 requis are read as minimum levels.
            assertEquals(2, charbon.minLevel);

            assertNull(ResourceJobs.jobFor("Quartz fumé"));
            // Holding a tool whose lore names a job makes the next obtained drop count for that
            // job.
            inv.setItem(inv.getSelectedSlot(), item("Pioche", "Niveau de Mineur : 2"));
            msg("Tu as obtenu : x2 Quartz fumé", false);
            assertEquals(Job.MINEUR, ResourceJobs.jobFor("Quartz fumé"));
        } finally {
            inv.setItem(inv.getSelectedSlot(), held);
            // dropJobs keys are lower-case without accents, so the two learnt drops are removed by
            // those keys.
            ZenbetoConfig.INSTANCE.dropJobs.remove("eclat lunaire");
            ZenbetoConfig.INSTANCE.dropJobs.remove("quartz fume");
            restore(old);
        }
    }

    @Test
    void detailScreenEditsLevelXpSourcesAndBrowsesJobs() {
        var old = freshJobs();
        boolean anim = ZenbetoConfig.INSTANCE.animations;
        ZenbetoConfig.INSTANCE.animations = false;
        try {
            st(Job.MINEUR).level = 4;
            mc.command("zenbeto");
            TestGame.ticks(1);
            // Clicking a job name on the home screen opens its detail screen.
            MapTest.clickText("Mineur", 0);
            assertInstanceOf(JobDetailScreen.class, mc.gui.screen());
            List<String> texts = TestGame.frame();
            assertTrue(texts.containsAll(List.of("Charbon", "Minerai de cuivre", "Niv. requis")), texts.toString());
            // - and + step the level by one: 4 to 3, then up to 5.
            MapTest.clickText("-", 0);
            assertEquals(3, st(Job.MINEUR).level);
            MapTest.clickText("+", 0);
            MapTest.clickText("+", 0);
            assertEquals(5, st(Job.MINEUR).level);

            var widgets = mc.gui.screen().widgets();
            EditBox xp = (EditBox) widgets.stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
            mc.click(xp.getX() + 30, xp.getY() + 1, 0);
            // The box is clicked, this key is pressed, then the typed 250 becomes the experience
            // at once.
            mc.pressKey(42, 0);
            mc.type("250");
            assertEquals(250, st(Job.MINEUR).xp);
            int charbon = widgets.indexOf(widgets.stream()
                    .filter(w -> w instanceof EditBox e && e.getValue().equals("Charbon")).findFirst().orElseThrow());
            // Each source's gain box comes right after its name box in widget order.
            EditBox gain = (EditBox) widgets.get(charbon + 1);
            mc.click(gain.getX() + 20, gain.getY() + 1, 0);
            mc.pressKey(42, 0);
            mc.type("5");
            // Charbon is the first source, so index 0 takes the new gain of 5.
            assertEquals(5, st(Job.MINEUR).sources.get(0).xp);

            // The arrows browse jobs in order: Mineur to Pêcheur forwards, and two steps back
            // reach Bûcheron.
            MapTest.clickText(">", 0);
            assertEquals("Pêcheur", mc.gui.screen().getTitle().getString());
            MapTest.clickText("<", 0);
            MapTest.clickText("<", 0);
            assertEquals("Bûcheron", mc.gui.screen().getTitle().getString());
            // x closes the detail screen back to the home screen.
            MapTest.clickText("x", 0);
            assertInstanceOf(ZenbetoConfigScreen.class, mc.gui.screen());
        } finally {
            ZenbetoConfig.INSTANCE.animations = anim;
            mc.gui.setScreen(null);
            restore(old);
        }
    }
}
