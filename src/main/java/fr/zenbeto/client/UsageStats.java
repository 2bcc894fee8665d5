package fr.zenbeto.client;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Statistiques d'utilisation du mod : le mod envoie au Worker, une fois par session et seulement
 * sur le serveur (rien en hors-ligne), le pseudo du compte, la version du mod, la version de
 * Minecraft et l'edition (public), avec un identifiant aleatoire genere une fois et garde dans la
 * config. Desactivable dans les options du mod.
 */
public final class UsageStats {
    private UsageStats() {}

    private static final String WORKER = "https://stats.example";
    /** Edition du mod (public ici), telle que comptée par le Worker. */
    private static final String EDITION = "public";
    private static HttpClient http;
    /**
     * Static, so there is at most one attempt per game launch.
     */
    private static boolean done = false;

    /** A appeler chaque tick : envoie le "ping" une seule fois, une fois le joueur en jeu. */
    public static void tick(Minecraft mc) {
        if (done || mc.player == null || !Server.onSao()) return;
        // Set before any check, so a disabled option, an invalid name or a failed send is not
        // retried this session.
        done = true;
        if (!Boolean.getBoolean("zenbeto.offline") && !Boolean.getBoolean("zenbeto.forceSao")) {
            var cfg = ZenbetoConfig.INSTANCE;
            // une fois seulement, on dit ce qui part et comment le couper
            if (!cfg.usageStatsNoticeShown) {
                mc.player.sendSystemMessage(Component.literal(Lang.t("§6[Zenbeto] §fLe mod envoie à son auteur ton §bpseudo§f, la §bversion du mod§f et celle de §bMinecraft§f, une fois par session, pour savoir combien de joueurs l'utilisent. Rien d'autre. Désactivable : §eK → Options → Statistiques d'utilisation§f.")));
                cfg.usageStatsNoticeShown = true;
                cfg.save();
            }
            if (!cfg.usageStats) return;
            if (cfg.installId == null || cfg.installId.isBlank()) {
                // The id is created only when stats are on, and it is saved so it stays the same
                // across sessions.
                cfg.installId = UUID.randomUUID().toString();
                cfg.save();
            }
            // On n'envoie qu'un pseudo Minecraft valide.
            String name = mc.getUser().getName();
            // The name goes into the JSON unescaped. This pattern excludes quotes and backslashes.
            if (!name.matches("[A-Za-z0-9_]{3,16}")) return;
            post("/ping", "{\"id\":\"" + cfg.installId + "\",\"name\":\"" + name
                    + "\",\"version\":\"" + version("zenbeto") + "\",\"edition\":\"" + EDITION
                    + "\",\"mc\":\"" + version("minecraft") + "\"}");
        }
    }

    /**
     * Demande au Worker d'effacer les donnees liees a l'identifiant d'installation.
     * Best effort, sans rien montrer si ca echoue.
     */
    public static void forget() {
        String id = ZenbetoConfig.INSTANCE.installId;
        // Needs no player or server. Without an id, nothing was ever sent under one.
        if (id == null || id.isBlank() || Boolean.getBoolean("zenbeto.offline")) return;
        post("/forget", "{\"id\":\"" + id + "\"}");
    }

    /**
     * Version d'un mod telle que declaree dans son metadata, "0.0.0" si introuvable.
     */
    private static String version(String modId) {
        String v = FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("0.0.0");
        // on coupe la fin a partir de +, espace ou - et on ne garde que les caracteres alphanumeriques et les points
        return v.split("[+ -]")[0].replaceAll("[^0-9A-Za-z.]", "");
    }

    /** Envoi best effort : async, timeout court, on ignore tout resultat (une erreur ne casse rien). */
    private static void post(String path, String json) {
        try {
            // Created on first use and reused for later sends.
            if (http == null) http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            var req = HttpRequest.newBuilder(URI.create(WORKER + path))
                    .timeout(Duration.ofSeconds(8))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json)).build();
            // The body is discarded and errors are swallowed, so the tick never waits on the
            // network.
            http.sendAsync(req, HttpResponse.BodyHandlers.discarding()).exceptionally(e -> null);
        } catch (Exception ignored) {
        }
    }
}
