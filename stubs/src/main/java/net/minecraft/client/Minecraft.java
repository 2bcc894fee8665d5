// Stand-in for Minecraft's net.minecraft.client.Minecraft: only what Zenbeto calls, written from its callers.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.Command;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;

/** The client: one instance, made on first use. */
public class Minecraft {
    /** Host: the game version this stand-in declares (Fabric Loader lists it as mod "minecraft"). */
    public static final String VERSION = "26.1";
    /** Host: every line the game showed, with its prefix ("[chat] ", "[sound] ", ...). */
    public static final List<String> shown = new CopyOnWriteArrayList<>();
    /** Host: where shown lines go too (the play launcher sets System.out::println). */
    public static Consumer<String> printer = line -> {};

    private static Minecraft instance;

    public Gui gui;
    public LocalPlayer player;
    public ClientLevel level;
    public Font font;
    public Options options;
    public KeyboardHandler keyboardHandler;
    public MouseHandler mouseHandler;
    private Window window;
    private TextureManager textureManager;
    private ResourceManager resourceManager;
    private SoundManager soundManager;
    private DeltaTracker deltaTracker;
    private User user;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /** Host: the entities the last frame drew. */
    public final List<Entity> rendered = new ArrayList<>();

    private Minecraft() {
        instance = this;
        window = new Window();
        options = new Options();
        keyboardHandler = new KeyboardHandler();
        mouseHandler = new MouseHandler();
        soundManager = new SoundManager();
        deltaTracker = new DeltaTracker();
        user = new User(System.getProperty("zenbeto.playerName", "Joueur"));
        gui = new Gui();
        font = new Font();
        textureManager = new TextureManager();
        resourceManager = new ResourceManager();
    }

    public static synchronized Minecraft getInstance() {
        // Makes the client on the first call, where Minecraft's getInstance only returns the
        // instance its launcher already made.
        if (instance == null) new Minecraft();
        return instance;
    }

    /** Host: records a line the game shows and passes it to the printer. */
    public static void show(String line) {
        shown.add(line);
        printer.accept(line);
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public User getUser() {
        return user;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Queued; run at the end of the next tick. */
    public void execute(Runnable task) {
        // Always queued, even on the client thread, where Minecraft may run a task at once when
        // called from its own thread. Queued tasks run at the end of tick(), not in a per-frame
        // task loop.
        tasks.add(task);
    }

    // ---- Host: the game loop ----

    /** One client tick: the open screen's tick, the end-of-tick event, then the tasks queued before it ended. */
    public void tick() {
        if (gui.screen() != null) gui.screen().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        // The size is read once, so only tasks queued before this loop starts run now; a task
        // queued by another task waits for the next tick. This differs from Minecraft's
        // runAllTasks, which drains the queue, including tasks added while it runs.
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
    }

    /** One frame: every HUD element in order, then the open screen. */
    public GuiGraphicsExtractor frame(int mouseX, int mouseY) {
        mouseHandler.moveTo(mouseX, mouseY);
        rendered.clear();
        if (level != null) {
            for (Entity e : level.entitiesForRendering()) if (entityRenderDispatcher.shouldRender(e)) rendered.add(e);
        }
        // The GUI is always 640 by 360 here, where Minecraft uses the window's scaled size.
        // Entities are only collected into rendered, not drawn.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
        HudElementRegistry.extractAll(g, deltaTracker);
        Screen screen = gui.screen();
        if (screen != null) screen.extractRenderStateWithTooltipAndSubtitles(g, mouseX, mouseY, 0f);
        return g;
    }

    /** Joins a server: a new connection, level and player (the name from getUser()). */
    public void joinServer(String address) {
        currentServer = new ServerData(address);
        connection = new ClientPacketListener();
        level = new ClientLevel();
        player = new LocalPlayer(level, user.getName());
        player.connection = connection;
        connection.addPlayer(player.getGameProfile());
    }

    /** The client stops: the client-stopping event. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    // ---- Host: input ----

    /** Press and release a key (scancode). */
    public void pressKey(int code, int modifiers) {
        keyDown(code, modifiers);
        keyUp(code);
    }

    /** A key goes down: with a screen open the screen gets it, otherwise key mappings do. */
    public void keyDown(int code, int modifiers) {
        InputConstants.HELD.add(code);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(code, code, modifiers));
            return;
        }
        for (KeyMapping km : KeyMapping.ALL) {
            if (km.getKey().getType() == InputConstants.Type.KEYBOARD && km.getKey().getValue() == code) km.setDown(true);
        }
    }

