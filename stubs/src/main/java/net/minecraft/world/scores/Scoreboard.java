// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard: only what Zenbeto calls, written from its callers.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Objectives with their scores per holder name, the objective shown in each display slot, and teams. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<Objective, Map<String, PlayerScoreEntry>> scores = new HashMap<>();
    private final Map<DisplaySlot, Objective> shown = new EnumMap<>(DisplaySlot.class);
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    // ---- Host side ----

    /** An objective with that name, made (or retitled) with that title. */
    public Objective addObjective(String name, Component displayName) {
        // A name already in use is reused and retitled here, whereas Minecraft's addObjective
        // throws for a duplicate name.
        Objective o = objectives.computeIfAbsent(name, n -> new Objective(n, displayName));
        o.setDisplayName(displayName);
        return o;
    }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        scores.remove(objective);
        shown.values().removeIf(o -> o == objective);
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    /** Shows an objective in a slot; null empties the slot. */
    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) shown.remove(slot);
        else shown.put(slot, objective);
    }

    /** Sets a holder's score; {@code display} (may be null) is the text shown instead of the holder's name. */
    public void setScore(String owner, Objective objective, int value, Component display) {
        scores.computeIfAbsent(objective, o -> new LinkedHashMap<>()).put(owner, new PlayerScoreEntry(owner, value, display));
    }

    public PlayerTeam addPlayerTeam(String name) {
        return teams.computeIfAbsent(name, PlayerTeam::new);
    }

    public void addPlayerToTeam(String owner, PlayerTeam team) {
        teamOf.put(owner, team);
    }

    // ---- What the mod reads ----

    public Objective getDisplayObjective(DisplaySlot slot) {
        return shown.get(slot);
    }

    /** The holder's score, or null when it has none. */
    public ReadOnlyScoreInfo getPlayerScoreInfo(Entity holder, Objective objective) {
        Map<String, PlayerScoreEntry> m = scores.get(objective);
        return m == null ? null : m.get(holder.getScoreboardName());
    }

    /** The objective's scores, highest first. */
    public List<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> out = new ArrayList<>(scores.getOrDefault(objective, Map.of()).values());
        out.sort(Comparator.comparingInt(PlayerScoreEntry::value).reversed());
        return out;
    }

    public PlayerTeam getPlayersTeam(String owner) {
        return teamOf.get(owner);
    }
}
