package fr.zenbeto.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Traduction côté client.
 *
 * Méthode : on lit la chaîne française exacte du code et on la remplace par
 * la phrase équivalente du dictionnaire correspondant à la langue.
 * Les libellés sans équivalent restent en français.
 */
final class Lang {
    private Lang() {}

    /**
     * CODES, NAMES and TEST share one index per language, and DICT, CACHE and PHRASES are sized
     * from CODES, so a new language needs an entry in all three lists at the same position.
     */
    static final String[] CODES = {"fr", "en", "es", "de", "ru"};
    static final String[] NAMES = {"Français", "English", "Español", "Deutsch", "Русский"};
    private static final String[] TEST = {
        "Ce message est écrit en français.",
        "This message is written in English.",
        "Este mensaje está escrito en español.",
        "Diese Nachricht ist auf Deutsch geschrieben.",
        "Это сообщение написано на русском языке."
    };
    /** Instant du dernier changement de langue. */
    static long changedAt = 0L;

    // Chaînes vues sans traduction (mode debug) : consignées dans
    // i18n-manquants.txt, un seul exemplaire chacune.
    private static final Set<String> MISSED = new HashSet<>();

    /**
     * MISSED.add returns false for a string already seen, so each untranslated string is appended
     * to the file at most once per session; newlines are flattened so each entry stays on one
     * line, and write failures are ignored.
     */
    private static void miss(String s) {
        if (!MISSED.add(s)) return;
        try {
            Files.writeString(Path.of("i18n-manquants.txt"),
                s.replace('\n', ' ') + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }

    /**
     * Découpage d'une chaîne : on conserve séparateurs, nombres et codes de
     * format Minecraft (§x / %s) tels quels, et on ne traduit que les libellés
     * entre séparateurs.
     */
    private static final Pattern SEP = Pattern.compile(
        "(§.|%[0-9.]*[sdf%]|\\d+(?:[.,]\\d+)*\\s*%?|\\s+:\\s*|:\\s+|\\s+/\\s+|\\s+·\\s+|\\s+—\\s+|"
        + "\\s+-\\s+|→|←|[()\\[\\]|,»«…!?]|\\s{2,}|^\\s+|\\s+$)");

    /** Un dictionnaire par langue, chargé à la demande (les clés restent en français). */
    @SuppressWarnings("unchecked")
    private static final Map<String, String>[] DICT = new Map[CODES.length];
    @SuppressWarnings("unchecked")
    private static final Map<String, String>[] CACHE = new Map[CODES.length];
    /** Clés « phrase » (multi-mots) de chaque dictionnaire, pour le repli
     *  préfixe/suffixe — triées de la plus longue à la plus courte. */
    @SuppressWarnings("unchecked")
    private static final List<String>[] PHRASES = new List[CODES.length];

    private static Map<String, String> dict(int li) {
        // Loaded on first use. A missing resource or a parse error leaves an empty map, so every
        // string falls back to French.
        if (DICT[li] == null) {
            Map<String, String> d = new HashMap<>();
            try (InputStream in = Lang.class
                    .getResourceAsStream("/assets/zenbeto/i18n/" + CODES[li] + ".json")) {
                if (in != null) {
                    JsonObject o = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet())
                        d.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (Exception ignored) {}
            List<String> ph = new ArrayList<>();
            for (String k : d.keySet())
                if (k.indexOf(' ') > 0 && k.length() >= 6) ph.add(k);
            // Longest first, so the prefix/suffix fallback picks the most specific key: a
            // 16-character key is tried before a 9-character key it starts with.
            ph.sort((a, b) -> b.length() - a.length());
            DICT[li] = d;
            PHRASES[li] = ph;
            // The cache is created with the dictionary, so CACHE[li] is non-null whenever dict(li)
            // has run.
            CACHE[li] = new HashMap<>();
        }
        return DICT[li];
    }

    /** Traduit une chaîne française vers la langue en cours (repli : le français). */
    static String t(String s) {
        if (s == null || s.isEmpty()) return s;
        int li = index();
        // Index 0 is French, the language of the keys, so the string is returned unchanged and no
        // dictionary is loaded.
        if (li == 0) return s;
        Map<String, String> d = dict(li);
        Map<String, String> c = CACHE[li];
        String r = c.get(s);
        if (r != null) return r;
        r = translate(s, d, li);
        // Logged only when nothing was translated, the zenbeto.i18nDebug system property is
        // true, and the string has at least one letter; pure numbers or symbols are not reported.
        if (r.equals(s) && Boolean.getBoolean("zenbeto.i18nDebug")
                && s.codePoints().anyMatch(Character::isLetter)) miss(s);
        // The whole cache is dropped once it passes 6000 entries rather than evicting single
        // entries, which keeps memory bounded.
        if (c.size() > 6000) c.clear();
        c.put(s, r);
        return r;
    }

    /** Rendu tel quel : seules les chaînes simples sont traduites. */
    static Component t(Component c) {
        return c;
    }

    /** Rendu tel quel, cf. t(Component). */
    static FormattedText t(FormattedText c) {
        return c;
    }

    /** Rendu tel quel, cf. t(Component). */
    static FormattedCharSequence t(FormattedCharSequence c) {
        return c;
    }

    /** Traduction de la chaîne entière si elle est connue, sinon segment par
     *  segment entre séparateurs ; la chaîne d'origine si rien n'a changé. */
    private static String translate(String s, Map<String, String> d, int li) {
        // Exact lookup of the whole string first (phrases=false), so a known full sentence is
        // never rebuilt from partial phrase matches.
        String whole = piece(s, d, li, false);
        if (whole != null) return fix(whole);
        StringBuilder out = new StringBuilder();
        Matcher m = SEP.matcher(s);
        int last = 0;
        boolean changed = false;
        while (m.find()) {
            if (m.start() > last) {
                String seg = s.substring(last, m.start());
                String tr = piece(seg, d, li, true);
                out.append(tr != null ? tr : seg);
                changed |= tr != null;
            }
            // Separators, numbers and §/% codes are copied verbatim.
            out.append(m.group());
            last = m.end();
        }
        if (last < s.length()) {
            String seg = s.substring(last);
            String tr = piece(seg, d, li, true);
            out.append(tr != null ? tr : seg);
            changed |= tr != null;
        }
        // When no segment matched, the original instance is returned and fix() is not applied.
        return changed ? fix(out.toString()) : s;
    }

    /** Un libellé (entre séparateurs) : entrée exacte, préfixe « connu + reste »
     *  ou suffixe (« reste + connu »). Le reste garde l'espacement d'origine. */
    private static String piece(String seg, Map<String, String> d, int li, boolean phrases) {
        // Surrounding whitespace is trimmed for the lookup and reattached unchanged afterwards, so
        // "  label " keeps its padding.
        int a = 0, b = seg.length();
        while (a < b && Character.isWhitespace(seg.charAt(a))) a++;
        while (b > a && Character.isWhitespace(seg.charAt(b - 1))) b--;
        if (a >= b) return null;
        String core = seg.substring(a, b);
        String tr = d.get(core);
        // The phrase fallback runs only for segments, never the whole string, and only for cores
        // of 8+ characters containing an inner space.
        if (tr == null && phrases && core.length() >= 8 && core.indexOf(' ') > 0) {
            for (String k : PHRASES[li]) {
                // Strictly shorter keys only: this keeps charAt(k.length()) and the suffix index
                // in range and leaves a non-empty remainder.
                if (k.length() >= core.length()) continue;
                // A space must follow the prefix (or precede the suffix), so keys match whole
                // words only. The untranslated remainder stays in French.
                if (core.startsWith(k) && core.charAt(k.length()) == ' ') {
                    tr = d.get(k) + core.substring(k.length()); break;
                }
                if (core.endsWith(k) && core.charAt(core.length() - k.length() - 1) == ' ') {
                    tr = core.substring(0, core.length() - k.length()) + d.get(k); break;
                }
            }
        }
        if (tr == null) return null;
        return seg.substring(0, a) + tr + seg.substring(b);
    }

    /** Retire l'espace avant la ponctuation (« : », « ; », « ! », « ? »). */
    private static String fix(String s) {
        // Applied only to translated output, so French strings keep their space before
        // punctuation.
        return s.replace(" :", ":").replace(" ;", ";").replace(" !", "!").replace(" ?", "?");
    }

    static int index() {
        String l = ZenbetoConfig.INSTANCE.language;
        // Equals is called on the constant, so a null or unknown configured language falls back to
        // 0, French.
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(l)) return i;
        return 0;
    }

    static void set(int i) {
        // i must be a valid CODES index, or this throws before anything is saved.
        ZenbetoConfig.INSTANCE.language = CODES[i];
        ZenbetoConfig.INSTANCE.save();
        // Stamped after the save, and only when the save returns normally.
        changedAt = System.currentTimeMillis();
    }

    /** Phrase-échantillon de la langue choisie. */
    static String test() {
        return TEST[index()];
    }

    // Drapeaux dessinés en aplats de couleur.
    static void flag(GuiGraphicsExtractor g, int i, int x, int y, int w, int h) {
        switch (i) {
            case 0 -> { // France
                // Bands are w/3 wide and the middle band takes the remainder: w=20 gives 6, 8 and
                // 6.
                int t = w / 3;
                g.fill(x, y, x + t, y + h, 0xFF0055A4);
                g.fill(x + t, y, x + w - t, y + h, 0xFFFFFFFF);
                g.fill(x + w - t, y, x + w, y + h, 0xFFEF4135);
            }
            case 1 -> {
                g.fill(x, y, x + w, y + h, 0xFF012169); // Royaume-Uni (croix simplifiée)
                for (int k = 0; k < w; k++) {
                    // One pixel per column along each diagonal, with the second line mirrored
                    // vertically: w=30, h=20, k=15 gives d=10.
                    int d = k * h / w;
                    g.fill(x + k, y + d, x + k + 1, y + d + 1, 0xFFFFFFFF);
                    g.fill(x + k, y + h - 1 - d, x + k + 1, y + h - d, 0xFFFFFFFF);
                }
                // The 4-pixel white cross must be drawn before the 2-pixel red cross so a white
                // border stays around the red.
                g.fill(x, y + h / 2 - 2, x + w, y + h / 2 + 2, 0xFFFFFFFF);
                g.fill(x + w / 2 - 2, y, x + w / 2 + 2, y + h, 0xFFFFFFFF);
                g.fill(x, y + h / 2 - 1, x + w, y + h / 2 + 1, 0xFFC8102E);
                g.fill(x + w / 2 - 1, y, x + w / 2 + 1, y + h, 0xFFC8102E);
            }
            case 2 -> { // Espagne
                // Red bands of h/4 around a yellow middle: h=20 gives 5, 10 and 5.
                int q = h / 4;
                g.fill(x, y, x + w, y + h, 0xFFAA151B);
                g.fill(x, y + q, x + w, y + h - q, 0xFFF1BF00);
            }
            case 3 -> { // Allemagne
                // The middle band takes the remainder of h/3: h=20 gives 6, 8 and 6.
                int t = h / 3;
                g.fill(x, y, x + w, y + t, 0xFF000000);
                g.fill(x, y + t, x + w, y + h - t, 0xFFDD0000);
                g.fill(x, y + h - t, x + w, y + h, 0xFFFFCE00);
            }
            // Covers index 4 and any other value.
            default -> { // Russie
                int t = h / 3;
                g.fill(x, y, x + w, y + t, 0xFFFFFFFF);
                g.fill(x, y + t, x + w, y + h - t, 0xFF0039A6);
                g.fill(x, y + h - t, x + w, y + h, 0xFFD52B1E);
            }
        }
    }
}
