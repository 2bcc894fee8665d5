/*
 * Vetoes rendering from the start of EntityRenderDispatcher.shouldRender whenever
 * HidePlayers.isHidden accepts the entity, while every other entity still goes through the game's
 * normal visibility checks.
 */
package fr.zenbeto.client.mixin;

import fr.zenbeto.client.HidePlayers;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public class EntityRenderMixin {

    /** Les joueurs masqués, leurs montures et leurs cosmétiques ne sont pas dessinés. */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void zenbeto$hidePlayers(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only a hidden entity sets the result, which cancels the rest of the method; no entity is
        // ever forced to render.
        if (HidePlayers.isHidden(entity)) cir.setReturnValue(false);
    }
}
