/*
 * One Forge SimpleChannel carries a client-to-server waypoint placement request and two
 * server-to-client action packets. init registers each packet class with its encoder, decoder and
 * handler. It must run before any send, because sendToServer and sendToPlayer only pass packets to
 * the channel. consumerMainThread runs every handler on the main thread rather than the network
 * thread.
 */
package com.weldalin.jmvworldborder.network;

import com.weldalin.jmvworldborder.network.packet.JmvBillboardActionS2CPacket;
import com.weldalin.jmvworldborder.network.packet.JmvWaypointActionS2CPacket;
import com.weldalin.jmvworldborder.network.packet.PlaceSharedWaypointC2SPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * SimpleChannel used between client and server for shared waypoints and billboards.
 */
public final class JmvWbNetwork {
    private JmvWbNetwork() {}

    /**
     * Both sides accept only an exact match of this string, so a peer whose channel version
     * differs is refused.
     */
    private static final String PROTOCOL_VERSION = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("jmvworldborder", "main"))
            .networkProtocolVersion(() -> PROTOCOL_VERSION)
            .clientAcceptedVersions(PROTOCOL_VERSION::equals)
            .serverAcceptedVersions(PROTOCOL_VERSION::equals)
            .simpleChannel();

    /**
     * Discriminators follow registration order: PlaceSharedWaypointC2SPacket gets 0,
     * JmvWaypointActionS2CPacket 1 and JmvBillboardActionS2CPacket 2. Client and server must
     * therefore register the same classes in the same order, and reordering init changes every
     * later id.
     */
    private static int packetId = 0;

    public static void init() {
        CHANNEL.messageBuilder(PlaceSharedWaypointC2SPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PlaceSharedWaypointC2SPacket::encode)
                .decoder(PlaceSharedWaypointC2SPacket::decode)
                .consumerMainThread(PlaceSharedWaypointC2SPacket::handle)
                .add();

        CHANNEL.messageBuilder(JmvWaypointActionS2CPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(JmvWaypointActionS2CPacket::encode)
                .decoder(JmvWaypointActionS2CPacket::decode)
                .consumerMainThread(JmvWaypointActionS2CPacket::handle)
                .add();

        CHANNEL.messageBuilder(JmvBillboardActionS2CPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(JmvBillboardActionS2CPacket::encode)
                .decoder(JmvBillboardActionS2CPacket::decode)
                .consumerMainThread(JmvBillboardActionS2CPacket::handle)
                .add();
    }

    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * PacketDistributor.PLAYER delivers the packet to this one player only.
     */
    public static void sendToPlayer(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
