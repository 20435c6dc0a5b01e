package net.minecraft.nbt;

/**
 * Stand-in for Minecraft's StringTag: prints in double quotes.
 */
public class StringTag implements Tag {
    private final String value;

    public StringTag(String value) {
        this.value = value;
    }

    @Override
    public String m_7916_() {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
