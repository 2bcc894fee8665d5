// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: only what Zenbeto calls, written from its callers.
package net.minecraft.client.renderer;

/** Only a name to pass to blit: the stand-in draws every texture the same way. */
public class RenderPipelines {
    public static final RenderPipelines GUI_TEXTURED = new RenderPipelines();

    private RenderPipelines() {
    }
}
