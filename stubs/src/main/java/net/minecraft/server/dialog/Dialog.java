// Stand-in for Minecraft's net.minecraft.server.dialog.Dialog: only what Zenbeto calls, written from its callers.
package net.minecraft.server.dialog;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.dialog.body.DialogBody;

/** A dialog the server shows: a title over body elements. */
public interface Dialog {
    Common common();

    /** What every dialog has. */
    record Common(Component title, List<DialogBody> body) {
    }

    /** A dialog with nothing but its title and body (what the host shows). */
    record Notice(Common common) implements Dialog {
        public Notice(Component title, List<DialogBody> body) {
            this(new Common(title, List.copyOf(body)));
        }
    }
}
