package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with what permission.
 * Feedback goes to the source's chat (the server console for a source with no player).
 */
public class CommandSourceStack {
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel, String textName) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public String m_81368_() {
        return textName;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** The same source with another permission level. */
    public CommandSourceStack m_81325_(int permissionLevel) {
        return new CommandSourceStack(entity, position, level, permissionLevel, textName);
    }

    public Entity m_81373_() {
        return entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public MinecraftServer m_81377_() {
        return level.getServer();
    }

    /**
     * allowLogging is ignored; Minecraft also broadcasts such feedback to operators when it is
     * true.
     */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        send(message.get());
    }

    /**
     * Minecraft shows failures in red; here the text goes out unstyled.
     */
    public void m_81352_(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else {
            System.out.println("[server] " + message.getString());
        }
    }
}
