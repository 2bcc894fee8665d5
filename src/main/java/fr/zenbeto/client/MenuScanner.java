package fr.zenbeto.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

/** Lecture des menus de métiers : on repère le menu /jobs (écran de conteneur, menu
 *  invisible ou dialogue), on journalise ses slots et on applique les fiches métier
 *  et les ressources lues. Le scoreboard latéral est aussi journalisé.
 *
 *  Synchro : {@code startSync} ouvre une fenêtre de lecture de /jobs, visible ou
 *  invisible (menu reçu sans écran), puis le menu est refermé après lecture. */
public final class MenuScanner {

    private MenuScanner() {}

    /**
     * Hash of the last slot dump. 0 forces the next menu to be processed even if its content is
     * unchanged.
     */
    private static int lastHash = 0;
    private static long syncUntil = 0;   //millis : échéance de la synchro en cours (0 = aucune)
    private static int closeIn = -1;     //ticks restants avant de fermer le menu (-1 = inactif)
    private static int syncedJobs = 0;   //jobs vus pendant la synchro en cours
    //Synchro INVISIBLE : /jobs lu sans afficher d'écran.
    private static boolean silent = false;
    //Fuite : un vrai écran /jobs s'ouvre pendant une lecture invisible (comptée UNE fois par synchro).
    private static boolean leakCounted = false;
    private static int leaks = 0;

    /** Réinitialise le compteur de fuites. */
    public static void resetLeaks() {
        leaks = 0;
    }

    /** Deux fuites ou plus détectées ? */
    public static boolean leaking() {
        // leakCounted allows one leak per sync, so this needs leaks from two separate syncs.
        return leaks >= 2;
    }

    /** Ajoute une ligne au journal de lecture. */
    public static void note(String line) {
        diag(line);
    }

