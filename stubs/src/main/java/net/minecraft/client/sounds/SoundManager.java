// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: only what Zenbeto calls, written from its callers.
package net.minecraft.client.sounds;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    /** Host: every sound played, in order. */
    public final List<SimpleSoundInstance> played = new CopyOnWriteArrayList<>();

    public void play(SimpleSoundInstance sound) {
        // Nothing is heard in this stub, since the sound is only recorded and printed, unlike
        // Minecraft, which plays it.
        played.add(sound);
        Minecraft.show(String.format(Locale.ROOT, "[sound] %s pitch=%.2f volume=%.2f",
                sound.sound(), sound.pitch(), sound.volume()));
    }
}
