/*
 * Exercises the wiki screen by clicking drawn labels: browsing jobs, categories and recipes,
 * searching, pinning a craft to the HUD, and the material calculator. click finds the widget under
 * a drawn label, so tests name buttons by their visible text. Each test opens the wiki on the
 * shared game and closes its screen, pin or inventory item before ending.
 */
package fr.zenbeto.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class WikiTest {
    static final Minecraft mc = TestGame.mc;

    /** Clicks the open screen's widget whose drawn label is {@code label} (buttons slide in by up to 14 px). */
    static void click(String label) {
        // Searches the texts of a fresh frame in drawing order; the first label with a matching
        // widget wins.
        for (Drawn d : mc.frame(0, 0).texts()) {
            if (!d.text().equals(label)) continue;
            // A widget matches when the label's top-left point lies within its height and,
            // horizontally, inside it or up to 15 px to the left of its left edge, which allows
            // for the slide-in offset.
            for (var w : mc.gui.screen().widgets())
                if (w.getX() <= d.x() + 15 && d.x() < w.getX() + w.getWidth()
                        && w.getY() <= d.y() && d.y() < w.getY() + w.getHeight()) {
                    // Clicks the widget's centre with button 0.
                    mc.click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
                    return;
                }
        }
        // Reached only when no label matched; the message lists every drawn text.
        fail("no button " + label + " in " + TestGame.frame());
    }

    static void openWiki() {
        TestGame.start();
        mc.command("zenbeto wiki");
        TestGame.ticks(1);
        assertInstanceOf(WikiScreen.class, mc.gui.screen());
    }

    @Test
    void wikiBrowsesJobsCategoriesDetailsAndNoel() {
        openWiki();
        click("Artisan");
        click("Bois");
        click("Planches");
        List<String> t = TestGame.frame();
        assertTrue(t.containsAll(List.of("1 × Bûche de chêne", "Niveau artisan", "1  ✓", "+5 XP",
                "Sert à fabriquer", "Pioche en bois")), t.toString());
        click("Alchimiste");
        click("Potion de vitess");
        assertTrue(TestGame.frame().containsAll(List.of("Effet", "Vitesse I pendant 3 min", "2  ✗")));
        click("Noël");
        click("Sucre d'orge");
        t = TestGame.frame();
        assertTrue(t.containsAll(List.of("Atelier du lutin", "5 min", "Commun", "Vitesse I pendant 30 s",
                "Biscuit de Noël")), t.toString());
        // Scancode 41 is escape in InputConstants.NAMES; one press closes the wiki from this page.
        mc.pressKey(41, 0);
        assertNull(mc.gui.screen());
    }

    @Test
    void searchNeedsTwoLettersAndListsNamesBeforeUses() {
        openWiki();
        click("Rechercher");
        // 48 backspaces (scancode 42) empty the search field before typing.
        for (int i = 0; i < 48; i++) mc.pressKey(42, 0);
        mc.type("p");
        assertTrue(TestGame.frame().contains("Écris au moins deux lettres."));
        // The field now holds "pLANCHES"; the results below show that the match ignores case.
        mc.type("LANCHES");
        List<String> t = TestGame.frame();
        int named = t.indexOf("Planches  ·  Artisan > Bois");
        // Items whose name matches the query are listed before items that only use it.
        assertTrue(named >= 0 && named < t.indexOf("Bâton  ·  utilise 2 × Planches"), t.toString());
        assertTrue(t.contains("Pioche en bois  ·  utilise 3 × Planches") && t.contains("3 résultats"));
        click("Bâton  ·  utilise 2 × Planches");
        assertTrue(TestGame.frame().contains("2 × Planches"));
        // Three escape presses leave no screen open.
        for (int i = 0; i < 3; i++) mc.pressKey(41, 0);
        assertNull(mc.gui.screen());
    }

    @Test
    void pinnedCraftCountsTurnGreenAndDeleteUnpins() {
        openWiki();
        click("Artisan");
        click("Outils");
        click("Pioche en bois");
        click("Épingler");
        // The pin is stored as the job, a slash, and the recipe name.
        assertEquals("ARTISAN/Pioche en bois", ZenbetoConfig.INSTANCE.pinned);
        mc.gui.setScreen(null);
        ItemStack planks = new ItemStack(Items.byId("oak_planks"), 3);
        assertFalse(countIsGreen("3"));
        mc.player.getInventory().setItem(5, planks);
        assertTrue(countIsGreen("3"));
        // The count 2 belongs to another ingredient that the planks do not supply, so it stays
        // uncoloured.
        assertFalse(countIsGreen("2"));
        // Empties the slot again so the shared inventory holds no planks for later tests.
        mc.player.getInventory().setItem(5, ItemStack.EMPTY);
        // Scancode 76 is delete; it unpins the craft and shows a toast.
        mc.pressKey(76, 0);
        TestGame.ticks(1);
        assertEquals("", ZenbetoConfig.INSTANCE.pinned);
        assertEquals("Craft retiré de l'écran | Épingle-en un depuis le wiki", Notify.lastToast());
        Notify.clearToasts();
    }

    private static boolean countIsGreen(String count) {
        // A count counts as green only when it is drawn in 0xFF5CF07A; matching text alone is not
        // enough.
        return mc.frame(0, 0).texts().stream().anyMatch(d -> d.text().equals(count) && d.color() == 0xFF5CF07A);
    }

    @Test
    void calculatorExpandsBaseMaterialsTwoLevelsDeep() {
        openWiki();
        click("Artisan");
        click("Outils");
        click("Pioche en bois");
        click("Calculer");
        List<String> t = TestGame.frame();
        assertTrue(t.containsAll(List.of("CALCUL : Pioche en bois", "Quantité : 1", "Matières de base à réunir",
                "Bûche de chêne", "7")), t.toString());
        // 1 + 10 - 1 gives quantity 10, so each base amount is ten times its one-item value, e.g.
        // 7 becomes 70.
        click("+10");
        click("-1");
        t = TestGame.frame();
        assertTrue(t.containsAll(List.of("Quantité : 10", "30", "20", "70")), t.toString());
        mc.gui.setScreen(null);
    }
}
