// Stand-in for Minecraft's game launcher (net.minecraft.client.main.Main): the host boots the client, joins a server, then runs the play console (shared/CONSOLE.md).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.GameStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.body.DialogBody;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import standin.web.Web;

/** The play launcher: game directory run/, web stand-in, mod boot, then one console line at a time. */
public final class Main {
    /** The options a spawn or item line may end with; their values may hold spaces. */
    private static final Pattern OPTION = Pattern.compile("\\s(model|name|lore|health|text|color)=");

    private static Minecraft mc;
    private static int mouseX, mouseY, containerId;

    private Main() {}

    /**
     * Unlike Minecraft's Main, which parses launcher options and starts the game loop, this reads
     * only an optional server address from its arguments, then drives the client from
     * standard-input lines until they run out or quit is typed; a failing line prints its error
     * and the next line is still read.
     */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        FabricLoader.getInstance().setGameDir(Path.of("run"));
        Web.start();
        Minecraft.printer = System.out::println;
        GameStart.boot();
        mc = Minecraft.getInstance();
        mc.joinServer(args.length > 0 ? args[0] : "play.saoworld.fr");
        System.out.println("Joined " + mc.getCurrentServer().ip + "; console lines as in shared/CONSOLE.md, quit to stop.");
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            try {
                run(line);
            } catch (Throwable e) {
                StackTraceElement[] at = e.getStackTrace();
                System.out.println("error: " + e + (at.length > 0 ? " at " + at[0] : ""));
            }
        }
        quit();
    }

    private static void quit() {
        mc.stop();
        System.out.flush();
        System.exit(0);
    }

    /** One console line. */
    private static void run(String line) throws Exception {
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).strip();
        if (line.startsWith("/")) {
            // Typed in chat: the chat screen opens (unless open), the line is sent, the chat closes if still open.
            if (!(mc.gui.screen() instanceof ChatScreen)) mc.gui.setScreen(new ChatScreen());
            Screen chat = mc.gui.screen();
            mc.chat(line);
            if (mc.gui.screen() == chat) mc.gui.setScreen(null);
            return;
        }
        switch (w[0]) {
            case "key" -> mc.pressKey(key(w[1]), modifiers());
            case "hold" -> mc.keyDown(key(w[1]), modifiers());
            case "release" -> mc.keyUp(key(w[1]));
            case "type" -> mc.type(line.substring(5));
            case "click" -> {
                mouse(w[1], w[2]);
                mc.click(mouseX, mouseY, w.length > 3 && w[3].equals("right") ? 1 : 0);
            }
            case "drag" -> {
                mc.drag(num(w[1]), num(w[2]), num(w[3]), num(w[4]));
                mouse(w[3], w[4]);
            }
            case "scroll" -> {
                mouse(w[1], w[2]);
                mc.scroll(mouseX, mouseY, num(w[3]));
            }
            case "mouse" -> mouse(w[1], w[2]);
            case "chatscreen" -> mc.gui.setScreen(new ChatScreen());
            case "pause" -> mc.gui.setScreen(new PauseScreen());
            case "close" -> mc.pressKey(41, 0);
            case "use" -> use();
            case "attack" -> mc.attack(entity(w[1]));
            case "break" -> mc.breakBlock(pos(w, 1));
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) mc.tick();
            }
            case "wait" -> Thread.sleep(Long.parseLong(w[1]));
            case "frame" -> frame(w.length > 1 ? w[1] : null);
            case "screen" -> {
                Screen s = mc.gui.screen();
                System.out.println(s == null ? "no screen" : Gui.name(s) + " \"" + s.getTitle().getString() + "\"");
            }
            case "server" -> mc.joinServer(w[1]);
            case "msg" -> connection().handleSystemChat(Component.literal(rest), false);
            case "bar" -> connection().handleSystemChat(Component.literal(rest), true);
            case "chat" -> connection().handlePlayerChat(profile(w[1]), Component.literal(rest.substring(w[1].length()).strip()));
            case "player" -> {
                mc.player.setPos(num(w[1]), num(w[2]), num(w[3]));
                if (w.length > 4) mc.player.setRot((float) num(w[4]), w.length > 5 ? (float) num(w[5]) : mc.player.getXRot());
            }
            case "health" -> {
                if (w.length > 2) mc.player.setMaxHealth((float) num(w[2]));
                mc.player.setHealth((float) num(w[1]));
            }
            case "gamemode" -> mc.player.gameMode = w[1];
            case "item" -> item(rest);
            case "spawn" -> spawn(rest);
            case "remove" -> mc.level.removeEntity(Integer.parseInt(w[1]));
            case "look" -> {
                AABB box = entity(w[1]).getBoundingBox();
                mc.player.lookAt(new Vec3((box.minX + box.maxX) / 2, (box.minY + box.maxY) / 2, (box.minZ + box.maxZ) / 2));
            }
            case "boss" -> {
                if (w[1].equals("remove")) mc.gui.hud.getBossOverlay().remove(uuid(w[2]));
                else mc.gui.hud.getBossOverlay().update(uuid(w[1]), Component.literal(line.split("\\s+", 4)[3]),
                        (float) num(w[2]));
            }
            case "tab" -> {
                String text = rest.substring(w[1].length()).strip();
                switch (w[1]) {
                    case "header" -> mc.gui.hud.getTabList().setHeader(Component.literal(text));
                    case "footer" -> mc.gui.hud.getTabList().setFooter(Component.literal(text));
                    case "add" -> connection().addPlayer(text);
                    case "remove" -> connection().removePlayer(text);
                    default -> throw new IllegalArgumentException("tab header|footer|add|remove");
                }
            }
            case "sidebar" -> sidebar(rest.split("\\|"));
            case "belowname" -> {
                // <title> <player> <value>: the title is every word before the last two.
                Scoreboard board = mc.level.getScoreboard();
                int n = w.length;
                Objective o = board.addObjective("belowname",
                        Component.literal(String.join(" ", Arrays.copyOfRange(w, 1, n - 2))));
                board.setDisplayObjective(DisplaySlot.BELOW_NAME, o);
                board.setScore(w[n - 2], o, Integer.parseInt(w[n - 1]), null);
            }
            case "menu" -> menu(rest.split("\\|"));
            case "dialog" -> {
                String[] parts = rest.split("\\|");
                List<DialogBody> body = new ArrayList<>();
                for (int i = 1; i < parts.length; i++) body.add(new PlainMessage(Component.literal(parts[i].strip())));
                mc.gui.setScreen(new DialogScreen<>(new Dialog.Notice(Component.literal(parts[0].strip()), body)));
            }
            case "terrain" -> terrain(block(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : (int) Math.floor(mc.player.getY()) - 1);
            case "block" -> mc.level.setBlock(pos(w, 1), block(w[4]));
            case "browser" -> {
                if (Blaze3D.lastUri == null) throw new IllegalStateException("the game opened no URI yet");
                System.out.println(Web.browse(Blaze3D.lastUri.toString()));
            }
            case "update" -> Web.setLatest(w[1], w.length > 2 ? w[2] : null);
            case "quit" -> quit();
            default -> throw new IllegalArgumentException("unknown line: " + w[0]);
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static void mouse(String x, String y) {
        mouseX = (int) num(x);
        mouseY = (int) num(y);
        mc.mouseHandler.moveTo(mouseX, mouseY);
    }

    private static int key(String name) {
        int code = InputConstants.code(name);
        if (code < 0) throw new IllegalArgumentException("unknown key: " + name);
        return code;
    }

    /** Shift (bit 1) while a shift key is held. */
    private static int modifiers() {
        return InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229) ? 1 : 0;
    }

    private static ClientPacketListener connection() {
        return mc.getConnection();
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static BlockState block(String id) {
        BlockState b = Blocks.byId(id);
        if (b == null) throw new IllegalArgumentException("unknown block: " + id);
        return b;
    }

    private static Entity entity(String id) {
        Entity e = mc.level.getEntity(Integer.parseInt(id));
        if (e == null) throw new IllegalArgumentException("no entity " + id);
        return e;
    }

    /** Boss bars are keyed by a word of the console's choosing. */
    private static UUID uuid(String id) {
        return UUID.nameUUIDFromBytes(("boss:" + id).getBytes(StandardCharsets.UTF_8));
    }

    /** The tab-list player of that name, or an offline-style profile. */
    private static GameProfile profile(String name) {
        for (PlayerInfo p : connection().getOnlinePlayers()) if (p.getProfile().name().equals(name)) return p.getProfile();
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** The words before the first option (key "") and each option's value. */
    private static Map<String, String> options(String text) {
        Map<String, String> out = new HashMap<>();
        Matcher m = OPTION.matcher(text);
        String key = "";
        int from = 0;
        while (m.find()) {
            out.put(key, text.substring(from, m.start()).strip());
            key = m.group(1);
            from = m.end();
        }
        out.put(key, text.substring(from).strip());
        return out;
    }

    /** An item stack; an empty id is the empty stack. */
    private static ItemStack stack(String id, int count, String model, String name, List<String> lore) {
        if (id.isBlank()) return ItemStack.EMPTY;
        ItemStack s = new ItemStack(Items.byId(id.strip()), count);
        if (model != null) {
            Identifier m = Identifier.tryParse(model);
            if (m == null) throw new IllegalArgumentException("bad model: " + model);
            s.set(DataComponents.ITEM_MODEL, m);
        }
        if (name != null) s.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        if (lore != null) s.set(DataComponents.LORE, new ItemLore(lore.stream().map(l -> Component.literal(l.strip())).toList()));
        return s;
    }

    /** item <hand|slot N> <item id> [count] [model=] [name=] [lore=l1|l2]. */
    private static void item(String text) {
        Map<String, String> o = options(text);
        String[] p = o.get("").split("\\s+");
        int at = p[0].equals("slot") ? 2 : 1;
        int count = p.length > at + 1 ? Integer.parseInt(p[at + 1]) : 1;
        String lore = o.get("lore");
        ItemStack s = stack(p[at], count, o.get("model"), o.get("name"), lore == null ? null : List.of(lore.split("\\|")));
        if (at == 2) mc.player.getInventory().setItem(Integer.parseInt(p[1]), s);
        else mc.player.setItemSlot(EquipmentSlot.MAINHAND, s);
    }

    /** The use key is held for two ticks; the stack in hand shrinks by one between them. */
    private static void use() {
        mc.options.keyUse.setDown(true);
        mc.tick();
        ItemStack s = mc.player.getMainHandItem();
        if (!s.isEmpty()) s.shrink(1);
        mc.tick();
        mc.options.keyUse.setDown(false);
    }

    /** spawn <id> <kind> <x> <y> <z> [name=] [health=hp/max] [model=] [text=] [color=rrggbb]. */
    private static void spawn(String text) {
        Map<String, String> o = options(text);
        String[] p = o.get("").split("\\s+");
        int id = Integer.parseInt(p[0]);
        String name = o.get("name");
        Entity e = switch (p[1]) {
            case "player" -> {
                GameProfile profile = profile(name != null ? name : "Joueur" + id);
                if (connection().getPlayerInfo(profile.id()) == null) connection().addPlayer(profile);
                yield new RemotePlayer(id, profile);
            }
            case "hostile" -> new Monster(id);
            case "animal" -> new Animal(id);
            case "armor_stand" -> new ArmorStand(id);
            case "item_display" -> new Display.ItemDisplay(id);
            case "text_display" -> new Display.TextDisplay(id);
            case "interaction" -> new Interaction(id);
            default -> throw new IllegalArgumentException("unknown kind: " + p[1]);
        };
        e.setPos(num(p[2]), num(p[3]), num(p[4]));
        if (name != null && !(e instanceof Player)) {
            e.setCustomName(Component.literal(name));
            e.setCustomNameVisible(true);
        }
        if (o.containsKey("health") && e instanceof LivingEntity living) {
            String[] h = o.get("health").split("/");
            if (h.length > 1) living.setMaxHealth((float) num(h[1]));
            living.setHealth((float) num(h[0]));
        }
        Integer color = o.containsKey("color") ? Integer.parseInt(o.get("color").replace("#", ""), 16) : null;
        if (o.containsKey("model")) {
            ItemStack s = stack("paper", 1, o.get("model"), null, null);
            if (color != null) s.set(DataComponents.DYED_COLOR, new DyedItemColor(color));
            if (e instanceof Display.ItemDisplay d) d.setItemStack(s);
            else if (e instanceof LivingEntity living) living.setItemSlot(EquipmentSlot.HEAD, s);
        }
        if (o.containsKey("text") && e instanceof Display.TextDisplay d) {
            Component t = Component.literal(o.get("text"));
            d.setText(color == null ? t : t.withStyle(Style.EMPTY.withColor(color)));
        }
        mc.level.addEntity(e);
    }

    /** sidebar <title> | <line> | ...: the lines top to bottom, scored from high to low. */
    private static void sidebar(String[] parts) {
        Scoreboard board = mc.level.getScoreboard();
        Objective old = board.getObjective("sidebar");
        if (old != null) board.removeObjective(old);
        Objective o = board.addObjective("sidebar", Component.literal(parts[0].strip()));
        for (int i = 1; i < parts.length; i++) {
            board.setScore("\u00a7" + Integer.toHexString(i), o, parts.length - i, Component.literal(parts[i].strip()));
        }
        board.setDisplayObjective(DisplaySlot.SIDEBAR, o);
    }

    /** menu <title> | <item id>;<name>;<lore>/<lore> | ...: opened through the packet handling. A "/" with
     *  spaces on both sides stays in its lore line ("Exp : 1 250 / 3 000"). */
    private static void menu(String[] parts) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            String[] f = parts[i].split(";", 3);
            items.add(stack(f[0], 1, null, f.length > 1 ? f[1].strip() : null,
                    f.length > 2 ? List.of(f[2].split("(?<! )/|/(?! )")) : null));
        }
        int id = ++containerId;
        int rows = Math.max(1, Math.min(6, (items.size() + 8) / 9));
        connection().handleOpenScreen(new ClientboundOpenScreenPacket(id, rows, Component.literal(parts[0].strip())));
        connection().handleContainerContent(id, items);
    }

    /** Loads the chunks within render distance of the player, each filled with the block up to top. */
    private static void terrain(BlockState block, int top) {
        int r = mc.options.getEffectiveRenderDistance();
        ChunkPos c = mc.player.chunkPosition();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) mc.level.loadChunk(c.x() + dx, c.z() + dz).fill(block, top);
        }
    }

    /** Draws one frame, prints each string drawn at its position, saves the picture when a file is given. */
    private static void frame(String file) throws Exception {
        GuiGraphicsExtractor g = mc.frame(mouseX, mouseY);
        for (GuiGraphicsExtractor.Drawn d : g.texts()) System.out.println("  (" + d.x() + ", " + d.y() + ") " + d.text());
        if (file != null) {
            File f = new File(file).getAbsoluteFile();
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            ImageIO.write(g.image(), "png", f);
            System.out.println("saved " + f);
        }
    }
}
