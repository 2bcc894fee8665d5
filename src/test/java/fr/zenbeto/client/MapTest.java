/*
 * Exercises the map features in the test game. Helpers spawn item and text display entities into
 * the level, open the map by command, click the last drawn copy of a label and read the cursor
 * header line. The tests cover region files written on quit, minimap zoom keys, panning, zooming
 * and picking destinations on the map screen, marking gifts found, editing personal points,
 * farm-spot guidance and the mob radar. Several tests write the waypoint fields wpJob, wpSource
 * and wpSpot of the shared config and clear them at the end, since later tests read the same
 * singleton.
 */
package fr.zenbeto.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;

class MapTest {
    static final Minecraft mc = TestGame.mc;

    /**
     * Builds a paper stack whose item model component is set to the given identifier and adds the
     * entity to the level. The caller picks a unique id so it can later remove the entity with
     * removeEntity(id).
     */
    static Display.ItemDisplay model(int id, String model, double x, double y, double z) {
        Display.ItemDisplay d = new Display.ItemDisplay(id);
        ItemStack s = new ItemStack(Items.byId("paper"));
        s.set(DataComponents.ITEM_MODEL, Identifier.tryParse(model));
        d.setItemStack(s);
        d.setPos(x, y, z);
        mc.level.addEntity(d);
        return d;
    }

    static Display.TextDisplay text(int id, Component text, double x, double y, double z) {
        Display.TextDisplay d = new Display.TextDisplay(id);
        d.setText(text);
        d.setPos(x, y, z);
        mc.level.addEntity(d);
        return d;
    }

    /** Clicks the last place {@code label} is drawn (list rows are drawn after map labels). */
    static void clickText(String label, int button) {
        List<Drawn> t = mc.frame(0, 0).texts().stream().filter(d -> d.text().equals(label)).toList();
        assertFalse(t.isEmpty(), label);
        Drawn d = t.get(t.size() - 1);
        mc.click(d.x() + 2, d.y() + 2, button);
    }

    /**
     * Finds the first text starting with "Souris" in a frame drawn with the mouse at (mx, my), and
     * fails through orElseThrow when there is none. The tests split it on two spaces: field 1 is
     * the x coordinate and field 2 the z coordinate.
     */
    static String header(int mx, int my) {
        return mc.frame(mx, my).texts().stream().map(Drawn::text).filter(s -> s.startsWith("Souris")).findFirst().orElseThrow();
    }

    static void openMap() {
        TestGame.start();
        mc.command("zenbeto map");
        // A single tick lets the command open the screen before the type check.
        TestGame.ticks(1);
        assertInstanceOf(MapScreen.class, mc.gui.screen());
    }

