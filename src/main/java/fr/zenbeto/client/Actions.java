package fr.zenbeto.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The single funnel for user actions: keys are polled each frame and every
 * action goes through {@link #trigger}.
 */
public final class Actions {

    public static final int CONFIG = 0;
    public static final int WAYPOINT = 1;
    public static final int HUD_EDITOR = 2;
    public static final int CHAT = 3;
    public static final int MAP = 4;
    public static final int MAP_IN = 5;
    public static final int MAP_OUT = 6;
    public static final int UNPIN = 7;
    public static final int HIDE = 8;
    public static final int SPOTIFY = 9;
    public static final int SPOTIFY_NEXT = 10;
    public static final int SPOTIFY_PREV = 11;
    public static final int SPOTIFY_PLAY = 12;
    private static final int COUNT = 13;

    /**
     * The action constants index these arrays, so they must stay within 0 to COUNT - 1. A new
     * action needs COUNT raised.
     */
    private static final long[] lastTrigger = new long[COUNT];
    private static final boolean[] wasDown = new boolean[COUNT];

    /** A screen to open once no other screen is shown. */
    private static Supplier<Screen> pending = null;

    private Actions() {}

    /**
     * CONFIG, WAYPOINT, HUD_EDITOR, MAP up to HIDE and the four Spotify actions have keys of
     * their own. Every other value (CHAT) has none.
     */
    private static KeyMapping key(int action) {
        return switch (action) {
            case CONFIG -> ZenbetoClient.openConfigKey();
            case WAYPOINT -> ZenbetoClient.toggleWaypointKey();
            case MAP -> ZenbetoClient.mapKey();
            case MAP_IN -> ZenbetoClient.zoomInKey();
            case MAP_OUT -> ZenbetoClient.zoomOutKey();
            case UNPIN -> ZenbetoClient.unpinKey();
            case HIDE -> ZenbetoClient.hidePlayersKey();
            case SPOTIFY, SPOTIFY_NEXT, SPOTIFY_PREV, SPOTIFY_PLAY ->
                    ZenbetoClient.spotifyKey(action - SPOTIFY);
            case HUD_EDITOR -> ZenbetoClient.hudEditKey();
            default -> null;
        };
    }

    /** The entry screen, opened on its first tab. */
    public static Screen home(Screen parent) {
        ZenbetoConfigScreen.setTab(0);
        return new ZenbetoConfigScreen(parent);
    }

    /** Queue a screen to open once {@code gui.screen()} reads null. */
    public static void openLater(Supplier<Screen> screen) {
        pending = screen;
    }

    /** Frees the quota breaker too. */
    public static void syncJobs() {
        syncJobs(false);
    }

    /** Sends {@code /jobs} and starts a menu scan; a visible sync also resets
     *  the quota breaker. */
    public static void syncJobs(boolean invisible) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!invisible) LiveXp.resetBreaker();
        MenuScanner.startSync(invisible);
        // The flag reads true only while sendCommand runs. The finally block clears it even if
        // sending throws.
        ownCommand = true; // marks the command as sent by the client itself
        try {
            mc.player.connection.sendCommand("jobs");
        } finally {
            ownCommand = false;
        }
    }

    private static boolean ownCommand = false;

    public static boolean sendingOwnCommand() { return ownCommand; }

    /**
     * The only way anything happens. Debounced, because the poll runs every
     * frame and a held key is several triggers, not one.
     */
    public static void trigger(int action) {
        long now = System.currentTimeMillis();
        // Each action has its own 250 ms window. The stamps start at 0, so the first press always
        // passes.
        if (now - lastTrigger[action] < 250) return;
        lastTrigger[action] = now;

        Minecraft mc = Minecraft.getInstance();
        // The stamp is taken before this check, so a press off the server still starts the window.
        if (!Server.onSao()) return;
        // Screens hidden in streamer mode do not open.
        if ((action == MAP && Streamer.hides("map"))
                || (action == SPOTIFY && Streamer.hides("spotify"))) return;

        // WAYPOINT has no case of its own and lands in default, as does any value without a case.
        switch (action) {
            case CONFIG -> { if (mc.gui.screen() == null) mc.gui.setScreen(home(null)); }
            case HUD_EDITOR -> { if (mc.gui.screen() == null) mc.gui.setScreen(new HudEditScreen(null)); }
            case MAP -> { if (mc.gui.screen() == null) mc.gui.setScreen(new MapScreen(null)); }
            case MAP_IN -> MapView.setZoom(MapView.zoomIndex() + 1);
            case MAP_OUT -> MapView.setZoom(MapView.zoomIndex() - 1);
            case UNPIN -> PinHud.unpin();
            case HIDE -> HidePlayers.cycle();
            case SPOTIFY -> { if (mc.gui.screen() == null) mc.gui.setScreen(new SpotifyScreen(null)); }
            case SPOTIFY_NEXT -> Spotify.next();
            case SPOTIFY_PREV -> Spotify.previous();
            case SPOTIFY_PLAY -> Spotify.playPause();
            default -> {
                ZenbetoConfig.INSTANCE.waypointEnabled =
                        !ZenbetoConfig.INSTANCE.waypointEnabled;
                ZenbetoConfig.INSTANCE.save();
            }
        }
    }

    /** Opens a queued screen, or triggers each action whose key was just pressed. */
    public static void poll(Minecraft mc) {
        if (mc.gui == null) return;
        if (pending != null && mc.gui.screen() == null) {
            // The slot is cleared before get(), so a supplier that queues another screen keeps it
            // for a later frame.
            Supplier<Screen> p = pending;
            pending = null;
            mc.gui.setScreen(p.get());
            // Keys are not polled on this frame, so wasDown keeps its previous values.
            return;
        }
        // Any open screen owns the keyboard.
        boolean inGame = mc.gui.screen() == null && mc.player != null;
        for (int i = 0; i < COUNT; i++) {
            boolean down = false;
            if (inGame && key(i) != null) {
                try {
                    InputConstants.Key k = InputConstants.getKey(key(i).saveString());
                    // Only keyboard bindings with a positive key code count, so a mouse binding
                    // never triggers.
                    down = k.getType() == InputConstants.Type.KEYBOARD && k.getValue() > 0
                            && InputConstants.isKeyDown(k.getValue());
                } catch (RuntimeException ignored) {
                    // An unparsable binding is not worth a crash every frame.
                }
            }
            // An action fires only on the frame its key goes from up to down. A held key fires
            // once.
            if (down && !wasDown[i]) trigger(i);
            wasDown[i] = down;
        }
    }
}
