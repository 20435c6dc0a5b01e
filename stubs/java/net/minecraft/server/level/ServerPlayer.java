package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Team;

/**
 * Stand-in for Minecraft's ServerPlayer. Packets sent to a player other than this client's are
 * kept on its connection list.
 */
public class ServerPlayer extends Entity {
    private final GameProfile profile;
    private final int permissionLevel;
    public final List<Object> connection = new ArrayList<>();

    public ServerPlayer(String name, Team team, ServerLevel level, double x, double y, double z, int permissionLevel) {
        super(name, team, level, x, y, z);
        this.profile = new GameProfile(m_20148_(), name);
        this.permissionLevel = permissionLevel;
    }

    /** True for the player of this machine's client. */
    public boolean isLocalPlayer() {
        Entity local = Minecraft.m_91087_().f_91074_;
        return local != null && local.m_20148_().equals(m_20148_());
    }

    /**
     * Minecraft sends this as a packet on the player's connection; this stub shows it in this
     * client's chat or prints it otherwise.
     */
    public void m_213846_(Component message) {
        if (isLocalPlayer()) {
            Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(message);
        } else {
            System.out.println("[to " + profile.getName() + "] " + message.getString());
        }
    }

    public GameProfile m_36316_() {
        return profile;
    }

    @Override
    public String m_6302_() {
        return profile.getName();
    }

    @Override
    protected int getPermissionLevel() {
        return permissionLevel;
    }
}
