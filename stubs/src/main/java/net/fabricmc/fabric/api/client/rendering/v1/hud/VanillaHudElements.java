// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public class VanillaHudElements {
    /**
     * Only chat is defined here, where Fabric API names every vanilla HUD layer.
     */
    public static final Identifier CHAT = Identifier.fromNamespaceAndPath("minecraft", "chat");
}
