package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's Font: 6 units a character, lines 9 high. Drawing prints the line.
 */
public class Font {
    public enum DisplayMode { SEE_THROUGH }

    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text.length() * 6;
    }

    /**
     * Unlike Minecraft's Font, ignores shadow, pose, buffers, background and light.
     */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        System.out.printf("[render] text '%s' x=%s y=%s color=#%08X%n", text, x, y, color);
        return (int) x + m_92895_(text);
    }
}
