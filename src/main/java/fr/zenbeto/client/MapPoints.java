package fr.zenbeto.client;

import java.util.ArrayList;
import java.util.List;

/** Points personnels de la carte (persistés, max 20), suivis comme une destination.
 *
 *  Couche métier pure : ajouter / renommer / supprimer / viser. À la suppression le
 *  guidage est coupé si ce point était suivi. */
public final class MapPoints {

    /**
     * Only static members: the points live in ZenbetoConfig.INSTANCE.mapPoints, not in this
     * class.
     */
    private MapPoints() {}

    /** Pseudo-métier sous lequel les points personnels sont suivis. */
    public static final String CATEGORY = "PERSO";

    /** Couleurs proposées pour marquer un point (ARGB). */
    public static final int[] COLORS = {
        0xFFF2B33D,
        0xFFE0444C,
        0xFF3FD66B,
        0xFF3FA8E8,
        0xFFB36BFF,
        0xFFFF6FB0,
        0xFFFFFFFF,
        0xFF00D6FF,
    };

    /** Couleur d'affichage par défaut. */
    public static final int COLOR = 0xFFF2B33D;
    /** Plafond de points personnels. */
    public static final int MAX = 20;

    /** Identifiants des pastilles proposées, dont une par monstre (préfixe « m_ »). */
    public static java.util.List<String> icons() {
        java.util.List<String> out = new java.util.ArrayList<>(java.util.List.of(
            "pin_perso", "pin_coffre", "pin_etoile", "pin_maison", "pin_gemme",
            "pin_epee", "pin_danger", "pin_question", "pin_coeur", "pin_enclume",
            "pin_donjon", "pin_bucheron", "pin_mineur", "pin_pecheur",
            "pin_herboriste", "players", "mob_boss", "mob_hostile", "mob_animal"));
        // Monster badges come after the fixed ones, each prefixed with "m_", so "loup" gives
        // "m_loup".
        for (String mob : MOBS) out.add("m_" + mob);
        return out;
    }

    /** Monstres proposés comme pastille. */
    private static final String[] MOBS = {
        "sanglier", "loup", "slime", "slime_osseux", "slime_royal", "kobold",
        "bandit", "nepenthes", "plante_carnivore", "crocodile", "grenouille",
        "guepe", "cloporte_blinde", "boss_illfang", "nicholas", "rootlord",
        "sapin_maudit", "bonhomme_corrompu", "lutin_givre", "cerf", "cerf_noel",
        "ecureuil", "dodo", "chocobo", "slime_royal_minion"
    };

    /** Le point personnel portant ce nom, ou {@code null}. */
    public static ZenbetoConfig.MapPoint point(String name) {
        for (ZenbetoConfig.MapPoint m : ZenbetoConfig.INSTANCE.mapPoints) {
            // Names match regardless of case, and the first match in list order wins.
            if (m.name.equalsIgnoreCase(name)) return m;
        }
        return null;
    }

    /** Renomme un point de façon sûre.
     *
     *  Le nom doit rester unique (le repérage et la suppression s'y fient) : on
     *  auto-suffixe s'il est déjà pris. Un nom vide garde l'ancien nom. */
    public static void rename(ZenbetoConfig.MapPoint point, String wanted) {
        // A null or blank wanted name keeps the current name. Otherwise surrounding spaces are
        // trimmed.
        String base = (wanted == null || wanted.isBlank()) ? point.name : wanted.trim();
        String name = base;
        int n = 2;
        //Tant que le nom est pris par un AUTRE point, on suffixe ("Route" → "Route 2").
        while (point(name) != null && point(name) != point) name = base + " " + n++;
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        //Recâble le guidage en place si c'est le point suivi (l'ancien nom devient
        //obsolète, le nouveau nom pointera la même position via targets()).
        if (CATEGORY.equals(c.wpJob) && c.wpSource.equalsIgnoreCase(point.name)) {
            c.wpSource = name;
        }
        point.name = name;
    }

    /** Se diriger vers un point personnel (cible persistée). */
    public static void track(String name) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        c.wpJob = CATEGORY;
        c.wpSource = name;
        // A personal point has exactly one spot, so index 0 is always the right one.
        c.wpSpot = 0;
        c.waypointEnabled = true;
        c.save();
    }

    /** Les points personnels traités comme des cibles (un métier « PERSO », un point). */
    public static List<WaypointData.Target> targets() {
        List<WaypointData.Target> out = new ArrayList<>();
        for (ZenbetoConfig.MapPoint m : ZenbetoConfig.INSTANCE.mapPoints) {
            // The point name becomes the target's source, which find() and the guidance fields
            // match on.
            out.add(new WaypointData.Target(null, m.name, "",
                    List.of(new WaypointData.Spot(m.x, m.y, m.z, 0, "", false))));
        }
        return out;
    }

    /** Un point personnel par son nom (la cible qu'on suit), ou {@code null}. */
    public static WaypointData.Target find(String name) {
        for (WaypointData.Target t : targets()) {
            if (t.source().equalsIgnoreCase(name)) return t;
        }
        return null;
    }

    /** Place un point de guidage à la position donnée (nom « Repère N »). */
    public static WaypointData.Target add(int x, int y, int z) {
        int n = 1;
        while (find("Repère " + n) != null) n++;
        ZenbetoConfig.INSTANCE.mapPoints
                .add(new ZenbetoConfig.MapPoint("Repère " + n, x, y, z));
        ZenbetoConfig.INSTANCE.save();
        // The result is rebuilt from the saved list by name, not taken from the object just added.
        return find("Repère " + n);
    }

    /** La liste est pleine ? */
    public static boolean full() {
        return ZenbetoConfig.INSTANCE.mapPoints.size() >= MAX;
    }

    /** Efface tous les points personnels. */
    public static void clear() {
        // This loops over a list built by targets(), so removing points does not disturb the loop.
        // Each remove saves.
        for (WaypointData.Target t : targets()) remove(t.source());
    }

    /** Supprime un point personnel ; coupe le guidage s'il était suivi. */
    public static void remove(String name) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // Every point whose name matches, regardless of case, is removed.
        c.mapPoints.removeIf(m -> m.name.equalsIgnoreCase(name));
        if (CATEGORY.equals(c.wpJob) && c.wpSource.equalsIgnoreCase(name)) {
            c.wpJob = "";
            c.wpSource = "";
            // An empty job and source with spot -1 is the state for no target.
            c.wpSpot = -1;
        }
        c.save();
    }
}
