package fr.zenbeto.client;

/**
 * Suit le niveau et l'XP de chaque métier à partir des messages du serveur,
 * des cartes d'item et des sources d'XP saisies dans la page détail.
 */
public final class JobTracker {

    private JobTracker() {}

    /** XP requise pour passer au niveau suivant (0 au niveau max ou si inconnue). */
    public static int needed(Job j) {
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(j);
        if (s.level >= Job.MAX_LEVEL) return 0;
        // xpTable is indexed by level - 1 for levels 1..9; 0 means the tier total is unknown.
        return Math.max(0, s.xpTable[s.level - 1]);
    }

    /** XP connue pour le palier courant (ou niveau max). False : palier non encore appris. */
    public static boolean known(Job j) { return isMax(j) || needed(j) > 0; }

    /** Niveau max atteint. */
    public static boolean isMax(Job j) { return ZenbetoConfig.INSTANCE.state(j).level >= Job.MAX_LEVEL; }

    /** XP manquante pour le prochain niveau. */
    public static int missing(Job j) {
        return Math.max(0, needed(j) - ZenbetoConfig.INSTANCE.state(j).xp);
    }

    /** Le palier courant a été estimé automatiquement. */
    public static boolean isApprox(Job j) {
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(j);
        // The level test comes first, so approx is never read at index 9.
        return s.level < Job.MAX_LEVEL && s.approx[s.level - 1];
    }

    /** Applique une progression exacte (xp / xp requise) : fixe le palier
     *  courant, le marque exact, puis règle l'xp. */
    public static void applyProgress(Job j, int xp, int need) {
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(j);
        if (s.level >= Job.MAX_LEVEL) return;
        // Stored as at least 1, so a reported total of 0 still counts as a known tier. setXp below
        // then caps xp at need - 1.
        s.xpTable[s.level - 1] = Math.max(1, need);
        s.approx[s.level - 1] = false;
        s.cleanLevel = true; // le prochain palier est mesurable
        setXp(j, xp);
    }

    /**
     * Le serveur a signalé le niveau d'un métier. Sur une montée d'un cran
     * mesurée depuis le début du palier, l'xp accumulée devient le palier
     * estimé s'il était inconnu. Le niveau signalé est adopté.
     */
    public static void onLevelReported(Job j, int newLevel) {
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(j);
        newLevel = Math.max(1, Math.min(Job.MAX_LEVEL, newLevel));
        // At the same level nothing changes, so xp is not reset.
        if (newLevel == s.level) return;

        boolean next = newLevel == s.level + 1; // montée d'un cran
        if (newLevel > s.level && ZenbetoConfig.INSTANCE.levelUpNotif) {
            Notify.queue(j.label + " : niveau " + newLevel + " !", "Zenbeto");
        }
        // Palier inconnu mesuré depuis son début : l'xp accumulée l'a rempli.
        if (next && s.cleanLevel && s.xp > 0 && s.xpTable[s.level - 1] == 0) {
            s.xpTable[s.level - 1] = s.xp;
            s.approx[s.level - 1] = true;  // palier estimé
        }
        s.level = newLevel;
        s.xp = 0;
        s.percent = -1;
        // Le nouveau palier n'est mesuré depuis son début qu'après une montée d'un cran.
        s.cleanLevel = next;
        ZenbetoConfig.INSTANCE.save();
    }

    /** Motifs de niveau par métier, compilés à la demande : métier puis niveau
     *  ("mineur [++] niv 3"), niveau puis métier ("niv 3 mineur"), puis le plus
     *  laxiste ("mineur 3"). Le chiffre doit être isolé. */
    private static final java.util.Map<Job, java.util.regex.Pattern[]> LEVEL_PATTERNS = new java.util.EnumMap<>(Job.class);

