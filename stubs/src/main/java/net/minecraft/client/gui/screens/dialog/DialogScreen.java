// Stand-in for Minecraft's net.minecraft.client.gui.screens.dialog.DialogScreen: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.screens.dialog;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.body.DialogBody;
import net.minecraft.server.dialog.body.PlainMessage;

/** A server dialog: its title and its plain-message lines. */
public class DialogScreen<T extends Dialog> extends net.minecraft.client.gui.screens.Screen {
    private final T dialog;

    /**
     * Takes only the dialog; Minecraft's also takes the previous screen and a connection access.
     */
    public DialogScreen(T dialog) {
        super(dialog.common().title());
        this.dialog = dialog;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.centeredText(font, title.getString(), width / 2, 20, 0xFFFFFFFF);
        int y = 40;
        for (DialogBody b : dialog.common().body()) {
            if (b instanceof PlainMessage m) {
                g.centeredText(font, m.contents().getString(), width / 2, y, 0xFFE0E0E0);
                y += 12;
            }
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
