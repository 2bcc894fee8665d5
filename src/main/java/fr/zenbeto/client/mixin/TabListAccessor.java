package fr.zenbeto.client.mixin;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accès à l'en-tête et au pied de la liste des joueurs.
 */
@Mixin(PlayerTabOverlay.class)
public interface TabListAccessor {

    /**
     * Read access to the header text of the player list.
     */
    @Accessor("header")
    Component zenbeto$header();

    /**
     * Read access to the footer text of the player list.
     */
    @Accessor("footer")
    Component zenbeto$footer();
}
