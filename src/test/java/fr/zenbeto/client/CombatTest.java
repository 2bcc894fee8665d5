/*
 * Exercises the combat HUD in the test game: mobs are built from a hit box and display entities
 * placed six blocks ahead, the player is turned to aim at them, and the texts of the next rendered
 * frame are checked. The tests cover the target panel for mobs and players, a learnt maximum
 * health, the boss gauge and the low-health alert. Each test removes the entities it added and
 * resets the player's rotation, since later tests share the same game.
 */
package fr.zenbeto.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;

class CombatTest {
    static final Minecraft mc = TestGame.mc;

    /** A server mob 6 blocks ahead: hit box, model, name plate and model health bar (ids id..id+3), aimed at. */
    static Display.ItemDisplay mob(int id, String model, String plate, String bar) {
        // The four entities take ids id to id+3, so callers remove that range; the returned bar
        // display lets a test swap its item model to simulate damage.
        Interaction box = new Interaction(id, 1, 2);
        box.setPos(0, 0, 6);
        mc.level.addEntity(box);
        MapTest.model(id + 1, "modelengine:" + model + "/body", 0, 0, 6);
        MapTest.text(id + 2, Component.literal(plate), 0, 2.5, 6);
        mc.player.lookAt(new Vec3(0, 1, 6));
        return MapTest.model(id + 3, "modelengine:" + model + "/" + bar, 0, 2.2, 6);
    }

    static void remove(int from, int to) {
        for (int id = from; id <= to; id++) mc.level.removeEntity(id);
        // lookAt in mob() turns the player, so rotation is reset to keep a later test from
        // starting aimed at an old target.
        mc.player.setRot(0, 0);
    }

    /**
     * Ticks and frames alternate so that what the ticks learn gets drawn; only the texts of the
     * last frame are returned.
     */
    static List<String> settle() {
        TestGame.ticks(2);
        TestGame.frame();
        TestGame.ticks(1);
        return TestGame.frame();
    }

    @Test
    void targetPanelReadsMobPlateAndBarThenPlayerBelowNameScore() {
        TestGame.start();
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        int mode = cfg.hidePlayers;
        // Players are forced visible so the remote player targeted below can be aimed at and read;
        // the old mode is put back at the end.
        cfg.hidePlayers = HidePlayers.NEVER;
        mob(7100, "sanglier", "Sanglier bleu niv.5", "health_13");
        List<String> t = settle();
        // With the bar model health_13 the panel must show 65 %, which is 13 steps of a 20-step
        // bar.
        assertTrue(t.containsAll(List.of("Sanglier bleu", "Niv 5", "65 %")), t.toString());
        remove(7100, 7103);
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Asuna");
        mc.getConnection().addPlayer(profile);
        RemotePlayer asuna = new RemotePlayer(7110, profile);
        asuna.setPos(0, 0, 6);
        mc.level.addEntity(asuna);
        mc.player.lookAt(new Vec3(0, 0.9, 6));
        Objective hp = mc.level.getScoreboard().addObjective("vie", Component.literal("❤ PV"));
        mc.level.getScoreboard().setDisplayObjective(DisplaySlot.BELOW_NAME, hp);
        // The score in the below-name slot, 150, must come back as 150 PV.
        mc.level.getScoreboard().setScore("Asuna", hp, 150, null);
        t = settle();
        assertTrue(t.containsAll(List.of("Asuna", "150 PV")), t.toString());
        mc.level.getScoreboard().removeObjective(hp);
        mc.getConnection().removePlayer("Asuna");
        remove(7110, 7110);
        cfg.hidePlayers = mode;
    }

    @Test
    void maxHealthIsLearntFromDamageSplashesAgainstTheBarDrop() {
        TestGame.start();
        Display.ItemDisplay bar = mob(7120, "loup", "Loup alpha niv.9", "health_20");
        settle();
        // Worked case: the bar falls from health_20 to health_10 while a 250 damage splash is
        // near, so 10 steps are 250 and the full bar is 500; health_19 then reads as 19 × 25 = 475
        // of 500.
        MapTest.text(7124, Component.literal("250"), 0.5, 1.5, 6);
        bar.getItemStack().set(DataComponents.ITEM_MODEL, Identifier.tryParse("modelengine:loup/health_10"));
        TestGame.ticks(1);
        bar.getItemStack().set(DataComponents.ITEM_MODEL, Identifier.tryParse("modelengine:loup/health_19"));
        List<String> t = settle();
        assertTrue(t.contains("~475 / 500 PV"), t.toString());
        remove(7120, 7124);
        // The learnt maximum is stored under the plate name and level joined by a bar, and is
        // dropped so other tests start without it.
        ZenbetoConfig.INSTANCE.mobHp.remove("Loup alpha|9");
    }

    @Test
    void bossGaugeReadsTheBossHealthBarModel() {
        TestGame.start();
        MapTest.model(7140, "modelengine:slime_royal/body", 0, 0, 30);
        MapTest.model(7141, "modelengine:slime_royal/healthbar_boss_70", 0, 4, 30);
        List<String> t = settle();
        // The mob name comes from the model folder, slime_royal shown as Slime royal.
        assertTrue(t.containsAll(List.of("Slime royal", "63 %", "barre 3/4")), t.toString());
        remove(7140, 7141);
    }

    @Test
    void lowHealthAlertShowsUnderTheThresholdAndOnTest() {
        TestGame.start();
        assertFalse(TestGame.frame().contains("HP LOW"));
        // At 5 of the default 20 health the alert shows 25 %.
        mc.player.setHealth(5);
        assertTrue(TestGame.frame().containsAll(List.of("HP LOW", "25 % de vie")));
        mc.player.setHealth(20);
        mc.command("zenbeto");
        TestGame.ticks(1);
        WikiTest.click("Alertes");
        // The test button in the Alertes tab shows the alert even at full health, hence 100 %.
        WikiTest.click("Tester");
        assertTrue(TestGame.frame().containsAll(List.of("HP LOW", "100 % de vie")));
        mc.gui.setScreen(null);
    }
}
