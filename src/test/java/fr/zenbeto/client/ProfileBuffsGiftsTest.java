/*
 * Checks values read from game state: the player level from a boss bar, the class from the held
 * item, buff countdowns from used items, and hidden gifts from display entities. Each test saves
 * the config fields and the held item it changes and puts them back in finally, because all tests
 * share one started game. The item and msg helpers come from JobsTest.
 */
package fr.zenbeto.client;

import static fr.zenbeto.client.JobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;

class ProfileBuffsGiftsTest {
    static final Minecraft mc = TestGame.start();

    /** Lets the alert's two delayed sounds play now rather than in a later test. */
    static void settleAlert() throws InterruptedException {
        Thread.sleep(500);
        TestGame.ticks(1);
    }

    @Test
    void playerLevelFromBossBarAndClassFromHeldItem() {
        var cfg = ZenbetoConfig.INSTANCE;
        int level = cfg.playerLevel;
        String cls = cfg.myClass;
        var inv = mc.player.getInventory();
        ItemStack held = inv.getSelectedItem();
        UUID bar = UUID.randomUUID();
        try {
            // The bar's text is "Lv42", a separator character and the player's name; two ticks
            // later playerLevel must be 42.
            mc.gui.hud.getBossOverlay().update(bar, Component.literal("Lv42\uE003" + mc.player.getGameProfile().name()), 1f);
            TestGame.ticks(2);
            assertEquals(42, cfg.playerLevel);
            inv.setItem(inv.getSelectedSlot(), item("Bouclier", "Classe : Gardien"));
            // Twenty ticks pass after the held item changes before the class is checked.
            TestGame.ticks(20);
            assertEquals("Gardien", cfg.myClass);
        } finally {
            mc.gui.hud.getBossOverlay().remove(bar);
            inv.setItem(inv.getSelectedSlot(), held);
            cfg.playerLevel = level;
            cfg.myClass = cls;
            cfg.save();
        }
    }

    @Test
    void usedItemStartsBuffCountdownAndEndToast() throws InterruptedException {
        var cfg = ZenbetoConfig.INSTANCE;
        int notifX = cfg.notifX;
        var inv = mc.player.getInventory();
        ItemStack held = inv.getSelectedItem();
        try {
            // A stack of two is held and the use key is pressed. The count drops by one while the
            // key is down, which is what starts the buff; "3 min" becomes 180000 ms.
            ItemStack potion = item("Tonique", "Augmente la force pendant 3 min");
            potion.setCount(2);
            inv.setItem(inv.getSelectedSlot(), potion);
            TestGame.ticks(1);
            mc.options.keyUse.setDown(true);
            TestGame.ticks(1);
            potion.shrink(1);
            TestGame.ticks(1);
            mc.options.keyUse.setDown(false);
            var buff = cfg.buffs.stream().filter(b -> b.name.equals("Tonique")).findFirst().orElseThrow();
            assertEquals(180_000, buff.duration);
            var texts = TestGame.frame();
            assertTrue(texts.contains("Tonique") && texts.contains("3:00"), texts.toString());

            cfg.notifX = 300;
            // Setting end 1 ms in the past makes the next tick end the buff, remove it and show
            // the end toast.
            buff.end = System.currentTimeMillis() - 1;
            TestGame.ticks(1);
            assertFalse(cfg.buffs.contains(buff));
            assertTrue(TestGame.frame().contains("Effet terminé"));
        } finally {
            mc.options.keyUse.setDown(false);
            cfg.buffs.removeIf(b -> b.name.equals("Tonique"));
            inv.setItem(inv.getSelectedSlot(), held);
            cfg.notifX = notifX;
            settleAlert();
            Notify.clearToasts();
        }
    }

    @Test
    void hiddenGiftSpottedThenMarkedFoundWithCount() throws InterruptedException {
        var cfg = ZenbetoConfig.INSTANCE;
        int notifX = cfg.notifX;
        cfg.notifX = 300;
        double px = mc.player.getX(), py = mc.player.getY(), pz = mc.player.getZ();
        Display.ItemDisplay gift = new Display.ItemDisplay(6500);
        ItemStack model = new ItemStack(net.minecraft.world.item.Items.PAPER);
        model.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("modelengine", "cadeau_cache_rouge/body"));
        gift.setItemStack(model);
        // The gift is placed far from anything else so the lookup by x and z finds only this one.
        // Ten ticks let it be spotted.
        gift.setPos(3000.5, 70, 3000.5);
        try {
            mc.level.addEntity(gift);
            TestGame.ticks(10);
            assertTrue(TestGame.frame().contains("Cadeau repéré !"));
            Cadeaux.Cadeau c = Cadeaux.here().stream().filter(g -> g.x == 3000.5 && g.z == 3000.5).findFirst().orElseThrow();
            // The colour comes from the model path "cadeau_cache_rouge/body".
            assertEquals("rouge", c.color);
            assertFalse(c.found);

            // With the player about 3 blocks from the gift, the chat message marks it found and
            // sets the progress to "3/20".
            mc.player.setPos(3003, 70, 3002);
            msg("Cadeau trouvé (3/20)", false);
            assertEquals("3/20", Cadeaux.progress());
            assertTrue(c.found);
        } finally {
            mc.player.setPos(px, py, pz);
            mc.level.removeEntity(6500);
            cfg.notifX = notifX;
            settleAlert();
            Notify.clearToasts();
        }
    }
}
