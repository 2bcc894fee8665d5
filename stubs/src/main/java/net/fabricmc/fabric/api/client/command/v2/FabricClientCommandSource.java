// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.command.v2;

/**
 * This source declares nothing, unlike Fabric API's source, which offers feedback and player
 * methods.
 */
public interface FabricClientCommandSource {
    
}
