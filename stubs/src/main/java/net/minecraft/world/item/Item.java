// Stand-in for Minecraft's net.minecraft.world.item.Item: only what Zenbeto calls, written from its callers.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class Item {
    private final String id;

    /** {@code id} is a full id such as "minecraft:iron_axe". */
    public Item(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** The plain name: the path with underscores turned to spaces, each word capitalised. */
    public Component getName() {
        // Built in English from the id, where the game returns a translatable component keyed by
        // the item.
        StringBuilder b = new StringBuilder();
        for (String w : id.substring(id.indexOf(':') + 1).split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.literal(b.toString());
    }

    @Override
    public String toString() {
        return id;
    }
}
