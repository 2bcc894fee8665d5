// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: only what Zenbeto calls, written from its callers.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** A team: its members' names are shown between its prefix and suffix. */
public class PlayerTeam {
    private final String name;
    private Component prefix = Component.empty(), suffix = Component.empty();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlayerPrefix(Component prefix) {
        this.prefix = prefix;
    }

    public void setPlayerSuffix(Component suffix) {
        this.suffix = suffix;
    }

    /** prefix + name + suffix; the name alone when there is no team. */
    public static Component formatNameForTeam(PlayerTeam team, Component name) {
        if (team == null) return name.copy();
        // No team colour is applied to the name here, unlike Minecraft.
        return Component.empty().append(team.prefix.copy()).append(name.copy()).append(team.suffix.copy());
    }
}
