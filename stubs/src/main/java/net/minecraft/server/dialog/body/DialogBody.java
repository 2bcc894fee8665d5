// Stand-in for Minecraft's net.minecraft.server.dialog.body.DialogBody: only what Zenbeto calls, written from its callers.
package net.minecraft.server.dialog.body;

public interface DialogBody {
    
}
