package fr.zenbeto.client;

import fr.zenbeto.client.mixin.BossOverlayAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.phys.AABB;

/**
 * Suivi en direct de l'XP de métier via les bossbars et les textes flottants
 * du monde, et refresh automatique des métiers après une récolte.
 */
public final class LiveXp {
    private LiveXp() {}

    /**
     * Entity id to the last text read from it, so an unchanged text is never parsed twice.
     */
    private static final Map<Integer, String> seenEntities = new HashMap<>();
    private static final Set<String> lastBossNames = new HashSet<>();
    private static int ticks = 0;
    /** Auto-refresh : l'instant où il faudra le lancer (debounce), et le dernier lancé. */
    private static long refreshAt = 0;
    private static long lastRefresh = 0;
    /** Dernier signe de combat — le refresh ne part pas en plein combat. */
    private static long lastCombat = 0;

    /** Une attaque ou un dégât subi vient d'avoir lieu. */
    public static void onCombat() {
        lastCombat = System.currentTimeMillis();
    }

    /**
     * En combat : vie sous le seuil configuré, ou dégât observé (la vie baisse)
     * ou attaque confirmée il y a moins de 5 s.
     */
    private static boolean inCombat(Minecraft mc) {
        // Also updates the tracked health on every call: any drop since the previous call counts
        // as a hit taken.
        float hp = mc.player.getHealth();
        // lastHealth starts at -1, so the first reading never counts as damage.
        if (lastHealth >= 0 && hp < lastHealth) lastCombat = System.currentTimeMillis();
        lastHealth = hp;
        // Percentage of max health against the threshold: 6 of 20 HP is 30, which counts as combat
        // with a threshold of 40.
        if (mc.player.getMaxHealth() > 0 && hp / mc.player.getMaxHealth() * 100f
                < ZenbetoConfig.INSTANCE.hpThreshold) return true;
        return System.currentTimeMillis() - lastCombat < 5_000;
    }

    /** Jusqu'à quand un échange est en cours : le refresh est reporté d'ici là. */
    private static long tradeUntil = 0;

    /** Le chat signale un échange de joueurs : fin ou annulation → 3 s de répit,
     *  sinon 60 s et le scan en cours est abandonné. */
    public static void onTradeMessage(String raw) {
        // Messages containing "»" are skipped, like in onDropMessage.
        if (raw == null || raw.contains("»")) return;
        String n = Job.normalize(raw);
        if (!n.contains("echange")) return;
        long now = System.currentTimeMillis();
        // The end of a trade gives 3 s before a refresh may run; any other trade message blocks
        // refreshes for 60 s.
        if (n.contains("termine") || n.contains("annule") || n.contains("rendus")) tradeUntil = now + 3_000;
        else {
            tradeUntil = now + 60_000;
            MenuScanner.abort();
        }
    }

    /** Un nœud vient d'être récolté : c'est le moment de re-vérifier. */
    public static void onHarvest() {
        var c = ZenbetoConfig.INSTANCE;
        if (!c.autoDetect || !c.autoRefresh || MenuScanner.leaking()) return;
        long now = System.currentTimeMillis();
        // At least 1.5 s from now and at least max(refreshSeconds, 6) s after the last refresh:
        // with refreshSeconds 3 and the last refresh 2 s ago, the result is now + 4 s.
        long earliest = Math.max(now + 1_500, lastRefresh
            + Math.max(c.refreshSeconds, 6) * 1_000L);
        // Set only if none is pending, so further harvests never push an already scheduled refresh
        // back.
        if (refreshAt == 0) refreshAt = earliest;
    }

    /** Exécute le refresh quand il est dû et que c'est calme (pas d'écran, pas de
     *  scan en cours, pas d'échange ni de combat). */
    private static void refreshTick(Minecraft mc) {
        // 0 means no refresh is pending.
        if (refreshAt == 0 || System.currentTimeMillis() < refreshAt) return;
        if (mc.gui.screen() != null || MenuScanner.syncing()) {
            refreshAt = System.currentTimeMillis() + 1_000; // on réessaie à la prochaine seconde
            return;
        }
        // Every postponement retries one second later and keeps refreshAt pending.
        if (System.currentTimeMillis() < tradeUntil || inCombat(mc)) {
            refreshAt = System.currentTimeMillis() + 1_000;   // jamais pendant un échange ou en combat
            return;
        }
        // Cleared before the sync starts, so only a later harvest can schedule the next one.
        refreshAt = 0;
        lastRefresh = System.currentTimeMillis();
        Actions.syncJobs(true);
    }

