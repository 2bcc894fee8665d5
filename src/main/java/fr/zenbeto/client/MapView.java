package fr.zenbeto.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** De quoi dessiner une carte, que ce soit en grand ({@link MapScreen}) ou en
 *  insert dans le HUD. Tout passe par ici pour que le menu et la minimap restent
 *  une seule et meme chose, visuellement. */
public final class MapView {

    public static final int DUNGEON_COLOR = 0xFFB37AD8;

    private MapView() {}

    /** Un reperable a placer sur la carte. */
    public record Marker(String category, WaypointData.Target target, int index,
                         WaypointData.Spot spot) {

        public int color() {
            return colorOf(category);
        }

        /** Vrai si c'est le reperable qu'on est en train de suivre. */
        public boolean tracked() {
            ZenbetoConfig c = ZenbetoConfig.INSTANCE;
            if (!category.equals(c.wpJob)) return false;
            // The source is matched ignoring case, but the category must match exactly.
            if (!target.source().equalsIgnoreCase(c.wpSource)) return false;
            // A wpSpot that is negative or out of range for this target tracks every spot of it.
            // Otherwise only the matching index is tracked.
            return c.wpSpot < 0 || c.wpSpot >= target.spots().size() || c.wpSpot == index;
        }
    }

    /** Les categories a proposer, dans l'ordre d'affichage. */
    public static List<String> categories() {
        List<String> out = new ArrayList<>();
        // Jobs appear only when they have at least one entry. DONJON and PERSO always come last.
        for (Job j : Job.values()) if (WaypointData.hasAny(j)) out.add(j.name());
        out.add("DONJON");
        out.add("PERSO");
        return out;
    }

    public static int colorOf(String category) {
        if (category.equals("DONJON")) return DUNGEON_COLOR;
        if (category.equals("PERSO")) return MapPoints.COLOR;
        // Any name other than DONJON or PERSO must be a Job constant, or valueOf throws
        // IllegalArgumentException.
        return Job.valueOf(category).color();
    }

    public static String labelOf(String category) {
        if (category.equals("DONJON")) return "Donjons";
        if (category.equals("PERSO")) return "Mes rep\u00e8res";
        return Job.valueOf(category).label;
    }

    public static List<WaypointData.Target> targets(String category) {
        // Dungeon entries are the ones WaypointData returns for a null job.
        if (category.equals("DONJON")) return WaypointData.forJob(null);
        if (category.equals("PERSO")) return MapPoints.targets();
        return WaypointData.forJob(Job.valueOf(category));
    }

    /** Tous les reperables des categories non masquees. */
    public static List<Marker> markers(Set<String> hidden) {
        List<Marker> out = new ArrayList<>();
        for (String cat : categories()) {
            if (hidden.contains(cat)) continue;
            for (WaypointData.Target t : targets(cat))
                for (int i = 0; i < t.spots().size(); i++)
                    out.add(new Marker(cat, t, i, t.spots().get(i)));
        }
        return out;
    }

