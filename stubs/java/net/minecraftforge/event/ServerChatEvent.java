package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Stand-in for Forge's ServerChatEvent: a chat line as the server receives it.
 */
public class ServerChatEvent extends Event {
    private final ServerPlayer player;
    private final String rawText;

    public ServerChatEvent(ServerPlayer player, String rawText) {
        this.player = player;
        this.rawText = rawText;
    }

    public String getUsername() {
        return player.m_36316_().getName();
    }

    public String getRawText() {
        return rawText;
    }
}
