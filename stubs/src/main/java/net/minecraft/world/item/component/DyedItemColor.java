// Stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor: the RGB a stack is dyed with.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb) {
}
