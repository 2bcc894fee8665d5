// Stand-in for Minecraft's net.minecraft.world.item.Items: only what Zenbeto calls, written from its callers.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class Items {
    private static final Map<String, Item> BY_ID = new HashMap<>();

    public static final Item AIR = register("air");
    public static final Item ANVIL = register("anvil");
    public static final Item BELL = register("bell");
    public static final Item BIRCH_LOG = register("birch_log");
    public static final Item BONE = register("bone");
    public static final Item BREAD = register("bread");
    public static final Item BREWING_STAND = register("brewing_stand");
    public static final Item CHEST = register("chest");
    public static final Item COAL = register("coal");
    public static final Item COD = register("cod");
    public static final Item COMMAND_BLOCK = register("command_block");
    public static final Item COMPARATOR = register("comparator");
    public static final Item COMPASS = register("compass");
    public static final Item CORNFLOWER = register("cornflower");
    public static final Item CRAFTING_TABLE = register("crafting_table");
    public static final Item DEAD_BUSH = register("dead_bush");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item FERN = register("fern");
    public static final Item FISHING_ROD = register("fishing_rod");
    public static final Item GLOW_INK_SAC = register("glow_ink_sac");
    public static final Item GOLDEN_HELMET = register("golden_helmet");
    public static final Item IRON_AXE = register("iron_axe");
    public static final Item IRON_NUGGET = register("iron_nugget");
    public static final Item IRON_PICKAXE = register("iron_pickaxe");
    public static final Item IRON_SWORD = register("iron_sword");
    public static final Item LARGE_FERN = register("large_fern");
    public static final Item LILY_PAD = register("lily_pad");
    public static final Item MANGROVE_LOG = register("mangrove_log");
    public static final Item MAP = register("map");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item PAINTING = register("painting");
    public static final Item PAPER = register("paper");
    public static final Item POPPY = register("poppy");
    public static final Item PUFFERFISH = register("pufferfish");
    public static final Item RAW_COPPER = register("raw_copper");
    public static final Item RAW_IRON = register("raw_iron");
    public static final Item RED_MUSHROOM = register("red_mushroom");
    public static final Item SALMON = register("salmon");
    public static final Item SLIME_BALL = register("slime_ball");
    public static final Item SPRUCE_LOG = register("spruce_log");
    public static final Item SPRUCE_SAPLING = register("spruce_sapling");
    public static final Item SPYGLASS = register("spyglass");
    public static final Item SUGAR = register("sugar");
    public static final Item SWEET_BERRIES = register("sweet_berries");
    public static final Item TROPICAL_FISH = register("tropical_fish");
    public static final Item WHEAT_SEEDS = register("wheat_seeds");
    public static final Item WRITABLE_BOOK = register("writable_book");

    private static Item register(String path) {
        Item item = new Item("minecraft:" + path);
        BY_ID.put(item.id(), item);
        return item;
    }

    /** Host side: the item with that id ("paper" or "minecraft:paper"); an unknown id makes a new item. */
    public static Item byId(String id) {
        String full = id.contains(":") ? id : "minecraft:" + id;
        // Each unknown id gets a new item that computeIfAbsent keeps, so later lookups of that id
        // give the same instance; Minecraft's item registry instead gives air for an id it does
        // not hold.
        return BY_ID.computeIfAbsent(full, Item::new);
    }
}
