package fr.zenbeto.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * The gauge for bosses, read from the health bar item floating near the boss:
 * four bars of twenty steps each.
 */
public final class BossHud {
    /** Bars per boss, each of {@link #STEPS} steps. */
    public static final int BARS = 4;
    /**
     * BARS * STEPS is 80, which matches the clamp in steps() and the divisor in total().
     */
    public static final int STEPS = 20;

    /** Item model of the floating health bar; the number minus 20 is the steps left. */
    private static final Pattern BOSS = Pattern.compile("healthbar_boss_(\\d{1,3})$");
    /** How far the nearest boss is looked for. */
    private static final double RANGE = 64.0;

    /** What to draw: the boss, its icon and the steps of health left. */
    public record State(String name, String icon, int steps) {
        /** Fraction of the whole health left, or -1 without a reading. */
        public float total() { return steps < 0 ? -1 : steps / (float) (BARS * STEPS); }
        /** Which of the four, 1 to 4, or 0 when spent. */
        public int bar() { return steps <= 0 ? 0 : (steps + STEPS - 1) / STEPS; }
        /** How full that bar is. */
        public float fill() {
            if (steps <= 0) return 0f;
            // For 50 steps, the fill is (50 - 40) / 20 = 0.5. At 80 steps, it is 4 with a fill of
            // 1.
            return (steps - (bar() - 1) * STEPS) / (float) STEPS;
        }
    }

    private static State state = null;
    private static long seenAt = 0;
    private static int bossId = 0;
    // Last time the boss was within 20 blocks.
    private static long nearAt = 0;

    private BossHud() {}

    /** Steps for a model path, or -1 when it is not a boss health bar. */
    public static int steps(String model) {
        Matcher m = BOSS.matcher(model);
        // A model ending in healthbar_boss_70 gives 50 steps. Numbers under 20 clamp to 0, and
        // numbers over 100 clamp to 80.
        return m.find() ? Math.max(0, Math.min(BARS * STEPS, Integer.parseInt(m.group(1)) - 20)) : -1;
    }

    /** True for ten seconds past the last sight. */
    public static boolean fighting() { return System.currentTimeMillis() - seenAt < 10_000; }

    /** True for three seconds after the boss was within 20 blocks. */
    public static boolean engaged() { return System.currentTimeMillis() - nearAt < 3_000; }

    public static State current() {
        // The gauge disappears two seconds after the last sight, while fighting() stays true for
        // ten.
        return System.currentTimeMillis() - seenAt < 2_000 ? state : null;
    }

    /** True when this boss already has the HUD gauge. */
    public static boolean showing(String name) {
        State s = current();
        return ZenbetoConfig.INSTANCE.bossHud && s != null && s.steps() >= 0 && s.name().equals(name);
    }

