// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only what Zenbeto calls, written from its callers.
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

/** A player: its profile, inventory (the main hand is the selected hotbar slot), open menu and game mode. */
public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel;
    /** The cast fishing hook, null when none. */
    public Entity fishing;
    /** "survival", "creative", "adventure" or "spectator". */
    public String gameMode = "survival";

    protected Player(int id, GameProfile profile) {
        super(EntityType.PLAYER, id);
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    @Override
    public UUID getUUID() {
        return profile.id();
    }

    @Override
    public String getScoreboardName() {
        return profile.name();
    }

    @Override
    public Component getName() {
        return Component.literal(profile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    @Override
    public float getEyeHeight() {
        return isCrouching() ? 1.27f : 1.62f;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.equals("spectator");
    }

    public boolean isCreative() {
        return gameMode.equals("creative");
    }

    /** Back to the player's own inventory menu. */
    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
