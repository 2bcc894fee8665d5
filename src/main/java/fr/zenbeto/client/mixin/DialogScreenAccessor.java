/*
 * Mixin accessor that reads the Dialog held by an open DialogScreen.
 */
package fr.zenbeto.client.mixin;

import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.server.dialog.Dialog;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DialogScreen.class)
public interface DialogScreenAccessor {

    @Accessor("dialog")
    Dialog zenbeto$dialog();
}
