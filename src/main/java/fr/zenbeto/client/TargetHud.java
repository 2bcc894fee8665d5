/*
 * Each tick, picks the entity under the player's aim and reads its name, level and health, then
 * draws that reading as a panel with an animated health bar. tick casts a 24-block view ray, keeps
 * the nearest matching entity not behind a block, and builds an Info for it. Health comes from
 * scoreboard objectives, floating text labels, nearby living entities, item-model bars or the
 * on-screen boss bar, in that order of preference. The Info is cached in static fields and
 * current() hands it to draw only for 200 ms after the last successful read. Bars seen per target
 * are reused for 15 s, and readings without visible health are appended once per shape to log
 * files in the config directory.
 */
package fr.zenbeto.client;

import fr.zenbeto.client.mixin.BossOverlayAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;

/**
 * Panneau de la cible visée : nom, niveau et vie, lus sur les étiquettes flottantes,
 * les barres de modèles ou la barre de boss.
 */
public final class TargetHud {

    /**
     * hp, max and ratio are -1 when unknown; kind and icon are null for players, and skin is set
     * only for players; target is the entity id (-1 in preview); estimate marks hp computed from a
     * learned maximum.
     */
    public record Info(String name, int level, MobRadar.Kind kind, float hp, float max,
                       float ratio, int target, String icon, PlayerSkin skin, boolean estimate) {
    }

    /** Portée du rayon de visée, en blocs. */
    private static final double REACH = 24.0;
    /**
     * One captured amount: digits, an optional decimal part with dot or comma, and an optional k
     * or m suffix, e.g. "1,19 k"; number() turns the captured text into a float.
     */
    private static final String NUMBER = "(\\d+(?:[.,]\\d+)?\\s*[km]?)";
    /** « 30 / 103 » : PV courants / PV max. */
    private static final Pattern FRACTION = Pattern.compile(NUMBER + "\\s*/\\s*" + NUMBER);
    /** « 508 ❤ » ou « 30 pv ». */
    private static final Pattern POINTS = Pattern.compile("(?:\u2764|\u2665)\\s*" + NUMBER + "|" + NUMBER
            + "\\s*(?:\u2764|\u2665|pv\\b|hp\\b)");
    /** « niv.5 », « niveau 13 » ou « lv.5 ». */
    private static final Pattern LEVEL = Pattern.compile("\\bn(?:i?v|iveau)\\.?\\s*(\\d{1,3})"
            + "|\\blv\\.?\\s*(\\d{1,3})");
    /** Plaque « Nom niv.X » : le nom est le texte avant le mot-niveau. */
    private static final Pattern PLATE = Pattern.compile("^(.{3,40}?)\\s+n(?:i?v|iveau)\\.?\\s*\\d+");
    /** Modèle de barre « health_N » : N paliers sur 20. */
    private static final Pattern BAR = Pattern.compile("(health)_(\\d{1,3})$");
    /** Textes des points de récolte, jamais des mobs. */
    private static final Pattern RESOURCE = Pattern.compile("recolter|pecher|miner|attends \\d|niv\\.\\d+\\+");

    /**
     * Last successful reading and its time; tick keeps the old reading when the ray finds nothing,
     * so the panel lingers up to 200 ms instead of flickering.
     */
    private static Info current;
    private static long seenAt;

    /** Dernière barre vue pour chaque cible, avec son horodatage, reprise pendant 15 s. */
    private static final Map<Integer, float[]> LAST = new HashMap<>();
    /**
     * Ids of targets that have shown a boss-model bar; from then on modelBar ignores every other
     * bar near them. Cleared with LAST when the level goes away.
     */
    private static final Set<Integer> BOSS_BARS = new HashSet<>();
    /**
     * Shapes already written by trace; nothing in this class removes entries.
     */
    private static final Set<String> traced = new HashSet<>();
    private TargetHud() {
    }

    /**
     * The stored reading is kept, but it is reported as absent once it is 200 ms old.
     */
    public static Info current() {
        return System.currentTimeMillis() - seenAt < 200 ? current : null;
    }

