/*
 * Watches both hands each tick for a used item and keeps timers for the buffs it gives, drawing
 * them as a HUD. When a hand's stack loses one item soon after the use key was held, tick hands
 * the earlier stack to consumed. consumed reads a duration from the item's lore, or else from its
 * wiki entry, and stores a Buff in the config list. tick also removes expired buffs, and draw
 * shows each remaining buff with its time left and a shrinking bar. Between ticks the last hand
 * readings, hotbar slot and use counter are kept in static fields.
 */
package fr.zenbeto.client;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Timers for buffs gained by using a held item, with a HUD of the time left.
 */
public final class BuffTimers {
    /** A running buff, saved in the config. */
    public static final class Buff {
        /**
         * The name identifies a buff, so using it again replaces the old entry; the model picks
         * the HUD icon.
         */
        public String name = "", model = "";
        /**
         * end is a wall-clock time in milliseconds; duration is the full length, used only for the
         * bar's fraction.
         */
        public long end, duration;
    }

    private record Held(ItemStack stack, String key, int count) {}

    /** A duration in the text, such as "pendant 5 min". */
    private static final Pattern DURATION = Pattern.compile("pendant\\s*(\\d{1,3})\\s*(h|min|sec|s)(?![a-z])");
    /**
     * Last tick's reading, main hand first, then offhand; null off the server, so nothing is
     * compared on the first tick back.
     */
    private static final Held[] held = new Held[2];
    /**
     * Hotbar slot of the last tick; a slot change alters the main hand without any use.
     */
    private static int slot = -1;
    /**
     * Ticks since the use key was held, capped at 1000; a count drop counts as a use only within
     * 40 ticks of that.
     */
    private static int sinceUse = 1000;

    private BuffTimers() {}

    /**
     * The first match wins: "pendant 5 min" gives 5 * 60 000 = 300 000 ms, and "s" or "sec" fall
     * to the default of one second; no match gives 0.
     */
    public static long duration(String text) {
        Matcher m = DURATION.matcher(Job.normalize(text));
        if (!m.find()) return 0;
        long n = Long.parseLong(m.group(1));
        return n * switch (m.group(2)) {
            case "h" -> 3_600_000L;
            case "min" -> 60_000L;
            default -> 1_000L;
        };
    }

    private static String model(ItemStack stack) {
        Identifier id = stack.get(DataComponents.ITEM_MODEL);
        return id == null ? "" : id.toString();
    }

    /** One reading of a hand: the stack, and the key and count a use is
     *  recognised by. */
    private static Held read(ItemStack stack) {
        // The stack is copied so the snapshot kept for consumed does not shrink along with the
        // live hand; an empty hand reads as count 0, which tick skips.
        return new Held(stack.copy(),
                stack.isEmpty() ? "" : model(stack) + "|" + stack.getHoverName().getString(),
                stack.isEmpty() ? 0 : stack.getCount());
    }

    /**
     * Linear scan that returns the first wiki entry with the same model, or null for an empty
     * model.
     */
    private static WikiData.Entry wiki(String model) {
        if (model.isEmpty()) return null;
        for (WikiData.Found f : WikiData.all()) {
            if (model.equals(f.entry().model())) return f.entry();
        }
        return null;
    }

