package fr.zenbeto.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Icones des items du jeu reprises par leur cle de model. Deux formes : {@link #draw}
 * pour le HUD, {@link #stack} pour obtenir un vrai {@link ItemStack}.
 */
public final class ItemIcons {
	private ItemIcons() {}

	/** Cle de model -> pile (null = inconnu/absent). Invalidee regulierement : les
	 *  resource packs peuvent changer a chaud. */
	private static final Map<String, ItemStack> CACHE = new HashMap<>();
	private static long checkedAt = 0;

	/** Pile portant le model designe par la cle, ou null si aucun model chargé ne correspond. */
	public static ItemStack stack(String model) {
		if (model == null || model.isEmpty()) return null;
		if (System.currentTimeMillis() - checkedAt > 5000) {  // les packs changent a chaud
			checkedAt = System.currentTimeMillis();
			CACHE.clear();
		}
		if (CACHE.containsKey(model)) return CACHE.get(model);
		ItemStack found = null;
		Identifier id = Identifier.tryParse(model);
		if (id != null && Minecraft.getInstance().getResourceManager()
				.getResource(Identifier.fromNamespaceAndPath(id.getNamespace(), "items/" + id.getPath() + ".json")).isPresent()) {
			found = new ItemStack(Items.PAPER);
			found.set(DataComponents.ITEM_MODEL, id);
		}
		CACHE.put(model, found);
		return found;
	}

	/** Dessine l'icone. False si la cle ne designe aucun model connu. */
	public static boolean draw(GuiGraphicsExtractor graphics, String model, float x, float y, float size) {
		ItemStack s = stack(model);
		if (s == null) return false;
		MapView.item(graphics, s, x, y, size);
		return true;
	}

	/** Quantite de cet item dans l'inventaire du joueur. */
	public static int owned(String model) {
		LocalPlayer player = Minecraft.getInstance().player;
		Identifier id = Identifier.tryParse(model == null || model.isEmpty() ? " " : model);
		if (player == null || id == null) return 0;
		int total = 0;
		Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (!s.isEmpty() && id.equals(s.get(DataComponents.ITEM_MODEL))) total += s.getCount();
		}
		return total;
	}
}