    /**
     * When the panel is off, there is no player or level, or Server.onSao() is false, the reading
     * is dropped; the per-target memories are cleared only when the level itself is gone.
     */
    public static void tick(Minecraft mc) {
        if (!ZenbetoConfig.INSTANCE.targetHud || mc.player == null || mc.level == null || !Server.onSao()) {
            current = null;
            if (mc.level == null) {
                LAST.clear();
                BOSS_BARS.clear();
            }
            return;
        }
        Info seen = look(mc);
        if (seen != null) {
            current = seen;
            seenAt = System.currentTimeMillis();
        }
    }

    /** Entité la plus proche touchée par le rayon de visée, hors de celles cachées derrière un mur. */
    private static Info look(Minecraft mc) {
        // The ray runs 24 blocks along the view direction; the search box spans its two ends and
        // is inflated by 3 so entities whose box only grazes the ray are still fetched.
        Vec3 eye = mc.player.getEyePosition();
        Vec3 end = eye.add(mc.player.getViewVector(1f).scale(REACH));
        AABB area = new AABB(eye, end).inflate(3);

        Entity best = null;
        MobRadar.Spotted bestMob = null;
        double bestDistance = Double.MAX_VALUE;
        // getEntities excludes the local player, so the ray never selects it.
        for (Entity e : mc.level.getEntities(mc.player, area)) {
            // Players count only when visible() accepts them; other living entities count unless
            // they are armor stands or invisible; Interaction entities are fetched too and checked
            // against the radar below.
            boolean player = e instanceof Player other && visible(mc, other);
            boolean living = e instanceof LivingEntity && !(e instanceof Player)
                    && !(e instanceof ArmorStand) && !e.isInvisible();
            if (!player && !living && !(e instanceof Interaction)) continue;
            // Boxes are widened by 0.15 so thin entities are easier to hit; clip returns the point
            // where the ray enters the box.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.15).clip(eye, end);
            if (hit.isEmpty()) continue;
            double d = eye.distanceToSqr(hit.get());
            // Squared distances are compared; this check runs before the hidden-player test and
            // the block ray so farther candidates skip them.
            if (d >= bestDistance) continue;
            if (HidePlayers.isHidden(e)) continue;
            if (behindWall(mc, eye, hit.get())) continue;
            // Living non-players are kept even without a radar match, in which case describe falls
            // back to the entity name.
            MobRadar.Spotted mob = player ? null : mobAt(e);
            // Une entité d'interaction ne compte que si un mob du radar se trouve à son emplacement.
            if (!player && !living && mob == null) continue;
            best = e;
            bestMob = mob;
            bestDistance = d;
        }
        if (best == null) return null;
        // The chosen entity is the nearest accepted hit; its radar match (possibly null) is passed
        // on.
        return best instanceof Player other ? describePlayer(mc, other) : describe(mc, best, bestMob);
    }

    /** Joueur affichable : repéré par le radar, ou visible et présent dans la liste des joueurs. */
    private static boolean visible(Minecraft mc, Player p) {
        // Spectators never show; a player listed by the radar shows even when invisible; otherwise
        // the player must be visible and either be in the connection's player list or offline test
        // mode must be on.
        if (p.isSpectator()) return false;
        for (MobRadar.Other o : MobRadar.players()) if (o.entity() == p) return true;
        if (p.isInvisible()) return false;
        return TestMode.offline() || mc.getConnection() != null
            && mc.getConnection().getPlayerInfo(p.getUUID()) != null;
    }

    /** Un bloc coupe le rayon avant le point visé. */
    private static boolean behindWall(Minecraft mc, Vec3 eye, Vec3 point) {
        // The block ray uses visual shapes, ignores fluids and skips the local player.
        BlockHitResult block = mc.level.clip(new ClipContext(eye, point, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, mc.player));
        // The 0.5 margin is on squared distances: for a point 10 blocks away (100), a block hit
        // counts only if nearer than about 9.975 blocks (99.5), so a block touching the target
        // point itself is not a wall.
        return block.getType() == HitResult.Type.BLOCK
            && block.getLocation().distanceToSqr(eye) < point.distanceToSqr(eye) - 0.5;
    }

