package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Stand-in for Minecraft's ServerLevel: a level of the server, holding its non-player entities
 * (players are in the server's player list).
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    public final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, WorldBorder border) {
        super(dimension, border);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
