package net.minecraft.nbt;

/**
 * Stand-in for Minecraft's DoubleTag: prints with the d suffix.
 */
public class DoubleTag implements Tag {
    private final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    @Override
    public String m_7916_() {
        return value + "d";
    }
}