    private static java.util.regex.Pattern[] levelPatterns(Job j) {
        return LEVEL_PATTERNS.computeIfAbsent(j, job -> {
            // Aliases are joined as regex alternatives without quoting.
            String alias = "(?:" + String.join("|", job.aliases) + ")";
            String lv = "(?:niv(?:eau)?|lvl|level|lv)";
            // The lazy \W{0,14}? allows short separators such as [++] between alias and level
            // word. The third pattern rejects a number followed by xp, exp, a slash, a percent
            // sign or a decimal part, so 45 xp or 3/10 after an alias yields no level.
            return new java.util.regex.Pattern[]{
                    java.util.regex.Pattern.compile(alias + "\\W{0,14}?" + lv + "\\W{0,4}(\\d{1,2})(?!\\d)"),
                    java.util.regex.Pattern.compile(lv + "\\W{0,4}(\\d{1,2})(?!\\d)\\W{0,14}?" + alias),
                    java.util.regex.Pattern.compile(alias + "\\s*[:\\-\\[\\(]*\\s*(\\d{1,2})(?!\\d|\\s*(?:xp|exp|/|%|[.,]\\d))")};
        });
    }

    /** Niveau (1..10) du métier annoncé dans le texte, ou -1. */
    public static int findLevel(Job j, String text) {
        for (java.util.regex.Pattern pt : levelPatterns(j)) {
            java.util.regex.Matcher m = pt.matcher(text);
            while (m.find()) {
                int v = Integer.parseInt(m.group(1));
                // An out-of-range number moves on to the next match instead of ending the search.
                if (v < 1 || v > Job.MAX_LEVEL) continue;
                return v;
            }
        }
        // Repli : un « niv N » quelconque n'est attribué que si ce métier est
        // le seul nommé dans le texte.
        int mentioned = 0;
        for (Job o : Job.values()) if (o.matches(text)) mentioned++;
        // The generic level pattern is used only when exactly one job is named and it is this one.
        if (mentioned == 1 && j.matches(text)) {
            java.util.regex.Matcher m = LEVEL.matcher(text);
            while (m.find()) {
                int v = Integer.parseInt(m.group(1));
                if (v >= 1 && v <= Job.MAX_LEVEL) return v;
            }
        }
        return -1;
    }

    /** Source la plus rentable en xp accessible au niveau actuel, et nombre
     *  de récoltes pour finir le palier, ou null si rien. */
    public static ResourceHint resourceHint(Job j) {
        // No hint at max level or with an unknown total, where missing(j) would be 0.
        if (!j.hasResources || isMax(j) || !known(j)) return null;
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(j);
        ZenbetoConfig.Source best = null;
        for (ZenbetoConfig.Source src : s.sources) {
            if (src.name == null || src.name.isBlank() || src.xp <= 0) continue;
            if (src.minLevel > s.level) continue; // niveau insuffisant
            // The comparison is strict, so among sources with equal xp the first listed wins.
            if (best == null || src.xp > best.xp) best = src;
        }
        if (best == null) return null;
        // Rounded up: 250 missing at 40 xp each gives 7 harvests.
        int count = (int) Math.ceil((double) missing(j) / best.xp);
        return new ResourceHint(best.name, count);
    }

    public record ResourceHint(String name, int count) {}

    /** Progression 0..1 du niveau en cours. Palier inconnu : le % lu au
     *  panneau sert de repli, s'il existe. */
    public static float progress(Job j) {
        if (isMax(j)) return 1f;
        if (needed(j) <= 0) {
            float percent = ZenbetoConfig.INSTANCE.state(j).percent;
            // A negative percent means none was read; values above 100 are capped to 1.
            return percent < 0 ? 0f : Math.min(1f, percent / 100f);
        }
        return Math.min(1f, (float) ZenbetoConfig.INSTANCE.state(j).xp / needed(j));
    }

