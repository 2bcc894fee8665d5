/*
 * Keeps the set of entities the client should not render this tick: the other players, anything
 * riding on another player, and item or text displays sitting on another player. tick rebuilds the
 * set from scratch on every call, from the configured mode and, in BOSS mode, whether a boss fight
 * is engaged. isHidden only reads that set. cycle advances and saves the mode. The set is replaced
 * whole, never edited in place, and compares entities by identity rather than equals.
 */
package fr.zenbeto.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Masquage visuel des autres joueurs. 3 modes cyclés par {@link #cycle()}.
 */
public final class HidePlayers {

    public static final int NEVER = 0;
    public static final int BOSS = 1;
    public static final int ALWAYS = 2;

    /**
     * Indexed by the mode value, so its length is the number of modes and the order must match
     * NEVER, BOSS and ALWAYS. hidePlayers must stay within 0..2 for label to work.
     */
    private static final String[] LABELS = {"affichés", "masqués face aux boss", "toujours masqués"};

    private static Set<Entity> hidden = Set.of();

    private HidePlayers() {}

    public static String label() {
        return LABELS[ZenbetoConfig.INSTANCE.hidePlayers];
    }

    public static void cycle() {
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // Wraps back to the first mode, e.g. ALWAYS (2) + 1 = 3, and 3 % 3 = 0, which is NEVER.
        c.hidePlayers = (c.hidePlayers + 1) % LABELS.length;
        c.save();
        Notify.toast("Joueurs " + label(),
                "Touche : " + ZenbetoClient.hidePlayersKey().getTranslatedKeyMessage().getString());
    }

    /** Entité masquée ce tick ? */
    public static boolean isHidden(Entity e) {
        return !hidden.isEmpty() && hidden.contains(e);
    }

    public static void tick(Minecraft mc) {
        int mode = ZenbetoConfig.INSTANCE.hidePlayers;
        // Any of these conditions empties the set, so nothing stays hidden once the mode or the
        // situation no longer calls for it.
        if (mc.level == null || mc.player == null || !Server.onSao()
                || mode == NEVER || (mode == BOSS && !BossHud.engaged())) {
            hidden = Set.of();
            return;
        }
        Set<Entity> out = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Player> others = new ArrayList<>();
        for (Player p : mc.level.players())
            if (p != mc.player) { others.add(p); out.add(p); }
        // Entités montées par un autre joueur, puis apparences / plaques
        // portées par un autre joueur.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e == mc.player || out.contains(e)) continue;
            // The root vehicle is the bottom of a riding stack, so this catches entities stacked
            // on another player, directly or through other mounts.
            if (e.getVehicle() != null && e.getRootVehicle() instanceof Player rider && rider != mc.player) {
                out.add(e);
                continue;
            }
            if ((e instanceof Display || e instanceof ArmorStand) && wornByOther(e, others))
                out.add(e);
        }
        hidden = out;
    }

    /** Apparence (item_model skin_ / cosmetics: sur un ItemDisplay) ou plaque
     * TextDisplay proche d'un autre joueur ? */
    private static boolean wornByOther(Entity e, List<Player> others) {
        String model = "";
        if (e instanceof Display.ItemDisplay d) {
            ItemStack stack = d.getSlot(0).get();
            Identifier id = stack.isEmpty() ? null : stack.get(DataComponents.ITEM_MODEL);
            if (id != null) model = id.toString();
        }
        boolean gear = model.startsWith("modelengine:skin_") || model.startsWith("cosmetics:")
                || model.startsWith("cosmetiques:");
        boolean plate = e instanceof Display.TextDisplay;
        if (!gear && !plate) return false;
        // Portée horizontale plus courte pour les plaques.
        double reach = plate ? 0.6 : 1.3;
        for (Player p : others) {
            double dx = e.getX() - p.getX(), dz = e.getZ() - p.getZ(), dy = e.getY() - p.getY();
            if (dx * dx + dz * dz < reach * reach && dy > -1.0 && dy < 3.8) return true;
        }
        return false;
    }
}