    /**
     * Vie d'un autre joueur : objectifs du tableau des scores, étiquettes flottantes
     * « 30 / 103 » ou « 508 ❤ », sinon la santé envoyée par le serveur.
     */
    private static Info describePlayer(Minecraft mc, Player p) {
        String name = p.getGameProfile().name();
        float sent = p.getHealth();
        float maximum = p.getMaxHealth();
        // -1 marks each value as still unknown; later sources only fill or override them in the
        // order below.
        float hp = -1, max = -1, ratio = -1;

        Scoreboard board = mc.level.getScoreboard();
        List<String> shown = new ArrayList<>();
        // Objectives under the name are read before the tab list, so a health objective in LIST
        // overrides one from BELOW_NAME.
        for (DisplaySlot slot : new DisplaySlot[]{DisplaySlot.BELOW_NAME, DisplaySlot.LIST}) {
            Objective objective = board.getDisplayObjective(slot);
            if (objective == null) continue;
            ReadOnlyScoreInfo score = board.getPlayerScoreInfo(p, objective);
            if (score == null) continue;
            String title = Job.normalize(objective.getDisplayName().getString());
            shown.add(slot.name() + " \u00ab " + title + " \u00bb = " + score.value());
            if (score.value() <= 0) continue;
            // Seul un objectif dont le titre désigne la vie compte comme PV.
            if (title.matches(".*(\u2764|\u2665|\\bpv\\b|\\bhp\\b|\\bvie\\b|health).*")) hp = score.value();
        }
        // Labels within 1 block horizontally are read nearest first; a "30 / 103" label sets both
        // hp and max and overrides the scoreboard, while a "508 ❤" label only fills hp when
        // nothing has yet.
        for (Entity e : around(mc, p, false)) {
            String text = textOf(e);
            if (text == null || flat(e, p) > 1.0) continue;
            shown.add(text);
            String n = Job.normalize(text);
            Matcher f = FRACTION.matcher(n);
            if (f.find()) {
                hp = number(f.group(1));
                max = number(f.group(2));
                continue;
            }
            Matcher pts = POINTS.matcher(n);
            if (hp < 0 && pts.find()) hp = number(pts.group(1) != null ? pts.group(1) : pts.group(2));
        }

        // Server health above 20 is taken as the real value, e.g. sent 508 with maximum 600 gives
        // 508 / 600; if the maximum is lower than sent, max stays unknown and the bar shows full.
        if (hp < 0 && sent > 20) {
            hp = sent;
            max = maximum >= sent ? maximum : -1;
            ratio = max > 0 ? sent / max : 1;
        }
        // Health of 20 or less with a larger maximum is read as a share of 20: sent 10 with
        // maximum 200 gives hp round(10 / 20 × 200) = 100 and max 200.
        if (hp < 0 && sent > 0 && sent <= 20 && maximum > 20) {
            max = Math.round(maximum);
            hp = Math.max(1, Math.round(sent / 20f * maximum));
        }
        if (max > 0 && hp >= 0) ratio = Math.min(1, hp / max);
        // Without any usable max, the ratio falls back to server health over 20, e.g. 15 gives
        // 0.75.
        if (ratio < 0 && sent > 0) ratio = Math.min(1, sent / 20f);
        // Called on every read; tracePlayer itself drops lines already written.
        tracePlayer(sent, maximum, p.getAbsorptionAmount(), shown, name, mc);
        // Only the local player's own name gets the configured level; the null kind is what draw
        // uses to recognise a player.
        return new Info(name,
                name.equalsIgnoreCase(Notify.myName()) ? ZenbetoConfig.INSTANCE.playerLevel : 0,
                null, hp, max, ratio, p.getId(), null,
                p instanceof AbstractClientPlayer c ? c.getSkin() : null, false);
    }

    /** Lignes déjà consignées, pour n'écrire qu'une fois chaque forme de données d'un joueur. */
    private static final Set<String> tracedPlayers = new HashSet<>();

