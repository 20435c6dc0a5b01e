package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's Scoreboard: objectives by name and each holder's scores.
 */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();

    public Objective addObjective(String name) {
        return objectives.computeIfAbsent(name, Objective::new);
    }

    public Objective m_83477_(String name) {
        return objectives.get(name);
    }

    public boolean m_83461_(String holder, Objective objective) {
        return scores.getOrDefault(holder, Map.of()).containsKey(objective);
    }

    /** The holder's score, created at 0 when it has none yet. */
    public Score m_83471_(String holder, Objective objective) {
        return scores.computeIfAbsent(holder, h -> new HashMap<>()).computeIfAbsent(objective, o -> new Score());
    }

    public Collection<String> m_83474_() {
        return objectives.keySet();
    }
}
