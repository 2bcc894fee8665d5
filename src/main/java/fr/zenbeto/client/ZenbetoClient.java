/*
 * Sets up the client side at startup: it loads the config and resource-job data, registers every
 * key mapping under one mod category, attaches the HUD layers before the vanilla chat layer, and
 * subscribes to tick, message, attack, command and screen events. Each HUD layer and message
 * handler first checks Server.onSao(); most layers also skip drawing when Streamer.hides their key
 * or when the HUD editor or the map is open. Queued key presses are drained at the end of each
 * client tick and turned into Actions.trigger calls, followed by Actions.poll. The static key
 * fields stay null until onInitializeClient has run.
 */
package fr.zenbeto.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Point d'entree client : enregistre les touches, les elements du HUD, les
 * ecouteurs d'evenements et la commande /zenbeto.
 */
public class ZenbetoClient implements ClientModInitializer {

    /** Mention de droits du client. */
    public static final String COPYRIGHT =
            "Zenbeto © Auteur_Exemple - tous droits réservés. "
            + "Copie, modification et redistribution interdites sans autorisation écrite.";

    /**
     * Namespace for the key category and every HUD element identifier; the translation keys are
     * built from the literal "key.zenbeto." instead, so changing this value would not rename them.
     */
    public static final String MOD_ID = "zenbeto";

    /**
     * Assigned only inside onInitializeClient. The end-of-tick handler dereferences all of them,
     * and it is registered after the last assignment, so it never sees a null.
     */
    private static KeyMapping openConfigKey;
    private static KeyMapping toggleWaypointKey;
    private static KeyMapping hudEditKey;
    private static KeyMapping mapKey;
    private static KeyMapping zoomInKey;
    private static KeyMapping zoomOutKey;
    private static KeyMapping unpinKey;
    private static KeyMapping hidePlayersKey;
    private static KeyMapping streamerKey;

    /** Touche de la carte. */
    public static KeyMapping mapKey() { return mapKey; }
    /**
     * Like the other getters, these return null if read before onInitializeClient has registered
     * the mappings.
     */
    public static KeyMapping zoomInKey() { return zoomInKey; }
    public static KeyMapping zoomOutKey() { return zoomOutKey; }
    public static KeyMapping unpinKey() { return unpinKey; }
    /** Touche du mode streamer. */
    public static KeyMapping streamerKey() { return streamerKey; }
    public static KeyMapping hidePlayersKey() { return hidePlayersKey; }

    // Touches Spotify.
    private static final KeyMapping[] spotifyKeys = new KeyMapping[4];
    /**
     * The index follows the order of the sn array in onInitializeClient: 0 spotify, 1
     * spotify_next, 2 spotify_prev, 3 spotify_play. Any index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static KeyMapping spotifyKey(int i) { return spotifyKeys[i]; }

    /** Touche d'ouverture de la configuration. */
    public static KeyMapping openConfigKey() {
        return openConfigKey;
    }

    public static KeyMapping toggleWaypointKey() {
        return toggleWaypointKey;
    }

    /** Touche d'edition de la position du HUD dans le jeu. */
    public static KeyMapping hudEditKey() {
        return hudEditKey;
    }

    /**
     * Runs once when the client starts; every registration below happens inside this call.
     */
    @Override
    public void onInitializeClient() {
        // Loaded before anything is registered, so the handlers set up below read the loaded
        // settings when they first run.
        ZenbetoConfig.load();
        ResourceJobs.init();

        // Categorie dediee au mod dans les options -> Raccourcis.
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(MOD_ID, "main"));

