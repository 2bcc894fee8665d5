package fr.zenbeto.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalogue des points de récolte par métier, des accès aux donjons et des spots de pêche.
 */
public final class WaypointData {
    private WaypointData() {}

    /**
     * Un emplacement de farm.
     * @param unit  "arbres", "minerais", "fleurs"... pour afficher "3 arbres" sans répéter le nom
     * @param danger true si le spot est dans un donjon
     */
    public record Spot(int x, int y, int z, int count, String unit, boolean danger) {}

    /**
     * Une chose à récolter.
     * @param job    de quel métier elle relève (null = donjons)
     * @param source ce qu'on récupère ("Chêne", "Charbon"...)
     * @param note   indication libre
     * @param spots  les endroits où la trouver
     */
    public record Target(Job job, String source, String note, List<Spot> spots) {}

    /**
     * Filled only by the static block. The order of add() calls is the order forJob() and find()
     * see.
     */
    private static final List<Target> ALL = new ArrayList<>();

    /** Libellé "métier" des donjons. */
    public static final String DUNGEON = "DONJON";

    /** Un donjon et le niveau de joueur qu'il exige. */
    public record Dungeon(String name, int playerLevel) {}

    /** Les donjons, avec le niveau de joueur requis. */
    public static final List<Dungeon> DUNGEONS = List.of(
            new Dungeon("Donjon du slime", 5),
            new Dungeon("Marais profond", 7),
            new Dungeon("Repaire des kobolds", 10));

    static {
        // --- Bûcheron
        add(Job.BUCHERON, "Chêne", "", s(1157, 50, 248, 5, "arbres"));
        add(Job.BUCHERON, "Sapin", "",
                s(1110, 50, 232, 5, "arbres"), s(1300, 51, 440, 6, "arbres"));
        add(Job.BUCHERON, "Mangrove", "", s(1500, 53, 343, 7, "arbres"));
        add(Job.BUCHERON, "Bouleau", "", s(1047, 82, -609, 6, "arbres"));
        add(Job.BUCHERON, "Bois mort", "", s(1817, 64, -106, 5, "arbres"));

        // --- Mineur
        add(Job.MINEUR, "Charbon", "", s(543, 46, -234, 13, "minerais"), s(1013, 61, 649, 6, "minerais"),
                s(982, 64, 683, 5, "minerais"), s(787, 47, -550, 4, "minerais"));
        // d() marks 1585,48,-326 as a dungeon spot. Coordinates repeat across targets because one
        // place yields several resources, each with its own count.
        add(Job.MINEUR, "Minerai de cuivre", "Attention aux mobs de très haut niveau sur le chemin.",
                s(1436, 50, 506, 8, "minerais"), s(543, 46, -234, 5, "minerais"), d(1585, 48, -326, 8, "minerais"),
                s(1448, 70, -633, 6, "minerais"));
        add(Job.MINEUR, "Minerai de fer", "Attention aux mobs de très haut niveau sur le chemin.",
                s(1436, 50, 506, 3, "minerais"), d(1585, 48, -326, 20, "minerais"), s(787, 47, -550, 5, "minerais"));
        add(Job.MINEUR, "Minerai de sel", "", s(817, 48, 377, 8, "minerais"), s(1448, 70, -633, 8, "minerais"));
        add(Job.MINEUR, "Veine d'argent", "Attention aux mobs de très haut niveau sur le chemin.",
                d(1585, 48, -326, 5, "minerais"), s(1448, 70, -633, 2, "minerais"));

        // --- Herboriste
        add(Job.HERBORISTE, "Trèfle", "", s(840, 51, 15, 4, "trèfles"));
        add(Job.HERBORISTE, "Fleur bleue", "", s(773, 71, -519, 4, "fleurs"), s(1448, 70, -633, 9, "fleurs"));
        // A count of 0 with an empty unit marks a spot with no counted amount.
        add(Job.HERBORISTE, "Ortie", "Beaucoup d'orties dans la zone : trouve une boucle qui facilite le farm.",
                s(1218, 56, 426, 0, ""));
        add(Job.HERBORISTE, "Belladone", "", s(1352, 56, -139, 5, "fleurs"), s(1448, 70, -633, 8, "fleurs"));
        add(Job.HERBORISTE, "Champignon", "", s(1466, 51, 354, 6, "champignons"), s(1448, 70, -633, 9, "champignons"));

        // --- Donjons : métier null, l'accès se fait par une clé.
        add(null, "Donjon du slime", "Clé du donjon du slime requise (joueur niv. 5).", s(1003, 62, -309, 0, ""));
        // Dungeon targets have a null job, so forJob(null) returns them. Their names and levels
        // repeat DUNGEONS and must change together.
        add(null, "Marais profond", "Clé du marais profond requise (joueur niv. 7).", s(1819, 48, 84, 0, ""));
        add(null, "Repaire des kobolds", "Clé du repère des kobolds requise (joueur niv. 10).", s(1306, 80, -512, 0, ""));

        // --- Pêcheur
        add(Job.PECHEUR, "Étang calme", "", s(855, 50, 314, 0, ""));
        add(Job.PECHEUR, "Rivière", "", s(743, 52, 222, 0, ""));
        add(Job.PECHEUR, "Marais", "", s(1733, 53, 211, 0, ""));
        add(Job.PECHEUR, "Caverne inondée", "", s(958, 50, 547, 0, ""));
        add(Job.PECHEUR, "Lac profond", "Sur le lac ou dans la mine.", s(818, 33, 368, 0, ""));
    }

    private static Spot s(int x, int y, int z, int count, String unit) {
        // Ordinary spots always get danger=false; only d() sets it.
        return new Spot(x, y, z, count, unit, false);
    }

    /** Spot dans un donjon (marqué danger). */
    private static Spot d(int x, int y, int z, int count, String unit) {
        return new Spot(x, y, z, count, unit, true);
    }

    private static void add(Job job, String source, String note, Spot... spots) {
        // List.of makes the spots immutable and throws on a null spot.
        ALL.add(new Target(job, source, note, List.of(spots)));
    }

    /** Cibles du métier {@code job}, dans l'ordre du catalogue. */
    public static List<Target> forJob(Job job) {
        List<Target> out = new ArrayList<>();
        // == also matches null, so a null job selects the dungeon targets.
        for (Target t : ALL) if (t.job() == job) out.add(t);
        // A new list each call, so callers can modify it without touching the catalogue.
        return out;
    }

    /** La cible de {@code job} nommée {@code source} (comparaison sans casse), ou null. */
    public static Target find(Job job, String source) {
        for (Target t : ALL) {
            // The first match in catalogue order wins. A null source matches nothing.
            if (t.job() == job && t.source().equalsIgnoreCase(source)) return t;
        }
        return null;
    }

    /** Ce métier a-t-il au moins une cible ? */
    public static boolean hasAny(Job job) {
        for (Target t : ALL) if (t.job() == job) return true;
        // Only reached when the job has no entry in the catalogue.
        return false;
    }
}
