/*
 * Removes shared waypoints from players' clients once a time-to-live runs out. scheduleExpire
 * stores a wall-clock deadline and a snapshot of recipient UUIDs in a concurrent map keyed by
 * waypoint id. At the end of each server tick, onServerTick removes every due entry and calls
 * expireNow, which sends a single "delete" action packet to each recipient the server can still
 * find. Scheduling the same id again replaces the earlier entry.
 */
package com.weldalin.jmvworldborder.server;

import com.weldalin.jmvworldborder.network.JmvWbNetwork;
import com.weldalin.jmvworldborder.network.packet.JmvWaypointActionS2CPacket;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "jmvworldborder", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SharedWaypointExpiryManager {
    private static final ConcurrentHashMap<String, Expiry> EXPIRIES = new ConcurrentHashMap<>();

    private SharedWaypointExpiryManager() {
    }

    public static void scheduleExpire(int ttlSeconds, String waypointId, Collection<ServerPlayer> targets) {
        // A zero or negative TTL means the waypoint never expires, so nothing is stored.
        if (ttlSeconds <= 0) {
            return;
        }
        if (targets == null || targets.isEmpty()) {
            return;
        }

        // For example, a TTL of 30 scheduled at time T gives a deadline of T + 30000 ms.
        long expiresAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(ttlSeconds);
        String key = key(waypointId);

        // Snapshot recipient UUIDs.
        Set<UUID> uuids = new HashSet<>();
        for (ServerPlayer target : targets) {
            uuids.add(target.m_20148_());
        }

        // This overwrites any pending expiry for the same id, so the latest deadline and recipient
        // set win.
        EXPIRIES.put(key, new Expiry(expiresAt, waypointId, uuids));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (EXPIRIES.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // The map's iterator tolerates removals made inside this loop.
        for (Expiry expiry : EXPIRIES.values()) {
            if (expiry.expiresAtMillis > now) {
                continue;
            }

            String k = key(expiry.waypointId);
            // The conditional remove skips an entry that has been replaced by a different expiry,
            // and ensures each removed entry is expired only once.
            if (EXPIRIES.remove(k, expiry)) {
                expireNow(expiry);
            }
        }
    }

    private static void expireNow(Expiry expiry) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return;
        }

        String json = "{\"id\":\"" + escapeJson(expiry.waypointId) + "\"}";
        JmvWaypointActionS2CPacket packet = new JmvWaypointActionS2CPacket(
                Collections.singletonList(json),
                "delete",
                false
        );

        for (UUID uuid : expiry.recipientUuids) {
            // Recipients the server cannot find, such as players who are offline, are skipped and
            // never receive this delete.
            ServerPlayer player = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uuid);
            if (player == null) {
                continue;
            }
            JmvWbNetwork.sendToPlayer(player, packet);
        }
    }

    private static String key(String waypointId) {
        return waypointId;
    }

    private static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        // Backslashes are escaped before quotes so that the backslashes added for quotes are not
        // doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private record Expiry(long expiresAtMillis, String waypointId, Set<UUID> recipientUuids) {
    }
}
