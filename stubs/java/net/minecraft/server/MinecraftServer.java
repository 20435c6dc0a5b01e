package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.scores.Scoreboard;

/**
 * Stand-in for Minecraft's server: its levels, players, commands, scoreboard and command storage.
 */
public class MinecraftServer {
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final CommandStorage commandStorage = new CommandStorage();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    /**
     * Minecraft has no such method; there the server creates its levels itself while starting.
     */
    public ServerLevel addLevel(ResourceKey<Level> dimension, WorldBorder border) {
        ServerLevel level = new ServerLevel(this, dimension, border);
        levels.put(dimension, level);
        return level;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Commands m_129892_() {
        return commands;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Scoreboard m_129896_() {
        return scoreboard;
    }

    public CommandStorage m_129897_() {
        return commandStorage;
    }

    /** The players online, in the order they joined. */
    public static class PlayerList {
        private final List<ServerPlayer> players = new ArrayList<>();

        public void add(ServerPlayer player) {
            players.add(player);
        }

        public List<ServerPlayer> m_11314_() {
            return players;
        }

        public ServerPlayer m_11259_(UUID uuid) {
            return players.stream().filter(p -> p.m_20148_().equals(uuid)).findFirst().orElse(null);
        }
    }
}
