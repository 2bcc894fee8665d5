/*
 * Checks that hidden players are skipped by rendering, using the list of entities the test game
 * records as drawn in a frame. A remote player is added near the local one, the hide mode is
 * switched, and one tick plus one frame run before each check.
 */
package fr.zenbeto.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.client.player.RemotePlayer;

class HidePlayersTest {

    @Test
    void alwaysModeKeepsOtherPlayersFromBeingRendered() {
        var mc = TestGame.start();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Kirito");
        mc.getConnection().addPlayer(profile);
        RemotePlayer other = new RemotePlayer(4100, profile);
        other.setPos(2, 64, 2);
        mc.level.addEntity(other);
        ZenbetoConfig.INSTANCE.hidePlayers = HidePlayers.NEVER;
        TestGame.ticks(1);
        TestGame.frame();
        // In NEVER mode the other player is drawn; in ALWAYS mode the render veto keeps it out of
        // the list.
        assertTrue(mc.rendered.contains(other));
        ZenbetoConfig.INSTANCE.hidePlayers = HidePlayers.ALWAYS;
        TestGame.ticks(1);
        TestGame.frame();
        assertFalse(mc.rendered.contains(other));
        ZenbetoConfig.INSTANCE.hidePlayers = HidePlayers.NEVER;
        mc.level.removeEntity(4100);
    }

    @Test
    void nearBossModeHidesPlayersOnlyWhileABossIsCloseAndNeverShowsThem() {
        var mc = TestGame.start();
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        int mode = cfg.hidePlayers;
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Klein");
        mc.getConnection().addPlayer(profile);
        RemotePlayer other = new RemotePlayer(7300, profile);
        other.setPos(2, 0, 2);
        mc.level.addEntity(other);
        cfg.hidePlayers = HidePlayers.BOSS;
        TestGame.ticks(1);
        TestGame.frame();
        assertTrue(mc.rendered.contains(other));
        // A boss body model ten blocks away is what turns the BOSS mode on; three ticks pass
        // before the check.
        MapTest.model(7301, "modelengine:slime_royal/body", 0, 0, 10);
        TestGame.ticks(3);
        TestGame.frame();
        assertFalse(mc.rendered.contains(other));
        cfg.hidePlayers = HidePlayers.NEVER;
        TestGame.ticks(1);
        TestGame.frame();
        // NEVER brings the player back even with the boss still near.
        assertTrue(mc.rendered.contains(other));
        mc.level.removeEntity(7300);
        mc.level.removeEntity(7301);
        mc.getConnection().removePlayer("Klein");
        cfg.hidePlayers = mode;
    }

    @Test
    void hideKeyCyclesTheModesWithAToast() throws Exception {
        var mc = TestGame.start();
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        int mode = cfg.hidePlayers;
        cfg.hidePlayers = HidePlayers.NEVER;
        // From NEVER, three presses go through the boss mode, the always mode and back to shown,
        // each with a toast naming the key Y.
        for (String label : List.of("masqués face aux boss", "toujours masqués", "affichés")) {
            Thread.sleep(260);
            mc.pressKey(28, 0);
            TestGame.ticks(1);
            assertEquals("Joueurs " + label + " | Touche : Y", Notify.lastToast());
        }
        assertEquals(HidePlayers.NEVER, cfg.hidePlayers);
        cfg.hidePlayers = mode;
        Notify.clearToasts();
    }
}
