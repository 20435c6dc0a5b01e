/*
 * Carries one billboard instruction from server to client: insert or replace a text or texture
 * billboard at a point in a dimension, remove one by id, remove those matching a pattern, or clear
 * all. Factory methods fill only the fields their action needs and leave the rest null or zero.
 * encode writes the action first and then only that action's fields, and decode reads the action
 * and branches the same way, so the two must change in step. handle queues the decoded packet for
 * BillboardManager, which reads it through the getters.
 */
package com.weldalin.jmvworldborder.network.packet;

import com.weldalin.jmvworldborder.client.billboard.BillboardManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/**
 * Billboard upsert/remove/clear.
 */
public final class JmvBillboardActionS2CPacket {
    /**
     * Each cap is passed both when a string is written and when it is read back, so both sides use
     * the same limit for that field.
     */
    private static final int MAX_ID_LEN        = 64;
    private static final int MAX_TEXT_LEN      = 512;
    private static final int MAX_RL_LEN        = 256;
    private static final int MAX_PATTERN_LEN   = 256;

    /**
     * REMOVE and REMOVE_MATCHING carry one string each, CLEAR carries nothing, and UPSERT carries
     * the full set of fields below.
     */
    public enum Action {UPSERT, REMOVE, REMOVE_MATCHING, CLEAR}

    public enum Kind {TEXT, TEXTURE}

    private final Action action;
    /**
     * For REMOVE_MATCHING this holds the pattern rather than a single id; for CLEAR it is null.
     */
    private final String id;
    private final ResourceLocation dimension;
    private final double x, y, z;
    /**
     * Decides which of text or texture is set; the other stays null. Null for every action except
     * UPSERT.
     */
    private final Kind kind;
    private final String text;
    private final String texture;
    private final int argb;
    private final float scale;
    private final float yOffset;
    private final int ttlSeconds;

    /**
     * Private so packets are only built through the factories or decode, which keep each action's
     * unused fields at null or zero.
     */
    private JmvBillboardActionS2CPacket(Action action, String id, ResourceLocation dim,
                                        double x, double y, double z,
                                        Kind kind, String text, String texture,
                                        int argb, float scale, float yOffset, int ttlSeconds) {
        this.action     = action;
        this.id         = id;
        this.dimension  = dim;
        this.x          = x;
        this.y          = y;
        this.z          = z;
        this.kind       = kind;
        this.text       = text;
        this.texture    = texture;
        this.argb       = argb;
        this.scale      = scale;
        this.yOffset    = yOffset;
        this.ttlSeconds = ttlSeconds;
    }

    public static JmvBillboardActionS2CPacket upsertText(String id, ResourceLocation dim,
                                                         double x, double y, double z,
                                                         String text, int argb, float scale, float yOffset, int ttl) {
        return new JmvBillboardActionS2CPacket(Action.UPSERT, id, dim, x, y, z,
                Kind.TEXT, text, null, argb, scale, yOffset, ttl);
    }

    public static JmvBillboardActionS2CPacket upsertTexture(String id, ResourceLocation dim,
                                                            double x, double y, double z,
                                                            String texture, int argb, float scale, float yOffset, int ttl) {
        return new JmvBillboardActionS2CPacket(Action.UPSERT, id, dim, x, y, z,
                Kind.TEXTURE, null, texture, argb, scale, yOffset, ttl);
    }

    public static JmvBillboardActionS2CPacket remove(String id) {
        return new JmvBillboardActionS2CPacket(Action.REMOVE, id, null, 0, 0, 0,
                null, null, null, 0, 0f, 0f, 0);
    }

    public static JmvBillboardActionS2CPacket removeMatching(String patternId) {
        return new JmvBillboardActionS2CPacket(Action.REMOVE_MATCHING, patternId, null, 0, 0, 0,
                null, null, null, 0, 0f, 0f, 0);
    }

    public static JmvBillboardActionS2CPacket clear() {
        return new JmvBillboardActionS2CPacket(Action.CLEAR, null, null, 0, 0, 0,
                null, null, null, 0, 0f, 0f, 0);
    }

    public static void encode(JmvBillboardActionS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);

        if (msg.action == Action.REMOVE) {
            buf.m_130072_(msg.id, MAX_ID_LEN);
            return;
        }

        if (msg.action == Action.REMOVE_MATCHING) {
            // A null pattern is sent as an empty string, so after decoding the id is never null
            // for this action.
            buf.m_130072_(msg.id != null ? msg.id : "", MAX_PATTERN_LEN);
            return;
        }

        // CLEAR ends after the action; decode rebuilds it from the action alone.
        if (msg.action == Action.CLEAR) {
            return;
        }

        // Reaching here means UPSERT; the field order below must match the reads in decode one for
        // one.
        buf.m_130072_(msg.id, MAX_ID_LEN);
        buf.m_130085_(msg.dimension);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);

        buf.m_130068_(msg.kind);
        // Only the string for the chosen kind is written; anything other than TEXT takes the
        // texture branch, with null sent as an empty string.
        if (msg.kind == Kind.TEXT) {
            buf.m_130072_(msg.text != null ? msg.text : "", MAX_TEXT_LEN);
        } else {
            buf.m_130072_(msg.texture != null ? msg.texture : "", MAX_RL_LEN);
        }

        buf.writeInt(msg.argb);
        buf.writeFloat(msg.scale);
        buf.writeFloat(msg.yOffset);
        buf.m_130130_(msg.ttlSeconds);
    }

    public static JmvBillboardActionS2CPacket decode(FriendlyByteBuf buf) {
        // The action is read back first and picks which fields follow, mirroring encode.
        Action action = buf.m_130066_(Action.class);

        if (action == Action.REMOVE) {
            String id = buf.m_130136_(MAX_ID_LEN);
            return remove(id);
        }

        if (action == Action.REMOVE_MATCHING) {
            String pattern = buf.m_130136_(MAX_PATTERN_LEN);
            return removeMatching(pattern);
        }

        if (action == Action.CLEAR) {
            return clear();
        }

        // Any action not handled above is rebuilt as UPSERT.
        String id = buf.m_130136_(MAX_ID_LEN);
        ResourceLocation dim = buf.m_130281_();

        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();

        Kind kind = buf.m_130066_(Kind.class);
        // Only the string matching the decoded kind is read; the other stays null, as in the
        // upsert factories.
        String text = null, texture = null;

        if (kind == Kind.TEXT) {
            text = buf.m_130136_(MAX_TEXT_LEN);
        } else {
            texture = buf.m_130136_(MAX_RL_LEN);
        }

        int argb = buf.readInt();
        float scale = buf.readFloat();
        float yOffset = buf.readFloat();
        int ttlSeconds = buf.m_130242_();

        return new JmvBillboardActionS2CPacket(Action.UPSERT, id, dim, x, y, z,
                kind, text, texture, argb, scale, yOffset, ttlSeconds);
    }

    public static void handle(JmvBillboardActionS2CPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        // The manager call runs as queued work on the game thread rather than the network thread;
        // the packet is marked handled right away.
        ctx.enqueueWork(() -> BillboardManager.handlePacket(msg));
        ctx.setPacketHandled(true);
    }

    public Action getAction() {
        return action;
    }

    public String getId() {
        return id;
    }

    public ResourceLocation getDimension() {
        return dimension;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Kind getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    public String getTexture() {
        return texture;
    }

    public int getArgb() {
        return argb;
    }

    public float getScale() {
        return scale;
    }

    public float getYOffset() {
        return yOffset;
    }

    public int getTtlSeconds() {
        return ttlSeconds;
    }
}
