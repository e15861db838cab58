/*
 * Checks the stream codecs of the two cosmetic payloads: each one survives an encode then a decode
 * unchanged, and strings over the codec's caps fail both when written and when read. Both round
 * trips share one buffer, so each decode has to consume exactly the bytes its own encode wrote, or
 * the Sync decode would start at the wrong byte.
 */
package com.raldelor.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class CosmeticPacketsTest {
    private static FriendlyByteBuf buf() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    @Test
    void payloadsRoundTripFieldByField() {
        CosmeticPackets.Select select = new CosmeticPackets.Select("explorer_f", "female");
        FriendlyByteBuf buf = buf();
        CosmeticPackets.Select.CODEC.encode(buf, select);
        assertEquals(select, CosmeticPackets.Select.CODEC.decode(buf));

        CosmeticPackets.Sync sync = new CosmeticPackets.Sync(UUID.randomUUID(), "", "male", "WRITE_FAILED");
        CosmeticPackets.Sync.CODEC.encode(buf, sync);
        assertEquals(sync, CosmeticPackets.Sync.CODEC.decode(buf));
    }

    @Test
    void overCapStringsFailEncodeAndDecode() {
        // "females" has seven characters, so encoding it fails only if the presentation cap is
        // below seven.
        assertThrows(RuntimeException.class,
                () -> CosmeticPackets.Select.CODEC.encode(buf(), new CosmeticPackets.Select("classic_m", "females")));
        // The 33-character style is written with a loose cap of 64, so only the Select decoder's
        // own cap can refuse it; "male" fits under 6, so the failure comes from the style alone.
        FriendlyByteBuf buf = buf().writeUtf("a".repeat(33), 64).writeUtf("male", 6);
        assertThrows(RuntimeException.class, () -> CosmeticPackets.Select.CODEC.decode(buf));
    }
}
