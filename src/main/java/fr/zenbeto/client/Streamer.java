package fr.zenbeto.client;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Mode streameur : masque les éléments cochés dans la liste de masquage (Spotify, carte,
 * zones de farm, alertes...) tant que le mode est actif.
 */
public final class Streamer {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Streamer() {}

    /** Éléments masquables : id, libellé, description. */
    public static final String[][] FEATURES = {
            {"hud",      "HUD des métiers",            "Le panneau des métiers en jeu."},
            {"map",      "Mini-carte et grande carte", "Position, mobs et points sur la carte."},
            {"coords",   "Coordonnées",                "X Y Z sous la mini-carte."},
            {"waypoint", "Flèches et zones de farm",   "Waypoints et élément épinglé."},
            {"target",   "Cible et boss",              "Vie du mob visé et barre de boss."},
            {"buffs",    "Timers de potions",          "Durée restante de tes effets."},
            {"spotify",  "Spotify",                    "Musique en cours (évite les soucis de droits sur un stream)."},
            {"notifs",   "Alertes et notifications",   "Niveaux, potions et messages d'information."},
            {"hp",       "Alerte de vie basse",        "Le HP LOW et le voile rouge."},
    };

    /** Mode streameur activé ? */
    public static boolean on() { return ZenbetoConfig.INSTANCE.streamer; }

    /**
     * Faut-il masquer {@code key} ? Vrai seulement si le mode streameur est actif ET que cette
     * clé fait partie de la liste de masquage.
     */
    public static boolean hides(String key) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // Both conditions are needed: a checked key stays visible while the mode is off. A null
        // list counts as nothing hidden.
        return c.streamer && c.streamHide != null && c.streamHide.contains(key);
    }

    /** La clé {@code key} est cochée pour être masquée, indépendamment du mode streameur. */
    public static boolean isHidden(String key) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // Ignores the mode switch and reflects only the checkbox state.
        return c.streamHide != null && c.streamHide.contains(key);
    }

    /**
     * Coche ou décoche le masquage de {@code key} (sans doublon dans la liste) et enregistre
     * tout de suite la config.
     */
    public static void setHidden(String key, boolean hidden) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        if (c.streamHide == null) c.streamHide = new ArrayList<>();
        // Removing first keeps at most one copy of the key. Unchecking a key that is absent does
        // nothing.
        c.streamHide.remove(key);
        if (hidden) c.streamHide.add(key);
        // Every change writes the config immediately.
        c.save();
    }

    /** Clé du contenu affiché par un écran (carte, Spotify, waypoints), ou null si l'écran
     *  n'est pas concerné. */
    public static String keyOf(Screen s) {
        // Both map screens share the "map" key, so hiding the map also closes MapPointScreen.
        if (s instanceof MapScreen || s instanceof MapPointScreen) return "map";
        if (s instanceof SpotifyScreen) return "spotify";
        if (s instanceof WaypointScreen) return "waypoint";
        // A null screen also lands here, because instanceof is false for null, so blocks() lets it
        // through.
        return null;
    }

    /** Faut-il fermer cet écran parce que son contenu est masqué ? */
    public static boolean blocks(Screen s) {
        String k = keyOf(s);
        return k != null && hides(k);
    }

    /** À appeler chaque tick client : ferme l'écran ouvert si son contenu est masqué et le
     *  signale dans la barre d'action. */
    public static void tick(Minecraft mc) {
        if (mc.gui == null) return;
        Screen s = mc.gui.screen();
        // Checked every tick, so an open screen closes on the first tick after the mode turns on
        // or its key gets checked.
        if (s == null || !blocks(s)) return;
        // The screen closes even without a player; only the message needs one.
        mc.gui.setScreen(null);
        if (mc.player != null)
            mc.player.sendOverlayMessage(Component.literal(Lang.t("Caché par le mode streameur")));
    }

    /** Bascule le mode streameur, l'enregistre et l'annonce dans la barre d'action. */
    public static void toggle() {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // Only the switch flips and the hide list is kept, so turning the mode back on restores
        // the same choices.
        c.streamer = !c.streamer;
        c.save();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null)
            mc.player.sendOverlayMessage(Component.literal(
                    Lang.t("Mode streameur : " + (c.streamer ? "activé" : "désactivé"))));
    }
}
