package fr.zenbeto.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;

/**
 * Avertissement de nouvelle version, seulement sur le serveur. Au premier tick en jeu, le mod lit
 * /version du Worker en arrière-plan et compare avec sa propre version. Si une version plus récente
 * existe, une bannière s'affiche à l'écran et un message dans le chat donne un lien cliquable vers
 * la page de téléchargement.
 */
public final class UpdateNotice {
    private UpdateNotice() {}
    private static final String WORKER = "https://stats.example";
    private static final String EDITION = "public";
    private static final long SHOW_MS = 9000;

    /**
     * Static, so there is at most one check per game launch.
     */
    private static boolean asked = false;
    /**
     * These three fields are written on the HTTP thread and read on the client thread, hence
     * volatile.
     */
    private static volatile String latest;          // null tant que la requete n'a pas abouti
    private static volatile String page;            // lien de telechargement (peut etre null)
    private static volatile boolean ready = false;
    private static long shownAt = 0;

    /** A appeler chaque tick : lance la requete une fois, puis montre la banniere si elle a abouti. */
    public static void tick(Minecraft mc) {
        // Nothing happens, not even the request, until a player is on the server.
        if (mc.player == null || !Server.onSao()) return;
        if (!asked) {
            // Set before fetching, so a failed or pending request is never retried.
            asked = true;
            // -Dzenbeto.testUpdate=X.Y.Z simule une version plus recente ; en offline ou avec
            // -Dzenbeto.forceSao, aucune requete n'est envoyee.
            String test = System.getProperty("zenbeto.testUpdate");
            // The test property takes priority over the offline flags.
            if (test != null) {
                latest = test;
                page = "https://exemple.invalid/zenbeto";  // lien factice
                ready = true;
            } else if (!TestMode.offline() && !Boolean.getBoolean("zenbeto.forceSao")) {
                fetch();
            }
        }
        if (ready) {
            // Cleared before the version check, so each result is handled once. An equal or older
            // version is consumed silently.
            ready = false;
            // on ne notifie que si le worker annonce une version PLUS HAUTE que le mod actuel.
            if (latest != null && newer(latest, current())) show(mc);
        }
    }

    /**
     * Force le résultat de la vérification de version sans toucher au réseau.
     * Une version null efface la bannière.
     */
    public static void simulate(String version, String sitePage) {
        // Null only hides the banner. latest, page and asked are left as they were.
        if (version == null) { shownAt = 0; return; }
        asked = true;
        latest = version;
        page = sitePage;
        ready = true;
    }

    /** Une bannière est-elle à l'écran en ce moment ? */
    public static boolean showing() {
        // Zero means no banner has been shown yet.
        return shownAt != 0 && System.currentTimeMillis() - shownAt < SHOW_MS;
    }

    private static void fetch() {
        try {
            var http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            var req = HttpRequest.newBuilder(URI.create(WORKER + "/version?e=" + EDITION))
                    .timeout(Duration.ofSeconds(8)).GET().build();
            http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(r -> {
                        // Any status other than 200 leaves ready false, so nothing is shown.
                        if (r.statusCode() != 200) return;
                        // A body that is not a JSON object throws inside the callback, and
                        // exceptionally() swallows it.
                        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
                        // champ de l'edition (public ici), repli sur `latest`
                        String v = o.has(EDITION) && !o.get(EDITION).isJsonNull() ? o.get(EDITION).getAsString()
                                 : o.has("latest") && !o.get("latest").isJsonNull() ? o.get("latest").getAsString() : null;
                        String p = o.has("page") && !o.get("page").isJsonNull() ? o.get("page").getAsString() : null;
                        // Each part must have one to three digits. "1.10.2" passes, while "1.10"
                        // and "1.2.3-beta" are rejected.
                        if (v == null || !v.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) return;
                        // on n'autorise qu'un lien https avant de le rendre cliquable
                        if (p != null && !p.startsWith("https://")) p = null;
                        latest = v;
                        page = p;
                        // Set last, so the volatile write publishes latest and page before tick()
                        // sees ready.
                        ready = true;
                    })
                    .exceptionally(e -> null);
        } catch (Exception ignored) {}
    }

