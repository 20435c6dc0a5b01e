package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.eventbus.api.Event;

/**
 * Stand-in for Forge's RenderLevelStageEvent: one stage of drawing a frame.
 */
public class RenderLevelStageEvent extends Event {
    /**
     * Forge defines many more stages than these three.
     */
    public enum Stage {
        AFTER_SOLID_BLOCKS,
        AFTER_PARTICLES,
        AFTER_WEATHER
    }

    private final Stage stage;
    private final PoseStack poseStack;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack) {
        this.stage = stage;
        this.poseStack = poseStack;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }
}
