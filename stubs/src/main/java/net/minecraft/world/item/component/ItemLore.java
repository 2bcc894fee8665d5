// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore: only what Zenbeto calls, written from its callers.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public class ItemLore {
    private final List<Component> lines;

    public ItemLore(List<Component> lines) {
        this.lines = List.copyOf(lines);
    }

    public List<Component> lines() {
        return lines;
    }

    @Override
    public String toString() {
        return lines.stream().map(Component::getString).toList().toString();
    }
}
