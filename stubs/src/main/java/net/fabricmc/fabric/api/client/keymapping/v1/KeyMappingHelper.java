// Stand-in for Fabric API's net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public class KeyMappingHelper {
    /** Every KeyMapping is live once made (KeyMapping.ALL), so registering only returns it. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // The mapping is returned without checks here, where Fabric API throws when the same
        // mapping is registered twice.
        return mapping;
    }
}
