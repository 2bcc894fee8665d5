// Stand-in for Minecraft's net.minecraft.resources.Identifier: only what Zenbeto calls, written from its callers.
package net.minecraft.resources;

import java.util.Objects;

/** A "namespace:path" name. */
public class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // No check runs here, where the game's fromNamespaceAndPath throws on characters that are
        // not allowed.
        return new Identifier(namespace, path);
    }

    /** "ns:path" or "path" (namespace "minecraft"); null when a part holds a character
     *  outside a-z, 0-9, "_", "-", "." (and "/" in the path). */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        String ns = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        // Here ":stone" and "ns:" give null. The game reads a leading colon as the namespace
        // "minecraft" and accepts an empty path.
        if (ns.isEmpty() || path.isEmpty() || !ns.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) return null;
        return new Identifier(ns, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
