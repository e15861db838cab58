/*
 * Defines the two cosmetic payloads: a client-to-server select and a server-to-client sync, each
 * typed under the primalrealms_cosmetics namespace with a hand-written stream codec. Each codec
 * writes the record's fields in declared order and reads them back in that same order, so encode
 * and decode must change together. Every string has a length cap on both sides. Style is capped at
 * MAX_STYLE_LENGTH, presentation at 6 (the length of "female") and status at 16.
 */
package com.raldelor.cosmetics;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The two cosmetic payloads:
 * <ul>
 *   <li>{@link Select} client→server: the sender's requested choice.</li>
 *   <li>{@link Sync} server→client: the effective choice for one player, plus a status.</li>
 * </ul>
 */
public final class CosmeticPackets {
    /**
     * Builds the payload type for one path, so both payloads share the mod's namespace and differ
     * only by "select" or "sync".
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("primalrealms_cosmetics", path));
    }

    /** Client→server: presentation travels as a word ("male"/"female"). */
    public record Select(String style, String presentation) implements CustomPacketPayload {
        public static final Type<Select> TYPE = CosmeticPackets.type("select");

        public static final StreamCodec<FriendlyByteBuf, Select> CODEC = new StreamCodec<>() {
            @Override
            public Select decode(FriendlyByteBuf buf) {
                // Reads style then presentation, matching the write order in encode. The caps mean
                // a client cannot send a longer string through this payload.
                return new Select(buf.readUtf(CosmeticChoice.MAX_STYLE_LENGTH), buf.readUtf(6));
            }

            @Override
            public void encode(FriendlyByteBuf buf, Select packet) {
                // The write caps match the read caps in decode, so anything this side encodes can
                // be decoded by the other side.
                buf.writeUtf(packet.style, CosmeticChoice.MAX_STYLE_LENGTH);
                buf.writeUtf(packet.presentation, 6);
            }
        };

        @Override
        public Type<Select> type() {
            return TYPE;
        }
    }

    /** Server→client. The UUID may name another player than the recipient. */
    public record Sync(UUID player, String style, String presentation, String status) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = CosmeticPackets.type("sync");

        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC = new StreamCodec<>() {
            @Override
            public Sync decode(FriendlyByteBuf buf) {
                // Field order is UUID, style, presentation, status. The 16-character status cap
                // covers the store status names (the longest, RATE_LIMITED and WRITE_FAILED, have
                // 12) and the handler's words NEW, SYNC, REMOVE and NOT_READY.
                return new Sync(
                    buf.readUUID(),
                    buf.readUtf(CosmeticChoice.MAX_STYLE_LENGTH),
                    buf.readUtf(6),
                    buf.readUtf(16)
                );
            }

            @Override
            public void encode(FriendlyByteBuf buf, Sync packet) {
                buf.writeUUID(packet.player);
                buf.writeUtf(packet.style, CosmeticChoice.MAX_STYLE_LENGTH);
                buf.writeUtf(packet.presentation, 6);
                buf.writeUtf(packet.status, 16);
            }
        };

        @Override
        public Type<Sync> type() {
            return TYPE;
        }
    }

    private CosmeticPackets() {}
}
