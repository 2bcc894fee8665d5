// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version: only what Zenbeto calls, written from its callers.
package net.fabricmc.loader.api;

/**
 * Holds the raw text with no parsing or ordering, unlike Fabric Loader's Version, which is
 * comparable.
 */
public class Version {
    private final String text;

    public Version(String text) {
        this.text = text;
    }

    public String getFriendlyString() {
        return text;
    }
}