    private static boolean hadHook = false;

    /** Une commande tapée par le joueur : un /jobs ouvert à la main annule le
     *  scan et repousse le prochain refresh. */
    public static void onPlayerCommand(String command) {
        // Commands sent by Actions itself do not count as the player opening /jobs.
        if (Actions.sendingOwnCommand() || command == null) return; // nos propres envois ne comptent pas
        String c = command.trim().toLowerCase(Locale.ROOT);
        // Only "jobs" itself or "jobs <args>" match; a longer word starting with "jobs" does not.
        if (c.equals("jobs") || c.startsWith("jobs ")) {
            MenuScanner.abort();
            refreshAt = 0;
            lastRefresh = System.currentTimeMillis();
        }
    }

    /** Réarme le disjoncteur de fuite du scanner. */
    public static void resetBreaker() {
        MenuScanner.resetLeaks();
    }

    /** Pêche : un bouchon qui disparaît = une prise probable. */
    private static void watchFishing(Minecraft mc) {
        boolean has = mc.player.fishing != null;
        // Triggers only on the change from a cast hook to none.
        if (hadHook && !has) onHarvest();
        hadHook = has;
    }

    /** Écran d'artisanat ouvert au tick précédent : sa fermeture déclenche un refresh. */
    private static boolean craftOpen = false;
    private static final String[] CRAFT_WORDS = {
        "craft", "forge", "cuisin", "alchim", "artisan", "atelier",
        "etabli", "marmite", "chaudron", "enclume", "four",
    };

    private static void watchCraft(Minecraft mc) {
        boolean open = false;
        if (mc.gui.screen() instanceof AbstractContainerScreen<?> s
                && !(s instanceof InventoryScreen)) {
            String title = Job.normalize(s.getTitle().getString());
            // The title is blanked so a /jobs menu never matches a craft word or a job label.
            if (MenuScanner.isJobsTitle(s.getTitle().getString())) title = ""; // un menu /jobs n'est pas un atelier
            for (String w : CRAFT_WORDS) if (title.contains(w)) open = true;
            for (Job j : Job.values()) if (title.contains(Job.normalize(j.label))) open = true;
        }
        // A refresh is queued only when the workshop closes back to the world, not when it is
        // replaced by another screen.
        if (craftOpen && !open && mc.gui.screen() == null) onHarvest();
        craftOpen = open;
    }

    public static void tick(Minecraft mc) {
        var cfg = ZenbetoConfig.INSTANCE;
        if (mc.player == null || mc.level == null
                || !Server.onSao()
                || (!cfg.autoDetect && !cfg.captureMode)) return;
        // Called every tick so a health drop is noticed even while no refresh is pending.
        inCombat(mc); // maintient la vie connue et l'instant du dernier dégât
        watchFishing(mc);
        watchCraft(mc);
        refreshTick(mc);
        // The counter only advances on ticks that pass the checks above, so scans run every other
        // such tick.
        if (++ticks % 2 != 0) return; // la bossbar n'a pas besoin d'être scannée 20×/s
        scanBossBars(mc);
        scanFloatingTexts(mc);
    }

    /**
     * Transmet les titres de bossbar apparus depuis le scan précédent ;
     * l'ensemble courant des titres est mémorisé à chaque scan.
     */
    private static void scanBossBars(Minecraft mc) {
        Set<String> now = new HashSet<>();
        try {
            // On failure lastBossNames is left as is, so the next successful scan still compares
            // against the last known titles.
            for (LerpingBossEvent e : ((BossOverlayAccessor)
                    mc.gui.hud.getBossOverlay()).zenbeto$events().values())
                now.add(e.getName().getString());
        } catch (RuntimeException e) {
            // Overlay inaccessible : on saute ce scan.
            return;
        }
        for (String s : now) {
            if (lastBossNames.contains(s)) continue;
            CaptureLog.log("BOSSBAR", s);
            onBossBar(s);
        }
        // Replaced on every scan, so a title that disappears and comes back is reported again.
        lastBossNames.clear();
        lastBossNames.addAll(now);
    }

    /** Un titre de bossbar nouveau : transmis au suivi des métiers et au profil. */
    public static void onBossBar(String text) {
        JobTracker.onJobPanel(text);
        Profile.onBossBar(text);
    }

