package net.minecraft.world.level.block.entity;

import net.minecraft.nbt.CompoundTag;

/**
 * Stand-in for Minecraft's BlockEntity: a block's stored data.
 */
public class BlockEntity {
    private final CompoundTag data;

    public BlockEntity(CompoundTag data) {
        this.data = data;
    }

    public CompoundTag m_187480_() {
        return data;
    }
}
