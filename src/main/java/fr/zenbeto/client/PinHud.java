package fr.zenbeto.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** A single optional pinned-craft widget, shown when the player has pinned a craft
 *  (or as a preview). Its position and scale come from the config. */
public final class PinHud {
    /** Pin section for Christmas-event recipes (real job pins use the {@link Job} name). */
    public static final String NOEL = "NOEL";

    private PinHud() {}

    /** Whether this recipe in this job is the one currently pinned. */
    public static boolean isPinned(Job job, WikiData.Entry e) { return isPinned(job.name(), e); }

    public static boolean isPinned(String section, WikiData.Entry e) {
        // Pins are stored as "SECTION/name"; an empty string means nothing is pinned.
        return ZenbetoConfig.INSTANCE.pinned.equals(section + "/" + e.name());
    }

    /** Toggles the pin for a recipe — it replaces any previous pin. */
    public static void toggle(Job job, WikiData.Entry e) { toggle(job.name(), e); }

    public static void toggle(String section, WikiData.Entry e) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // Toggling the pinned recipe clears it; toggling any other recipe replaces the pin.
        c.pinned = isPinned(section, e) ? "" : section + "/" + e.name();
        c.save();
    }

    /** Unpins whatever is pinned, without needing the recipe, and tells the player. */
    public static void unpin() {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // With nothing pinned, there is no save and no toast.
        if (c.pinned.isEmpty()) return;
        c.pinned = "";
        c.save();
        Notify.toast("Craft retiré de l'écran", "Épingle-en un depuis le wiki");
    }

    /**
     * Returns null for an empty or slash-less value. The name is everything after the first slash.
     * A NOEL entry that is not found falls through to the job scan.
     */
    private static WikiData.Entry entry(String pinned) {
        int slash = pinned.indexOf('/');
        if (slash < 0) return null;
        if (pinned.substring(0, slash).equals(NOEL))
            for (WikiData.Category cat : WikiData.christmas())
                for (WikiData.Entry e : cat.entries()) if (e.name().equals(pinned.substring(slash + 1))) return e;
        for (Job job : Job.values())
            if (job.name().equals(pinned.substring(0, slash)))
                for (WikiData.Category cat : WikiData.categories(job))
                    for (WikiData.Entry e : cat.entries()) if (e.name().equals(pinned.substring(slash + 1))) return e;
        return null;
    }

    public static WaypointHud.Layout draw(GuiGraphicsExtractor g, boolean preview) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        WikiData.Entry e = entry(c.pinned);
        // The preview takes the first FORGERON recipe, so its first category must have at least
        // one entry.
        if (e == null && preview) {
            List<WikiData.Category> cats = WikiData.categories(Job.FORGERON);
            if (!cats.isEmpty()) e = cats.get(0).entries().get(0);
        }
        if (e == null) return null;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        // When the result's icon resolves, ingredient slots are drawn even if a strip image
        // exists.
        boolean icons = ItemIcons.stack(e.model()) != null;
        // Ingredient area width: the fixed strip image, or one 27px step per ingredient.
        int strip = e.image() != null && !e.stale() ? 104 : e.ingredients().size() * 27 - 3;
        // For 3 ingredients in slots, w = 50 + 78 + 2 = 130. With the strip image, w = 50 + 104 +
        // 2 = 156.
        int w = 50 + (icons ? e.ingredients().size() * 27 - 3 : strip) + 2, h = 34;
        float sc = c.pinScale;
        int screenW = mc.getWindow().getGuiScaledWidth(), screenH = mc.getWindow().getGuiScaledHeight();
        int sw = Math.round(w * sc), sh = Math.round(h * sc);
        // Default place: bottom-right corner; a saved place is clamped to the screen.
        int x = c.pinX < 0 ? screenW - sw - 6 : Math.max(0, Math.min(screenW - sw, c.pinX));
        int y = c.pinY < 0 ? screenH - sh - 30 : c.pinY;
        // Clamps the default place too, so a widget taller than the space left still starts on
        // screen.
        y = Math.max(0, Math.min(screenH - sh, y));

        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);
        // Translucent background.
        Ui.rect(g, 0, 0, w, h, 0x90101319);

        slot(g, 1, 1, 32); // result slot
        // The fallbacks run in order: item icon, wiki screenshot, then "?".
        if (!ItemIcons.draw(g, e.model(), 3, 3, 28) && !screenshot(g, e, 3, 3, 28))
            g.centeredText(font, Lang.t("?"), 17, 13, Ui.DIM);
        g.text(font, Lang.t("→"), 38, 13, Ui.TEXT, true);

        // Ingredient side: the recipe's ingredient strip image when there is one,
        // one slot per ingredient otherwise.
        int ix = 50;
        if (!icons && e.image() != null && !e.stale()) {
            Identifier id = Identifier.fromNamespaceAndPath("zenbeto",
                    "textures/gui/wiki/" + e.image() + "_ing.png");
            Ui.rect(g, ix, 3, 104, 28, 0xFFC6BFC6);
            // The 148x40 strip texture is drawn scaled down to 104x28.
            g.blit(RenderPipelines.GUI_TEXTURED, id, ix, 3, 0, 0, 104, 28, 148, 40, 148, 40);
        } else {
            for (WikiData.Ingredient in : e.ingredients()) {
                slot(g, ix, 5, 24);
                if (!ItemIcons.draw(g, in.model(), ix + 3, 8, 18))
                    g.centeredText(font, Lang.t(in.name().substring(0, 2)), ix + 12, 13, Ui.TEXT);
                // Moves the count text to a new layer so it draws over the item icon.
                g.nextStratum();
                String count = String.valueOf(in.count());
                g.text(font, Lang.t(count), ix + 24 - font.width(Lang.t(count)), 22,
                        ItemIcons.owned(in.model()) >= in.count() ? 0xFF5CF07A : 0xFFFFFFFF, true);
                ix += 27;
            }
        }
        g.pose().popMatrix();
        // Holds the on-screen origin and the scaled size, not the unscaled w and h.
        return new WaypointHud.Layout(x, y, sw, sh);
    }

    private static void slot(GuiGraphicsExtractor g, int x, int y, int size) {
        Ui.rect(g, x, y, size, size, 0xC01D2129);
    }

    /**
     * Uses the first category in any job that contains e. It returns false as soon as that
     * category's texture is missing, without trying other categories.
     */
    private static boolean screenshot(GuiGraphicsExtractor g, WikiData.Entry e, int x, int y, int size) {
        for (Job job : Job.values())
            for (WikiData.Category cat : WikiData.categories(job)) {
                int index = cat.entries().indexOf(e);
                // Texture names come from the category's first entry plus the entry's index, e.g.
                // "<grid>_i3.png".
                String grid = index < 0 ? null : cat.entries().get(0).image();
                if (grid == null || e.image() == null) continue;
                Identifier id = Identifier.fromNamespaceAndPath("zenbeto",
                        "textures/gui/wiki/" + grid + "_i" + index + ".png");
                if (Minecraft.getInstance().getResourceManager().getResource(id).isEmpty()) return false;
                g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, size, size, 32, 32, 32, 32);
                return true;
            }
        return false;
    }
}
