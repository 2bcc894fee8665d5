/*
 * Intercepts open-screen packets so that a jobs menu awaited by MenuScanner's background sync is
 * never shown. It is handed to MenuScanner through a screenless ChestMenu, or refused when the
 * player already has a screen open, and every other packet reaches the game's handler unchanged.
 */
package fr.zenbeto.client.mixin;

import fr.zenbeto.client.MenuScanner;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.inventory.ChestMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class OpenScreenMixin {

    /**
     * Menu /jobs attendu par une synchro invisible : il est lu sans écran, ou refusé si un écran
     * est déjà ouvert. Dans les deux cas, aucun écran ne s'ouvre.
     */
    @Inject(method = "handleOpenScreen", at = @At("HEAD"), cancellable = true)
    private void zenbeto$headless(ClientboundOpenScreenPacket packet, CallbackInfo ci) {
        String title = packet.getTitle().getString();
        // Both checks must pass; otherwise the method returns and the normal handler opens the
        // screen as usual.
        if (!MenuScanner.expectingMenu() || !MenuScanner.isJobsTitle(title)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() != null) {
            MenuScanner.rejectMenu(packet.getContainerId());
        } else {
            // Installing the menu as the player's container lets the container content packets
            // that follow for this id fill it, which is what MenuScanner then reads.
            ChestMenu menu = new ChestMenu(packet.getContainerId(), packet.getRows());
            mc.player.containerMenu = menu;
            MenuScanner.onHeadlessMenu(menu, title);
        }
        // Cancelling in both branches keeps the normal handler from opening a chest screen.
        ci.cancel();
    }
}
