/*
 * Handles a client's request to share a waypoint: the server picks recipients, pushes them a
 * create action, then schedules expiry. handle runs on the server thread, resolves the target
 * dimension, narrows players to that dimension and, for TEAM audience, to the sender's team. It
 * builds one JSON payload by hand, reads the id back out of it, sends the same payload to each
 * target through JmvWaypointActionS2CPacket, and passes the TTL, id and targets to
 * SharedWaypointExpiryManager.
 */
package com.weldalin.jmvworldborder.network.packet;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.weldalin.jmvworldborder.network.Audience;
import com.weldalin.jmvworldborder.network.JmvWbNetwork;
import com.weldalin.jmvworldborder.server.SharedWaypointExpiryManager;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Team;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Client request to place a waypoint that the server shares with players in the target dimension.
 */
public final class PlaceSharedWaypointC2SPacket {
    private final BlockPos pos;
    private final ResourceLocation dimension;
    private final String name;
    private final int rgb;
    private final Audience audience;
    private final int ttlSeconds;

    public PlaceSharedWaypointC2SPacket(BlockPos pos, ResourceLocation dimension, String name, int rgb,
                                        Audience audience, int ttlSeconds) {
        this.pos = pos;
        this.dimension = dimension;
        this.name = name;
        this.rgb = rgb;
        this.audience = audience;
        this.ttlSeconds = ttlSeconds;
    }

    public static void encode(PlaceSharedWaypointC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130085_(msg.dimension);
        buf.m_130070_(msg.name);
        buf.writeInt(msg.rgb);
        buf.m_130068_(msg.audience);
        buf.m_130130_(msg.ttlSeconds);
    }

    public static PlaceSharedWaypointC2SPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        ResourceLocation dim = buf.m_130281_();
        String name = buf.m_130277_();
        int rgb = buf.readInt();
        Audience audience = buf.m_130066_(Audience.class);
        int ttlSeconds = buf.m_130242_();

        return new PlaceSharedWaypointC2SPacket(pos, dim, name, rgb, audience, ttlSeconds);
    }

    @SuppressWarnings("DataFlowIssue")
    public static void handle(PlaceSharedWaypointC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            var sender = ctx.getSender();
            // No sender means no player to take a dimension or team from, so the request is
            // dropped.
            if (sender == null) {
                return;
            }

            ResourceKey<Level> senderDim = sender.m_9236_().m_46472_();
            // A null dimension in the message falls back to the sender's current dimension.
            ResourceLocation targetDimId = (msg.dimension != null ? msg.dimension : senderDim.m_135782_());

            Team senderTeam = sender.m_5647_();

            // requireNonNull throws at once if there is no running server.
            List<ServerPlayer> all = Objects.requireNonNull(ServerLifecycleHooks.getCurrentServer())
                    .m_6846_()
                    .m_11314_();

            // Every player whose dimension id equals the target is kept; for any audience other
            // than TEAM this is the final recipient list.
            List<ServerPlayer> targets = all.stream()
                    .filter(p -> p.m_9236_().m_46472_().m_135782_().equals(targetDimId))
                    .collect(Collectors.toList());

            if (msg.audience == Audience.TEAM) {
                // With no team, only the sender receives it, even when the target dimension
                // differs from their own; otherwise teammates in the target dimension are kept.
                if (senderTeam == null) {
                    targets = List.of(sender);
                } else {
                    targets = targets.stream()
                            .filter(p -> Objects.equals(senderTeam, p.m_5647_()))
                            .collect(Collectors.toList());
                }
            }

            final String dim = targetDimId.toString();
            final String json = buildCreatePayloadJson(
                    msg.name, msg.pos, dim, msg.rgb,
                    DEFAULT_ICON,
                    ORIGIN,
                    false
            );

            // The id is read back from the finished JSON so the value scheduled for expiry is the
            // one clients will parse.
            final String id = extractIdFromPayload(json);

            for (ServerPlayer target : targets) {
                JmvWbNetwork.sendToPlayer(target,
                        new JmvWaypointActionS2CPacket(Collections.singletonList(json), "create", false));
            }

            if (id != null) {
                SharedWaypointExpiryManager.scheduleExpire(msg.ttlSeconds, id, targets);
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Build one waypoint create payload JSON to send to clients:
     * { "id":..., "name":..., "icon":..., "enable":true, "type":"Normal", "origin":..., "x":..., "y":..., "z":..., "r":..., "g":..., "b":..., "persistent":..., "dimensions":[...] }
     */
    private static String buildCreatePayloadJson(String name,
                                                 BlockPos pos,
                                                 String dimension,
                                                 int rgb,
                                                 String iconKey,
                                                 String origin,
                                                 boolean persistent) {
        int x = pos.m_123341_();
        int z = pos.m_123343_();

        // In the nether, x and z are multiplied by 8 for both the id and the sent coordinates,
        // while y is left alone: x=10, z=-5 in minecraft:the_nether gives x=80, z=-40. The match
        // ignores case.
        if (dimension != null && "minecraft:the_nether".equalsIgnoreCase(dimension)) {
            x *= 8;
            z *= 8;
        }

        // Masking drops the top byte, so only red, green and blue reach Color: 0xFF3366CC gives
        // r=51, g=102, b=204.
        Color c = new Color(rgb & 0xFFFFFF);
        // The id joins the name with the scaled coordinates, e.g. "Base" at 80,64,-40 gives
        // "Base_80,64,-40"; two waypoints with the same name and position share an id.
        String id = name + "_" + x + "," + pos.m_123342_() + "," + z;

        return "{" +
                "\"id\":\"" + escapeJson(id) + "\"," +
                "\"name\":\"" + escapeJson(name) + "\"," +
                "\"icon\":\"" + escapeJson(iconKey) + "\"," +
                "\"enable\":true," +
                "\"type\":\"Normal\"," +
                "\"origin\":\"" + escapeJson(origin) + "\"," +
                "\"x\":" + x + "," +
                "\"y\":" + pos.m_123342_() + "," +
                "\"z\":" + z + "," +
                "\"r\":" + c.getRed() + "," +
                "\"g\":" + c.getGreen() + "," +
                "\"b\":" + c.getBlue() + "," +
                "\"persistent\":" + (persistent ? "true" : "false") + "," +
                "\"dimensions\":[\"" + escapeJson(dimension) + "\"]" +
                "}";
    }

    private static String extractIdFromPayload(String json) {
        if (json == null) return null;
        // Parsed as JSON, so an escaped quote in the name stays part of the id the client reads.
        JsonElement id = JsonParser.parseString(json).getAsJsonObject().get("id");
        return (id == null) ? null : id.getAsString();
    }

    private static String escapeJson(String s) {
        // Null becomes an empty string, so a missing name, icon, origin or dimension still yields
        // a quoted field.
        if (s == null) return "";
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash just added for each quote.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Used for every payload built here, so each shared waypoint gets this icon and origin.
     */
    private static final String DEFAULT_ICON  = "journeymap:ui/img/waypoint-icon.png";
    private static final String ORIGIN        = "external-force";
}
