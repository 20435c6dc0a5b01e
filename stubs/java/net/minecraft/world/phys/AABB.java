package net.minecraft.world.phys;

/**
 * Stand-in for Minecraft's AABB, reduced to the X and Z bounds the mod reads.
 */
public class AABB {
    public final double f_82288_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82293_;

    public AABB(double minX, double minZ, double maxX, double maxZ) {
        this.f_82288_ = minX;
        this.f_82290_ = minZ;
        this.f_82291_ = maxX;
        this.f_82293_ = maxZ;
    }
}
