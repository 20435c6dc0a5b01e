package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's VertexConsumer: nothing is drawn; each finished quad prints its texture,
 * colour and corners as given (before the pose).
 */
public class VertexConsumer {
    private final RenderType type;
    private final StringBuilder corners = new StringBuilder();
    private int vertices;
    private int color;

    public VertexConsumer(RenderType type) {
        this.type = type;
    }

    /**
     * Keeps only x and y; Minecraft's version transforms the position by the pose matrix.
     */
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        corners.append(corners.length() == 0 ? "" : " ").append(x).append(',').append(y);
        return this;
    }

    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        color = a << 24 | r << 16 | g << 8 | b;
        return this;
    }

    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    public VertexConsumer m_85969_(int light) {
        return this;
    }

    public void m_5752_() {
        if (++vertices == 4) {
            System.out.printf("[render] quad %s color=#%08X corners=%s%n", type.texture(), color, corners);
            vertices = 0;
            corners.setLength(0);
        }
    }
}
