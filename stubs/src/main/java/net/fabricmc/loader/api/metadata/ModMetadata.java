// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata: only what Zenbeto calls, written from its callers.
package net.fabricmc.loader.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.loader.api.Version;

/** What a fabric.mod.json says. */
public class ModMetadata {
    private final JsonObject json;

    public ModMetadata(JsonObject json) {
        this.json = json;
    }

    public String getId() {
        return json.get("id").getAsString();
    }

    public Version getVersion() {
        // A missing version gives 0.0.0 in this stub, where Fabric Loader refuses a
        // fabric.mod.json that has none.
        return new Version(json.has("version") ? json.get("version").getAsString() : "0.0.0");
    }

    /** Host: the class names of one entrypoint kind ("client"). */
    public List<String> getEntrypoints(String kind) {
        List<String> names = new ArrayList<>();
        JsonObject entrypoints = json.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has(kind)) {
            for (JsonElement e : entrypoints.getAsJsonArray(kind)) {
                names.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        return names;
    }
}
