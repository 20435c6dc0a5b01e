package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Stand-in for Minecraft's ClientLevel: the client's copy of the level its player is in.
 */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, WorldBorder border) {
        super(dimension, border);
    }
}
