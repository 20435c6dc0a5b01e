package net.minecraft.world.scores;

/**
 * Stand-in for Minecraft's Score: one holder's value in one objective.
 */
public class Score {
    private int value;

    public int m_83400_() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }
}
