package fr.zenbeto.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Données du wiki métiers, chargées depuis des TSV embarqués. */
public final class WikiData {
    public record Ingredient(int count, String name, String model) {}
    public record Entry(String name, int level, int xp, int playerLevel,
                        List<Ingredient> ingredients, String image, String effect, boolean stale,
                        String model) {
        /**
         * Sum of the counts: "3*A;2*B" gives 5.
         */
        public int totalIngredients() {
            int t = 0;
            for (Ingredient i : ingredients) t += i.count();
            return t;
        }
    }
    public record Category(String name, String image, List<Entry> entries, String group) {
        public Category(String name, String image, List<Entry> entries) { this(name, image, entries, null); }
    }

    private static final Map<Job, List<Category>> DATA = new EnumMap<>(Job.class);

    // Données de l'event de Noël (id, info lieu/disponibilité/rareté), chargées depuis un TSV.
    public record EventInfo(String station, String time, String rarity) {}
    private static final List<Category> CHRISTMAS = new ArrayList<>();
    private static final Map<String, EventInfo> EVENT_INFO = new HashMap<>();
    public static List<Category> christmas() { return CHRISTMAS; }
    /** Info « Où / Quand / Rareté » de la recette si connue. */
    public static EventInfo eventInfo(Entry e) { return EVENT_INFO.get(e.name()); }

    static {
        // Both files load once, when the class is first used. A failure is logged, and any rows
        // read before it are kept.
        load();
        loadChristmas();
    }

    private WikiData() {}

    public static List<Category> categories(Job j) {
        // An unknown job gives an immutable empty list.
        return DATA.getOrDefault(j, List.of());
    }

    /** Groupes ordonnés d'un métier (pour les métiers à sous-onglets). */
    public static List<String> groups(Job j) {
        List<String> g = new ArrayList<>();
        for (Category c : categories(j))
            if (c.group() != null && !g.contains(c.group())) g.add(c.group());
        return g;
    }

    /** Catégories affichées pour un onglet ({@code group} null = toutes, métier simple). */
    public static List<Category> categories(Job j, String group) {
        if (group == null) return categories(j);
        List<Category> l = new ArrayList<>();
        for (Category c : categories(j)) if (group.equals(c.group())) l.add(c);
        return l;
    }

    /** Une recette dans l'arbre global : le métier (null = event Noël), sa catégorie et la recette. */
    public record Found(Job job, Category category, Entry entry) {
        /** Libellé « métier groupe > catégorie », pour les en-têtes de section. */
        public String section() {
            return (job == null ? "Noël" : job.label)
                    + (category.group() == null ? "" : " " + category.group())
                    + " > " + category.name();
        }
    }

    /** Toutes les recettes de la base, event de Noël inclus, pour l'arbre global. */
    public static List<Found> all() {
        List<Found> all = new ArrayList<>();
        // EnumMap iterates jobs in declaration order, and Christmas recipes come last.
        DATA.forEach((job, categories) -> {
            for (Category c : categories) for (Entry e : c.entries()) all.add(new Found(job, c, e));
        });
        // L'event de Noël est cherchable comme les métiers : job null = « Noël ».
        for (Category c : CHRISTMAS) for (Entry e : c.entries()) all.add(new Found(null, c, e));
        return all;
    }

    /** « où ça sert ? » : les recettes qui consomment {@code name}, sur toute la base. */
    public static List<Found> usedIn(String name) {
        // Both sides are compared after Job.normalize. The whole list is rebuilt on each call.
        String key = Job.normalize(name);
        return all().stream()
                .filter(f -> f.entry().ingredients().stream()
                        .anyMatch(i -> Job.normalize(i.name()).equals(key)))
                .toList();
    }

    /**
     * Charge /assets/zenbeto/noel.tsv : catégorie, nom, lieu, moment, rareté, ingrédients (N*nom;…),
     * modèle, effet, modèles des ingrédients.
     */
    private static void loadChristmas() {
        Map<String, Category> found = new LinkedHashMap<>(); // préserve l'ordre des catégories
        // A missing resource gives a null stream, which InputStreamReader rejects with
        // NullPointerException, landing in the catch below.
        try (InputStream in = WikiData.class.getResourceAsStream("/assets/zenbeto/noel.tsv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Limit -1 keeps trailing empty fields, so rows whose last columns are blank still
                // reach the column count.
                String[] f = line.split("\t", -1);
                if (f.length < 9) continue;
                String[] models = f[8].split(",", -1);
                List<Ingredient> ingredients = new ArrayList<>();
                // Parts with no '*', or starting with it, are skipped. A non-numeric count throws
                // and ends loading at this row.
                for (String part : f[5].split(";")) {
                    int star = part.indexOf('*');
                    if (star > 0) ingredients.add(new Ingredient(Integer.parseInt(part.substring(0, star)),
                            part.substring(star + 1),
                            ingredients.size() < models.length ? models[ingredients.size()] : ""));
                }
                found.computeIfAbsent(f[0], k -> new Category(k, null, new ArrayList<>()))
                        .entries().add(new Entry(f[1], 0, 0, 0, List.copyOf(ingredients), null, f[7], false, f[6]));
                // Keyed by recipe name, so a repeated name keeps the info from the last row.
                EVENT_INFO.put(f[1], new EventInfo(f[2], f[3], f[4]));
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[Zenbeto] Wiki de Noël illisible : " + e);
        }
        CHRISTMAS.addAll(found.values());
    }

    // Charge /assets/zenbeto/wiki.tsv. Colonnes : job, groupe, catégorie, nom, niv.pro, XP, niv.joueur,
    // ingrédients (N*nom;…), image, obsolète (0/1), (inutilisée), effet, puis en option modèle
    // et modèles des ingrédients.
    private static void load() {
        Map<Job, Map<String, Category>> found = new EnumMap<>(Job.class);
        try (InputStream in = WikiData.class.getResourceAsStream("/assets/zenbeto/wiki.tsv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] f = line.split("\t", -1);
                if (f.length < 12) continue;
                // An unknown job name throws and ends loading at this row.
                Job job = Job.valueOf(f[0]);
                String group = f[1].isEmpty() ? null : f[1];
                List<Ingredient> ingredients = new ArrayList<>();
                // Columns 12 and 13 are optional.
                String[] models = f.length > 13 ? f[13].split(",", -1) : new String[0];
                for (String part : f[7].split(";")) {
                    int star = part.indexOf('*');
                    if (star > 0) ingredients.add(new Ingredient(Integer.parseInt(part.substring(0, star)),
                            part.substring(star + 1), ingredients.size() < models.length ? models[ingredients.size()] : ""));
                }
                Category category = found.computeIfAbsent(job, k -> new LinkedHashMap<>())
                        .computeIfAbsent(group + "/" + f[2], k -> new Category(f[2], null, new ArrayList<>(), group));
                category.entries().add(new Entry(f[3], Integer.parseInt(f[4]),
                        Integer.parseInt(f[5]), Integer.parseInt(f[6]), List.copyOf(ingredients),
                        f[8].isEmpty() ? null : f[8], f[11], f[9].equals("1"),
                        f.length > 12 ? f[12] : ""));
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[Zenbeto] Wiki illisible : " + e);
        }
        // This runs after the catch too, so rows parsed before a failure are still published.
        found.forEach((job, categories) -> DATA.put(job, new ArrayList<>(categories.values())));
    }
}
