package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's CommandStorage: data kept by commands under resource locations.
 */
public class CommandStorage {
    private final Map<ResourceLocation, CompoundTag> storage = new HashMap<>();

    public CompoundTag m_78044_(ResourceLocation id) {
        return storage.getOrDefault(id, new CompoundTag());
    }

    /**
     * The tag is kept only in memory, unlike Minecraft's CommandStorage, which marks itself for
     * saving with the world.
     */
    public void set(ResourceLocation id, CompoundTag tag) {
        storage.put(id, tag);
    }
}
