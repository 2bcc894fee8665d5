// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what Zenbeto calls, written from its callers.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemLore;

public class DataComponents {
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("item_model");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new DataComponentType<>("custom_model_data");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = new DataComponentType<>("dyed_color");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
    /** Host side: the name a stack shows instead of its item's name. */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
}
