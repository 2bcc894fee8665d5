// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what Zenbeto calls, written from its callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Decides, entity by entity, what a frame draws. */
public class EntityRenderDispatcher {
    /** Asked once per entity each frame; a mod mixin may turn the answer to false. */
    public boolean shouldRender(Entity entity) {
        // Always true in this stub, unlike Minecraft, which also leaves out entities outside the
        // view.
        return true;
    }
}