    /**
     * One line holds the server values, the local player's own health and every text read, with
     * the player's name replaced by "<joueur>" so the same layout seen on different players is
     * written once.
     */
    private static void tracePlayer(float sent, float maximum, float absorption,
                                    List<String> shown, String name, Minecraft mc) {
        StringBuilder b = new StringBuilder("envoy\u00e9=" + sent + " max=" + maximum
                + " absorption=" + absorption + " | moi: " + mc.player.getHealth() + "/"
                + mc.player.getMaxHealth());
        for (String line : shown) b.append(" | ").append(line.replace(name, "<joueur>").replace('\n', ' '));
        String line = b.toString();
        // Each distinct line is written once. After 300 lines, nothing more is written or added
        // to the set.
        if (tracedPlayers.size() >= 300 || !tracedPlayers.add(line)) return;
        try {
            // Appended to zenbeto-joueur.log in the config directory; write failures are ignored.
            Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("zenbeto-joueur.log"),
                    line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    /** Mob du radar le plus proche à l'horizontale de l'entité, avec une portée plus large pour les boss. */
    private static MobRadar.Spotted mobAt(Entity e) {
        // bd is compared only once a match exists, so a boss up to 4 blocks away can match even
        // though bd starts at 2.5²; the nearest horizontal match within 5 blocks vertically wins,
        // and the first one wins ties.
        MobRadar.Spotted best = null;
        double bd = 2.5 * 2.5;
        for (MobRadar.Spotted s : MobRadar.mobs()) {
            double d = flat(s.entity(), e);
            double reach = s.kind() == MobRadar.Kind.BOSS ? 4 * 4 : 2.5 * 2.5;
            if (d <= reach && (best == null || d < bd)
                    && Math.abs(s.entity().getY() - e.getY()) < 5) {
                best = s;
                bd = d;
            }
        }
        return best;
    }

    /**
     * Squared horizontal distance, so callers compare it with squared limits: "> 1.0" means
     * farther than 1 block.
     */
    private static double flat(Entity a, Entity b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /** Entités autour et au-dessus de la cible, triées par distance horizontale. */
    private static List<Entity> around(Minecraft mc, Entity target, boolean boss) {
        // The target box is widened 1.4 blocks sideways (3.5 for bosses) and 0.5 vertically, then
        // stretched 5 (9) blocks upward to reach labels stacked above it.
        double side = boss ? 3.5 : 1.4;
        AABB box = target.getBoundingBox().inflate(side, 0.5, side)
                .expandTowards(0, boss ? 9 : 5, 0);
        // The local player is excluded but the target itself usually falls inside the box and
        // sorts first at distance 0; results are copied into a new list before sorting, nearest
        // first.
        List<Entity> list = new ArrayList<>(mc.level.getEntities(mc.player, box));
        list.sort(Comparator.comparingDouble(e -> flat(e, target)));
        return list;
    }

    /**
     * Text displays give their text; other entities give their custom name only when it is set and
     * shown, otherwise null.
     */
    private static String textOf(Entity e) {
        if (e instanceof Display.TextDisplay td) {
            return td.getText().getString();
        }
        return e.hasCustomName() && e.isCustomNameVisible() ? e.getCustomName().getString() : null;
    }

    /** Nom, niveau et vie d'un mob, lus sur ses étiquettes, une barre de modèle ou la barre de boss. */
    private static Info describe(Minecraft mc, Entity target, MobRadar.Spotted mob) {
        // Without a radar match the entity's own name is used and the kind defaults to HOSTILE.
        String name = mob != null ? mob.name() : target.getName().getString();
        MobRadar.Kind kind = mob != null ? mob.kind() : MobRadar.Kind.HOSTILE;
        boolean boss = kind == MobRadar.Kind.BOSS;
        List<Entity> near = around(mc, target, boss);

        List<String> texts = new ArrayList<>();
        // The target's custom name is read even when hidden and comes before nearby texts, which
        // stay in nearest-first order.
        if (target.hasCustomName()) texts.add(target.getCustomName().getString());
        for (Entity e : near) {
            String text = textOf(e);
            if (text != null) texts.add(text);
        }

        int level = 0;
        float hp = -1, max = -1;
        boolean named = false;
        for (String raw : texts) {
            String n = Job.normalize(raw);
            if (RESOURCE.matcher(n).find()) continue;
            String plate = plate(raw);
            // Only the first plate sets the name and level, e.g. "Loup niv.5" gives the name
            // "Loup" and level 5; a plate also stays eligible to supply health below.
            if (plate != null && !named) {
                name = plate;
                named = true;
                Matcher l = LEVEL.matcher(n);
                if (l.find()) {
                    level = Integer.parseInt(l.group(1) != null ? l.group(1) : l.group(2));
                }
            }
            // Health comes from the first text that holds a fraction (hp and max) or a point count
            // (hp only).
            if (hp >= 0) continue;
            Matcher f = FRACTION.matcher(n);
            if (f.find()) {
                hp = number(f.group(1));
                max = number(f.group(2));
                continue;
            }
            Matcher p = POINTS.matcher(n);
            if (p.find()) hp = number(p.group(1) != null ? p.group(1) : p.group(2));
        }
        // A real living entity within 1 block overrides text health with server values; invisible
        // ones at full health with a maximum of 20 or less are skipped.
        for (Entity e : near) {
            if (!(e instanceof LivingEntity living)) continue;
            if (e instanceof Player || e instanceof ArmorStand) continue;
            if (flat(e, target) > 1.0) continue;
            if (living.isInvisible() && living.getMaxHealth() <= 20
                    && living.getHealth() >= living.getMaxHealth()) continue;
            hp = living.getHealth();
            max = living.getMaxHealth();
            break;
        }

        // A known max gives a ratio clamped to [0,1]; otherwise model bars nearby are tried.
        float ratio = max > 0 ? Math.max(0, Math.min(1, hp / max)) : -1;
        if (ratio < 0) ratio = modelBar(near, target, boss);
        // Without a radar match, or with no bar, no plate and a harvest text nearby, the target
        // counts as a harvest point.
        boolean resource = mob == null || ratio < 0 && !named
            && texts.stream().anyMatch(t -> RESOURCE.matcher(Job.normalize(t)).find());
        // For an Interaction entity this returns null, so tick keeps showing the previous reading.
        if (resource && target instanceof Interaction) return null;
        if (ratio < 0) ratio = bossBar(mc, name);

        long now = System.currentTimeMillis();
        if (ratio >= 0) {
            // The ratio is stored with the time modulo 10⁹ ms; when no bar is readable, a stored
            // one younger than 15 s is reused.
            LAST.put(target.getId(), new float[]{ratio, now % 1_000_000_000});
        } else {
            float[] last = LAST.get(target.getId());
            if (last != null && now % 1_000_000_000 - last[1] < 15_000) ratio = last[0];
        }

        boolean estimate = false;
        if (hp < 0) {
            trace(name, texts, near);
            // PV max appris par nom et niveau, puis PV estimés d'après le ratio de la barre.
            String learnKey = name + "|" + level;
            if (ratio >= 0) {
                MobHealth.observe(mc, target, learnKey, ratio, near);
                float learned = MobHealth.max(learnKey);
                if (learned > 0) {
                    max = learned;
                    hp = Math.max(1, Math.round(ratio * learned));
                    estimate = true;
                }
            }
        }

        // Icons are "m_" plus the radar model name, or "mob_hostile" without one.
        String icon = mob != null && !mob.model().isEmpty() ? "m_" + mob.model() : "mob_hostile";
        return new Info(name, level, kind, hp, max, ratio, target.getId(), icon, null, estimate);
    }

    /**
     * Nom gravé dans une plaque « Nom niv.X », sans les glyphes d'usage privé,
     * ou null si le texte n'est pas une plaque.
     */
    private static String plate(String raw) {
        // Code points in U+E000–U+F8FF and at or above U+30000 are dropped before matching.
        StringBuilder b = new StringBuilder();
        raw.codePoints().forEach(c -> {
            if (c < 0xE000 || c > 0xF8FF) {
                if (c < 0x30000) b.appendCodePoint(c);
            }
        });
        String text = b.toString().trim();
        String n = Job.normalize(text);
        Matcher m = PLATE.matcher(n);
        // The name is cut from the original text using a length measured on the normalised one, so
        // texts whose normalised length differs are rejected rather than cut at the wrong place.
        if (!m.find() || n.length() != text.length()) return null;
        return text.substring(0, m.group(1).length()).trim();
    }

    /** Ratio de vie [0,1] indiqué par un modèle de barre, sinon -1. */
    static float barRatio(String model) {
        // Boss models use their step count over BARS × STEPS; "health_N" models give N / 20 capped
        // at 1, e.g. health_15 → 0.75 and health_25 → 1.
        int boss = BossHud.steps(model);
        if (boss >= 0) {
            return boss / (float) (BossHud.BARS * BossHud.STEPS);
        }
        Matcher m = BAR.matcher(model);
        return m.find() ? Math.min(1, Integer.parseInt(m.group(2)) / 20f) : -1;
    }

    private static String modelOf(Entity e) {
        // The model comes from an item display's item or an armor stand's head item; null when
        // empty or lacking an item model component.
        ItemStack stack = e instanceof Display.ItemDisplay d ? d.getSlot(0).get()
                : e instanceof ArmorStand a ? a.getItemBySlot(EquipmentSlot.HEAD) : null;
        if (stack == null || stack.isEmpty()) return null;
        Identifier id = stack.get(DataComponents.ITEM_MODEL);
        return id == null ? null : id.toString();
    }

    /** Barre de modèle la plus proche de la cible ; à distance égale, la plus basse l'emporte. */
    private static float modelBar(List<Entity> near, Entity target, boolean boss) {
        // Distances are squared and treated as equal within 0.01; among equals the lower ratio
        // wins, e.g. two bars at one spot reading 0.75 and 0.5 give 0.5.
        float found = -1;
        double distance = Double.MAX_VALUE;
        for (Entity e : near) {
            String model = modelOf(e);
            if (model == null) continue;
            boolean bossModel = BossHud.steps(model) >= 0;
            if (bossModel) BOSS_BARS.add(target.getId());
            // Une cible déjà vue avec une barre de boss ne lit plus que celle-ci.
            if (!bossModel && BOSS_BARS.contains(target.getId())) continue;
            float ratio = barRatio(model);
            if (ratio < 0) continue;
            double d = flat(e, target);
            if (d < distance - 0.01 || d <= distance + 0.01 && ratio < found) {
                found = ratio;
                distance = Math.min(d, distance);
            }
        }
        return found;
    }

    /** Repli : barre de boss à l'écran dont le titre contient le premier mot du nom. */
    private static float bossBar(Minecraft mc, String name) {
        // Only the first word of the name is sought; names whose first word is under 4 characters
        // never match a bar.
        String wanted = Job.normalize(name).split(" ")[0];
        if (wanted.length() < 4) return -1;
        for (LerpingBossEvent e : ((BossOverlayAccessor) mc.gui.hud.getBossOverlay()).zenbeto$events().values()) {
            String n = Job.normalize(e.getName().getString());
            // Titles containing "hp " or 80 characters or more are passed over; the first
            // remaining bar whose title contains the word gives its progress.
            if (n.contains(wanted) && !n.contains("hp ") && n.length() < 80) {
                return e.getProgress();
            }
        }
        return -1;
    }

    /** « 1,19 k » → 1190, « 2 m » → 2 000 000, « 30 » → 30. */
    static float number(String s) {
        // "1,19 k" becomes "1.19k", then 1.19 × 1 000 = 1190; only lowercase k and m are
        // recognised as suffixes.
        String t = s.replace(" ", "").replace(',', '.');
        float factor = t.endsWith("k") ? 1_000 : t.endsWith("m") ? 1_000_000 : 1;
        if (factor > 1) t = t.substring(0, t.length() - 1);
        return Float.parseFloat(t) * factor;
    }

    /**
     * Last shape written, checked before the set lookup so the same target seen on consecutive
     * ticks skips the set.
     */
    private static String lastShape = "";

    /** Consigne une fois chaque forme de textes et de modèles vus autour d'une cible sans PV lisibles. */
    private static void trace(String name, List<String> texts, List<Entity> near) {
        // A sorted set merges duplicates and ignores order, so the same texts and models seen in
        // another order give one shape; modelengine models are left out.
        Set<String> parts = new TreeSet<>();
        for (String text : texts) {
            parts.add("texte: " + text.replace('\n', ' '));
        }
        for (Entity e : near) {
            String model = modelOf(e);
            if (model != null && !model.startsWith("modelengine:")) parts.add("mod\u00e8le: " + model);
        }
        String shape = name + String.join("|", parts);
        if (shape.equals(lastShape) || !traced.add(shape)) return;  // déjà consigné
        lastShape = shape;
        StringBuilder b = new StringBuilder(LocalTime.now().withNano(0) + " == " + name + "\n");
        parts.forEach(p -> b.append(p).append('\n'));
        try {
            Path file = FabricLoader.getInstance().getConfigDir().resolve("zenbeto-cible.log");
            // The log is deleted once it exceeds 300 000 bytes, then the entry starts a new file.
            if (Files.exists(file) && Files.size(file) > 300_000) Files.delete(file);
            Files.writeString(file, b.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    /**
     * Values of 10 000 and more are shown in thousands with one decimal, e.g. 12 345 → "12.3k";
     * the decimal separator follows the default locale.
     */
    private static String amount(float v) {
        return v >= 10_000
                ? new DecimalFormat("0.#").format(v / 1_000) + "k" : new DecimalFormat("0.#").format(v);
    }

    /* Barre lissée vers le ratio visé, avec une traînée des dégâts récents. */
    private static int shownTarget;
    /**
     * Animation state shared across frames: shownRatio eases toward the target ratio, trail keeps
     * the higher level after damage and drains toward it.
     */
    private static float shownRatio, trail;
    private static long lastFrame;

    private static int healthColor(float ratio) {
        // Green above half, orange above a quarter, red otherwise.
        return ratio > 0.5f ? 0xFF3FD66B : ratio > 0.25f ? 0xFFFFB020 : 0xFFF0413C;
    }

    /** Éclaircit une couleur pour le bord supérieur de la barre. */
    private static int lighten(int argb) {
        // Each channel gains 70, capped at 255, and alpha is forced opaque: 0xFF3FD66B becomes
        // 0xFF85FFB1.
        int r = Math.min(255, (argb >> 16 & 0xFF) + 70);
        int g = Math.min(255, (argb >> 8 & 0xFF) + 70);
        int b = Math.min(255, (argb & 0xFF) + 70);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Dessine le panneau de la cible ; {@code preview} affiche un exemple à placer. */
    public static WaypointHud.Layout draw(GuiGraphicsExtractor g, boolean preview) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        Info info = current();
        // In preview a sample mob is drawn when nothing is targeted, even with the panel disabled.
        if (preview && info == null) {
            info = new Info("Sanglier bleu", 5, MobRadar.Kind.HOSTILE, 84, 120, 0.7f, -1, "m_sanglier", null, false);
        }
        if (info == null || !preview && !c.targetHud) return null;
        // A boss already shown by BossHud is not drawn twice.
        if (!preview && info.kind() == MobRadar.Kind.BOSS && BossHud.showing(info.name())) {
            return null;
        }

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        long now = System.currentTimeMillis();
        // Frame time is capped at 100 ms so a pause does not make the bar jump; the first frame,
        // with lastFrame at 0, uses 0.1 s.
        float dt = Math.min(100, now - lastFrame) / 1000f;
        lastFrame = now;

        float goal = Math.max(0, info.ratio());
        // A new target snaps both bars to its ratio instead of animating from the previous
        // target's.
        if (info.target() != shownTarget) {
            shownTarget = info.target();
            shownRatio = trail = goal;
        }
        // Each frame closes a share min(1, dt × 14) of the gap: at 50 ms per frame, 70 %.
        shownRatio += (goal - shownRatio) * Math.min(1, dt * 14);
        // Healing lifts the trail at once; damage leaves it to drain 0.35 per second, so a drop
        // from 0.8 to 0.3 fades over about 1.4 s.
        trail = trail < shownRatio ? shownRatio : Math.max(shownRatio, trail - dt * 0.35f);

        boolean boss = info.kind() == MobRadar.Kind.BOSS;
        String title = info.name();
        String level = info.level() > 0 ? "Niv " + info.level() : "";
        // Known hp gives "84 / 120 PV" (prefixed by "~" when estimated); else a ratio of at least
        // 0.995 reads as full, any other known ratio as a percentage, and unknown health gets a
        // player or mob message.
        String value = info.hp() >= 0
                ? (info.estimate() ? "~" : "") + amount(info.hp())
                + (info.max() > 0 ? " / " + amount(info.max()) : "") + " PV"
                : info.ratio() >= 0.995f ? "Vie pleine"
                : info.ratio() >= 0 ? Math.round(info.ratio() * 100) + " %"
                : info.kind() == null ? "Vie non transmise" : "PV non affich\u00e9s";

        int icon = 22;
        // At least 190 wide for bosses and 140 otherwise, widened to fit the icon, title and level
        // badge.
        int w = Math.max(boss ? 190 : 140,
                icon + 18 + font.width(Lang.t(title))
                        + (level.isEmpty() ? 0 : font.width(Lang.t(level)) + 14));
        int h = 32;

        float sc = c.targetScale;
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        int sw = Math.round(w * sc), sh = Math.round(h * sc);
        // A negative configured coordinate centres the panel horizontally, or places it 28 px
        // above the screen centre; otherwise the scaled panel is clamped inside the screen.
        int x = c.targetX < 0 ? (screenW - sw) / 2 : Math.max(0, Math.min(screenW - sw, c.targetX));
        int y = c.targetY < 0
                ? Math.max(0, screenH / 2 - sh - 28) : Math.max(0, Math.min(screenH - sh, c.targetY));

        // Frame colour: grey-blue for players, gold for bosses, sand for animals, red for every
        // other kind.
        int frame = info.kind() == null ? 0xFFDDE3EE
                : boss ? 0xFFFFBE14 : info.kind() == MobRadar.Kind.ANIMAL ? 0xFFE8D27A : 0xFFE8635B;
        // After translate and scale, all drawing uses panel-local unscaled coordinates until
        // popMatrix.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);

        Ui.rect(g, 0, 0, w, h, frame);
        Ui.rect(g, 1, 1, w - 2, h - 2, 0xF012151D);

        if (info.skin() != null) {
            PlayerFaceExtractor.extractRenderState(g, info.skin(), 6, 5, icon);
        } else {
            MapView.sprite(g, info.icon() == null ? "mob_hostile" : info.icon(),
                    6 + icon / 2f, h / 2f, boss ? 28 : 25);
        }

        int left = icon + 12;
        int right = w - 6;
        g.text(font, Lang.t(title), left, 5, 0xFFFFFFFF, true);
        if (!level.isEmpty()) {
            int lw = font.width(Lang.t(level)) + 6;
            Ui.rect(g, right - lw, 3, lw, 11, 0xFF2A3040);
            g.text(font, Lang.t(level), right - lw + 3, 5, frame, false);
        }

        int top = 17, bh = 11, bw = right - left;
        g.fill(left, top, right, top + bh, 0xFF000000);
        g.fill(left + 1, top + 1, right - 1, top + bh - 1, 0xFF262B36);
        // The bar is drawn only when a ratio is known; its length follows the smoothed value but
        // its colour follows the real ratio.
        if (info.ratio() >= 0) {
            int inner = bw - 2;
            int fill = Math.round(inner * shownRatio);
            int ghost = Math.round(inner * trail);
            int color = healthColor(info.ratio());
            // The trail is drawn beyond the fill, showing health lost recently.
            if (ghost > fill) {
                g.fill(left + 1 + fill, top + 1, left + 1 + ghost, top + bh - 1, 0xFFF4E7C8);
            }
            g.fill(left + 1, top + 1, left + 1 + fill, top + bh - 1, color);
            g.fill(left + 1, top + 1, left + 1 + fill, top + 4, lighten(color));
            // Three dark ticks split the inner bar into quarters.
            for (int i = 1; i < 4; i++) {
                g.fill(left + 1 + inner * i / 4, top + 1, left + 2 + inner * i / 4,
                        top + bh - 1, 0x50000000);
            }
        }
        g.text(font, Lang.t(value), left + (bw - font.width(Lang.t(value))) / 2, top + 2,
                0xFFFFFFFF, true);

        g.pose().popMatrix();
        // Returns the on-screen rectangle with the scaled size, unlike the unscaled width and
        // height used for drawing.
        return new WaypointHud.Layout(x, y, sw, sh);
    }
}
