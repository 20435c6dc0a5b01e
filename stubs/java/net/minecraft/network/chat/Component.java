package net.minecraft.network.chat;

/**
 * Stand-in for Minecraft's chat Component. There are no language files, so a translatable
 * component's text is its key followed by its arguments.
 */
public interface Component {
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args) {
            text.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return new MutableComponent(text.toString());
    }
}
