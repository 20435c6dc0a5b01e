package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for Minecraft's CompoundTag: named tags in insertion order.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag put(String key, Tag tag) {
        tags.put(key, tag);
        return this;
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    @Override
    public String m_7916_() {
        // Insertion order, keys unquoted; Minecraft sorts keys, quoting unusual ones.
        return tags.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue().m_7916_())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
