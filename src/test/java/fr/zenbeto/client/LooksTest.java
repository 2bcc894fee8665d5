/*
 * Checks the client's looks. A before/after pair saves and restores the look, the auto flag and
 * the animation flag of the shared ZenbetoConfig singleton, so each test can switch looks freely.
 * The use helper selects a look by its label. The tests then cycle the style button through every
 * look, sample drawn frames against 11x11 pictogram masks, and compare where texts are placed with
 * animations off and on.
 */
package fr.zenbeto.client;

import static fr.zenbeto.client.ConfigScreenTest.click;
import static fr.zenbeto.client.ConfigScreenTest.drawn;
import static fr.zenbeto.client.TestGame.mc;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;

class LooksTest {
    private int look;
    private boolean auto, animations;

    @BeforeEach
    void keep() {
        TestGame.start();
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        look = c.look;
        auto = c.lookAuto;
        animations = c.animations;
    }

    @AfterEach
    void restore() {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        c.look = look;
        c.lookAuto = auto;
        c.animations = animations;
        // applyLook runs after all three fields are set, so it sees the restored values. save then
        // persists them, and the screen is closed so the next test starts from the game view.
        c.applyLook();
        c.save();
        Hacker.testForce = false;
        mc.gui.setScreen(null);
    }

    /**
     * Sets the index from the look's label, clears lookAuto and sets the animation flag. applyLook
     * comes last so it reads the new values.
     */
    private static void use(String look, boolean animations) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        c.look = Ui.lookIndex(look);
        c.lookAuto = false;
        c.animations = animations;
        c.applyLook();
    }

    /** True when the 11x11 pictogram {@code rows}, scaled by k and centred on (cx, cy), stands out. */
    private static boolean picto(BufferedImage img, float cx, float cy, int k, String... rows) {
        // Top-left corner of the scaled 11x11 grid. For example, k=3 gives a 33-pixel grid, so
        // cx=100 puts ox at round(83.5)=84.
        int ox = Math.round(cx - 11 * k / 2f), oy = Math.round(cy - 11 * k / 2f);
        int[] sum = new int[2], n = new int[2];
        for (int j = 0; j < 11; j++)
            for (int i = 0; i < 11; i++) {
                // Samples the centre pixel of each cell. With k=3 that is 1 pixel into the cell;
                // with k=1 it is the cell itself.
                int p = img.getRGB(ox + i * k + k / 2, oy + j * k + k / 2);
                int on = rows[j].charAt(i) == '#' ? 1 : 0;
                // Adds the green and blue channels (0 to 510 per pixel), ignoring red, into bucket
                // 1 for '#' cells and bucket 0 for '.' cells.
                sum[on] += ((p >> 8) & 0xFF) + (p & 0xFF);
                n[on]++;
            }
        // Compares integer averages: the '#' cells must beat the others by more than 80. For
        // example, 400 against 300 passes because 400 > 380. Each mask needs at least one '#' and
        // one '.', or the division is by zero.
        return sum[1] / n[1] > sum[0] / n[0] + 80;
    }

    private static final String[] CREST = {".#########.", "#....#....#", "#....#....#", "#....#....#",
            "#....#....#", "#....#....#", ".#.#####.#.", "..#..#..#..", "...#.#.#...", "....###....", ".....#....."};

    @Test
    void styleTabCyclesEveryLookAndEachFrameDraws() {
        use("Classique", true);
        ConfigScreenTest.home();
        click("Style");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < Ui.LOOKS.length; i++) {
            String label = drawn("Apparence : ").text();
            // The label has the form "Apparence : <name>  (i/N)". substring(12) skips the
            // 12-character prefix, and the name ends where the two spaces before the counter
            // begin.
            seen.add(label.substring(12, label.indexOf("  (")));
            assertTrue(label.endsWith("/" + Ui.LOOKS.length + ")"), label);
            click("Apparence : ");
        }
        assertTrue(seen.containsAll(List.of("Noël", "Printemps", "Halloween", "Hacker", "NuxHuo", "SAO World",
                "Clair de lune", "Taverne")), seen.toString());
        assertEquals(Ui.LOOKS.length, seen.size(), seen.toString());
        assertTrue(seen.size() > 21);
        // After exactly LOOKS.length clicks the cycle must be back at index 0, the index the test
        // started from.
        assertEquals(0, ZenbetoConfig.INSTANCE.look);
    }

    @Test
    void saoLookDrawsPictograms() {
        use("SAO World", false);
        ConfigScreenTest.home();
        Drawn title = drawn("ZENBETO");
        assertTrue(picto(mc.frame(0, 0).image(), title.x() - 17, title.y() + 8, 1, CREST));
        click("Style");
        BufferedImage img = mc.frame(0, 0).image();
        Drawn toggle = drawn("Animations");
        assertTrue(picto(img, toggle.x() - 10, toggle.y() + 4, 1, "...........", "...........",
                "....#.#....", "....#.#....", "..##...##..", "##.......##", "..##...##..", "....#.#....",
                "....#.#....", "...........", "..........."));
        Drawn button = drawn("Apparence : ");
        assertTrue(picto(img, button.x() - 10, button.y() + 4, 1, "###.....###", "#.........#",
                "#.........#", "...........", "...........", "...........", "...........", "...........",
                "#.........#", "#.........#", "###.....###"));
        mc.gui.setScreen(null);
        mc.command("zenbeto wiki");
        TestGame.ticks(1);
        click("Rechercher");
        assertInstanceOf(WikiSearchScreen.class, mc.gui.screen());
        mc.pressKey(77, 0);
        for (int i = 0; i < 48; i++) mc.pressKey(42, 0);
        Drawn empty = drawn("Écris au moins deux lettres.");
        assertTrue(picto(mc.frame(0, 0).image(), empty.x() + 84, empty.y() - 26, 3, "..####.....",
                ".#....#....", "#......#...", "#......#...", "#......#...", "#......#...", ".#....#....",
                "..####.##..", "........##.", ".........##", "..........#"));
    }

    /**
     * Keys each text by its content and position, so two sets differ when any label moves, even
     * when the texts are the same.
     */
    private static Set<String> placed(List<Drawn> texts) {
        Set<String> s = new HashSet<>();
        for (Drawn d : texts) s.add(d.text() + "@" + d.x() + "," + d.y());
        return s;
    }

    @Test
    void hackerLookShiftsOwnScreensButNotTheMap() throws Exception {
        use("Hacker", false);
        Hacker.testForce = true;
        ConfigScreenTest.home();
        for (int i = 0; i < 4; i++) { // past the buttons' opening slide
            mc.frame(0, 0);
            Thread.sleep(150);
        }
        // With animations off, this is the reference placement of every label on the config home
        // screen.
        Set<String> still = placed(mc.frame(0, 0).texts());
        ZenbetoConfig.INSTANCE.animations = true;
        Set<String> glitched = placed(mc.frame(0, 0).texts());
        // Turning animations on while Hacker.testForce is set must move at least one of the
        // screen's labels.
        assertNotEquals(still, glitched);
        mc.gui.setScreen(null);
        ZenbetoConfig.INSTANCE.animations = false;
        // The map screen gets the same off/on comparison, but here the placements must stay equal.
        mc.gui.setScreen(new MapScreen(null));
        still = placed(mc.frame(0, 0).texts());
        ZenbetoConfig.INSTANCE.animations = true;
        assertEquals(still, placed(mc.frame(0, 0).texts()));
    }
}
