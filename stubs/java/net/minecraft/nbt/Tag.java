package net.minecraft.nbt;

/**
 * Stand-in for Minecraft's NBT tag: a value that prints as SNBT.
 */
public interface Tag {
    String m_7916_();
}
