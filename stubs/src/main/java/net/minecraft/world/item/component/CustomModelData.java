// Stand-in for Minecraft's net.minecraft.world.item.component.CustomModelData: the model numbers, strings and colours of a stack.
package net.minecraft.world.item.component;

import java.util.List;

/**
 * Minecraft's record also has a flags list.
 */
public record CustomModelData(List<Float> floats, List<String> strings, List<Integer> colors) {
}
