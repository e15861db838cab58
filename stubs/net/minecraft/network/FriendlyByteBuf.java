// Stand-in for Minecraft's FriendlyByteBuf: strings and UUIDs over a netty ByteBuf.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Writes the UTF-8 bytes behind their count; a string of more than {@code max} characters fails. */
    public FriendlyByteBuf writeUtf(String value, int max) {
        if (value.length() > max) {
            throw new IllegalArgumentException("string longer than " + max);
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The count is written as a four-byte int here, where Minecraft writes it as a VarInt.
        source.writeInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf(int max) {
        int length = source.readInt();
        // A UTF-8 character takes at most three bytes per Java char.
        if (length < 0 || length > max * 3) {
            throw new IllegalArgumentException("bad string length " + length);
        }
        String value = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > max) {
            throw new IllegalArgumentException("string longer than " + max);
        }
        return value;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }
}
