package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * Stand-in for Forge's ClientChatEvent: a line the player sends. No listener here changes it, so
 * the message is the original one.
 */
public class ClientChatEvent extends Event {
    private final String message;

    public ClientChatEvent(String message) {
        this.message = message;
    }

    public String getOriginalMessage() {
        return message;
    }

    public String getMessage() {
        return message;
    }
}
