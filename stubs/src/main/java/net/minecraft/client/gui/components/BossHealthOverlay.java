// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/** The boss bars on screen; the mod reads {@code events} through a mixin accessor. */
public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    /** Host: adds the bar or updates it. */
    public void update(UUID id, Component name, float progress) {
        // Only name and progress are tracked here, while Minecraft's bars also carry a colour and
        // an overlay style.
        LerpingBossEvent e = events.get(id);
        if (e == null) {
            events.put(id, new LerpingBossEvent(name, progress));
        } else {
            e.setName(name);
            e.setProgress(progress);
        }
    }

    /** Host. */
    public void remove(UUID id) {
        events.remove(id);
    }
}