    public static void addXp(Job j, int amount) {
        if (amount <= 0) return;
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(j);
        if (s.level >= Job.MAX_LEVEL) return; // XP inutile au-delà du max
        // Plafonnée au palier s'il est connu.
        int need = s.xpTable[s.level - 1];
        // Added xp may reach the total exactly, whereas setXp and setLevel stop at total - 1. With
        // an unknown total it is not capped.
        s.xp = (need > 0) ? Math.min(need, s.xp + amount) : s.xp + amount;
        ZenbetoConfig.INSTANCE.save();
    }

    public static void setLevel(Job j, int level) {
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(j);
        s.level = Math.max(1, Math.min(Job.MAX_LEVEL, level));
        if (s.level >= Job.MAX_LEVEL) s.xp = 0;
        else if (s.xpTable[s.level - 1] > 0) s.xp = Math.min(s.xp, s.xpTable[s.level - 1] - 1);
        ZenbetoConfig.INSTANCE.save();
    }

    public static void setXp(Job j, int xp) {
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(j);
        if (s.level >= Job.MAX_LEVEL) { s.xp = 0; return; }
        int cap = s.xpTable[s.level - 1] > 0 ? s.xpTable[s.level - 1] - 1 : Integer.MAX_VALUE;
        s.xp = Math.max(0, Math.min(xp, cap));
        ZenbetoConfig.INSTANCE.save();
    }

    // Cartes de métier : niveau et progression « xp / requis ».
    private static final java.util.regex.Pattern CARD_LEVEL =
            java.util.regex.Pattern.compile("niveau\\s*:?\\s*(\\d{1,2})(?!\\d)");
    private static final java.util.regex.Pattern CARD_EXP =
            java.util.regex.Pattern.compile("(?:exp|xp)\\s*:?\\s*(\\d[\\d .,]*k?)\\s*/\\s*(\\d[\\d .,]*k?)");

    // Infos d'une ressource : niveau requis et gain « +N exp ».
    private static final java.util.regex.Pattern RES_LEVEL =
            java.util.regex.Pattern.compile("niveau\\s*(\\d{1,2})(?!\\d)");
    private static final java.util.regex.Pattern RES_GAIN =
            java.util.regex.Pattern.compile("\\+\\s*(\\d+)\\s*(?:exp|xp)");

    /** Métier dont la carte porte ce nom, ou null. */
    public static Job jobCard(String rawName) {
        String n = Job.normalize(rawName).trim();
        for (Job j : Job.values()) {
            if (n.equals(Job.normalize(j.label))) return j;
            for (String alias : j.aliases) if (n.equals(alias)) return j;
        }
        return null;
    }

    /**
     * Carte d'un métier : adopte le niveau et la progression écrits. Au niveau
     * max l'xp est remise à 0. Retourne true si la carte ressemble à une carte
     * de métier et a été lue.
     */
    public static boolean onJobCard(Job j, String rawLore) {
        String text = Job.normalize(rawLore);
        java.util.regex.Matcher l = CARD_LEVEL.matcher(text);
        java.util.regex.Matcher e = CARD_EXP.matcher(text);
        boolean hasLevel = l.find();
        boolean hasExp = e.find();
        // With neither a level nor an exp line this is not a job card, and the state is untouched.
        if (!hasLevel && !hasExp) return false;
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(j);
        if (hasLevel) {
            int lvl = Math.max(1, Math.min(Job.MAX_LEVEL, Integer.parseInt(l.group(1))));
            // Only a level change resets xp and the panel percent.
            if (lvl != s.level) {
                s.level = lvl;
                s.xp = 0;
                s.percent = -1;
            }
            // Niveau signalé par le serveur.
            s.serverLevel = lvl;
        }
        // Progress is applied after the level, so it fills the tier just adopted. A malformed
        // number leaves the level update in place.
        if (hasExp && s.level < Job.MAX_LEVEL) {
            try {
                applyProgress(j, parseNumber(e.group(1)), parseNumber(e.group(2)));
            } catch (NumberFormatException ignore) {}
        } else if (s.level >= Job.MAX_LEVEL) {
            s.xp = 0;
        }
        ZenbetoConfig.INSTANCE.save();
        return true;
    }

