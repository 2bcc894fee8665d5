// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what Zenbeto calls, written from its callers.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Resources are the classpath files assets/<namespace>/<path>. */
public class ResourceManager {
    public ResourceManager() {
    }

    public Optional<Resource> getResource(Identifier id) {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
