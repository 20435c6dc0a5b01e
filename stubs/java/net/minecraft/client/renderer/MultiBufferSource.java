package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Stand-in for Minecraft's MultiBufferSource: a vertex consumer per render type.
 */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return new VertexConsumer(type);
        }

        /** Ends the batch; nothing is drawn. */
        public void m_109911_() {
        }
    }
}
