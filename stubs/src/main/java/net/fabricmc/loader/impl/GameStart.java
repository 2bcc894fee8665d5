// Stand-in for Fabric Loader's game start (net.fabricmc.loader.impl): the host boots the client the way the loader would.
package net.fabricmc.loader.impl;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;

public final class GameStart {
    private static boolean booted;

    private GameStart() {}

    /** Once per JVM: makes each mod's "client" entrypoints and calls onInitializeClient, loads the
     *  saved key bindings, then lets the mods register their client commands. */
    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        Minecraft mc = Minecraft.getInstance();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (String name : mod.getMetadata().getEntrypoints("client")) {
                try {
                    // Class::member entries fail here with IllegalStateException, unlike Fabric
                    // Loader's default adapter, which accepts them.
                    ClientModInitializer init = (ClientModInitializer) Class.forName(name)
                            .getDeclaredConstructor().newInstance();
                    init.onInitializeClient();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, e);
                }
            }
        }
        mc.options.load();
        // Fires only once at boot and with a null build context, where Fabric API fires this
        // callback on each world join.
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommands.DISPATCHER, null);
    }
}
