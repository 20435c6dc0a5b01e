package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Stand-in for Minecraft's Level: a dimension with its world border and block entities.
 */
public class Level {
    private final ResourceKey<Level> dimension;
    private final WorldBorder border;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public Level(ResourceKey<Level> dimension, WorldBorder border) {
        this.dimension = dimension;
        this.border = border;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public WorldBorder m_6857_() {
        return border;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Minecraft takes only the block entity, which holds its position; this stub takes the
     * position separately.
     */
    public void setBlockEntity(BlockPos pos, BlockEntity blockEntity) {
        blockEntities.put(pos, blockEntity);
    }
}
