/*
 * Checks the features that talk to outside services, using the requests recorded by Web: the
 * update check and its notice, the usage-statistics ping and its opt-out in the options, and
 * reading the server shard from the tab list. All tests share one started game, so they wait with
 * TestGame.until for events whose tick is not known, rather than asserting at once.
 */
package fr.zenbeto.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import standin.web.Web;

class OutsideServicesTest {
    static final Minecraft mc = TestGame.start();

    static long count(String request) {
        // Streams over a copy of the request log and matches by prefix, so entries with any suffix
        // after the request are counted.
        return new ArrayList<>(Web.requests).stream().filter(r -> r.startsWith(request)).count();
    }

    /** Clicks a label once the buttons have slid into place (it stays put for 200 ms). */
    static void click(String text) {
        // Holds the label's last x and y and the time it last moved. The click happens only after
        // the label has stayed at the same spot for more than 200 ms.
        long[] at = {-1, -1, 0};
        TestGame.until("steady " + text, () -> {
            Drawn d = mc.frame(0, 0).texts().stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow();
            if (d.x() != at[0] || d.y() != at[1]) at[2] = System.currentTimeMillis();
            at[0] = d.x();
            at[1] = d.y();
            return System.currentTimeMillis() - at[2] > 200;
        });
        // The +2 and +4 offsets put the click inside the label's text rather than on its corner.
        mc.click(at[0] + 2, at[1] + 4, 0);
    }

    @Test
    void newerReleaseShowsBannerSoundAndLinkAndAnOlderOneNothing() {
        // The one check per launch goes out on the first tick in game, whichever test ticks first;
        // its answer is then given again through simulate.
        TestGame.until("launch check", () -> count("GET stats.example/version?e=public") == 1);
        int chat = mc.gui.messages.size(), sounds = mc.getSoundManager().played.size();
        // Simulating the installed version must add no chat line and show no notice.
        UpdateNotice.simulate("1.0.0", "https://stats.example/download/1.0.0");
        TestGame.ticks(2);
        assertEquals(chat, mc.gui.messages.size());
        assertFalse(UpdateNotice.showing());
        // The finally block clears the simulated answer so later tests see no pending update.
        try {
            UpdateNotice.simulate("1.2.0", "https://stats.example/download/1.2.0");
            TestGame.ticks(1);
            assertEquals(chat + 1, mc.gui.messages.size());
            Component line = mc.gui.messages.get(chat);
            assertTrue(line.getString().contains("Une nouvelle version est disponible : §bv1.2.0 §7(tu as v1.0.0)"), line.getString());
            ClickEvent link = line.getSiblings().get(0).getStyle().getClickEvent();
            assertEquals("https://stats.example/download/1.2.0", ((ClickEvent.OpenUrl) link).uri().toString());
            assertEquals(SoundEvents.PLAYER_LEVELUP, mc.getSoundManager().played.get(sounds).sound());
            TestGame.until("banner", () -> TestGame.frame().contains("v1.0.0  →  v1.2.0"));
            // simulate sends nothing, so the launch check is still the only version request.
            assertEquals(1, count("GET stats.example/version"));
        } finally {
            UpdateNotice.simulate(null, null);
        }
    }

    @Test
    void statisticsPingOncePerLaunchAndUntickingForgetsTheInstall() {
        var cfg = ZenbetoConfig.INSTANCE;
        TestGame.until("ping", () -> Web.pings().stream().anyMatch(p -> p.id().equals(cfg.installId)));
        // Three extra ticks give a second ping the chance to appear; exactly one must exist.
        TestGame.ticks(3);
        var pings = Web.pings();
        assertEquals(1, pings.size());
        assertEquals(new Web.Ping(cfg.installId, "Joueur", "1.0.0", "public", Minecraft.VERSION), pings.get(0));
        assertTrue(mc.gui.messages.stream().anyMatch(c -> c.getString().contains("Le mod envoie à son auteur ton §bpseudo")));

        mc.pressKey(14, 0);
        TestGame.until("config", () -> mc.gui.screen() instanceof ZenbetoConfigScreen);
        try {
            click("Options");
            click("Statistiques d'utilisation");
            assertFalse(cfg.usageStats);
            // Unticking sends a forget for this install, visible in Minecraft.shown, and the
            // install disappears from Web.installs. Ticking it again turns statistics back on.
            TestGame.until("forget", () -> Minecraft.shown.contains("[forget] " + cfg.installId));
            assertFalse(Web.installs().containsKey(cfg.installId));
            click("Statistiques d'utilisation");
            assertTrue(cfg.usageStats);
        } finally {
            // Always restores statistics, closes the screen and resets the config tab, even when
            // an assertion failed.
            cfg.usageStats = true;
            mc.gui.setScreen(null);
            ZenbetoConfigScreen.setTab(0);
        }
    }

    @Test
    void shardIsReadFromTheTabHeaderOrFooter() {
        var tab = mc.gui.hud.getTabList();
        try {
            tab.setHeader(Component.literal("§bSaoWorld §7| serveur §eeu-2"));
            // Each header or footer change is given 40 ticks before ServerName is read.
            TestGame.ticks(40);
            assertEquals("EU2", ServerName.mine());
            tab.setHeader(null);
            tab.setFooter(Component.literal("Tu joues sur EU #05"));
            TestGame.ticks(40);
            // "EU #05" reads as EU5, with the zero dropped.
            assertEquals("EU5", ServerName.mine());
            tab.setFooter(Component.literal("neu-3, eu-123"));
            TestGame.ticks(40);
            // A footer naming two shards leaves no automatic choice.
            assertFalse(ServerName.automatic());
        } finally {
            tab.setFooter(null);
            TestGame.ticks(40);
        }
    }
}