    /**
     * Carte d'une ressource : niveau requis et xp par récolte. Met à jour la
     * source du même nom dans le premier métier nommé qui donne un niveau.
     */
    public static void onResourceInfo(String rawName, String rawLore) {
        String text = Job.normalize(rawLore);
        if (!text.contains("requis")) return; // ligne "niveau x requis" essentielle
        java.util.regex.Matcher g = RES_GAIN.matcher(text);
        if (!g.find()) return;
        for (Job j : Job.values()) {
            if (!j.matches(text)) continue;
            int idx = text.lastIndexOf('|', text.indexOf("requis")) + 1;
            java.util.regex.Matcher l = RES_LEVEL.matcher(text);
            // Jobs are tried in enum order, and the level is searched from the start of the lore
            // line holding the first requis. The first job that yields one is the only one updated.
            if (!l.find(idx)) continue;
            ResourceJobs.learnFromCard(j, rawName, rawLore);
            int lvl = Math.max(1, Math.min(Job.MAX_LEVEL, Integer.parseInt(l.group(1))));
            int xp = Integer.parseInt(g.group(1));
            // Corrige la source déjà saisie sous ce nom.
            String name = rawName.trim();
            String key = Job.normalize(name).trim();
            for (ZenbetoConfig.Source src : ZenbetoConfig.INSTANCE.state(j).sources) {
                // Names are compared normalized and trimmed. Only the first matching source is
                // updated, nothing is added when none matches, and it is saved only on change.
                if (src.name == null || !Job.normalize(src.name).trim().equals(key)) continue;
                if (src.xp != xp || src.minLevel != lvl) {
                    src.xp = xp;
                    src.minLevel = lvl;
                    ZenbetoConfig.INSTANCE.save();
                }
                break;
            }
            return;
        }
    }

    /** "6.29k" → 6290, "1752" → 1752, "8 082" → 8082. */
    static int parseNumber(String raw) {
        String t = raw.trim().toLowerCase(java.util.Locale.ROOT);
        boolean k = t.endsWith("k");
        if (k) t = t.substring(0, t.length() - 1).trim();
        // With k, a comma is a decimal point and spaces are dropped: 6,5k gives 6500.
        if (k) return (int) Math.round(Double.parseDouble(t.replace(',', '.').replace(" ", "")) * 1000);
        // Without k, spaces, dots and commas all count as thousands separators, so 1.5 reads as
        // 15.
        return Integer.parseInt(t.replaceAll("[ .,]", ""));
    }