    public void keyUp(int code) {
        InputConstants.HELD.remove(code);
        for (KeyMapping km : KeyMapping.ALL) {
            if (km.getKey().getType() == InputConstants.Type.KEYBOARD && km.getKey().getValue() == code) km.setDown(false);
        }
    }

    /** Characters typed into the open screen. */
    public void type(String text) {
        Screen screen = gui.screen();
        if (screen == null) return;
        text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
    }

    private static MouseButtonEvent mouse(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
    }

    /** A mouse button goes down at GUI coordinates; the screen's allow-click listeners are asked first. */
    public void mouseDown(double x, double y, int button) {
        mouseHandler.moveTo(x, y);
        if (button == 0) mouseHandler.setLeftPressed(true);
        Screen screen = gui.screen();
        if (screen == null) return;
        MouseButtonEvent event = mouse(x, y, button);
        if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
            // The double-click flag is always false, so a quick second click never counts as a
            // double click, unlike in Minecraft.
            screen.mouseClicked(event, false);
        }
    }

    public void mouseUp(double x, double y, int button) {
        mouseHandler.moveTo(x, y);
        if (button == 0) mouseHandler.setLeftPressed(false);
        Screen screen = gui.screen();
        if (screen != null) screen.mouseReleased(mouse(x, y, button));
    }

    public void click(double x, double y, int button) {
        mouseDown(x, y, button);
        mouseUp(x, y, button);
    }

    /** Left button down at (x1,y1), moved to (x2,y2), released there. */
    public void drag(double x1, double y1, double x2, double y2) {
        mouseDown(x1, y1, 0);
        mouseHandler.moveTo(x2, y2);
        Screen screen = gui.screen();
        // One mouseDragged call carries the whole move from (x1,y1) to (x2,y2), where Minecraft
        // reports each cursor step as the mouse travels.
        if (screen != null) screen.mouseDragged(mouse(x2, y2, 0), x2 - x1, y2 - y1);
        mouseUp(x2, y2, 0);
    }

    public void scroll(double x, double y, double amount) {
        mouseHandler.moveTo(x, y);
        Screen screen = gui.screen();
        if (screen != null) screen.mouseScrolled(x, y, 0, amount);
    }

    /** A chat line typed by the player: "/..." is a command, anything else goes to the server. */
    public void chat(String line) {
        if (line.startsWith("/")) {
            command(line.substring(1));
        } else {
            show("[sent] " + line);
        }
    }

    /** A command typed by the player (no slash): the send-command event fires, then a matching
     *  client command runs, or else the command goes to the server. */
    public void command(String command) {
        ClientSendMessageEvents.COMMAND.invoker().onSendCommand(command);
        Command<FabricClientCommandSource> client = ClientCommands.DISPATCHER.find(command);
        if (client != null) {
            ClientCommands.DISPATCHER.execute(command, ClientCommands.SOURCE);
        } else if (connection != null) {
            connection.sendCommand(command);
        } else {
            show("[sent] /" + command);
        }
    }

    /** The player hits an entity. */
    public InteractionResult attack(Entity target) {
        return AttackEntityCallback.EVENT.invoker().interact(player, level, "main_hand", target, new EntityHitResult(target));
    }

    /** The player breaks a block: the after-break event sees the block that was there. */
    public void breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        level.setBlock(pos, null);
        ClientPlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state);
    }
}
