package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Forge's NetworkEvent, reduced to the context a packet handler gets.
 */
public class NetworkEvent {
    /** The sender is set for packets to the server. Work is run at once on the calling thread. */
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        public void enqueueWork(Runnable work) {
            work.run();
        }

        /** Nothing waits on it in one process. */
        public void setPacketHandled(boolean packetHandled) {
        }

        public ServerPlayer getSender() {
            return sender;
        }
    }
}
