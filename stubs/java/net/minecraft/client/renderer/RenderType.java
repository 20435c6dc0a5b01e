package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's RenderType: a textured type.
 */
public class RenderType {
    /**
     * Only a texture is kept; Minecraft's render types also carry shader, blending and depth
     * state.
     */
    private final ResourceLocation texture;

    private RenderType(ResourceLocation texture) {
        this.texture = texture;
    }

    public static RenderType m_110500_(ResourceLocation texture) {
        return new RenderType(texture);
    }

    public ResourceLocation texture() {
        return texture;
    }
}
