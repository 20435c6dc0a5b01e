package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's FriendlyByteBuf: the packet encodings the mod uses, over a netty buffer.
 */
public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING = 32767;
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) {
        this.buf = buf;
    }

    public void m_130068_(Enum<?> value) {
        m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    /** A string of at most max characters; a longer one is an error. */
    public void m_130072_(String value, int max) {
        if (value.length() > max) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + max + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        buf.writeBytes(bytes);
    }

    public String m_130136_(int max) {
        // Minecraft first rejects a negative byte length or one above max times three; this reads
        // any length.
        String value = buf.readCharSequence(m_130242_(), StandardCharsets.UTF_8).toString();
        if (value.length() > max) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + max + ")");
        }
        return value;
    }

    public void m_130070_(String value) {
        m_130072_(value, DEFAULT_MAX_STRING);
    }

    public String m_130277_() {
        return m_130136_(DEFAULT_MAX_STRING);
    }

    public void m_130085_(ResourceLocation location) {
        m_130070_(location.toString());
    }

    public ResourceLocation m_130281_() {
        return ResourceLocation.m_135820_(m_130277_());
    }

    /** A VarInt: seven bits a byte, low bits first, the top bit set while more follow. */
    public void m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        // Minecraft throws after five bytes; this reads on while the top bit is set.
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public void m_130064_(BlockPos pos) {
        // Minecraft writes the position packed into one long, so these three ints differ on the
        // wire.
        buf.writeInt(pos.m_123341_());
        buf.writeInt(pos.m_123342_());
        buf.writeInt(pos.m_123343_());
    }

    public BlockPos m_130135_() {
        return new BlockPos(buf.readInt(), buf.readInt(), buf.readInt());
    }

    public void writeDouble(double value) {
        buf.writeDouble(value);
    }

    public double readDouble() {
        return buf.readDouble();
    }

    public void writeInt(int value) {
        buf.writeInt(value);
    }

    public int readInt() {
        return buf.readInt();
    }

    public void writeFloat(float value) {
        buf.writeFloat(value);
    }

    public float readFloat() {
        return buf.readFloat();
    }

    public void writeBoolean(boolean value) {
        buf.writeBoolean(value);
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }
}
