/*
 * Checks the /jobs synchronisation: the command sends /jobs, and the jobs menu or dialog that
 * answers is read into job levels and experience, closed, and summed up in a report. Chat text and
 * sent packets are both recorded in Minecraft.shown, so each test notes its size first and
 * searches only newer entries. Job states are emptied before each test and restored after.
 */
package fr.zenbeto.client;

import static fr.zenbeto.client.JobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.body.PlainMessage;

class JobsSyncTest {
    static final Minecraft mc = TestGame.start();

    /** What the game showed from index {@code from} on, joined by new lines. */
    static String shownSince(int from) {
        List<String> all = Minecraft.shown;
        return String.join("\n", all.subList(from, all.size()));
    }

    static void openMenu(int id, String title) {
        // Goes through handleOpenScreen with 6 rows, so the open-screen mixin decides whether the
        // menu is read without a screen.
        mc.getConnection().handleOpenScreen(new ClientboundOpenScreenPacket(id, 6, Component.literal(title)));
    }

    @Test
    void syncReadsJobsMenuClosesItAndReports() {
        var old = freshJobs();
        int from = Minecraft.shown.size();
        try {
            mc.command("zenbeto sync");
            assertTrue(shownSince(from).contains("[sent] /jobs"));
            openMenu(6201, "Métiers");
            // The experience line groups digits with spaces; 1 250 / 3 000 is read as 1250 of
            // 3000.
            mc.getConnection().handleContainerContent(6201, List.of(item("Mineur", "Niveau : 4", "Exp : 1 250 / 3 000")));
            // Eleven ticks leave room for the scanner to read the menu, send its close packet and
            // report.
            TestGame.ticks(11);
            assertEquals(4, st(Job.MINEUR).level);
            assertEquals(1250, st(Job.MINEUR).xp);
            assertEquals(3000, JobTracker.needed(Job.MINEUR));
            assertNull(mc.gui.screen());
            String out = shownSince(from);
            assertTrue(out.contains("ServerboundContainerClosePacket[containerId=6201]"), out);
            assertTrue(out.contains("1 métier(s) synchronisé(s)."), out);
        } finally {
            mc.gui.setScreen(null);
            restore(old);
        }
    }

    @Test
    void syncWithNothingReadWarnsAfterEightSeconds() throws InterruptedException {
        int from = Minecraft.shown.size();
        mc.command("zenbeto sync");
        TestGame.ticks(1);
        assertFalse(shownSince(from).contains("Aucune donnée"));
        // Sleeping just past eight seconds lets the timeout fire on the next tick; before that, no
        // warning is shown.
        Thread.sleep(8_050);
        TestGame.ticks(1);
        assertTrue(shownSince(from).contains("Aucune donnée de métier lue."));
    }

    @Test
    void syncReadsJobsDialog() {
        var old = freshJobs();
        int from = Minecraft.shown.size();
        try {
            mc.command("zenbeto sync");
            // The dialog body carries a row of eight levels read in job order (6 for Bûcheron, 2
            // for Herboriste) and a detail line with Mineur's level and experience; the report
            // counts all eight.
            mc.gui.setScreen(new DialogScreen<>(new Dialog.Notice(Component.literal("Métiers"), List.of(
                    new PlainMessage(Component.literal("Récolte \uE001 Fabrication")),
                    new PlainMessage(Component.literal("6 2 4 3 1 1 1 1")),
                    new PlainMessage(Component.literal("\uE002 Mineur niv. 4")),
                    new PlainMessage(Component.literal("Expérience : 1 250 / 3 000"))))));
            TestGame.ticks(1);
            assertEquals(6, st(Job.BUCHERON).level);
            assertEquals(2, st(Job.HERBORISTE).level);
            assertEquals(4, st(Job.MINEUR).level);
            assertEquals(1250, st(Job.MINEUR).xp);
            assertEquals(3000, JobTracker.needed(Job.MINEUR));
            assertNull(mc.gui.screen());
            assertTrue(shownSince(from).contains("8 métier(s) synchronisé(s)."));
        } finally {
            mc.gui.setScreen(null);
            restore(old);
        }
    }

    @Test
    void autoRefreshReadsJobsMenuWithoutScreenAndRefusesItOverAScreen() throws InterruptedException {
        var old = freshJobs();
        var cfg = ZenbetoConfig.INSTANCE;
        int from = Minecraft.shown.size();
        cfg.autoRefresh = true;
        try {
            // With autoRefresh on, an experience gain triggers a background /jobs; the loop ticks
            // for up to ten seconds until it has been sent.
            msg("Mineur +9 xp", true);
            long end = System.currentTimeMillis() + 10_000;
            while (!shownSince(from).contains("[sent] /jobs") && System.currentTimeMillis() < end) {
                TestGame.ticks(1);
                Thread.sleep(50);
            }
            assertTrue(shownSince(from).contains("[sent] /jobs"));

            mc.gui.setScreen(new ChatScreen());
            // Over an open chat screen the menu is refused: chat stays and a close packet goes out
            // for 6301.
            openMenu(6301, "Métiers");
            assertInstanceOf(ChatScreen.class, mc.gui.screen());
            assertTrue(shownSince(from).contains("ServerboundContainerClosePacket[containerId=6301]"));
            mc.gui.setScreen(null);

            openMenu(6302, "Métiers");
            assertNull(mc.gui.screen());
            mc.getConnection().handleContainerContent(6302, List.of(item("Mineur", "Niveau : 3", "Exp : 40 / 800")));
            TestGame.ticks(2);
            assertNull(mc.gui.screen());
            assertEquals(3, st(Job.MINEUR).level);
            assertEquals(40, st(Job.MINEUR).xp);
            assertTrue(shownSince(from).contains("ServerboundContainerClosePacket[containerId=6302]"));
            // After the read, the player's container is the inventory menu again.
            assertSame(mc.player.inventoryMenu, mc.player.containerMenu);
        } finally {
            cfg.autoRefresh = false;
            mc.gui.setScreen(null);
            restore(old);
        }
    }
}
