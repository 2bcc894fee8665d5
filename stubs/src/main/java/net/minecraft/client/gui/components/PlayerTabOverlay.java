// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerTabOverlay: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The tab list's header and footer; the mod reads them through a mixin accessor. */
public class PlayerTabOverlay {
    private Component header;
    private Component footer;

    /** Host. */
    public void setHeader(Component header) {
        this.header = header;
    }

    /** Host. */
    public void setFooter(Component footer) {
        this.footer = footer;
    }
}
