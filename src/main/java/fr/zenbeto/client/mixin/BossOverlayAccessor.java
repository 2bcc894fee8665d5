/*
 * Mixin accessor exposing the boss health overlay's private map of boss events, keyed by UUID, so
 * mod code can read the current boss bars.
 */
package fr.zenbeto.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accès à la table des barres de boss.
 */
@Mixin(BossHealthOverlay.class)
public interface BossOverlayAccessor {

    @Accessor("events")
    Map<UUID, LerpingBossEvent> zenbeto$events();
}
