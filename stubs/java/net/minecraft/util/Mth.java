package net.minecraft.util;

/**
 * Stand-in for Minecraft's Mth: the few math helpers the mod calls.
 */
public final class Mth {
    private Mth() {
    }

    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }
}