    /** Tracks the nearest boss the radar has spotted and the reading of its health bar. */
    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null || !Server.onSao()) {
            state = null;
            // Leaving the server clears both timers, so fighting() and engaged() turn false at
            // once.
            seenAt = nearAt = 0;
            return;
        }
        MobRadar.Spotted boss = null;
        // Squared distance is compared against a squared bound, so only bosses within 64 blocks
        // count.
        double best = RANGE * RANGE;
        for (MobRadar.Spotted s : MobRadar.mobs()) {
            if (s.kind() != MobRadar.Kind.BOSS) continue;
            double d = s.entity().distanceToSqr(mc.player);
            if (d < best) { best = d; boss = s; }
        }
        // With no boss near, the old state is kept and expires through current().
        if (boss == null) return;

        int steps = read(mc, boss.entity());
        // Keep the last reading while the same boss shows no bar.
        if (steps < 0 && state != null && boss.entity().getId() == bossId) steps = state.steps();
        bossId = boss.entity().getId();
        state = new State(boss.name(), "m_" + boss.model(), steps);
        seenAt = System.currentTimeMillis();
        // best is squared, so this means the boss is within 20 blocks.
        if (best < 20 * 20) nearAt = seenAt;
    }

    /** The health bar reading nearest to the boss, looked for in a box around
     *  and above it, or -1 when none is found. */
    private static int read(Minecraft mc, Entity boss) {
        // The box reaches 6 blocks out sideways, 2 up and down, and then 10 more upward.
        AABB box = boss.getBoundingBox().inflate(6, 2, 6).expandTowards(0, 10, 0);
        int found = -1;
        double best = Double.MAX_VALUE;
        for (Entity e : mc.level.getEntities(mc.player, box)) {
            ItemStack stack = e instanceof Display.ItemDisplay d ? d.getSlot(0).get()
                    : e instanceof ArmorStand a ? a.getItemBySlot(EquipmentSlot.HEAD) : null;
            if (stack == null || stack.isEmpty()) continue;
            Identifier id = stack.get(DataComponents.ITEM_MODEL);
            int steps = id == null ? -1 : steps(id.getPath());
            // The nearest one holding a bar belongs to this boss.
            double d = e.distanceToSqr(boss);
            if (steps >= 0 && d < best) { best = d; found = steps; }
        }
        return found;
    }

    public static WaypointHud.Layout draw(GuiGraphicsExtractor g, boolean preview) {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        State s = current();
        if (preview && (s == null || s.steps() < 0)) s = new State("Slime royal", "m_slime_royal", 50);
        // A preview draws even with the gauge disabled or with no reading.
        if (s == null || (!preview && (!c.bossHud || s.steps() < 0))) return null;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int w = 240, h = 40;
        float sc = c.bossScale;
        int screenW = mc.getWindow().getGuiScaledWidth(), screenH = mc.getWindow().getGuiScaledHeight();
        int sw = Math.round(w * sc), sh = Math.round(h * sc);
        // A negative position means the default placement. Otherwise the box is clamped so its
        // scaled size stays on screen.
        int x = c.bossX < 0 ? (screenW - sw) / 2 : Math.max(0, Math.min(screenW - sw, c.bossX));
        int y = c.bossY < 0 ? 4 : Math.max(0, Math.min(screenH - sh, c.bossY));

        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(sc, sc);

        Ui.rect(g, 0, 0, w, h, 0xFFFFBE14);
        Ui.rect(g, 1, 1, w - 2, h - 2, 0xF212151D);

        MapView.sprite(g, s.icon(), 21, h / 2f, 34);
        g.text(font, Lang.t(s.name()), 42, 6, 0xFFFFFFFF, true);
        // Estimated health from the learned maximum, then the percentage left.
        float learned = MobHealth.max(s.name() + "|0");
        // At 50 steps (0.625) with a learned 1000, this shows "~625 / 1000 PV   63 %".
        String right = (learned > 0 ? "~" + Math.round(s.total() * learned) + " / " + Math.round(learned) + " PV   " : "")
                + Math.round(s.total() * 100) + " %";
        g.text(font, Lang.t(right), w - 8 - font.width(Lang.t(right)), 6, 0xFFFFD257, true);

        // A large bar for the current one, then one cell per bar.
        int left = 42, end = w - 8, top = 17, bh = 11;
        int[] colors = { 0xFFF0413C, 0xFFFF8A2A, 0xFFFFC21E, 0xFF3FD66B };
        g.fill(left, top, end, top + bh, 0xFF000000);
        g.fill(left + 1, top + 1, end - 1, top + bh - 1,
                s.bar() > 1 ? colors[s.bar() - 2] & 0x00FFFFFF | 0x66000000 : 0xFF262B36);
        if (s.steps() > 0) {
            int fill = Math.round((end - left - 2) * s.fill());
            g.fill(left + 1, top + 1, left + 1 + fill, top + bh - 1, colors[s.bar() - 1]);
            // Highlight on top of the fill.
            g.fill(left + 1, top + 1, left + 1 + fill, top + 3, 0x55FFFFFF);
        }
        // Four cells and three gaps of 3 share the width. With 190 pixels, each cell is (190 - 9)
        // / 4 = 45.
        int cell = (end - left - 9) / BARS;
        for (int i = 0; i < BARS; i++) {
            int cx = left + i * (cell + 3);
            g.fill(cx, 31, cx + cell, 36, i < s.bar() ? colors[i] : 0xFF343A47);
        }
        if (s.bar() > 0) {
            String which = "barre " + s.bar() + "/" + BARS;
            g.text(font, Lang.t(which), left + (end - left - font.width(Lang.t(which))) / 2, top + 2, 0xFFFFFFFF, true);
        }

        g.pose().popMatrix();
        return new WaypointHud.Layout(x, y, sw, sh);
    }
}
