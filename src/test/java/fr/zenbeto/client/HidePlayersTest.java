package fr.zenbeto.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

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
        assertTrue(mc.rendered.contains(other));
        ZenbetoConfig.INSTANCE.hidePlayers = HidePlayers.ALWAYS;
        TestGame.ticks(1);
        TestGame.frame();
        assertFalse(mc.rendered.contains(other));
        ZenbetoConfig.INSTANCE.hidePlayers = HidePlayers.NEVER;
        mc.level.removeEntity(4100);
    }
}
