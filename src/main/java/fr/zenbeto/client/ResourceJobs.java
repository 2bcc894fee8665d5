package fr.zenbeto.client;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Which job harvests a resource. Sources, in order: a fixed list, monster-only
 *  resources, what was learned and stored in the config, the wiki recipes, and
 *  finally keywords in the name. */
public final class ResourceJobs {
    private ResourceJobs() {}

    // A drop line: "<name> xN P%".
    private static final Pattern DROP = Pattern.compile("^(.+?)\\s+x\\d+\\s+\\d+(?:[.,]\\d+)?%$");

    private static String key(String n) { return Job.normalize(n).replaceAll("\\s+", " ").trim(); }

    /**
     * Returns true only when the stored job changed, and logs only then. It does not save; callers
     * save once.
     */
    private static boolean put(String k, Job j) {
        String old = ZenbetoConfig.INSTANCE.dropJobs.put(k, j.name());
        if (j.name().equals(old)) return false;
        MenuScanner.diag("ressource apprise : " + k + " -> " + j.label);
        return true;
    }

    /** Learns from a card: its name and every drop line of its lore are linked to the job. */
    public static void learnFromCard(Job job, String rawName, String rawLore) {
        boolean changed = false;
        if (rawName != null && !rawName.isBlank() && put(key(rawName), job)) changed = true;
        // rawLore must not be null. Its lines are separated by '|'.
        for (String part : rawLore.split("\\|")) {
            // Drop surrogates, private-use glyphs and bullets before matching.
            StringBuilder b = new StringBuilder();
            for (char c : part.toCharArray())
                if (!Character.isSurrogate(c) && !(c >= 0xE000 && c <= 0xF8FF) && c != '●') b.append(c);
            Matcher m = DROP.matcher(Job.normalize(b.toString()).trim());
            if (!m.matches()) continue;
            String k = m.group(1).trim();
            if (put(k, job)) changed = true;
        }
        // Saves at most once per card.
        if (changed) ZenbetoConfig.INSTANCE.save();
    }

    /** Links a dropped resource to the given job. */
    public static void learnFromDrop(Job job, String name) {
        String k = key(name);
        // An empty key or a null job is ignored.
        if (k.isEmpty() || job == null) return;
        if (put(k, job)) ZenbetoConfig.INSTANCE.save();
    }

    // Resources with a fixed job: always win over anything learned.
    private static final String[][] KNOWN = {
            {"BUCHERON", "bois de chene", "bois de sapin", "bois de mangrove", "bois de bouleau",
                    "bois pourri", "bois de sapin de noel", "brindille", "ecorce", "ecorce noire",
                    "ecorce tropicale", "gland", "pomme de pin", "resine", "racine"},
            {"HERBORISTE", "trefle", "tige", "orge", "fleur bleue", "petales", "ortie", "feuille fine",
                    "belladone", "baie toxique", "champignon", "champignon sec", "spore"},
            {"FORGERON", "lingot de fer", "lingot d'acier", "lingot d'argent", "lingot de cuivre", "pierre taillee"},
            {"PECHEUR", "bar commun", "vairon", "saumon", "truite", "anguille", "algues",
                    "carpe", "brochet", "medave", "poisson des cavernes"},
            {"MINEUR", "charbon", "minerai de cuivre", "minerai de fer", "minerai de sel",
                    "veine d'argent", "pierre", "sel"},
    };
    // Resources that only come from monsters: they have no job.
    private static final Set<String> MONSTER = Set.of(
            "feuille carnivore", "graine de nepenthe", "seve acide", "seve ancestrale");

    /**
     * row[0] must name a Job constant, or valueOf throws.
     */
    private static Job curated(String k) {
        for (String[] row : KNOWN)
            for (int i = 1; i < row.length; i++)
                if (row[i].equals(k)) return Job.valueOf(row[0]);
        return null;
    }

    /**
     * putIfAbsent never overwrites what was learned. At lookup the fixed list still wins over the
     * stored map.
     */
    private static void seed() {
        // Adds the fixed resources and each job's default sources to the stored map,
        // keeping entries that are already there.
        boolean changed = false;
        for (String[] row : KNOWN)
            for (int i = 1; i < row.length; i++)
                if (ZenbetoConfig.INSTANCE.dropJobs.putIfAbsent(row[i], row[0]) == null) changed = true;
        for (Job j : Job.values())
            for (ZenbetoConfig.Source s : ZenbetoConfig.defaultSources(j))
                if (ZenbetoConfig.INSTANCE.dropJobs.putIfAbsent(key(s.name), j.name()) == null) changed = true;
        if (changed) ZenbetoConfig.INSTANCE.save();
    }

    public static void init() { seed(); }

    // Last-resort keywords, matched by containment in the name; kept out of the stored map.
    private static final String[][] WORDS = {
            {"FORGERON", "lingot"},
            {"MINEUR", "minerai", "charbon", "pierre", "veine", "diamant"},
            {"BUCHERON", "planche", "bois", "ecorce", "buche", "branche", "sapin", "chene", "bouleau", "mangrove"},
            {"HERBORISTE", "feuille", "fleur", "trefle", "ortie", "belladone", "champignon", "tige", "orge", "baie", "herbe", "petale", "spore", "graine", "racine"},
            {"PECHEUR", "poisson", "truite", "saumon", "carpe", "brochet", "algue"},
    };

    /** The job that harvests the named resource, or null when none is known. */
    public static Job jobFor(String name) {
        String k = key(name);
        Job fixed = curated(k);
        if (fixed != null) return fixed; // the fixed list always wins
        if (MONSTER.contains(k)) return null; // monster-only resources
        String learned = ZenbetoConfig.INSTANCE.dropJobs.get(k);
        // A stored value that is not a Job constant is skipped, and the lookup moves on to the
        // wiki recipes.
        if (learned != null) try { return Job.valueOf(learned); } catch (Exception ignored) {}
        // Name of a wiki recipe of a job.
        for (Job j : Job.values())
            for (WikiData.Category c : WikiData.categories(j))
                for (WikiData.Entry e : c.entries())
                    if (key(e.name()).equals(k)) return j;
        // Keywords match anywhere in the name, and the first row wins. "lingot de minerai" gives
        // FORGERON, not MINEUR. A keyword ending in a space matches only where a word starts.
        String padded = " " + k + " ";
        for (String[] w : WORDS)
            for (int i = 1; i < w.length; i++)
                if (padded.contains(w[i].endsWith(" ") ? " " + w[i] : w[i])) return Job.valueOf(w[0]);
        return null;
    }
}
