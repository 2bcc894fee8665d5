package fr.zenbeto.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** The player's profile as read from the game: the level from the boss bar
 *  (the "LvXX" shown before the player's name) and the class from item lore. */
public final class Profile {
    // The class line in item lore, e.g. "Classe : Gardien".
    private static final Pattern CLASS = Pattern.compile("classe\\s*:?\\s*(gardien|epeiste|assassin|berserker|archer|mage|soigneur|lancier)");
    private static int ticks = 0;

    private Profile() {}

    public static void onBossBar(String raw) {
        String me = Notify.myName();
        if (raw == null || me.isEmpty()) return;
        // Private-use glyphs become separators.
        StringBuilder b = new StringBuilder(raw.length());
        raw.codePoints().forEach(codePoint -> {
            // Private-use glyphs and code points at or above 0x30000 become '|', which the
            // `[\s|]*` gap below skips between the level and the name.
            if (codePoint >= 0xE000 && codePoint <= 0xF8FF || codePoint >= 0x30000) b.append('|');
            else b.appendCodePoint(codePoint);
        });
        // Both sides go through Job.normalize, and the name is quoted so characters in it count
        // literally. The level takes 1 to 3 digits.
        Matcher m = Pattern.compile("lv\\s*(\\d{1,3})[\\s|]*" + Pattern.quote(Job.normalize(me)))
                .matcher(Job.normalize(b.toString()));
        if (!m.find()) return;
        int level = Integer.parseInt(m.group(1));
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // A level of 0 is ignored.
        if (level > 0 && level != c.playerLevel) { // only write the config when it actually changes
            c.playerLevel = level;
            c.save();
        }
    }

    /** Reads an item's lore and returns the class name of its class line,
     *  or null when the lore has no class line. */
    static String classOf(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null) return null;
        for (Component line : lore.lines()) {
            Matcher m = CLASS.matcher(Job.normalize(line.getString()));
            if (!m.find()) continue;
            String n = m.group(1);
            // Only "epeiste" gets its accents back; other classes are just capitalised, e.g.
            // "gardien" becomes "Gardien".
            return n.equals("epeiste") ? "Épéiste" : Character.toUpperCase(n.charAt(0)) + n.substring(1);
        }
        return null;
    }

    /** Detects the player's class from the held item and saves it to the config. */
    public static void tick(Minecraft mc) {
        if (++ticks % 20 != 0) return; // once a second
        if (mc.player == null || !Server.onSao()) return;
        String found = classOf(mc.player.getMainHandItem());
        ZenbetoConfig c = ZenbetoConfig.INSTANCE;
        // A held item with no class line keeps the stored class.
        if (found == null || found.equals(c.myClass)) return;
        c.myClass = found;
        c.save();
    }
}