    /** Un autre joueur connecté est nommé dans le texte (soi exclu, ainsi que
     *  les noms qui sont aussi des noms de métier). */
    private static boolean namesAnotherPlayer(String text) {
        java.util.List<String> names = new java.util.ArrayList<>();
        net.minecraft.client.multiplayer.ClientPacketListener connection =
                net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null)
            for (net.minecraft.client.multiplayer.PlayerInfo p : connection.getOnlinePlayers())
                names.add(p.getProfile().name());
        String me = Notify.myName();
        for (String name : names) {
            // Names under 3 characters, one's own name and names that read as a job are skipped.
            if (name.length() < 3 || name.equalsIgnoreCase(me) || jobCard(name) != null) continue;
            String n = Job.normalize(name);
            if (n.isBlank()) continue;
            // Whole-word match against lowercase letters, digits and underscore. The name is
            // quoted, so regex characters in it are literal.
            if (java.util.regex.Pattern.compile("(?<![a-z0-9_])" + java.util.regex.Pattern.quote(n) + "(?![a-z0-9_])").matcher(text).find())
                return true;
        }
        return false;
    }

    // Panneau des métiers : métier, « niv. N », gain « + N exp » puis le %.
    // Les séparateurs « | » entre les éléments sont tolérés.
    private static final java.util.regex.Pattern PANEL = java.util.regex.Pattern.compile("(bucheron|herboriste|mineur|pecheur|alchimiste|artisan|forgeron|cuisinier)[\\s|]*niv\\.?[\\s|]*(\\d{1,2})(?!\\d)[\\s|]*\\+[\\s|]*(\\d+)[\\d .,]*(?:xp|exp)[^%]{0,18}?(\\d{1,3}(?:[.,]\\d+)?)\\s*%");
    private static final java.util.Map<Job, String> lastPanel = new java.util.EnumMap<>(Job.class);

    /** Moment du dernier panneau vu pour chaque métier. */
    private static final java.util.Map<Job, Long> panelAt = new java.util.EnumMap<>(Job.class);

    /** Vu au panneau des métiers il y a moins d'1 min30. */
    public static boolean farming(Job j) {
        // A job never seen defaults to time 0, which is always more than 90 s ago.
        return System.currentTimeMillis() - panelAt.getOrDefault(j, 0L) < 90_000L;
    }

    /** Palier inconnu mais % lu au panneau : seul le % est affichable. */
    public static boolean percentOnly(Job j) {
        return !known(j) && ZenbetoConfig.INSTANCE.state(j).percent >= 0;
    }

    public static boolean onJobPanel(String raw) {
        if (raw == null || !ZenbetoConfig.INSTANCE.autoDetect) return false;
        // Glyphes d'usage privé remplacés par « | » avant la normalisation.
        StringBuilder b = new StringBuilder(raw.length());
        raw.codePoints().forEach(c -> {
            // Private-use characters (the BMP block and everything from 0x30000) become |, which
            // PANEL accepts between elements. Non-breaking spaces become plain spaces, since \s
            // does not match them.
            boolean priv = (c >= 0xE000 && c <= 0xF8FF) || c >= 0x30000;
            if (priv) b.append('|');
            else b.appendCodePoint(c == '\u00A0' || c == 0x202F ? ' ' : c); // espace insécable → normal
        });
        java.util.regex.Matcher m = PANEL.matcher(Job.normalize(b.toString()));
        if (!m.find()) return false;
        Job job = null;
        // PANEL lists fixed normalized labels, so a job whose label is outside that list is never
        // found here.
        for (Job j : Job.values()) if (Job.normalize(j.label).equals(m.group(1))) job = j;
        if (job == null) return false;
        panelAt.put(job, System.currentTimeMillis());
        int level = Integer.parseInt(m.group(2));
        // An out-of-range level still returns true with the panel time recorded, so the message
        // counts as handled.
        if (level < 1 || level > Job.MAX_LEVEL) return true; // métier reconnu : le panneau est à nous
        ZenbetoConfig.JobState s = ZenbetoConfig.INSTANCE.state(job);
        // Seuls le niveau et le % distinguent un nouveau panneau.
        String state = level + " " + m.group(4);
        // put returns the previous state, so the first panel seen for a job is always new.
        boolean news = !state.equals(lastPanel.put(job, state));
        // A re-emitted panel is skipped only if the stored level agrees, so a level edited by hand
        // is set back.
        if (!news && s.level == level) return true; // rien de neuf (même % ré-émis).
        if (s.level != level) { s.level = level; s.xp = 0; } // niveau changé
        // Niveau et % signalés par le serveur.
        s.serverLevel = level;
        double percent = Double.parseDouble(m.group(4).replace(',', '.'));
        s.percent = (float) percent;
        int need = level < Job.MAX_LEVEL ? s.xpTable[level - 1] : 0;
        // With a known total, xp comes from the percent: 800 at 37.5 % gives 300. With an unknown
        // total, the displayed gain is added only for a changed panel, so re-emissions are not
        // counted twice.
        if (need > 0 && percent <= 100)
            s.xp = (int) Math.round(need * percent / 100);  // palier connu : xp déduite du %
        else if (news && level < Job.MAX_LEVEL) s.xp += Integer.parseInt(m.group(3)); // palier inconnu : on ajoute le gain affiché
        ZenbetoConfig.INSTANCE.save();
        return true;
    }

    // Motifs des messages serveur : gain « +N xp », progression « x/y xp »,
    // niveau et annonce de montée.
    private static final java.util.regex.Pattern GAIN = java.util.regex.Pattern.compile("\\+\\s*(\\d+(?:[.,]\\d+)?)\\s*(?:xp|exp)");
    private static final java.util.regex.Pattern PROGRESS = java.util.regex.Pattern.compile("(\\d+)\\s*/\\s*(\\d+)\\s*(?:xp|exp)");
    private static final java.util.regex.Pattern LEVEL = java.util.regex.Pattern.compile("(?:niv(?:eau)?\\.?|lvl|level)\\s*(\\d+)");
    private static final java.util.regex.Pattern LEVEL_UP = java.util.regex.Pattern.compile("(passes?\\b|atteints?\\b|montes?\\b|nouveau niveau|niveau superieur|level ?up|felicitations)");

    /** Dédoublonnage de la barre d'action, qui répète le même texte. */
    private static String lastOverlay = "";
    private static long lastOverlayAt;

    /**
     * Lit un message serveur : niveau du métier et progression.
     * @param overlay true si c'est la barre d'action (dédoublonnée).
     */
    public static boolean onServerMessage(String raw, boolean overlay) {
        ZenbetoConfig cfg = ZenbetoConfig.INSTANCE;
        if (!cfg.autoDetect || raw == null || raw.isBlank()) return false;

        // Messages contenant « » » ignorés.
        if (raw.contains("»")) return false;

        String text = Job.normalize(raw);

        // Un autre joueur est nommé : le message ne nous concerne pas.
        if (namesAnotherPlayer(text)) return false;

        if (overlay && cfg.actionbarDedupMs > 0) {
            long now = System.currentTimeMillis();
            // Identical normalized action-bar text within actionbarDedupMs is dropped; a value of
            // 0 disables this.
            if (text.equals(lastOverlay) && now - lastOverlayAt < cfg.actionbarDedupMs) return false;
            lastOverlay = text;
            lastOverlayAt = now;
        }

        boolean hit = false;
        // Every job named in the text is processed, so one message can update several jobs, and
        // the same x/y progress is applied to each.
        for (Job j : Job.values()) {
            if (!j.matches(text)) continue;
            java.util.regex.Matcher p = PROGRESS.matcher(text);
            // Annonce de montée : niveau lié à ce métier précis.
            int lvl = LEVEL_UP.matcher(text).find() ? findLevel(j, text) : -1;
            if (lvl > 0) {
                onLevelReported(j, lvl);
                ZenbetoConfig.INSTANCE.state(j).serverLevel = lvl; // niveau signalé par le serveur
                hit = true;
            }
            // Runs after any level-up, which reset xp, so the written progress lands in the new
            // tier.
            if (p.find()) {
                // Progression « x/y xp » écrite : adoptée telle quelle.
                applyProgress(j, Integer.parseInt(p.group(1)), Integer.parseInt(p.group(2)));
                hit = true;
            } else {
                java.util.regex.Matcher g = GAIN.matcher(text);
                // Pas d'ajout si le panneau du métier a été lu il y a moins de 10 s.
                if (g.find() && System.currentTimeMillis() - panelAt.getOrDefault(j, 0L) > 10_000) {
                    // Decimal gains are rounded: +2,5 xp adds 3.
                    addXp(j, (int) Math.round(Double.parseDouble(g.group(1).replace(',', '.'))));
                    hit = true;
                    LiveXp.onHarvest();
                }
            }
        }
        return hit;
    }

}