    /** Decalage (en pixels d'ecran) d'un reperable qui en recouvre d'autres a la
     *  meme place : ils se repartissent sur un cercle, plus large au-dela de quatre. */
    public static float[] spread(Marker m, List<Marker> all, float size) {
        // Markers count as stacked only when their x and z match exactly. mine is this marker's
        // rank among them, in list order.
        int count = 0;
        int mine = 0;
        for (Marker o : all) {
            if (o.spot().x() != m.spot().x() || o.spot().z() != m.spot().z()) continue;
            if (o.equals(m)) mine = count;
            count++;
        }
        if (count < 2) return new float[]{0, 0};
        // The circle starts at the top (-pi/2) and is split evenly. Three markers sit at -90°, 30°
        // and 150°.
        double angle = Math.PI * 2 * mine / count - Math.PI / 2;
        // More than four markers get a wider circle so their icons do not overlap each other.
        float radius = size * (count > 4 ? 0.95f : 0.70f);
        return new float[]{(float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius};
    }

    /** Le reperable suivi le plus proche, ou {@code null} si l'on n'en suit aucun. */
    public static Marker tracked(LocalPlayer p) {
        Marker best = null;
        double bd = Double.MAX_VALUE;
        for (Marker m : markers(Set.of()))
            if (m.tracked()) {
                // Distance is measured to the block centre (+0.5), in the horizontal plane only.
                double d = Math.hypot(m.spot().x() + 0.5 - p.getX(), m.spot().z() + 0.5 - p.getZ());
                if (d < bd) { bd = d; best = m; }
            }
        return best;
    }

    // ---- Sprites ------------------------------------------------------------

    private static final Map<String, Identifier> TEXTURES = new HashMap<>();
    public static final int GUILD_COLOR = 0xFF4CE08A;

    /** Un sprite de la carte, dessine centre sur ({@code cx}, {@code cy}). */
    public static void sprite(GuiGraphicsExtractor g, String name, float cx, float cy, float size) {
        Identifier id = TEXTURES.computeIfAbsent(name, n -> Identifier.fromNamespaceAndPath(
                "zenbeto", "textures/gui/map/" + n + ".png"));
        g.pose().pushMatrix();
        g.pose().translate(cx - size / 2, cy - size / 2);
        // Map sprites are 64 x 64 images, so this scale makes them exactly size wide.
        g.pose().scale(size / 64f, size / 64f);
        g.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, 0, 0, 64, 64, 64, 64, 64, 64);
        g.pose().popMatrix();
    }

    public static String pinName(String category) {
        return "pin_" + category.toLowerCase(Locale.ROOT);
    }

    /** Epingle d'une categorie, plus halo pulsant si c'est le reperable suivi. */
    public static void pin(GuiGraphicsExtractor g, float px, float py, Marker m, float size) {
        if (m.tracked()) {
            // The halo breathes between 1.33 and 1.57 times size, with a period of about 1.26 s.
            float pulse = (float) Math.sin(System.currentTimeMillis() / 200.0);
            sprite(g, "ring", px, py, size * (1.45f + 0.12f * pulse));
        }
        badge(g, px, py, m.category(), m.target().source(), size);
    }

    /** Epingle d'un rep\u00e8re : celle personnalisee s'il y en a une, sinon celle d'origine. */
    public static void badge(GuiGraphicsExtractor g, float px, float py,
                             String category, String source, float size) {
        ZenbetoConfig.MapPoint own = category.equals("PERSO") ? MapPoints.point(source) : null;
        if (own != null) custom(g, px, py, own.icon, own.color, size);
        else sprite(g, pinName(category), px, py, size);
    }

    /** Icone perso : un anneau teinte de sa couleur, puis l'icone par-dessus. */
    public static void custom(GuiGraphicsExtractor g, float px, float py, String icon, int color, float size) {
        tinted(g, "ring", px, py, size * 1.30f, color);
        sprite(g, icon, px, py, size);
    }

