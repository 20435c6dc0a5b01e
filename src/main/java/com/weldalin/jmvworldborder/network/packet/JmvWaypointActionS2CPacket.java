/*
 * Sends the client a batch of waypoint JSON strings plus an action name and an announce flag,
 * which handle passes unchanged to JmvWaypointClientHandler on the game thread. encode writes the
 * count, each string, then the action and flag, and decode reads them back in that order.
 */
package com.weldalin.jmvworldborder.network.packet;

import com.weldalin.jmvworldborder.client.JmvWaypointClientHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class JmvWaypointActionS2CPacket {
    private final List<String> waypointJsons;
    private final String action;
    private final boolean announce;

    public JmvWaypointActionS2CPacket(List<String> waypointJsons, String action, boolean announce) {
        this.waypointJsons = waypointJsons;
        this.action = action;
        this.announce = announce;
    }

    public static void encode(JmvWaypointActionS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.waypointJsons.size());
        for (String json : msg.waypointJsons) {
            buf.m_130070_(json);
        }
        buf.m_130070_(msg.action);
        buf.writeBoolean(msg.announce);
    }

    public static JmvWaypointActionS2CPacket decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // Math.max keeps a negative decoded count from being used as the list capacity, which
        // would throw; the loop below then reads nothing.
        List<String> waypointJsons = new ArrayList<>(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            waypointJsons.add(buf.m_130277_());
        }

        String action = buf.m_130277_();
        boolean announce = buf.readBoolean();
        return new JmvWaypointActionS2CPacket(waypointJsons, action, announce);
    }

    public static void handle(JmvWaypointActionS2CPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Runs as queued work on the game thread; the list is handed over as decoded.
        ctx.enqueueWork(() -> JmvWaypointClientHandler.handleWaypointAction(
                msg.waypointJsons,
                msg.action,
                msg.announce
        ));
        ctx.setPacketHandled(true);
    }
}