    private static int[] pixels(Path file) throws Exception {
        // A region file is a gzip stream of 65536 big-endian ints: 256x256 pixels indexed z*256+x,
        // as the reads below use them.
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            int[] px = new int[65536];
            for (int i = 0; i < px.length; i++) px[i] = in.readInt();
            // The next read must reach end of stream, so a file with trailing data fails the test.
            assertEquals(-1, in.read());
            return px;
        }
    }

    @Test
    void terrainRecorderWritesGzipRegionsOnQuit() throws Exception {
        TestGame.start();
        // Fills chunk (0,0) with grass and chunk (-1,0) with sand, both up to height 63. The ticks
        // let the recorder see them before and after the stone block is placed.
        mc.level.loadChunk(0, 0).fill(Blocks.GRASS_BLOCK, 63);
        mc.level.loadChunk(-1, 0).fill(Blocks.SAND, 63);
        TestGame.ticks(2);
        mc.level.setBlock(new BlockPos(5, 70, 5), Blocks.STONE);
        TestGame.ticks(3);
        // The files are read only after mc.stop(). The unloads afterwards leave the level empty
        // for other tests.
        mc.stop();
        mc.level.unloadChunk(0, 0);
        mc.level.unloadChunk(-1, 0);
        Path dir = TestGame.dir.resolve("config/zenbeto-map/minecraft_overworld");
        int[] px = pixels(dir.resolve("0_0.map"));
        assertEquals(MapColor.GRASS.calculateARGBColor(MapColor.Brightness.NORMAL), px[1 * 256 + 1]);
        // The stone at y=70 stands above the grass at (5,5), so it is drawn HIGH. The grass just
        // after it in z, at index 6*256+5, is drawn LOW.
        assertEquals(MapColor.STONE.calculateARGBColor(MapColor.Brightness.HIGH), px[5 * 256 + 5]);
        assertEquals(MapColor.GRASS.calculateARGBColor(MapColor.Brightness.LOW), px[6 * 256 + 5]);
        // (100,100) lies outside both loaded chunks, so nothing was recorded there.
        assertEquals(0, px[100 * 256 + 100]);
        // Chunk -1 covers x from -16 to -1, which is local x 240 to 255 of region -1. Index 255 is
        // therefore block x=-1, z=0.
        assertEquals(MapColor.SAND.calculateARGBColor(MapColor.Brightness.NORMAL), pixels(dir.resolve("-1_0.map"))[255]);
    }

    @Test
    void minimapShowsCoordinatesAndZoomKeysStepTheZoom() {
        TestGame.start();
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        // The player's zoom is saved here and restored at the end. The test starts from 1 so the
        // keys step 1 to 1.5 and back.
        float zoom = cfg.mapZoom;
        cfg.mapZoom = 1f;
        List<String> t = TestGame.frame();
        // The minimap draws the four compass letters and the player's coordinates, which are all
        // zero at the start.
        assertTrue(t.containsAll(List.of("N", "S", "O", "E", "0  0  0")), t.toString());
        mc.pressKey(82, 0);
        TestGame.ticks(1);
        assertEquals(1.5f, cfg.mapZoom);
        assertTrue(TestGame.frame().contains("zoom x1.5"));
        mc.pressKey(81, 0);
        TestGame.ticks(1);
        assertEquals(1f, cfg.mapZoom);
        assertTrue(TestGame.frame().contains("zoom x1"));
        cfg.mapZoom = zoom;
    }

    @Test
    void mapScreenPansZoomsAndTracksTheDestinationPicked() throws Exception {
        openMap();
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        mc.player.setPos(504, 64, -195);
        assertTrue(TestGame.frame().contains("Destinations"));
        String before = header(40, 300);
        // Dragging pans the view so the same mouse point reads a different position; "Moi" must
        // bring the header back to its value before the drag.
        mc.drag(200, 250, 100, 250);
        assertNotEquals(before, header(40, 300));
        WikiTest.click("Moi");
        assertEquals(before, header(40, 300));
        // The x distance in blocks from the player to the cursor. After "+", the same screen point
        // covers fewer blocks, so the ratio must be 1.5 within 0.1. For example, an offset of 150
        // becomes 100.
        int offset = Integer.parseInt(before.split("  ")[1]) - 504;
        WikiTest.click("+");
        glide();
        int zoomed = Integer.parseInt(header(40, 300).split("  ")[1]) - 504;
        assertEquals(1.5, (double) offset / zoomed, 0.1);
        WikiTest.click("Tout");
        glide();
        assertTrue(TestGame.frame().contains("256 blocs"));
        // The list row is drawn after the map label, so clickText hits the row. Picking it tracks
        // spot 0 of that resource.
        clickText("Charbon", 0);
        assertEquals("MINEUR/Charbon/0", cfg.wpJob + "/" + cfg.wpSource + "/" + cfg.wpSpot);
        List<String> t = TestGame.frame();
        assertTrue(t.contains("Charbon  55 m  NE") && t.contains("55 m NE"), t.toString());
        cfg.wpJob = cfg.wpSource = "";
        cfg.wpSpot = -1;
        mc.gui.setScreen(null);
        mc.player.setPos(0, 0, 0);
    }

    /** Lets the map's zoom animation reach its target. */
    static void glide() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            Thread.sleep(25);
            mc.frame(40, 300);
        }
    }

    @Test
    void rightClickOnAMapGiftTogglesItFound() {
        openMap();
        // The gift entity exists for ten ticks and is then removed. The map must keep showing it
        // at (30, 20), found through screenPos.
        model(7010, "modelengine:cadeau_cache_rouge", 30, 64, 20);
        TestGame.ticks(10);
        mc.level.removeEntity(7010);
        Notify.clearToasts();
        int[] at = ((MapScreen) mc.gui.screen()).screenPos(30, 20);
        assertTrue(mc.frame(at[0], at[1]).texts().stream()
                .anyMatch(d -> d.text().equals("Cadeau à trouver  ·  30 64 20  ·  clic droit : trouvé")));
        // A right click on the gift's position flips its state, and the tooltip text follows.
        mc.click(at[0], at[1], 1);
        assertTrue(mc.frame(at[0], at[1]).texts().stream()
                .anyMatch(d -> d.text().equals("Cadeau trouvé  ·  30 64 20  ·  clic droit : à trouver")));
        mc.gui.setScreen(null);
    }

    @Test
    void shiftRightClickPlacesAPointEditedSavedTrackedAndDeleted() {
        openMap();
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        // The header at (150, 280) gives the world coordinates the new point must receive.
        String[] at = header(150, 280).split("  ");
        // A plain right click only shows the hint. The second right click is made while key 225 is
        // held, and opens MapPointScreen.
        mc.click(150, 280, 1);
        assertTrue(TestGame.frame().contains("Maj + clic droit pour poser un repère"));
        mc.keyDown(225, 0);
        mc.click(150, 280, 1);
        mc.keyUp(225);
        assertInstanceOf(MapPointScreen.class, mc.gui.screen());
        ZenbetoConfig.MapPoint p = MapPoints.point("Repère 1");
        // The point gets the default name "Repère 1" at the clicked x and z, and it becomes the
        // tracked target at once.
        assertEquals(at[1] + " " + at[2], p.x + " " + p.z);
        assertEquals("PERSO/Repère 1", cfg.wpJob + "/" + cfg.wpSource);
        var name = mc.gui.screen().widgets().get(0);
        // Clicks near the right end of the first widget, the name field, before the key presses
        // and the typed name.
        mc.click(name.getX() + name.getWidth() - 2, name.getY() + 4, 0);
        for (int i = 0; i < 8; i++) mc.pressKey(42, 0);
        mc.type("Mine");
        // The second Swatch widget and the third Choice widget give COLORS[1] and the pin_etoile
        // icon, as the assertion after saving checks.
        click("Swatch", 1);
        click("Choice", 2);
        WikiTest.click("Enregistrer");
        assertEquals("Mine/" + MapPoints.COLORS[1] + "/pin_etoile", p.name + "/" + p.color + "/" + p.icon);
        assertEquals("PERSO/Mine", cfg.wpJob + "/" + cfg.wpSource);
        // A left click on the tracked point's row stops tracking. The right-click menu's "Suivre"
        // tracks it again as spot 0.
        clickText("Mine", 0);
        assertEquals("", cfg.wpJob);
        clickText("Mine", 1);
        WikiTest.click("Suivre");
        assertEquals("PERSO/Mine/0", cfg.wpJob + "/" + cfg.wpSource + "/" + cfg.wpSpot);
        clickText("Mine", 1);
        // Deletion needs the "Sûr ?" confirmation, and deleting the tracked point also clears
        // wpJob.
        WikiTest.click("Supprimer");
        WikiTest.click("Sûr ?");
        assertNull(MapPoints.point("Mine"));
        assertEquals("", cfg.wpJob);
        mc.gui.setScreen(null);
    }

    private static void click(String kind, int index) {
        // Matches widgets by simple class name in widget order; get throws when there are fewer
        // than index+1 of that kind.
        var w = mc.gui.screen().widgets().stream().filter(x -> x.getClass().getSimpleName().equals(kind)).toList().get(index);
        mc.click(w.getX() + 2, w.getY() + 2, 0);
    }

    @Test
    void farmPickerChoosesASpotAndTheBubbleGuidesUntilArrival() {
        TestGame.start();
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        mc.command("zenbeto");
        TestGame.ticks(1);
        WikiTest.click("Farm");
        WikiTest.click("Choisir une ressource à farmer  >");
        assertInstanceOf(WaypointScreen.class, mc.gui.screen());
        WikiTest.click("Mineur");
        WikiTest.click("Charbon");
        // Choosing a resource sets job and source but leaves wpSpot at -1 until a spot row is
        // clicked. That row is the third spot, index 2.
        assertEquals("MINEUR/Charbon/-1", cfg.wpJob + "/" + cfg.wpSource + "/" + cfg.wpSpot);
        WikiTest.click("982  64  683");
        assertEquals(2, cfg.wpSpot);
        mc.gui.setScreen(null);
        // The player stands 9.5 blocks from the spot in z, shown rounded as "10 m". At (985, 64,
        // 683) the player is close enough for "Arrivé !".
        mc.player.setPos(982.5, 64, 673.5);
        List<String> t = TestGame.frame();
        assertTrue(t.containsAll(List.of("Charbon", "10 m", "982 64 683  ·  5 minerais")), t.toString());
        mc.player.setPos(985, 64, 683);
        assertTrue(TestGame.frame().containsAll(List.of("Arrivé !", "✓")));
        mc.player.setPos(0, 0, 0);
        TestGame.frame();
        cfg.wpJob = cfg.wpSource = "";
        cfg.wpSpot = -1;
    }

    @Test
    void radarMarksGoldenMobsRemembersThemAndDropsTheirPlainTwin() {
        TestGame.start();
        // A wolf model at x=40 has an orange name 2 blocks above it, another model sits unnamed at
        // x=42, and a wolf at -40 has a white name. Only the two named ones are listed, in that
        // order, golden by colour.
        model(7021, "modelengine:loup/body", 40, 64, 0);
        text(7022, Component.literal("Loup niv.8").withStyle(Style.EMPTY.withColor(0xFFAA00)), 40, 66, 0);
        model(7020, "modelengine:loup/body", 42, 64, 0);
        model(7023, "modelengine:loup/body", -40, 64, 0);
        text(7024, Component.literal("Loup niv.8").withStyle(Style.EMPTY.withColor(0xFFFFFF)), -40, 66, 0);
        TestGame.ticks(2);
        List<MobRadar.Spotted> mobs = MobRadar.mobs();
        assertEquals(List.of("40.0 true", "-40.0 false"),
                mobs.stream().map(s -> s.x() + " " + s.golden()).toList());
        // After every entity is removed, only the golden wolf stays remembered. Walking the player
        // onto its spot must clear that memory.
        for (int id = 7020; id <= 7024; id++) mc.level.removeEntity(id);
        TestGame.ticks(2);
        assertEquals(List.of("Loup 40.0 true"),
                MobRadar.remembered().stream().map(m -> m.name() + " " + m.x() + " " + m.golden()).toList());
        mc.player.setPos(40, 64, 0);
        TestGame.ticks(2);
        mc.player.setPos(0, 0, 0);
        assertTrue(MobRadar.remembered().isEmpty());
    }
}
