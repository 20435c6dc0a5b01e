package com.mojang.blaze3d.systems;

/**
 * Stand-in for Minecraft's RenderSystem: there is no renderer, so the depth state calls do nothing.
 */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void disableDepthTest() {
    }

    public static void enableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }
}