    /**
     * Starts a timer for a used stack, from the duration in its lore or else in
     * its wiki entry. Durations under five seconds are ignored.
     */
    public static void consumed(ItemStack stack) {
        StringBuilder text = new StringBuilder();
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) for (Component line : lore.lines()) text.append(line.getString()).append(' ');
        String model = model(stack);
        WikiData.Entry known = wiki(model);
        long duration = duration(text.toString());
        if (duration == 0 && known != null) duration = duration(known.effect());
        if (duration < 5_000) return;
        // Without a wiki entry, the hover name is stripped of private-use and surrogate characters
        // and of two-character section-sign codes.
        String name = known != null ? known.name()
                : stack.getHoverName().getString()
                .replaceAll("[\\uE000-\\uF8FF\\p{Cs}\\p{Co}]|§.", "").trim();
        add(name, model, duration);
    }

    private static void add(String name, String model, long duration) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // Using a buff again restarts it.
        c.buffs.removeIf(b -> b.name.equals(name));
        Buff b = new Buff();
        b.name = name;
        b.model = model;
        b.duration = duration;
        b.end = System.currentTimeMillis() + duration;
        c.buffs.add(b);
        c.save();
    }

    /**
     * Drops expired buffs, alerting for those that just ended, and watches both
     * hands for a used item.
     */
    public static void tick(Minecraft mc) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        long now = System.currentTimeMillis();
        // Loops over a copy because expired buffs are removed from the list during the loop.
        for (Buff b : new ArrayList<>(c.buffs)) {
            if (b.end > now) continue;
            c.buffs.remove(b);
            c.save();
            // Only buffs that ended in the last 15 s raise an alert, so ones that expired while
            // nobody was watching vanish silently.
            if (c.buffHud && !Streamer.hides("buffs") && now - b.end < 15_000 && mc.player != null) {
                Notify.alert("Effet terminé", b.name);
            }
        }
        // Off the server nothing is watched.
        if (mc.player == null || !Server.onSao()) {
            held[0] = null;
            held[1] = null;
            return;
        }
        // Ticks since the use key was last held outside a screen.
        boolean screen = mc.gui.screen() != null;
        sinceUse = screen || !mc.options.keyUse.isDown() ? Math.min(1000, sinceUse + 1) : 0;
        Held[] current = { read(mc.player.getMainHandItem()), read(mc.player.getOffhandItem()) };
        int selected = mc.player.getInventory().getSelectedSlot();
        // At most one use per tick.
        for (int hand = 0; hand < 2; hand++) {
            // A use is one item fewer under the same key, or the last item gone without turning up
            // in the other hand; 3 potions becoming 2 counts.
            Held before = held[hand], after = current[hand];
            if (before == null || before.count() == 0 || screen || sinceUse > 40
                    || hand == 0 && selected != slot) continue;
            // A stack that moved to the other hand was not used.
            boolean one = after.key().equals(before.key()) ? after.count() == before.count() - 1
                    : before.count() == 1 && !current[1 - hand].key().equals(before.key());
            // Setting the counter to 1000 ends the 40-tick window, so one press starts at most one
            // buff.
            if (one) { sinceUse = 1000; consumed(before.stack()); break; }
        }
        held[0] = current[0];
        held[1] = current[1];
        slot = selected;
    }

    public static String left(long millis) {
        // Rounds up to whole seconds: 1 ms shows "0:01", 42 000 ms "0:42" and 3 725 000 ms "1 h
        // 02".
        long s = Math.max(0, (millis + 999) / 1000);
        return s >= 3600 ? s / 3600 + " h " + String.format("%02d", s / 60 % 60)
                : s / 60 + ":" + String.format("%02d", s % 60);
    }

    public static WaypointHud.Layout draw(GuiGraphicsExtractor g, boolean preview) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        if (!c.buffHud && !preview) return null;
        List<Buff> list = new ArrayList<>(c.buffs);
        long now = System.currentTimeMillis();
        // The editor preview shows a sample buff so the box can be placed.
        if (list.isEmpty() && preview) {
            Buff b = new Buff();
            b.name = "Potion de vitesse";
            b.duration = 60_000;
            b.end = now + 42_000;
            list.add(b);
        }
        if (list.isEmpty()) return null;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int w = 124, row = 22;
        // Each row leaves a 2-pixel gap below it, which the last row drops.
        int h = list.size() * row - 2;
        float sc = c.buffScale;
        int screenW = mc.getWindow().getGuiScaledWidth(), screenH = mc.getWindow().getGuiScaledHeight();
        int sw = Math.round(w * sc), sh = Math.round(h * sc);
        // A negative position means the default: 6 from the left, centred vertically; any other
        // value is clamped onto the screen.
        int x = c.buffX < 0 ? 6 : Math.max(0, Math.min(screenW - sw, c.buffX));
        int y = c.buffY < 0 ? Math.max(0, (screenH - sh) / 2) : Math.max(0, Math.min(screenH - sh, c.buffY));

        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);

        for (int i = 0; i < list.size(); i++) {
            Buff b = list.get(i);
            int top = i * row;
            long remaining = Math.max(0, b.end - now);
            // Red for the last ten seconds.
            int color = remaining < 10_000 ? Ui.DANGER : Ui.accent();
            Ui.rect(g, 0, top, w, row - 2, 0xB0101319);

            if (!ItemIcons.draw(g, b.model, 2, top + 2, 16)) {
                g.centeredText(font, Lang.t(b.name.isEmpty() ? "?" : b.name.substring(0, 1)), 10, top + 6, Ui.DIM);
            }
            g.nextStratum();

            String time = left(remaining);
            g.text(font, Lang.t(font.plainSubstrByWidth(Lang.t(b.name), w - 28 - font.width(Lang.t(time)))), 21, top + 5, Ui.TEXT, true);
            g.text(font, Lang.t(time), w - 4 - font.width(Lang.t(time)), top + 5, color, true);
            // Width follows remaining over duration: 42 000 of 60 000 on a 120-pixel bar gives 84.
            // The max of 1 keeps a zero duration from dividing by zero.
            int bar = (int) ((w - 4) * Math.min(1.0, remaining / (double) Math.max(1, b.duration)));
            g.fill(2, top + row - 4, 2 + bar, top + row - 3, color);
        }

        g.pose().popMatrix();
        // The returned bounds are in screen pixels after scaling.
        return new WaypointHud.Layout(x, y, sw, sh);
    }
}