        // Raccourci de configuration.
        openConfigKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zenbeto.config", InputConstants.Type.KEYBOARD,
                14, category));

        // HUD des metiers : injecte juste avant le chat.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "jobs_hud"),
                (graphics, delta) -> {
                    // This lambda runs on every rendered frame, not once per tick.
                    ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
                    net.minecraft.client.Minecraft mc =
                            net.minecraft.client.Minecraft.getInstance();
                    if (!Server.onSao()) return;
                    // Actions.poll runs on every frame as well as at the end of each tick. It sits
                    // before the hudEnabled check, so it still runs while the jobs panel is
                    // switched off, but only on the server that Server.onSao() accepts.
                    Actions.poll(mc);
                    // The panel is also skipped while HudEditScreen is open, which leaves that
                    // screen free to draw the layout itself.
                    if (!cfg.hudEnabled || Streamer.hides("hud")
                            || mc.gui.screen() instanceof HudEditScreen) return;
                    // The list holds the jobs the user enabled plus any job being farmed. When it
                    // is empty nothing is drawn, not even the background.
                    java.util.List<Job> jobs = HudRenderer.visibleJobs(false);
                    if (jobs.isEmpty()) return;

                    // HudRenderer draws at (0,0) in drawing units, so the translation must come
                    // before the scale. Then hudX and hudY stay in screen units: with hudX 10 and
                    // scale 2, a panel point at x 5 lands at 10 + 5 × 2 = 20.
                    graphics.pose().pushMatrix();
                    graphics.pose().translate(cfg.hudX, cfg.hudY);
                    graphics.pose().scale(cfg.scale, cfg.scale);
                    HudRenderer.draw(graphics, jobs);
                    // Popping the matrix restores the transform, so the layers drawn after this
                    // one are not shifted or scaled.
                    graphics.pose().popMatrix();
                });

        // Bandeau de mise a jour.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "update_notice"),
                (graphics, delta) -> UpdateNotice.draw(graphics));

        // Alerte PV faibles.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "hp_alert"),
                (graphics, delta) -> {
                    // The low-HP alert has its own streamer key, "hp", so it can be hidden on its
                    // own.
                    if (!Server.onSao() || Streamer.hides("hp")
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof HudEditScreen) return;
                    HpAlert.draw(graphics);
                });

        // Waypoint.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "waypoint_hud"),
                (graphics, delta) -> {
                    // The waypoint layer shares the "waypoint" streamer key with the pin layer, so
                    // one streamer setting hides both.
                    if (!Server.onSao() || Streamer.hides("waypoint")
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof HudEditScreen) return;
                    WaypointHud.draw(graphics);
                });

        // Key defaults are given as raw keyboard codes; each player can rebind them in the mod's
        // category.
        toggleWaypointKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zenbeto.waypoint", InputConstants.Type.KEYBOARD,
                17, category));

        // Editeur de HUD.
        hudEditKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zenbeto.hud_editor", InputConstants.Type.KEYBOARD,
                11, category));

        // Carte.
        mapKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zenbeto.map", InputConstants.Type.KEYBOARD,
                13, category));

        // Zoom.
        zoomInKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zenbeto.zoom_in", InputConstants.Type.KEYBOARD,
                82, category));
        // The zoom keys only queue Actions.MAP_IN and Actions.MAP_OUT in the tick handler; what
        // they do with the map is up to Actions.
        zoomOutKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zenbeto.zoom_out", InputConstants.Type.KEYBOARD,
                81, category));

        // Épingle : touche directe pour enlever le repère.
        unpinKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zenbeto.unpin", InputConstants.Type.KEYBOARD,
                76, category));

        // Epingle affichee sur le HUD, hors carte et editeur.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "pin_hud"),
                (graphics, delta) -> {
                    // Unlike the waypoint layer, the pin is also hidden while MapScreen is open.
                    if (!Server.onSao() || Streamer.hides("waypoint")
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof HudEditScreen
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof MapScreen) return;
                    PinHud.draw(graphics, false);
                });

        // Mode streamer : masque certains elements du HUD.
        streamerKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zenbeto.streamer", InputConstants.Type.KEYBOARD,
                65, category));

        // Masquage des joueurs.
        hidePlayersKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zenbeto.hide_players", InputConstants.Type.KEYBOARD,
                28, category));
        // These per-tick listeners run at the end of every client tick, even when Server.onSao()
        // is false; any server check has to happen inside each tick method.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(BossHud::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(Streamer::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(HidePlayers::tick);

        // Barre de boss, seulement sans ecran ouvert.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "boss_hud"),
                (graphics, delta) -> {
                    // The boss bar is stricter than most layers: it hides whenever any screen is
                    // open, not only the editor or the map.
                    if (!Server.onSao() || Streamer.hides("target")
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() != null) return;
                    BossHud.draw(graphics, false);
                });

        // Minimap.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "minimap_hud"),
                (graphics, delta) -> {
                    if (!Server.onSao() || Streamer.hides("map")
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof HudEditScreen) return;
                    MapView.drawMini(graphics, false);
                });
        // MapData is ticked here and shut down through CLIENT_STOPPING below.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(MapData::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(MobRadar::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(TargetHud::tick);
        // Target HUD : cible visee, seulement sans ecran ouvert.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "target_hud"),
                (graphics, delta) -> { if (Server.onSao() && !Streamer.hides("target") && net.minecraft.client.Minecraft.getInstance().gui.screen() == null) TargetHud.draw(graphics, false); });
        // ServerName and Profile are ticked every client tick like the other listeners.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(ServerName::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(Profile::tick);
        // CLIENT_STOPPING gives MapData a last call before the client exits.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STOPPING
                .register(client -> MapData.shutdown());

        // Touches Spotify.
        String[] sn = {"spotify", "spotify_next", "spotify_prev", "spotify_play"};
        // Default key codes paired by index with sn. The loop is bounded by sn.length and
        // spotifyKeys has four slots, so adding a name means growing both arrays and sk together.
        int[] sk = {18, 79, 80, 12};
        for (int i = 0; i < sn.length; i++) {
            // Each translation key is the fixed prefix plus the name, for example
            // "key.zenbeto.spotify_next".
            spotifyKeys[i] = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                    "key.zenbeto." + sn[i], InputConstants.Type.KEYBOARD,
                    sk[i], category));
        }
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(Spotify::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(Cadeaux::tick);

        // Buffs/debuffs chronometres.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(BuffTimers::tick);
        // Buff timers follow the same hiding rules as the pin: hidden under the editor and the
        // map, and under their streamer key "buffs".
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "buff_hud"),
                (graphics, delta) -> {
                    if (!Server.onSao() || Streamer.hides("buffs")
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof HudEditScreen
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof MapScreen) return;
                    BuffTimers.draw(graphics, false);
                });

        // Carte Spotify.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "spotify_hud"),
                (graphics, delta) -> {
                    // The Spotify card is also hidden while SpotifyScreen is open.
                    if (!Server.onSao() || Streamer.hides("spotify")
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof HudEditScreen
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof MapScreen
                            || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof SpotifyScreen) return;
                    SpotifyHud.draw(graphics, false);
                });

        // Notifications.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "notifications"),
                (graphics, delta) -> {
                    // Notification pings are drawn under the map but not under the HUD editor.
                    if (!Server.onSao() || net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof HudEditScreen
                            || Streamer.hides("notifs")) return;
                    Notify.drawPing(graphics);
                });
        // Messages recus : journal de capture, cadeaux, XP en direct et suivi des metiers.
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.GAME.register(
                (message, overlay) -> {
                    // Game messages from any other server are ignored completely, including by the
                    // capture log.
                    if (!Server.onSao()) return;
                    String s = message.getString();
                    // The overlay flag marks action-bar text, so the two kinds of message are
                    // logged under different labels.
                    CaptureLog.log(overlay ? "ACTIONBAR" : "SYSTEM", s);
                    // Cadeaux only receives chat-area system messages. LiveXp and JobTracker
                    // receive both kinds, and JobTracker also gets the overlay flag.
                    if (!overlay) Cadeaux.onMessage(s);
                    LiveXp.onDropMessage(s);
                    LiveXp.onTradeMessage(s);
                    JobTracker.onServerMessage(s, overlay);
                });
        // Player chat is logged as "CHAT" and passed to JobTracker with overlay false, the same
        // way as a system message.
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.CHAT.register(
                (message, signedMessage, sender, bound, time) -> {
                    if (!Server.onSao()) return;
                    String s = message.getString();
                    CaptureLog.log("CHAT", s);
                    JobTracker.onServerMessage(s, false);
                });
        // Outgoing commands reach LiveXp without the Server.onSao() check that the
        // incoming-message handlers make.
        net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.COMMAND.register(
                cmd -> LiveXp.onPlayerCommand(cmd));
        net.fabricmc.fabric.api.client.event.player.ClientPlayerBlockBreakEvents.AFTER.register(
                (level, player, pos, state) -> {
                    // Block breaks count as harvest hits only for the local player on the server
                    // that Server.onSao() accepts.
                    if (Server.onSao() && player == net.minecraft.client.Minecraft.getInstance().player)
                        LiveXp.onHit();
                });
        // The isClientSide checks limit every branch to the client's own world.
        net.fabricmc.fabric.api.event.player.AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // On the server that Server.onSao() accepts, an Interaction entity takes the harvest
            // branch. Any other LivingEntity counts as combat, and that branch does not check
            // Server.onSao().
            if (world.isClientSide() && Server.onSao() && entity instanceof net.minecraft.world.entity.Interaction)
                // Un coup sur une entite Interaction compte comme un coup de recolte.
                LiveXp.onHit();
            else if (world.isClientSide() && entity instanceof net.minecraft.world.entity.LivingEntity)
                LiveXp.onCombat();
            // Capture logging depends only on captureMode and runs whichever branch above was
            // taken. It writes the entity type id, its custom name or "-", and its tags.
            if (world.isClientSide() && ZenbetoConfig.INSTANCE.captureMode)
                CaptureLog.log("ATTACK_ENTITY", entity.getType().builtInRegistryHolder().key().identifier()
                        + " name=" + (entity.hasCustomName()
                            ? entity.getCustomName().getString() : "-")
                        + " tags=" + entity.entityTags());
            // PASS lets the attack go on as normal, so the callback only watches attacks and never
            // blocks them.
            return net.minecraft.world.InteractionResult.PASS;
        });

        // The remaining trackers are ticked here, before the key handler below is registered.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(MenuScanner::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(UsageStats::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(UpdateNotice::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(LiveXp::tick);

        // Touches du mod, traitees a chaque tick.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(mc -> {
                    while (mapKey.consumeClick()) Actions.trigger(Actions.MAP);
                    while (zoomInKey.consumeClick()) Actions.trigger(Actions.MAP_IN);
                    while (zoomOutKey.consumeClick()) Actions.trigger(Actions.MAP_OUT);
                    while (unpinKey.consumeClick()) Actions.trigger(Actions.UNPIN);
                    while (hidePlayersKey.consumeClick()) Actions.trigger(Actions.HIDE);
                    // The i-th Spotify key triggers Actions.SPOTIFY + i, in the same index order
                    // as sn. Each while loop drains every queued press, so two presses in one tick
                    // give two triggers.
                    for (int i = 0; i < spotifyKeys.length; i++)
                        while (spotifyKeys[i].consumeClick()) Actions.trigger(Actions.SPOTIFY + i);
                    while (streamerKey.consumeClick()) Streamer.toggle();
                    while (hudEditKey.consumeClick()) Actions.trigger(Actions.HUD_EDITOR);
                    while (toggleWaypointKey.consumeClick()) Actions.trigger(Actions.WAYPOINT);
                    while (openConfigKey.consumeClick()) Actions.trigger(Actions.CONFIG);
                    // Poll runs after all of this tick's triggers have been queued.
                    Actions.poll(mc);
                });

        // /zenbeto ouvre l'accueil ; les sous-commandes ouvrent les autres ecrans.
        net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback.EVENT
                .register((dispatcher, ctx) -> dispatcher.register(ClientCommands.literal("zenbeto")
                        .executes(c -> {
                            // Screens are opened through Actions.openLater rather than set here.
                            // Returning 1 reports success to the command dispatcher.
                            Actions.openLater(() -> Actions.home(null));
                            return 1;
                        })
                        // Bascule le mode streamer.
                        .then(ClientCommands.literal("streamer")
                                .executes(c -> { Streamer.toggle(); return 1; }))
                        // Editeur de HUD.
                        .then(ClientCommands.literal("hud")
                                .executes(c -> {
                                    // Sub-commands open their screen with a null parent.
                                    Actions.openLater(() -> new HudEditScreen(null));
                                    return 1;
                                }))
                        // Meme action que la touche de waypoint.
                        .then(ClientCommands.literal("farm")
                                .executes(c -> {
                                    // "farm" and "waypoint" trigger the same action as the
                                    // waypoint key.
                                    Actions.trigger(Actions.WAYPOINT);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("map")
                                .executes(c -> {
                                    Actions.openLater(() -> new MapScreen(null));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("wiki")
                                .executes(c -> {
                                    Actions.openLater(() -> new WikiScreen(null));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("spotify")
                                .executes(c -> {
                                    Actions.openLater(() -> new SpotifyScreen(null));
                                    return 1;
                                }))
                        // Synchronisation des metiers.
                        .then(ClientCommands.literal("sync")
                                .executes(c -> {
                                    // "sync" calls Actions.syncJobs directly instead of queuing an
                                    // action.
                                    Actions.syncJobs();
                                    return 1;
                                }))
                        // Bascule le waypoint.
                        .then(ClientCommands.literal("waypoint")
                                .executes(c -> {
                                    Actions.trigger(Actions.WAYPOINT);
                                    return 1;
                                }))));
        // Chat : clic droit sur la carte Spotify. Menu pause : bouton vers l'accueil Zenbeto.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // The predicate lets a click through unless it is a right click (button 1) on the
            // server that Server.onSao() accepts, with the card shown, and SpotifyHud.click
            // returns true. Because of short-circuiting, SpotifyHud.click is only called in that
            // case, and only those clicks are held back from the chat screen.
            if (screen instanceof net.minecraft.client.gui.screens.ChatScreen) {
                net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents
                        .allowMouseClick(screen)
                        .register((s, event) -> !Server.onSao() || Streamer.hides("spotify")
                                || event.button() != 1
                                || !SpotifyHud.click(event.x(), event.y()));
            }
            if (screen instanceof net.minecraft.client.gui.screens.PauseScreen) {
                // The button sits at (8, 8) and measures 96 by 20. It passes the pause screen to
                // Actions.home, and it is always drawn selected in the accent colour.
                net.fabricmc.fabric.api.client.screen.v1.Screens.getWidgets(screen).add(
                        new FlatButton(8, 8, 96, 20, "Zenbeto",
                                () -> client.gui.setScreen(Actions.home(screen)))
                        .selected(() -> true, Ui.accent()));
            }
        });
    }
}
