// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceExtractor: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player's face: skins are not drawn here, so a plain face of the given size. */
public class PlayerFaceExtractor {
    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, 0xFFC49A74);
        g.fill(x, y, x + size, y + size / 4, 0xFF4A3222);
        int eye = Math.max(1, size / 8);
        g.fill(x + size / 4, y + size / 2, x + size / 4 + eye, y + size / 2 + eye, 0xFF3050A0);
        g.fill(x + size * 3 / 4 - eye, y + size / 2, x + size * 3 / 4, y + size / 2 + eye, 0xFF3050A0);
    }
}
