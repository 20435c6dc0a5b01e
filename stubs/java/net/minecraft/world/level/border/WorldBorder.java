package net.minecraft.world.level.border;

/**
 * Stand-in for Minecraft's WorldBorder: a square around a centre, with the size it moves toward.
 */
public class WorldBorder {
    private final double centerX;
    private final double centerZ;
    private double size;
    private double targetSize;

    public WorldBorder(double centerX, double centerZ, double size, double targetSize) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.size = size;
        this.targetSize = targetSize;
    }

    public double m_6347_() {
        return centerX;
    }

    public double m_6345_() {
        return centerZ;
    }

    /**
     * Fixed until setSize; Minecraft's border moves this size toward the target over time.
     */
    public double m_61959_() {
        return size;
    }

    public double m_61961_() {
        return targetSize;
    }

    public void setSize(double size, double targetSize) {
        this.size = size;
        this.targetSize = targetSize;
    }
}