    /** Textes flottants (TextDisplay ou noms visibles) à 10 blocs autour du joueur. */
    private static void scanFloatingTexts(Minecraft mc) {
        AABB box = mc.player.getBoundingBox().inflate(10.0);
        Set<Integer> alive = new HashSet<>();
        for (Entity e : mc.level.getEntities(mc.player, box)) {
            String text = null;
            if (e instanceof Display.TextDisplay td) {
                text = td.getText().getString();
            } else if (e.hasCustomName() && e.isCustomNameVisible()) {
                text = e.getCustomName().getString();
            }
            if (text == null || text.isBlank()) continue;
            alive.add(e.getId());
            String prev = seenEntities.get(e.getId());
            if (text.equals(prev)) continue; // jamais re-parser un texte inchangé
            seenEntities.put(e.getId(), text);
            String n = Job.normalize(text);
            // Seuls les textes qui parlent d'XP sont journalisés et analysés.
            if (!n.contains("xp") && !n.contains("exp")) continue;
            CaptureLog.log("FLOATING_TEXT", text);
            handle(text);
        }
        // Ids not seen in range this scan are dropped, so an entity that leaves and returns is
        // parsed again.
        seenEntities.keySet().retainAll(alive); // ne jamais garder d'id d'entité morte
    }

    private static void handle(String raw) {
        if (!ZenbetoConfig.INSTANCE.autoDetect) return;
        String n = Job.normalize(raw);
        // La ligne de progression (« XP requis ») parle aussi d'XP : la prendre
        // pour un gain ajouterait le seuil à l'XP actuel.
        if (n.contains("requis")) return;
        // L'analyse vit dans JobTracker, partagée avec l'écoute du chat.
        JobTracker.onServerMessage(raw, false);
    }

    /**
     * Métier déduit de l'item tenu en main : d'après le lore (« Niveau de
     * <métier> »), sinon d'après le nom (canne → pêcheur).
     * {@code null} si indéterminé — on ne devine pas.
     */
    public static Job jobFromHeldItem() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        ItemStack st = mc.player.getMainHandItem();
        if (st.isEmpty()) return null;

        ItemLore lore = st.get(DataComponents.LORE);
        // When the item has lore, the lore decides alone and the name fallback is never used.
        if (lore != null) {
            StringBuilder sb = new StringBuilder();
            for (Component c : lore.lines()) sb.append(Job.normalize(c.getString())).append('|');
            String t = sb.toString();
            // Un équipement de classe n'indique pas un métier.
            if (t.contains("classe ")) return null;
            if (t.contains("niveau de bucheron")) return Job.BUCHERON;
            if (t.contains("niveau de mineur")) return Job.MINEUR;
            if (t.contains("niveau d'herboriste")) return Job.HERBORISTE;
            if (t.contains("niveau de pecheur")) return Job.PECHEUR;
            return null; // pas un métier suivi
        }
        // Secours sans lore : le nom d'item.
        String name = Job.normalize(st.getHoverName().getString());
        if (name.contains("canne") || name.contains("rod")) return Job.PECHEUR;
        return null;
    }

    /** Le joueur frappe : outil de métier en main → récolte probable, sinon combat. */
    public static void onHit() {
        // Any job tool in hand counts the hit as a harvest; anything else, empty hand included,
        // counts as combat.
        if (jobFromHeldItem() != null) {
            onHarvest();
        } else onCombat(); // une arme en main = on tape peut-être un monstre
    }

    /** Nom de l'objet dans un message de drop, sans quantité ni bonus. */
    private static final Pattern GOT = Pattern.compile(
        "(?:tu as obtenu|bonus de drop)\\s*:?\\s*(?:x\\d+\\s+)?(.+?)(?:\\s*\\+\\d+)?$");

    /** Un message de drop : la ressource est associée au métier de l'outil tenu.
     *  Ignoré peu après un combat (c'est alors du butin). */
    public static void onDropMessage(String raw) {
        // Les messages de joueurs (« » ») ne sont jamais des drops.
        if (raw == null || raw.contains("»")) return;
        // Uses a 4 s window, shorter than the 5 s one in inCombat.
        if (recentCombat()) return;
        // On normalized text, "tu as obtenu : x3 bois de chene +2" gives "bois de chene": the
        // quantity and the "+n" bonus are dropped.
        Matcher m = GOT.matcher(Job.normalize(raw).trim());
        if (!m.find()) return;
        Job j = jobFromHeldItem();
        // Without a job tool in hand the drop is not learned.
        if (j != null) ResourceJobs.learnFromDrop(j, m.group(1));
    }

    /** Signe de combat il y a moins de 4 s. */
    public static boolean recentCombat() {
        return System.currentTimeMillis() - lastCombat < 4_000;
    }

    /**
     * -1 means no health reading yet.
     */
    private static float lastHealth = -1;

}
