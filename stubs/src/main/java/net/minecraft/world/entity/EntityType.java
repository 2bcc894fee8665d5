// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: an entity kind with its id, name and size.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;

public final class EntityType {
    public static final EntityType PLAYER = new EntityType("player", "Player", 0.6f, 1.8f);
    public static final EntityType ZOMBIE = new EntityType("zombie", "Zombie", 0.6f, 1.95f);
    public static final EntityType PIG = new EntityType("pig", "Pig", 0.9f, 0.9f);
    public static final EntityType ARMOR_STAND = new EntityType("armor_stand", "Armor Stand", 0.5f, 1.975f);
    public static final EntityType ITEM_DISPLAY = new EntityType("item_display", "Item Display", 0f, 0f);
    public static final EntityType TEXT_DISPLAY = new EntityType("text_display", "Text Display", 0f, 0f);
    public static final EntityType INTERACTION = new EntityType("interaction", "Interaction", 1f, 1f);
    public static final EntityType FISHING_BOBBER = new EntityType("fishing_bobber", "Fishing Bobber", 0.25f, 0.25f);

    public final String path, name;
    public final float width, height;

    public EntityType(String path, String name, float width, float height) {
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    // The mod reads the id as getType().builtInRegistryHolder().key().identifier(); one object answers each step.
    public EntityType builtInRegistryHolder() {
        // In Minecraft this returns the type's registry holder; this stub returns the type itself
        // instead.
        return this;
    }

    /**
     * In Minecraft this gives a resource key; in this stub it is again the type.
     */
    public EntityType key() {
        return this;
    }

    public Identifier identifier() {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }

    @Override
    public String toString() {
        return "minecraft:" + path;
    }
}
