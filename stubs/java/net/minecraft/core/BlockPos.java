package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's BlockPos: a block's integer coordinates, equal by value.
 */
public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block that contains the point. */
    public static BlockPos m_274446_(Vec3 vec) {
        return new BlockPos(Mth.m_14107_(vec.f_82479_), Mth.m_14107_(vec.f_82480_), Mth.m_14107_(vec.f_82481_));
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    /**
     * The hash mixes x first, unlike Minecraft's Vec3i, which hashes (y + z * 31) * 31 + x; equal
     * positions still hash alike.
     */
    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
