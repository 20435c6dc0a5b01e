package net.minecraft.world.scores;

/**
 * Stand-in for Minecraft's scoreboard Objective.
 */
public class Objective {
    private final String name;

    public Objective(String name) {
        this.name = name;
    }
}
