// Stand-in for Fabric API's net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = new Event<>(list -> (message, overlay) -> {
        for (Game l : list) l.onReceiveGameMessage(message, overlay);
    });
    public static final Event<Chat> CHAT = new Event<>(list -> (message, signed, sender, bound, time) -> {
        for (Chat l : list) l.onReceiveChatMessage(message, signed, sender, bound, time);
    });

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }

    /** {@code signedMessage} and {@code bound} are unused by the mod; the host passes null. */
    @FunctionalInterface
    public interface Chat {
        /**
         * The two parameters are typed Object here, where Fabric API types them as
         * PlayerChatMessage and ChatType.Bound.
         */
        void onReceiveChatMessage(Component message, Object signedMessage, GameProfile sender, Object bound, Instant time);
    }
}
