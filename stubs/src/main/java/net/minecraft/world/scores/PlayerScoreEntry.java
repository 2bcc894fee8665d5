// Stand-in for Minecraft's net.minecraft.world.scores.PlayerScoreEntry: only what Zenbeto calls, written from its callers.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** One score line: who holds it (a name), its value, and an optional display text. */
public class PlayerScoreEntry implements ReadOnlyScoreInfo {
    private final String owner;
    private final int value;
    private final Component display;

    public PlayerScoreEntry(String owner, int value, Component display) {
        this.owner = owner;
        this.value = value;
        this.display = display;
    }

    public String owner() {
        return owner;
    }

    @Override
    public int value() {
        return value;
    }

    public Component display() {
        return display;
    }

    /** The display text when set, else the owner's name. */
    public Component ownerName() {
        return display != null ? display : Component.literal(owner);
    }

    /** Holders starting with '#' are not shown. */
    public boolean isHidden() {
        return owner.startsWith("#");
    }
}
