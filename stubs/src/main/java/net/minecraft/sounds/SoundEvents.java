// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only what Zenbeto calls, written from its callers.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = new Holder<>(of("block.note_block.bell"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = new Holder<>(of("block.note_block.pling"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = new Holder<>(of("block.note_block.chime"));
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");
    public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");

    /**
     * Events made here are not entered in any registry, unlike Minecraft's, which registers each
     * sound event.
     */
    private static SoundEvent of(String path) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
