package fr.zenbeto.client;

import fr.zenbeto.client.mixin.TabListAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/** The player's SAO shard — "eu-2" → "EU2". Detection reads the tab header/footer,
 *  the player's own tab name and the sidebar; a manual pick is the fallback. */
public final class ServerName {
    /** "eu" followed by a one- or two-digit shard number. */
    private static final Pattern EU = Pattern.compile("(?<![a-z])eu\\s*[-#]?\\s*(\\d{1,2})(?!\\d)");

    /**
     * The value is set by tick() and, off SAO or disconnected, reset to null.
     */
    private static String detected = null; // null = not seen
    private static int ticks = 0;
    private static String traced = "";

    private ServerName() {}

    /** «EU2» (eu + shard, normalized) in a blob of text, or null. */
    public static String find(String text) {
        if (text == null) return null;
        Matcher m = EU.matcher(Job.normalize(text));
        // parseInt drops leading zeros, so "eu-02" and "eu 2" both give "EU2". The lookbehind
        // stops a match inside a word, and the lookahead rejects a third digit.
        return m.find() ? "EU" + Integer.parseInt(m.group(1)) : null;
    }

    /** The player's shard: a detected one wins over the manual pick. */
    public static String mine() {
        if (detected != null) return detected;
        String chosen = ZenbetoConfig.INSTANCE.myServer;
        return chosen.isEmpty() ? null : chosen;
    }

    /** Whether the shard was detected rather than picked. */
    public static boolean automatic() { return detected != null; }

    /** Steps the manual pick: none, EU1 … EU6, then none again. */
    public static void cycle() {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // For example "EU3" gives 3 and then "EU4", while "EU6" wraps to none.
        int n = c.myServer.startsWith("EU") ? Integer.parseInt(c.myServer.substring(2)) : 0;
        c.myServer = n >= 6 ? "" : "EU" + (n + 1);
        c.save();
    }

    /** Every 40 ticks, looks for the shard in the tab texts and the sidebar. */
    public static void tick(Minecraft mc) {
        if (++ticks % 40 != 0) return;
        // Clears the detected shard so a stale one is not reported after leaving.
        if (mc.player == null || mc.getConnection() == null) { detected = null; return; }
        // Off SAO there is no shard to detect.
        if (!Server.onSao()) { detected = null; return; }
        // Each line is labelled with its source so the trace file shows where the text came from.
        StringBuilder seen = new StringBuilder();
        TabListAccessor tab = (TabListAccessor) mc.gui.hud.getTabList();
        add(seen, "en-tête", tab.zenbeto$header());
        add(seen, "pied", tab.zenbeto$footer());
        PlayerInfo me = mc.getConnection().getPlayerInfo(mc.player.getUUID());
        if (me != null) add(seen, "tab", me.getTabListDisplayName());
        if (mc.level != null) {
            Scoreboard sb = mc.level.getScoreboard();
            Objective side = sb.getDisplayObjective(DisplaySlot.SIDEBAR);
            if (side != null) {
                add(seen, "titre", side.getDisplayName());
                for (PlayerScoreEntry e : sb.listPlayerScores(side))
                    if (!e.isHidden())
                        add(seen, "ligne", PlayerTeam.formatNameForTeam(sb.getPlayersTeam(e.owner()), e.ownerName()));
            }
        }
        // Replaced on every scan. If the shard disappears from the texts, mine() falls back to the
        // manual pick.
        detected = find(seen.toString());
        if (detected == null) trace(seen.toString());
    }

    private static void add(StringBuilder b, String label, Component c) {
        if (c != null) b.append(label).append(": ").append(c.getString().replace('\n', ' ')).append('\n');
    }

    /** When no shard is found, writes the read text to a file in the config folder —
     *  once per text shape (digits ignored), so the same format is not rewritten. */
    private static void trace(String text) {
        // "Joueurs: 42" and "Joueurs: 57" share the shape "Joueurs: N". Since traced starts empty,
        // an empty scan is never written.
        String shape = text.replaceAll("\\d+", "N");
        if (shape.equals(traced)) return;
        traced = shape;
        try {
            Path p = FabricLoader.getInstance()
                    .getConfigDir().resolve("zenbeto-serveur.log");
            // The file is truncated each time, so it holds only the latest unmatched text. Write
            // failures are ignored.
            Files.writeString(p, text, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ignored) {}
    }
}
