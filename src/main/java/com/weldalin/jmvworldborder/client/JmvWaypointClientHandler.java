/*
 * Applies server-sent waypoint actions on the client through JourneyMap's WaypointStore. For
 * "create", each JSON payload is parsed into a Waypoint, its icon is adjusted, and it is saved.
 * For "delete", a waypoint is matched by id, or else by name, origin and optional dimension and
 * coordinate hints. Both actions then refresh the fullscreen and minimap views, build a summary
 * message, optionally announce it, and log it. The small JSON helpers read single fields straight
 * from the raw payload strings.
 */
package com.weldalin.jmvworldborder.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import journeymap.client.texture.TextureCache;
import journeymap.client.ui.fullscreen.Fullscreen;
import journeymap.client.ui.minimap.MiniMap;
import journeymap.client.waypoint.Waypoint;
import journeymap.client.waypoint.WaypointStore;
import journeymap.common.Journeymap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public final class JmvWaypointClientHandler {
    private JmvWaypointClientHandler() { }

    public static void handleWaypointAction(List<String> waypointJsons, String action, boolean announce) {
        // A null or empty payload list, or a null action, returns at once with no logging, no
        // refresh and no message.
        if (waypointJsons == null || waypointJsons.isEmpty() || action == null) return;

        try {
            // The log call has its own try block, so a logger failure can't stop the action from
            // being applied.
            Journeymap.getLogger().info("[jmvwp] Received waypoint action '{}' payloadCount={} announce={}", action, waypointJsons.size(), announce);
        } catch (Throwable ignored) { }

        MutableComponent message = null;

        try {
            // The action is matched case-insensitively. Any value other than create or delete
            // takes the final else branch, which logs a warning and returns without refreshing the
            // maps.
            if ("create".equalsIgnoreCase(action)) {
                for (String json : waypointJsons) {
                    // Each payload has its own try block, so one malformed or failing JSON is
                    // logged and skipped while the rest are still saved.
                    try {
                        Waypoint wp = Waypoint.fromString(json);

                        // The icon is read again from the raw JSON and applied only when the
                        // resource lookup confirms it exists. Otherwise whatever icon
                        // Waypoint.fromString produced is kept.
                        final String iconStr = extractString(json, "icon");
                        if (iconStr != null) {
                            final ResourceLocation icon = ResourceLocation.m_135820_(iconStr);
                            if (icon != null) {
                                try {
                                    final Minecraft mc = Minecraft.m_91087_();
                                    // hasResource is true only when mc, mc.m_91098_() and the
                                    // present result of m_213713_(icon) are all non-null. Any
                                    // throw during the lookup leaves the icon unchanged.
                                    final boolean hasResource = mc != null
                                            && mc.m_91098_() != null
                                            && mc.m_91098_().m_213713_(icon).isPresent();

                                    if (hasResource) {
                                        wp.setIcon(icon);
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        }

                        // When the icon's path from m_135815_() equals "waypoint-normal.png", it
                        // is replaced with TextureCache.Waypoint, whatever the JSON asked for.
                        if (wp.getIcon() != null && "waypoint-normal.png".equals(wp.getIcon().m_135815_())) {
                            wp.setIcon(TextureCache.Waypoint);
                        }

                        // Keep external-force waypoints transient client-side.
                        if (Waypoint.Origin.EXTERNAL_FORCE.getValue().equals(wp.getOrigin())) {
                            wp.setPersistent(false);
                        }

                        WaypointStore.INSTANCE.save(wp, false);
                    } catch (Throwable t) {
                        Journeymap.getLogger().error("[jmvwp] Failed to process/save waypoint JSON: " + json, t);
                    }
                }
                // The refresh runs once after all payloads are processed, not once per waypoint.
                Fullscreen.state().requireRefresh();
                MiniMap.state().requireRefresh();
                if (waypointJsons.size() == 1) {
                    // The first payload is parsed again just to build the message. If this parse
                    // throws, control goes to the outer catch, so the error notice replaces the
                    // announcement.
                    Waypoint wp = Waypoint.fromString(waypointJsons.get(0));
                    message = Component.m_237110_("jm.common.waypoint.create_packet",
                            wp.getPrettyName(), wp.getX(), wp.getY(), wp.getZ(), wp.getDimensions());
                } else {
                    // The count is the number of payloads received, including any that failed to
                    // save above.
                    message = Component.m_237113_("Created " + waypointJsons.size() + " waypoints.");
                }
            } else if ("delete".equalsIgnoreCase(action)) {
                int deletedCount = 0;
                for (String json : waypointJsons) {
                    // Lookup by id comes first. If the id is absent or matches no stored waypoint,
                    // the payload falls through to matching by name and origin.
                    final String id = extractString(json, "id");
                    if (id != null) {
                        final Waypoint wp = WaypointStore.INSTANCE.get(id);
                        if (wp != null) {
                            WaypointStore.INSTANCE.remove(wp, true);
                            deletedCount++;
                            continue;
                        }
                    }

                    final String name = extractString(json, "name");
                    final String origin = extractString(json, "origin");
                    final Integer hintX = extractInt(json, "x");
                    final Integer hintY = extractInt(json, "y");
                    final Integer hintZ = extractInt(json, "z");
                    final String hintDim = extractString(json, "dim");
                    // Name-based deletion needs both name and origin, and origin must be one of
                    // Waypoint.Origin's values. Otherwise this payload deletes nothing.
                    if (name != null && origin != null && Waypoint.Origin.getValues().contains(origin)) {
                        final ArrayList<Waypoint> matches = new ArrayList<>();
                        // Candidates are taken from a snapshot list of getAll(). The name is
                        // compared ignoring case, the origin exactly, and the dimension only when
                        // a "dim" hint is given.
                        for (Waypoint candidate : new ArrayList<>(WaypointStore.INSTANCE.getAll())) {
                            if (!name.equalsIgnoreCase(candidate.getName())) {
                                continue;
                            }
                            if (!origin.equals(candidate.getOrigin())) {
                                continue;
                            }
                            if (hintDim != null
                                    && (candidate.getDimensions() == null || !candidate.getDimensions().contains(hintDim))) {
                                continue;
                            }
                            matches.add(candidate);
                        }

                        if (matches.isEmpty()) {
                            continue;
                        }

                        // When all three coordinates are given, only the single nearest match is
                        // removed. Without them, every match is removed.
                        if (hintX != null && hintY != null && hintZ != null) {
                            Waypoint best = null;
                            long bestDistance = Long.MAX_VALUE;
                            for (Waypoint candidate : matches) {
                                long dx = (long) candidate.getX() - hintX;
                                long dy = (long) candidate.getY() - hintY;
                                long dz = (long) candidate.getZ() - hintZ;
                                // This is the squared distance, computed in long so that large int
                                // coordinates can't overflow. Example: hint (0,64,0) with
                                // candidates at (3,64,4) and (10,64,0) gives 25 and 100, so the
                                // first is removed. On a tie, the earlier candidate wins because
                                // the comparison is strict.
                                long distance = dx * dx + dy * dy + dz * dz;
                                if (distance < bestDistance) {
                                    bestDistance = distance;
                                    best = candidate;
                                }
                            }
                            if (best != null) {
                                WaypointStore.INSTANCE.remove(best, true);
                                deletedCount++;
                            }
                            continue;
                        }

                        for (Waypoint candidate : matches) {
                            WaypointStore.INSTANCE.remove(candidate, true);
                            deletedCount++;
                        }
                    }
                }
                Fullscreen.state().requireRefresh();
                MiniMap.state().requireRefresh();
                // The message is always built for delete, even when the count is 0.
                message = Component.m_237113_("Deleted " + deletedCount + " waypoints.");
            } else {
                Journeymap.getLogger().warn("Invalid waypoint action '{}'", action);
                return;
            }

            // Announcing needs both the announce flag and a message. Display goes through
            // mc.f_91065_ only when that field is non-null.
            if (announce && message != null) {
                final Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91065_ != null) {
                    mc.f_91065_.m_93076_().m_93785_(message);
                }
            }

            // The summary is logged whether or not it was announced.
            if (message != null) {
                Journeymap.getLogger().info(message.getString());
            }
        } catch (Throwable t) {
            // Any throw not caught per payload ends here. It is logged along with the full payload
            // list, and a short error notice is attempted, whose own failure is swallowed.
            Journeymap.getLogger().error("Failed to handle waypoint action '{}' with payloads: {}", action, waypointJsons, t);
            try {
                final Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91065_ != null) {
                    mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(
                            "[jmvwp] ERROR handling waypoint action '" + action + "' (check latest.log)."
                    ));
                }
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Parses the whole JSON again on every call. It returns null for null input, invalid JSON, a
     * non-object root, a missing field or a non-primitive value. Numbers and booleans come back in
     * their string form.
     */
    private static String extractString(String json, String field) {
        if (json == null || field == null) {
            return null;
        }
        try {
            final JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                return null;
            }
            final JsonObject object = element.getAsJsonObject();
            final JsonElement value = object.get(field);
            if (value == null || !value.isJsonPrimitive()) {
                return null;
            }
            return value.getAsString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Follows the same null rules as extractString. A primitive that can't be read as an int, such
     * as the string "abc", throws inside getAsInt and yields null.
     */
    private static Integer extractInt(String json, String field) {
        if (json == null || field == null) {
            return null;
        }
        try {
            final JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                return null;
            }
            final JsonObject object = element.getAsJsonObject();
            final JsonElement value = object.get(field);
            if (value == null || !value.isJsonPrimitive()) {
                return null;
            }
            return value.getAsInt();
        } catch (Exception ignored) {
            return null;
        }
    }

}