    private static void show(Minecraft mc) {
        // This timestamp opens the 9-second window that draw() and showing() read.
        shownAt = System.currentTimeMillis();
        // son de montee de niveau, sauf si les notifications sont masquees
        if (!Streamer.hides("notifs")) try {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.6f));
        } catch (RuntimeException ignored) {}
        Component msg = Component.literal(Lang.t("§6[Zenbeto] §fUne nouvelle version est disponible : §bv" + latest
                        + " §7(tu as v" + current() + ")§f. "));
        if (page != null) {
            msg = msg.copy().append(Component.literal(Lang.t("§e§n[Télécharger sur le site]"))
                    .withStyle(Style.EMPTY
                            .withClickEvent(new ClickEvent.OpenUrl(URI.create(page)))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal(Lang.t(page))))));
        }
        mc.player.sendSystemMessage(msg);
    }

    /** Version du mod actuel, sans ce qui suit un +, un espace ou un -. */
    static String current() {
        String v = FabricLoader.getInstance().getModContainer("zenbeto")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("0.0.0");
        // "1.4.2+build.7" becomes "1.4.2", and "1.4.2-beta" becomes "1.4.2".
        return v.split("[+ -]")[0];
    }

    /** true si "a" est plus recent que "b" (comparaison X.Y.Z numerique). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            // Missing parts count as 0, so "1.4" equals "1.4.0". Parts after the third are
            // ignored.
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            // The first differing part decides, numerically: 1.10.0 is newer than 1.9.9.
            if (p != q) return p > q;
        }
        return false;
    }

    /**
     * Non-digits are stripped, so "3rc" gives 3. No digits, or a number too large for an int,
     * gives 0.
     */
    private static int parse(String s) { try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; } }

    /** Dessin de la bannière : apparition animée, cadre pulsé, trait qui balaie, étoiles et minuteur. */
    public static void draw(GuiGraphicsExtractor g) {
        if (shownAt == 0 || Streamer.hides("notifs")) return;
        long t = System.currentTimeMillis() - shownAt;
        if (t > SHOW_MS) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
        double s = System.currentTimeMillis() / 1000.0;
        float in = Math.min(1f, t / 450f);
        // Back-out curve: 0 at in=0 and 1 at in=1, overshooting in between (about 1.046 at
        // in=0.8), so the banner pops slightly past full size.
        float ease = in >= 1f ? 1f : (float) (1 + 2.7 * Math.pow(in - 1, 3) + 1.7 * Math.pow(in - 1, 2));
        // Linear fade over the last 600 ms. At t=8700, out=0.5.
        float out = t > SHOW_MS - 600 ? (SHOW_MS - t) / 600f : 1f;
        // Opacity is full after half of the 450 ms intro, at 225 ms.
        float a = Math.max(0, Math.min(1f, in * 2f)) * out;
        if (a <= 0.02f) return;

        String l1 = Lang.t("MISE À JOUR DISPONIBLE");
        String l2 = "v" + current() + "  →  v" + latest;
        String l3 = page != null ? "Télécharge-la sur le site (lien dans le chat)" : "Demande la nouvelle version à Auteur_Exemple";
        // The title is drawn at double scale, so its width counts twice. 36 is the side padding.
        int w = Math.max(font.width(Lang.t(l1)) * 2, Math.max(font.width(Lang.t(l2)), font.width(Lang.t(l3)))) + 36;
        int h = 62, cx = sw / 2, cy = sh / 3;

        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(0.6f + 0.4f * ease, 0.6f + 0.4f * ease);
        int x = -w / 2, y = -h / 2;
        float pul = 0.5f + 0.5f * (float) Math.sin(s * 3);
        Deco.halo(g, 0, 0, w / 2 + 10, Sao.CYAN, 0.35f * a);
        g.fill(x, y, x + w, y + h, Ui.alpha(0xF00A1420, a * 0.92f));
        Sao.frame(g, x, y, w, h, pul, true);
        // trait lumineux qui balaie le cadre
        int sweep = x + (int) ((s * 0.6 % 1) * (w + 60)) - 30;
        for (int j = 2; j < h - 2; j++) {
            // The j/3 offset slants the stripe. Clamping keeps it inside the 2 px border.
            int a0 = Math.max(x + 2, sweep + j / 3), a1 = Math.min(x + w - 2, sweep + j / 3 + 8);
            if (a1 > a0) g.fill(a0, y + j, a1, y + j + 1, Ui.alpha(0xFFFFFFFF, 0.07f * a));
        }
        g.pose().pushMatrix();
        g.pose().translate(0, y + 9);
        g.pose().scale(2f, 2f);
        int tx = -font.width(Lang.t(l1)) / 2;
        for (int i = 0; i < l1.length(); i++) {
            String ch = String.valueOf(l1.charAt(i));
            // Math.max keeps letters at or above the baseline, with a phase shift per letter.
            float bob = (float) Math.max(0, Math.sin(s * 5 - i * 0.45)) * 1.2f;
            g.text(font, Lang.t(ch), tx, Math.round(-bob), Ui.alpha(i % 2 == 0 ? Sao.GOLD : 0xFFFFE9A8, a), true);
            tx += font.width(Lang.t(ch));
        }
        g.pose().popMatrix();
        g.centeredText(font, Lang.t(l2), 0, y + 31, Ui.alpha(Sao.ICE, a));
        g.centeredText(font, Lang.t(l3), 0, y + 45, Ui.alpha(0xFFFFFFFF, a * (0.75f + 0.25f * pul)));
        // étoiles sur les bords haut et bas
        for (int i = 0; i < 6; i++) {
            double ph = (s * 0.8 + i / 6.0) % 1;
            // The hash seed changes each time a star's phase wraps, so each cycle puts it at a new
            // x.
            int px = x + (int) (Sao.hash(i * 31L + (long) (s * 0.8 + i / 6.0)) % 1000 / 1000f * w);
            // Even stars drift up to 10 px above the top edge, and odd ones drift below the bottom
            // edge.
            int py = (i % 2 == 0 ? y : y + h) + (int) ((i % 2 == 0 ? -1 : 1) * ph * 10);
            Sao.star(g, px, py, 3, i % 3 == 0 ? Sao.GOLD : 0xFFFFFFFF, (float) Math.sin(ph * Math.PI) * a);
        }
        g.pose().popMatrix();
        // minuteur discret
        int bw = (int) (w * 0.6f * (1f - (float) t / SHOW_MS));
        g.fill(cx - bw / 2, cy + h / 2 + 6, cx + bw / 2, cy + h / 2 + 7, Ui.alpha(Sao.CYAN, a * 0.8f));
    }
}