    private static void tinted(GuiGraphicsExtractor g, String name, float cx, float cy, float size, int color) {
        Identifier id = TEXTURES.computeIfAbsent(name, n -> Identifier.fromNamespaceAndPath(
                "zenbeto", "textures/gui/map/" + n + ".png"));
        g.pose().pushMatrix();
        g.pose().translate(cx - size / 2, cy - size / 2);
        g.pose().scale(size / 64f, size / 64f);
        g.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, 0, 0, 64, 64, 64, 64, 64, 64, color);
        g.pose().popMatrix();
    }

    /** Un monstre : son propre sprite s'il en a un, sinon une ic\u00f4ne g\u00e9n\u00e9rique.
     *  Le Boss grossit en pulsant, le gibier est plus petit, un dor\u00e9 porte un double halo. */
    public static void mob(GuiGraphicsExtractor g, float px, float py, MobRadar.Spotted s, float size) {
        if (s.kind() == MobRadar.Kind.BOSS) {
            // The boss stays 1.35 times larger, with ±8% on top.
            float pulse = 1 + 0.08f * (float) Math.sin(System.currentTimeMillis() / 180.0);
            size *= 1.35f * pulse;
        } else if (s.kind() == MobRadar.Kind.ANIMAL) size *= 0.85f;
        String name = !s.model().isEmpty() ? "m_" + s.model()
                : s.kind() == MobRadar.Kind.ANIMAL ? "mob_animal" : "mob_hostile";
        if (s.golden()) {
            float pulse = 1 + 0.12f * (float) Math.sin(System.currentTimeMillis() / 160.0);
            tinted(g, "ring", px, py, size * 1.75f * pulse, 0xFFFFD21E);
            tinted(g, "ring", px, py, size * 1.35f, 0xFFFFF0A0);
        }
        sprite(g, name, px, py, size);
    }

    /** Un cadeau, \u00e0 sa couleur. Trouv\u00e9, il r\u00e9tr\u00e9cit et porte une coche. */
    public static void gift(GuiGraphicsExtractor g, float px, float py, Cadeaux.Cadeau c, float size) {
        // Only these three colours have their own sprite. Any other colour uses the plain gift.
        String name = (c.color.equals("bleu") || c.color.equals("rouge") || c.color.equals("vert"))
                ? "cadeau_" + c.color : "cadeau";
        sprite(g, name, px, py, c.found ? size * 0.70f : size);
        if (!c.found) return;
        // The check mark is drawn on a later stratum so it stays above the icon and other sprites.
        // The two loops of 2 x 2 fills make its short and long strokes.
        g.nextStratum();
        int x = Math.round(px), y = Math.round(py);
        Ui.rect(g, x - 5, y - 5, 10, 10, 0xB0101319);
        for (int i = 0; i < 3; i++) g.fill(x - 4 + i, y - 1 + i, x - 2 + i, y + 1 + i, 0xFF6BE08A);
        for (int i = 0; i < 5; i++) g.fill(x - 1 + i, y + 1 - i, x + 1 + i, y + 3 - i, 0xFF6BE08A);
    }

    /** Un coffre aper\u00e7u \u00e0 distance : dor\u00e9 et un peu plus grand s'il est am\u00e9lior\u00e9. */
    public static void chest(GuiGraphicsExtractor g, float px, float py, MobRadar.Chest c, float size) {
        sprite(g, c.improved() ? "pin_coffre_or" : "pin_coffre", px, py, c.improved() ? size * 1.15f : size);
    }

    /** Tete d'un joueur, dans un cadre : couleur de la guilde pour un membre,
     *  blanc pour le reste du monde. */
    public static void head(GuiGraphicsExtractor g, float px, float py, MobRadar.Other o, float size) {
        int s = Math.round(size), half = s / 2;
        g.pose().pushMatrix();
        g.pose().translate(px, py);
        // The outer fill makes a dark 1 px frame. The next fill, 1 px smaller, gives the guild or
        // white border around the face.
        g.fill(-half - 3, -half - 3, -half + s + 3, -half + s + 3, 0xFF0E1015);
        g.fill(-half - 2, -half - 2, -half + s + 2, -half + s + 2, o.guild() ? GUILD_COLOR : 0xFFFFFFFF);
        PlayerFaceExtractor.extractRenderState(g, o.skin(), -half, -half, s);
        g.pose().popMatrix();
    }

    // ---- La taille de la carte ---------------------------------------------

    /** Les pas du zoom. */
    public static final float[] ZOOMS = {0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2f, 3f, 4f};

    private static long zoomedAt = 0L;

    /** Le pas le plus proche du zoom courant. */
    public static int zoomIndex() {
        int best = 0;
        for (int i = 1; i < ZOOMS.length; i++)
            if (Math.abs(ZOOMS[i] - ZenbetoConfig.INSTANCE.mapZoom)
                    < Math.abs(ZOOMS[best] - ZenbetoConfig.INSTANCE.mapZoom)) best = i;
        return best;
    }

    public static void setZoom(int index) {
        ZenbetoConfig.INSTANCE.mapZoom =
                ZOOMS[Math.max(0, Math.min(ZOOMS.length - 1, index))];
        ZenbetoConfig.INSTANCE.save();
        // This time starts the 1.5 s zoom label in drawMini.
        zoomedAt = System.currentTimeMillis();
    }

    /** Le libelle du zoom. */
    public static String zoomLabel(float zoom) {
        // Up to two decimals are shown, so 0.25 gives "zoom x0.25" and 2 gives "zoom x2". The
        // separator follows the default locale.
        return "zoom x" + new DecimalFormat("0.##").format(zoom);
    }

    // ---- Le joueur ----------------------------------------------------------

    /** Fleche du joueur et son cone de vue, tournes selon son orientation. */
    public static void player(GuiGraphicsExtractor g, float px, float py, float yaw, float size) {
        g.pose().pushMatrix();
        g.pose().translate(px, py);
        // Adding 180 turns the sprites to match the player's yaw. The cone is centred 1.35 x size
        // up and is 2.7 x size tall, so its lower edge sits on the player.
        g.pose().rotate((float) Math.toRadians(yaw + 180));
        sprite(g, "cone", 0, -size * 1.35f, size * 2.7f);
        sprite(g, "player", 0, 0, size);
        g.pose().popMatrix();
    }

    // ---- Les icones d'items -------------------------------------------------

    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    private static Item itemFor(String key) {
        // words and items are parallel arrays and must stay the same length and order. The first
        // match wins, which is why "marais profond" is tested before "marais".
        String[] words = {"chene", "sapin", "mangrove", "bouleau", "bois mort", "charbon",
                "cuivre", "fer", "sel", "argent", "trefle", "fleur bleue", "ortie", "belladone",
                "champignon", "slime", "marais profond", "kobolds", "etang", "riviere", "marais",
                "caverne", "lac"};
        Item[] items = {Items.OAK_LOG, Items.SPRUCE_LOG,
                Items.MANGROVE_LOG, Items.BIRCH_LOG, Items.DEAD_BUSH, Items.COAL, Items.RAW_COPPER,
                Items.RAW_IRON, Items.SUGAR, Items.IRON_NUGGET, Items.FERN, Items.CORNFLOWER,
                Items.LARGE_FERN, Items.SWEET_BERRIES, Items.RED_MUSHROOM, Items.SLIME_BALL,
                Items.LILY_PAD, Items.BONE, Items.COD, Items.SALMON, Items.PUFFERFISH,
                Items.GLOW_INK_SAC, Items.TROPICAL_FISH};
        for (int i = 0; i < words.length; i++)
            if (key.matches(".*\\b" + words[i] + "\\b.*")) return items[i];
        return null;
    }

    /** L'item vanilla qui sert d'icone a une categorie de repere. */
    private static Item categoryItem(String category) {
        if (category.equals("DONJON")) return Items.IRON_SWORD;
        if (category.equals("PERSO")) return Items.COMPASS;
        return switch (Job.valueOf(category)) {
            case BUCHERON -> Items.IRON_AXE;
            case MINEUR -> Items.IRON_PICKAXE;
            case PECHEUR -> Items.FISHING_ROD;
            case HERBORISTE -> Items.FERN;
            default -> Items.CHEST;
        };
    }

    /** L'icone d'un reperable : l'item qui correspond a sa source, et a defaut
     *  l'item de la categorie. */
    public static ItemStack icon(String category, String source) {
        // The result is cached per category and source. PERSO entries always get the category
        // item.
        return ICONS.computeIfAbsent(category + " " + source, k -> {
            Item item = category.equals("PERSO") ? null
                    : itemFor(Job.normalize(source));
            return new ItemStack(item != null ? item : categoryItem(category));
        });
    }

    public static void item(GuiGraphicsExtractor g, ItemStack stack, float x, float y, float size) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Items draw 16 x 16, so this scales them to size.
        g.pose().scale(size / 16f, size / 16f);
        g.fakeItem(stack, 0, 0);
        g.pose().popMatrix();
    }

    // ---- Le terrain ---------------------------------------------------------

    private static final int BACKGROUND = 0xFF161A22;

    /** Dessine les tuiles connues dans le rectangle ({@code x},{@code y},{@code w},{@code h}).
     *  {@code centerX}/{@code centerZ} sont au milieu du rectangle, {@code scale} en pixels
     *  par bloc. Ce qu'on n'a pas encore vu reste de la couleur du fond. */
    public static void terrain(GuiGraphicsExtractor g, int x, int y, int w, int h,
                               double centerX, double centerZ, float scale) {
        g.fill(x, y, x + w, y + h, BACKGROUND);
        // The scissor clips tiles that stick out past the rectangle.
        g.enableScissor(x, y, x + w, y + h);

        double halfW = w / 2.0 / scale, halfH = h / 2.0 / scale;
        // Terrain tiles cover 256 x 256 blocks. floor keeps negative coordinates in the right
        // tile, so -1 falls in tile -1.
        int rx0 = (int) Math.floor((centerX - halfW) / 256.0);
        int rx1 = (int) Math.floor((centerX + halfW) / 256.0);
        int rz0 = (int) Math.floor((centerZ - halfH) / 256.0);
        int rz1 = (int) Math.floor((centerZ + halfH) / 256.0);

        // Assez loin, on passe au cache reduit, sinon on rame.
        boolean small = scale * Minecraft.getInstance().getWindow().getGuiScale() < 0.6;
        int tex = small ? 64 : 256;

        g.pose().pushMatrix();
        g.pose().translate(x + w / 2.0f, y + h / 2.0f);
        g.pose().scale(scale, scale);
        for (int rx = rx0; rx <= rx1; rx++)
            for (int rz = rz0; rz <= rz1; rz++) {
                Identifier id = small ? MapData.smallTexture(rx, rz) : MapData.texture(rx, rz);
                if (id == null) continue;
                g.pose().pushMatrix();
                g.pose().translate((float) (rx * 256. - centerX), (float) (rz * 256. - centerZ));
                // Either texture is stretched over 256 units, one per block, because the pose is
                // already scaled to pixels per block.
                g.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, 0, 0, 256, 256, tex, tex, tex, tex);
                g.pose().popMatrix();
            }
        g.pose().popMatrix();
        g.disableScissor();
    }

    /** Le disque de la minimap : le terrain connu, pixel par pixel, entoure d'une
     *  bordure. L'image n'est reprise que si le centre ou le zoom a change, ou de
     *  toute facon toutes les demi-secondes, et jamais plus d'une fois toutes les
     *  33 ms. */
    private static DynamicTexture round;
    private static Identifier roundId;
    private static int roundSide = 0;
    private static long roundAt = 0L;
    private static double roundX, roundZ;
    private static float roundZoom;

    /** L'identifiant du disque, recalcule si besoin. {@link #roundX}/{@link #roundZ}
     *  disent au centre exact de l'image, pour que l'appelant y place ce qu'il doit. */
    private static Identifier disc(int size, double cx, double cz, float zoom, int accent) {
        // The texture side follows real screen pixels but is clamped to 64..256. For example, size
        // 100 at GUI scale 3 gives 300, so the side is 256.
        int side = Math.max(64, Math.min(256, size * Minecraft.getInstance().getWindow().getGuiScale()));
        // A new side needs a new texture. The old one is released under its own id before the id
        // is replaced. Resetting roundAt forces the next steps to paint it at once.
        if (round == null || side != roundSide) {
            if (roundId != null) Minecraft.getInstance().getTextureManager().release(roundId);
            roundSide = side;
            roundId = Identifier.fromNamespaceAndPath("zenbeto", "map/round" + side);
            round = new DynamicTexture(() -> "zenbeto minimap",
                    new NativeImage(side, side, true));
            Minecraft.getInstance().getTextureManager().register(roundId, round);
            roundAt = 0L;
        }
        long now = System.currentTimeMillis();
        // Au plus un recalcul toutes les 33 ms ; entre deux, on montre la derniere
        // image deja prete.
        if (now - roundAt < 33) return roundId;

        // Rien n'a bouge et l'image est recente : on la garde.
        if (now - roundAt < 500 && cx == roundX && cz == roundZ && zoom == roundZoom)
            return roundId;
        roundAt = now; roundX = cx; roundZ = cz; roundZoom = zoom;

        var img = round.getPixels();
        double radius = side / 2.0;
        // Each texel covers this many blocks, because the disc fills size GUI pixels and one GUI
        // pixel is 1/zoom blocks. With size 128, side 256 and zoom 1, a texel is 0.5 block.
        double blocks = size / (double) side / zoom;
        double ringW = Math.max(3, side / 55.0);
        for (int v = 0; v < side; v++)
            for (int u = 0; u < side; u++) {
                // Texels are measured from their centre (+0.5), so the disc is symmetric around
                // the middle of the image.
                double du = u + 0.5 - radius, dv = v + 0.5 - radius;
                double d = Math.sqrt(du * du + dv * dv);
                int color;
                // The layers run from the outside in: transparent beyond the radius, then a 1.5 px
                // dark edge, then the accent ring, then another 1.5 px dark band, then terrain.
                // With side 256, ringW is about 4.65 px. It is never under 3 px.
                if (d > radius) color = 0;
                else if (d > radius - 1.5) color = 0xFF0E1015;
                else if (d > radius - 1.5 - ringW) color = accent;
                else if (d > radius - 3 - ringW) color = 0xFF0E1015;
                else {
                    // Math.floor keeps negative coordinates on the right block. A plain cast would
                    // send -0.4 to 0.
                    color = MapData.colorAt((int) Math.floor(cx + du * blocks), (int) Math.floor(cz + dv * blocks));
                    // A colour of 0 means terrain not yet seen. It gets an 8-texel checkerboard
                    // instead of a dimmed colour.
                    if (color == 0)
                        // Damier sombre la ou le terrain est encore inconnu.
                        color = ((u / 8 + v / 8) & 1) == 0 ? 0xFF171B23 : 0xFF1B202A;
                    else color = dim(color);
                }
                img.setPixel(u, v, color);
            }
        round.upload();
        return roundId;
    }

    /** Assombrit d'un quart une couleur du terrain de la minimap. */
    private static int dim(int argb) {
        // Each channel keeps three quarters and alpha is forced opaque. For example, 0x80 becomes
        // 0x60 (128 * 3 / 4 = 96).
        int r = (argb >> 16 & 0xFF) * 3 / 4, gr = (argb >> 8 & 0xFF) * 3 / 4, b = (argb & 0xFF) * 3 / 4;
        return 0xFF000000 | r << 16 | gr << 8 | b;
    }

    /** Taille des icones, reglee dans les options. */
    public static float icon(float base) {
        return base * ZenbetoConfig.INSTANCE.mapIconScale;
    }

    /** Le cadre de la minimap a l'ecran, coordonnees comprises si elles s'affichent. */
    public static WaypointHud.Layout miniLayout() {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        // The map is never taller than the screen minus 20. h adds 14 for the coordinate line when
        // it is shown.
        int w = Math.min(c.mapSize, screenH - 20);
        int h = w + (c.mapCoords && !Streamer.hides("coords") ? 14 : 0);
        // A negative mapX anchors the map to the right edge with a 6 px margin. Other values are
        // clamped to the screen.
        int x = c.mapX < 0 ? screenW - w - 6 : Math.max(0, Math.min(screenW - w, c.mapX));
        int y = Math.max(0, Math.min(screenH - h, c.mapY));
        return new WaypointHud.Layout(x, y, w, h);
    }

    /**
     * La minimap dans le coin du HUD. {@code preview} la dessine aussi ecran ouvert,
     * avec le vrai joueur et le vrai terrain.
     * Le repere suivi reste visible : trop loin, il est ramene au bord.
     */
    public static WaypointHud.Layout drawMini(GuiGraphicsExtractor g, boolean preview) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return null;
        // Outside preview, the minimap is hidden when turned off or while the full map screen is
        // open.
        if (!preview && (!c.mapEnabled || mc.gui.screen() instanceof MapScreen)) return null;
        WaypointHud.Layout l = miniLayout();
        int x = l.x(), y = l.y(), size = l.w();
        float scale = c.mapZoom;
        float half = size / 2f;
        double cx = p.getX(), cz = p.getZ();

        if (c.mapRound) {
            Identifier id = disc(size, cx, cz, scale, Ui.accent());
            // Le disque peut dater d'un appel precedent : on place le reste par
            // rapport a son centre a lui.
            cx = roundX; cz = roundZ;
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            // The texture is roundSide texels wide and is shrunk back to size GUI pixels.
            g.pose().scale((float) size / roundSide, (float) size / roundSide);
            g.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, 0, 0, roundSide, roundSide, roundSide, roundSide, roundSide, roundSide);
            g.pose().popMatrix();
        } else {
            g.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0xFF0E1015);
            terrain(g, x, y, size, size, cx, cz, scale);
            g.fill(x, y, x + size, y + size, 0x40000000);
            g.outline(x - 1, y - 1, size + 2, size + 2, Ui.accent());
        }

        // Eight pixels are kept inside the border so icons clamped to the edge are not cut off by
        // the frame.
        float limit = half - 8;

        // Les reperables.
        if (c.mapSpots) {
            Marker target = c.waypointEnabled ? tracked(p) : null;
            List<Marker> all = markers(Set.of());
            for (Marker m : all) {
                boolean isTarget = m.equals(target);
                double dx = (m.spot().x() + 0.5 - cx) * scale;
                double dz = (m.spot().z() + 0.5 - cz) * scale;
                if (outside(c.mapRound, dx, dz, limit)) {
                    if (!isTarget) continue;
                    // Only the tracked marker is pulled back. The vector is scaled so its length
                    // (round map) or largest axis (square map) equals limit. On a square map, dx
                    // 120, dz 30 with limit 42 gives k 0.35, which is (42, 10.5).
                    double k = limit / (c.mapRound ? Math.hypot(dx, dz) : Math.max(Math.abs(dx), Math.abs(dz)));
                    dx *= k; dz *= k;
                }
                // Superposes : on les etale au lieu de les empiler en silence.
                float[] off = spread(m, all, icon(9f));
                // The spread uses the 9 px base even when the tracked icon is drawn at 17.
                pin(g, x + half + (float) dx + off[0], y + half + (float) dz + off[1], m, icon(isTarget ? 17f : 11f));
            }
        }

        // Les coffres apercus a distance, et les cadeaux encore caches.
        for (MobRadar.Chest chest : c.mapChests ? MobRadar.chests() : List.<MobRadar.Chest>of()) {
            double dx = (chest.x() - cx) * scale, dz = (chest.z() - cz) * scale;
            boolean far = outside(c.mapRound, dx, dz, limit);
            // Hors de la carte, le coffre est ramene au bord, en plus petit.
            double k = far ? edge(c.mapRound, dx, dz, limit) : 1;
            chest(g, x + half + (float) (dx * k), y + half + (float) (dz * k), chest, icon(far ? 9f : 12f));
        }
        if (c.mapGifts) {
            Cadeaux.Cadeau nearest = null;
            double best = Double.MAX_VALUE;
            for (Cadeaux.Cadeau gift : Cadeaux.here()) {
                if (gift.found) continue;
                double dx = (gift.x - cx) * scale, dz = (gift.z - cz) * scale;
                if (outside(c.mapRound, dx, dz, limit)) {
                    // Hors de la carte, seul le plus proche sera montre, au bord.
                    if (Math.hypot(dx, dz) < best) { best = Math.hypot(dx, dz); nearest = gift; }
                    continue;
                }
                gift(g, x + half + (float) dx, y + half + (float) dz, gift, icon(13f));
            }
            if (nearest != null) {
                double dx = (nearest.x - cx) * scale, dz = (nearest.z - cz) * scale;
                double k = edge(c.mapRound, dx, dz, limit);
                gift(g, x + half + (float) (dx * k), y + half + (float) (dz * k), nearest, icon(10f));
            }
        }

        // Les monstres et les animaux reperes.
        for (MobRadar.Spotted s : c.mapMobs ? MobRadar.mobs() : List.<MobRadar.Spotted>of()) {
            double dx = (s.x() - cx) * scale, dz = (s.z() - cz) * scale;
            boolean far = outside(c.mapRound, dx, dz, limit);
            double k = far ? edge(c.mapRound, dx, dz, limit) : 1;
            mob(g, x + half + (float) (dx * k), y + half + (float) (dz * k), s, icon(far ? 9f : 15f));
        }

        // Les autres joueurs : leur tete, et leur nom s'ils sont sur la carte.
        for (MobRadar.Other o : MobRadar.players()) {
            double dx = (o.x() - cx) * scale, dz = (o.z() - cz) * scale;
            boolean far = outside(c.mapRound, dx, dz, limit);
            double k = far ? edge(c.mapRound, dx, dz, limit) : 1;
            dx *= k; dz *= k;
            head(g, x + half + (float) dx, y + half + (float) dz, o, icon(far ? 7f : 11f));
            // Names are drawn only for players inside the map. They go on a new stratum above the
            // heads, at 70% size.
            if (far) continue;
            g.nextStratum();
            g.pose().pushMatrix();
            g.pose().translate(x + half + (float) dx, y + half + (float) dz + icon(11f) / 2 + 3);
            g.pose().scale(0.7f, 0.7f);
            int nw = mc.font.width(Lang.t(o.name()));
            Ui.rect(g, -nw / 2 - 2, -1, nw + 4, 10, 0xB0101319);
            g.text(mc.font, Lang.t(o.name()), -nw / 2, 0, o.guild() ? GUILD_COLOR : 0xFFFFFFFF, false);
            g.pose().popMatrix();
        }

        // Les monstres dont on se souvient, assombris.
        for (MobRadar.Memory m : c.mapMobs ? MobRadar.remembered() : List.<MobRadar.Memory>of()) {
            double dx = (m.x() - cx) * scale, dz = (m.z() - cz) * scale;
            double k = outside(c.mapRound, dx, dz, limit) ? edge(c.mapRound, dx, dz, limit) : 1;
            ghost(g, x + half + (float) (dx * k), y + half + (float) (dz * k), m, icon(11f));
        }

        // The map is centred on the player, so the arrow always sits in the middle.
        player(g, x + half, y + half, p.getYRot(), 15f);

        // Les quatre caps, juste a l'interieur du bord.
        cardinal(g, "N", (int) (x + half), y + 1, Ui.accent());
        cardinal(g, "S", (int) (x + half), y + size - 11, 0xFF2E3441);
        cardinal(g, "O", x + 7, (int) (y + half) - 5, 0xFF2E3441);
        cardinal(g, "E", x + size - 7, (int) (y + half) - 5, 0xFF2E3441);

        // Le niveau du zoom, un bref instant apres un changement.
        if (System.currentTimeMillis() - zoomedAt < 1500) {
            String z = zoomLabel(scale);
            int zw = mc.font.width(Lang.t(z)) + 8;
            Ui.rect(g, (int) (x + half) - zw / 2, y + size - 27, zw, 12, 0xE00E1015);
            g.centeredText(mc.font, Lang.t(z), (int) (x + half), y + size - 25, Ui.TEXT);
        }

        if (c.mapCoords && !Streamer.hides("coords")) {
            String s = p.blockPosition().getX() + "  " + p.blockPosition().getY() + "  " + p.blockPosition().getZ();
            int tw = mc.font.width(Lang.t(s)) + 10;
            Ui.rect(g, (int) (x + half) - tw / 2, y + size + 1, tw, 12, 0xE00E1015);
            g.centeredText(mc.font, Lang.t(s), (int) (x + half), y + size + 3, Ui.TEXT);
        }
        return l;
    }

    /** L'echelle qui ramene un point au bord de la carte. */
    private static double edge(boolean circle, double dx, double dz, float limit) {
        // This is only called for points already outside, so the denominator is larger than limit
        // and the result is below 1.
        return limit / (circle ? Math.hypot(dx, dz) : Math.max(Math.abs(dx), Math.abs(dz)));
    }

    /** Un monstre dont on se souvient : assombri, avec un halo s'il est dore. */
    public static void ghost(GuiGraphicsExtractor g, float px, float py,
                             MobRadar.Memory m, float size) {
        if (m.golden()) tinted(g, "ring", px, py, size * 1.45f, 0xB0FFD21E);
        sprite(g, m.model().isEmpty() ? "mob_hostile" : "m_" + m.model(), px, py, size);
        int half = Math.round(size / 2f);
        g.fill((int) px - half, (int) py - half, (int) px + half, (int) py + half, 0x70000000);
    }

    /** Vrai si le point tombe hors de la carte. */
    private static boolean outside(boolean circle, double dx, double dz, float limit) {
        // A round map tests the true distance, and a square map tests the larger axis. This
        // matches the two shapes drawn.
        return circle ? Math.hypot(dx, dz) > limit : Math.max(Math.abs(dx), Math.abs(dz)) > limit;
    }

    private static void cardinal(GuiGraphicsExtractor g, String letter, int cx, int y, int back) {
        Ui.rect(g, cx - 5, y, 11, 11, back);
        g.centeredText(Minecraft.getInstance().font, Lang.t(letter), cx + 1, y + 2, 0xFFFFFFFF);
    }
}
