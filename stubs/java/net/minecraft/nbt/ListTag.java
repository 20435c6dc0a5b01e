package net.minecraft.nbt;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for Minecraft's ListTag.
 */
public class ListTag implements Tag {
    private final List<Tag> tags;

    /**
     * Mixed element types are kept here; Minecraft's ListTag rejects a tag whose type differs from
     * the list's.
     */
    public ListTag(List<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public String m_7916_() {
        return tags.stream().map(Tag::m_7916_).collect(Collectors.joining(",", "[", "]"));
    }
}
