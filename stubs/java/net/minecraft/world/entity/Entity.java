package net.minecraft.world.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

/**
 * Stand-in for Minecraft's Entity: a named thing at a position in a level. Its UUID follows from
 * its name, so the client's and the server's copy of a player share one.
 */
public class Entity {
    private final UUID uuid;
    private final String name;
    private final Team team;
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Entity(String name, Team team, Level level, double x, double y, double z) {
        // Minecraft gives an entity a random UUID; this stub derives it from the name, so
        // same-named entities share one.
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.name = name;
        this.team = team;
        moveTo(level, x, y, z, 0f, 0f);
    }

    public void moveTo(Level level, double x, double y, double z, float yaw, float pitch) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Level m_9236_() {
        return level;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position());
    }

    public double m_20185_() {
        return x;
    }

    public double m_20189_() {
        return z;
    }

    public Component m_5446_() {
        return Component.m_237113_(name);
    }

    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** A player's name; any other entity's UUID. */
    public String m_6302_() {
        return uuid.toString();
    }

    public Team m_5647_() {
        return team;
    }

    /**
     * Minecraft writes many more fields and the UUID as an int array; this stub writes only Pos
     * and the UUID as a string.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        return tag.put("Pos", new ListTag(List.of(new DoubleTag(x), new DoubleTag(y), new DoubleTag(z))))
                .put("UUID", new StringTag(uuid.toString()));
    }

    /** A command source at this entity, with its permission level. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, position(), (ServerLevel) level, getPermissionLevel(), name);
    }

    protected int getPermissionLevel() {
        return 0;
    }
}
