package net.minecraft.world.scores;

/**
 * Stand-in for Minecraft's Team.
 */
public class Team {
    private final String name;

    /**
     * Minecraft's Team is abstract and cannot be built directly.
     */
    public Team(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