    static void diag(String line) {
        try {
            java.nio.file.Path p = net.fabricmc.loader.api.FabricLoader.getInstance()
                    .getConfigDir().resolve("zenbeto-sync.log");
            //Rotation légère : le journal diagnostique de lecture ne doit pas grossir sans fin.
            if (java.nio.file.Files.exists(p) && java.nio.file.Files.size(p) > 200_000L)
                java.nio.file.Files.delete(p);
            java.nio.file.Files.writeString(p,
                java.time.LocalTime.now().withNano(0) + " " + line + "\n",
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }

    /** Mode lecture invisible actif ? */
    public static boolean silent() {
        // This is false once the deadline is cleared, even before silent itself is reset.
        return silent && syncUntil > 0;
    }

    /** Le titre d'un conteneur est-il celui de /jobs (interface FR/EN) ? */
    public static boolean isJobsTitle(String title) {
        // Keywords are written in the form that Job.normalize produces, since matching is done on
        // its output.
        String n = fr.zenbeto.client.Job.normalize(title);
        if (n.contains("metier") || n.contains("jobs")) return true;
        //Titre de page : il doit aussi contenir le nom d'un métier.
        if (n.contains("page")) {
            for (fr.zenbeto.client.Job j : fr.zenbeto.client.Job.values())
                if (n.contains(fr.zenbeto.client.Job.normalize(j.label))) return true;
        }
        return false;
    }

    /** Annule une lecture invisible en cours (un autre écran, p. ex. un échange, prend
     *  la main) ; dans tous les cas, plus aucun menu tardif n'est attendu. */
    public static void abort() {
        // Only a silent read is cancelled here. A visible sync keeps its deadline.
        if (silent && syncUntil != 0) {
            Minecraft mc = Minecraft.getInstance();
            //Menu invisible encore ouvert : on le ferme avant de rendre la main.
            if (headless != null) closeMenu(mc);
            silent = false;
            syncUntil = 0;
            lateUntil = 0;
            closeIn = -1;
            diag("lecture annulée (échange)");
            return;
        }
        lateUntil = 0;
    }

    //Délai pendant lequel un menu invisible tardif est encore attendu.
    private static long lateUntil = 0;

    /** Un menu invisible est-il attendu (lecture en cours ou délai de grâce) ? */
    public static boolean expectingMenu() {
        // After an invisible start, lateUntil is the deadline plus 4000 ms, so a menu is still
        // expected up to 8 s after the start.
        return (silent && syncUntil > 0) || System.currentTimeMillis() < lateUntil;
    }

    /** Refuse un menu invisible arrivé alors qu'un écran est ouvert : on le ferme côté serveur. */
    public static void rejectMenu(int containerId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null)
            mc.player.connection.send(
                    new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(containerId));
        diag("menu invisible refusé (un écran est ouvert)");
    }

    /** Synchro en cours (même hors écran) ? */
    public static boolean syncing() {
        return syncUntil > 0;
    }

    //Menu INVISIBLE : conteneur ouvert par le serveur sans écran. Il vit dans
    //player.containerMenu sans AbstractContainerScreen : on le tient ici et le tic
    //le lit exactement comme un menu ouvert. null sinon.
    private static net.minecraft.world.inventory.AbstractContainerMenu headless = null;
    private static String headlessTitle = "";

    public static void onHeadlessMenu(net.minecraft.world.inventory.AbstractContainerMenu menu,
                                      String title) {
        diag("menu invisible reçu : " + title);
        headless = menu;
        headlessTitle = title;
        lateUntil = 0;//le menu attendu est arrivé
        //Menu reçu hors synchro : on arme une lecture invisible.
        if (syncUntil == 0) {
            silent = true;
            // An unrequested menu opens its own 4 s silent read. A sync already running keeps its
            // settings.
            syncUntil = System.currentTimeMillis() + 4000;
            closeIn = -1;
            syncedJobs = 0;
        }
        lastHash = 0;//force la capture du menu
    }

    /** Ferme le menu invisible côté serveur et relâche la référence ; sans menu
     *  invisible, ferme le conteneur ouvert. */
    private static void closeMenu(Minecraft mc) {
        if (mc.player == null) return;
        if (headless != null) {
            mc.player.connection.send(
                    new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(
                            headless.containerId));
            // The inventory menu is restored only if the headless menu is still current, so a menu
            // opened since then is not replaced.
            if (mc.player.containerMenu == headless) mc.player.containerMenu = mc.player.inventoryMenu;
            headless = null;
        } else {
            mc.player.closeContainer();
        }
    }

    /** Synchro VISIBLE. */
    public static void startSync() {
        startSync(false);
    }

    /** Démarre une lecture de /jobs, visible ou invisible, avec son délai d'expiration. */
    public static void startSync(boolean invisible) {
        diag("lecture " + (invisible ? "invisible" : "visible") + " démarrée");
        silent = invisible;
        leakCounted = false;
        // A visible sync waits 8 s for the player to open /jobs. An invisible one waits 4 s.
        syncUntil = System.currentTimeMillis() + (invisible ? 4000 : 8000);
        lateUntil = invisible ? syncUntil + 4000 : 0;
        closeIn = -1;
        syncedJobs = 0;
    }

    /** Chaque tic : ferme le menu à l'échéance et notifie ; gère l'expiration de la synchro. */
    private static void syncTick(Minecraft mc) {
        if (closeIn > 0) {
            // The close happens on the tick the counter reaches 0. Clearing syncUntil stops the
            // expiry branch below from firing as well.
            if (--closeIn == 0) {
                closeIn = -1;
                syncUntil = 0;
                if (mc.player != null) {
                    // In silent mode only the headless menu is ours, so a screen shown during a
                    // silent read is left open.
                    boolean ourMenu = headless != null || !silent;
                    if (ourMenu) closeMenu(mc);
                }
                //Silencieux : pas de ligne de chat.
                if (!silent && mc.player != null) mc.player.sendSystemMessage(
                    Component.literal(Lang.t("§c[Zenbeto] §f" + syncedJobs + " métier(s) synchronisé(s).")));
                silent = false;
            }
        }
        //Délai dépassé sans lecture : en visible, on prévient le joueur.
        if (syncUntil > 0 && closeIn < 0 && System.currentTimeMillis() > syncUntil) {
            syncUntil = 0;
            if (silent) {
                if (headless != null) closeMenu(mc);
            } else if (mc.player != null) mc.player.sendSystemMessage(
                Component.literal(Lang.t("§c[Zenbeto] §7Aucune donnée de métier lue. Ouvre /jobs puis envoie config/zenbeto-dialog.log.")));
            silent = false;
        }
    }

    //Dernier écran non-conteneur vu pendant une lecture (journalisé une fois par changement).
    private static String lastOther = "";
    //Dialogue déjà lu : on ne le relit pas à chaque tic.
    private static Object lastDialog = null;

    /** Écran de dialogue (/jobs) : lu une fois par ouverture ; pendant une synchro,
     *  une lecture réussie ferme l'écran. */
    private static void readDialog(Minecraft mc) {
        if (!(mc.gui.screen() instanceof net.minecraft.client.gui.screens.dialog.DialogScreen<?> ds)) {
            lastDialog = null;
            return;
        }
        // The same screen instance is read only once, not on every tick.
        if (ds == lastDialog) return;
        lastDialog = ds;
        int jobs = fr.zenbeto.client.DialogReader.read(
                ((fr.zenbeto.client.mixin.DialogScreenAccessor) ds).zenbeto$dialog());
        if (jobs > 0) diag("dialogue lu : " + jobs + " métier(s)");
        if (syncUntil == 0) return;//hors synchro : rien de plus
        // A silent read ends on any result, even zero jobs. A visible one ends only if at least
        // one job was read.
        if (silent || jobs != 0) {
            syncUntil = 0;
            lateUntil = 0;
            //Silencieux : pas de ligne de chat.
            if (!silent) mc.player.sendSystemMessage(Component.literal(
                    Lang.t("§c[Zenbeto] §f" + jobs + " métier(s) synchronisé(s).")));
            silent = false;
            mc.gui.setScreen(null);
        } else {
            //Lecture vide alors qu'une synchronisation était attendue = refonte probable du dialogue.
            syncUntil = 0;
            mc.player.sendSystemMessage(Component.literal(
                    Lang.t("§c[Zenbeto] §7/jobs a changé : contenu enregistré dans config/zenbeto-dialog.log.")));
        }
    }

    /** Journalise les écrans non-conteneurs ouverts pendant une lecture. */
    private static void noteOtherScreen(Minecraft mc) {
        if (syncUntil == 0 || mc.gui.screen() == null
                || mc.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen) {
            // lastOther is cleared only after the sync, so an unchanged screen is logged again in
            // the next sync.
            if (syncUntil == 0) lastOther = "";
            return;
        }
        String s = mc.gui.screen().getClass().getName() + " « "
                + mc.gui.screen().getTitle().getString() + " »";
        if (!s.equals(lastOther)) diag("écran pendant la lecture : " + s);
        lastOther = s;
    }

    /** Lore d'une fiche de métier obtenu : compteur d'EXP « x/y », niveau 10 sans
     *  « requis », ou maîtrise. */
    private static final java.util.regex.Pattern OWN_CARD = java.util.regex.Pattern.compile(
            "(exp|xp)\\s*:?\\s*\\d[\\d .,]*k?\\s*/\\s*\\d|niveau\\s*:?\\s*10(?!\\d)(?!.*requis)|maitrise");

    private static boolean isOwnCard(String lore) {
        return OWN_CARD.matcher(fr.zenbeto.client.Job.normalize(lore)).find();
    }

    public static void tick(Minecraft mc) {
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        if (!fr.zenbeto.client.Server.onSao()) return;
        noteOtherScreen(mc);//diagnostic : écran tiers pendant une lecture
        if (mc.player != null) readDialog(mc);
        // The dialog is read before the countdown, so a sync that the dialog ends this tick is not
        // also reported as expired.
        syncTick(mc);//chaque tic : compte à rebours de synchro
        //Fuite : un vrai écran de conteneur /jobs alors qu'une lecture invisible est
        //attendue ⇒ un autre mod affiche /jobs.
        if (silent && syncUntil > 0 && !leakCounted
                && mc.player != null
                && mc.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> cs
                && isJobsTitle(cs.getTitle().getString())) {
            leakCounted = true;
            leaks++;
            diag("FUITE : un vrai écran de conteneur s'est ouvert pendant une lecture invisible : "
                    + mc.gui.screen().getClass().getName());
            if (mc.player != null) mc.player.sendSystemMessage(Component.literal(
                    Lang.t("§c[Zenbeto] §7Un autre mod ouvre /jobs à l'écran : actualisation automatique coupée. /zenbeto sync reste disponible.")));
        }
        // Without auto-detect, capture mode or a running sync, neither the scoreboard nor menus
        // are read.
        if (!cfg.autoDetect && !cfg.captureMode && syncUntil <= 0) return;
        scanScoreboard(mc);
        AbstractContainerMenu menu;
        String title;
        if (mc.gui.screen() instanceof AbstractContainerScreen<?> screen) {
            menu = screen.getMenu();
            title = screen.getTitle().getString();
        } else if (headless != null && mc.player != null
                && mc.player.containerMenu == headless) {
            //Menu invisible : lu exactement comme un menu ouvert.
            menu = headless;
            title = headlessTitle;
        } else {
            // Clearing the hash makes reopening the same menu count as new content.
            lastHash = 0;
            return;//aucun menu à lire
        }

        StringBuilder dump = new StringBuilder();
        //Slots hors inventaire du joueur : {nom, lore}.
        java.util.List<String[]> items = new java.util.ArrayList<>();
        for (Slot slot : menu.slots) {
            ItemStack st = slot.getItem();
            if (st.isEmpty()) continue;
            String name = st.getHoverName().getString();
            StringBuilder lore = new StringBuilder();
            ItemLore l = st.get(DataComponents.LORE);
            if (l != null) for (Component c : l.lines()) lore.append(" | ").append(c.getString());
            // Player inventory slots go into the dump, so a change there also changes the hash and
            // triggers a new capture.
            dump.append("slot ").append(slot.index).append(": ").append(name)
                .append(lore).append('\n');
            // These slots are logged but never parsed as job cards or resources.
            if (slot.container instanceof Inventory) continue;//masque l'inventaire joueur
            items.add(new String[]{name, lore.toString()});
        }

        int h = dump.toString().hashCode();
        // Content identical to the last capture is skipped, so parsing runs only on change.
        if (h == lastHash) return;
        lastHash = h;
        CaptureLog.log("MENU", "\"" + title + "\"\n" + dump);
        int cards = 0;
        //Hors suivi et hors synchro, les fiches et ressources lues ne modifient rien.
        boolean apply = cfg.autoDetect || syncUntil > 0;
        //Métiers dont la fiche a été appliquée.
        java.util.Set<fr.zenbeto.client.Job> seen =
                java.util.EnumSet.noneOf(fr.zenbeto.client.Job.class);
        for (String[] it : items) {
            fr.zenbeto.client.Job card = fr.zenbeto.client.JobTracker.jobCard(it[0]);
            if (card != null) {
                cards++;
                // A card counts only if its lore shows it is owned and onJobCard accepts it.
                if (apply && isOwnCard(it[1]) && fr.zenbeto.client.JobTracker.onJobCard(card, it[1]))
                    seen.add(card);
            } else if (apply) fr.zenbeto.client.JobTracker.onResourceInfo(it[0], it[1]);
        }
        //Maximum jamais décroissant pendant la synchro.
        syncedJobs = Math.max(syncedJobs, seen.size());
        //Écriture disque seulement si le menu porte des fiches métier.
        if (cards > 0)
            CaptureLog.writeMenu(title, dump.toString());
        //Fermeture différée : 1 tic pour un menu invisible, 3 en silencieux, 10 en visible.
        if (syncUntil > 0 && cards > 0 && closeIn < 0
                && (headless != null || !silent)) closeIn = headless != null ? 1 : silent ? 3 : 10;
    }

    /** Capture brute du scoreboard latéral, vérifiée tous les 20 tics et journalisée
     *  à chaque changement. */
    private static int lastBoardHash = 0;
    private static int ticks = 0;

    private static void scanScoreboard(Minecraft mc) {
        // The counter advances only on calls with a level present, and the sidebar is read on
        // every 20th such call.
        if (mc.level == null || ++ticks % 20 != 0) return;
        Scoreboard sb = mc.level.getScoreboard();
        Objective obj = sb.getDisplayObjective(DisplaySlot.SIDEBAR);
        // Without a sidebar the hash is reset, so its return is logged again.
        if (obj == null) { lastBoardHash = 0; return; }
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add(obj.getDisplayName().getString());
        for (var e : sb.listPlayerScores(obj)) {
            if (e.isHidden()) continue;
            var team = sb.getPlayersTeam(e.owner());
            net.minecraft.network.chat.Component nm =
                    net.minecraft.world.scores.PlayerTeam.formatNameForTeam(team, e.ownerName());
            lines.add(nm.getString());
        }
        int h = lines.hashCode();
        if (h == lastBoardHash) return;
        lastBoardHash = h;
        CaptureLog.log("SCOREBOARD", String.join(" / ", lines));
    }
}
