/*
 * Adds two cancellable HEAD hooks on Screen's render-state extraction. While Hacker is active, the
 * first redraws the mod's own screens in horizontal bands, each shifted sideways, then adds an
 * overlay and skips the normal draw. The second skips drawing any container screen whose title
 * MenuScanner recognises while it is silent. Each hook cancels the original call only when it
 * acts.
 */
package fr.zenbeto.client.mixin;

import fr.zenbeto.client.Hacker;
import fr.zenbeto.client.MenuScanner;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class ScreenRenderMixin {

    /**
     * The flag guards against re-entry. The glitch calls the same method once per band, which runs
     * this hook again, and the flag lets those nested calls draw normally.
     */
    private static boolean zenbeto$busy;

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"), cancellable = true)
    private void zenbeto$glitch(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (zenbeto$busy || !Hacker.active()) return;
        Screen self = (Screen) (Object) this;
        String cn = self.getClass().getName();
        // Nos fenêtres uniquement, sauf la carte et Spotify.
        if (!cn.startsWith("fr.zenbeto.client.") || cn.endsWith("MapScreen") || cn.endsWith("SpotifyScreen")) return;

        zenbeto$busy = true;
        try {
            double t = System.currentTimeMillis() / 1000.0;
            float intensity = Hacker.intensity(t);
            int[] bands = Hacker.bands(self.height, t, intensity); // [top, bottom, décalage] par triplet
            // Each triplet clips drawing to rows top through bottom and shifts everything in that
            // strip by the offset along x.
            for (int i = 0; i < bands.length; i += 3) {
                graphics.enableScissor(0, bands[i], self.width, bands[i + 1]);
                graphics.pose().pushMatrix();
                graphics.pose().translate(bands[i + 2], 0);
                self.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, partialTick);
                graphics.pose().popMatrix();
                graphics.disableScissor();
            }
            Hacker.overlay(graphics, self.width, self.height, t, intensity);
        } finally {
            // The flag is reset in finally so that an exception while drawing cannot leave the
            // glitch turned off for good.
            zenbeto$busy = false;
        }
        // Cancelling here stops a full unshifted draw from running on top of the bands.
        ci.cancel();
    }

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"), cancellable = true)
    private void zenbeto$hideSilentMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (MenuScanner.silent() && (Object) this instanceof AbstractContainerScreen<?> s
                && MenuScanner.isJobsTitle(s.getTitle().getString())) {
            ci.cancel();
        }
    }
}
