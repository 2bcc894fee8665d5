package fr.zenbeto.client;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

/** Points de vie des mobs : apprend le max de chaque mob en comparant les dégâts
 *  affichés autour de lui (text displays) à la baisse de sa barre de vie.
 *
 *  On n'apprend qu'en chasse SOLO : avec un autre joueur proche, les dégâts
 *  affichés ne correspondent plus à la baisse de la barre. */
public final class MobHealth {

    /** Part de barre cumulée minimale avant de faire confiance à l'estimation. */
    private static final double ENOUGH = 0.4;
    /** Un nombre de dégâts nu. */
    private static final Pattern DAMAGE = Pattern.compile("\\d{1,7}");

    private MobHealth() {}

    /** PV max estimés d'un mob (dégâts cumulés / part de barre perdue), arrondis ;
     *  -1 si rien de fiable n'a encore été appris. */
    public static float max(String key) {
        double[] d = ZenbetoConfig.INSTANCE.mobHp.get(key);
        // At least 0.4 of a bar must be learned. For example, 600 damage over 0.5 bar gives 1200.
        return (d == null || d.length < 2 || d[1] < ENOUGH) ? -1f
                : Math.round(d[0] / d[1]);
    }

    //État de la chasse en cours : on ne suit qu'UN mob à la fois (la cible courante).
    private static int target = 0;
    private static float lastRatio = -1f;
    private static long lastSeen = 0;
    //Dégâts affichés depuis le dernier changement de barre.
    private static double pending = 0;
    private static final java.util.Set<Integer> counted = new java.util.HashSet<>();

    /** Suit la barre de la cible et les dégâts affichés autour pour apprendre son max. */
    public static void observe(Minecraft mc, Entity mob, String key, float ratio, List<Entity> around) {
        long now = System.currentTimeMillis();
        //Nouveau mob, retour après un silence, ou barre qui REMONTE : repartir propre.
        boolean fresh = mob.getId() != target || now - lastSeen > 1500 || ratio > lastRatio + 0.001f;
        if (fresh) {
            target = mob.getId();
            counted.clear();
            pending = 0;
            lastRatio = ratio;
        }
        lastSeen = now;
        for (Entity e : around) {
            // counted.add fails for ids already seen, so each text display is counted once per
            // target.
            if (!(e instanceof Display.TextDisplay text) || !counted.add(e.getId())) continue;
            if (fresh) continue;//chiffres déjà présents au départ : marqués vus, non comptés
            int d = damage(text.getText().getString());
            if (d > 0) pending += d;
        }
        if (ratio < lastRatio - 0.001f) {//la barre a baissé : on en déduit la valeur
            // Damage is attributed only when the bar drops. Numbers seen while the bar holds still
            // add up until the next drop.
            if (pending > 0 && alone(mc, mob)) learn(key, pending, lastRatio - ratio);
            pending = 0;
            lastRatio = ratio;
        }
    }

    /** Valeur d'un texte de dégât : on retire la zone d'usage privée (décor de police),
     *  les plans supérieurs et les espaces, puis on n'accepte qu'un nombre nu ; 0 sinon. */
    static int damage(String raw) {
        StringBuilder b = new StringBuilder();
        raw.codePoints().forEach(c -> {
            // This drops Private Use Area characters (U+E000 to U+F8FF), code points from U+30000
            // up, and spaces. "1 250" gives 1250, while "-12" is rejected and gives 0.
            if ((c < 0xE000 || c > 0xF8FF) && c < 0x30000 && c != ' ') b.appendCodePoint(c);
        });
        // At most 7 digits, so parseInt cannot overflow.
        return DAMAGE.matcher(b).matches() ? Integer.parseInt(b.toString()) : 0;
    }

    /** Aucun autre joueur à moins de 10 blocs du mob ? */
    private static boolean alone(Minecraft mc, Entity mob) {
        for (var p : mc.level.players()) {
            // 100 is 10 blocks squared.
            if (p != mc.player && p.distanceToSqr(mob) < 100) return false;
        }
        return true;
    }

    private static void learn(String key, double damage, double part) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        double[] d = c.mobHp.computeIfAbsent(key, k -> new double[] { 0, 0 });//dégâts, part
        //Au-delà de 12 barres cumulées, on divise par deux : le rapport appris reste
        //le même et les anciens coups pèsent moins.
        if (d[1] > 12) { d[0] /= 2; d[1] /= 2; }
        d[0] += damage;
        d[1] += part;
        c.save();
    }
}
