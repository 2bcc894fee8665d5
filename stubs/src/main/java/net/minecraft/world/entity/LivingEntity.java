// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what Zenbeto calls, written from its callers.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public abstract class LivingEntity extends Entity {
    private float health = 20, maxHealth = 20, absorption;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType type, int id) {
        super(type, id);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        // Clamped only at 0 here; the game's setHealth also caps health at getMaxHealth().
        this.health = Math.max(0, health);
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    /** Host side. */
    public void setMaxHealth(float maxHealth) {
        this.maxHealth = maxHealth;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float absorption) {
        // Stored as given, while the game clamps absorption between 0 and the entity's maximum
        // absorption.
        this.absorption = absorption;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    @Override
    public float getEyeHeight() {
        return height * 0.9f;
    }
}
