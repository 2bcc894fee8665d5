package fr.zenbeto.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/** Where the player is playing. Features that only make sense on SAO check {@link #onSao}. */
public final class Server {
    private Server() {}

    /** Connected to SaoWorld. False in single player and on any other server —
     *  unless {@code -Dzenbeto.forceSao=true} (a debug flag to test the SAO
     *  features elsewhere). */
    public static boolean onSao() {
        Minecraft mc = Minecraft.getInstance();
        // With no player this is false, even when the debug flag is set.
        if (mc.player == null) return false;
        if (Boolean.getBoolean("zenbeto.forceSao")) return true;
        ServerData s = mc.getCurrentServer();
        // Matches a case-insensitive substring of the address, so any host containing "saoworld"
        // counts.
        return s != null && s.ip != null && s.ip.toLowerCase(Locale.ROOT).contains("saoworld");
    }
}
