/*
 * Drives the protocol's rate limiter with a hand-set clock kept in a one-element array, so the
 * test moves time without waiting. With a quota of 5 selects per window of 10, the five calls at
 * time 0 pass, a sixth at 9 is still inside the window and is refused, and at 10 a fresh window
 * admits it.
 */
package com.raldelor.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CosmeticProtocolTest {
    @Test
    void sixthSelectInWindowIsRefusedAndNextWindowOpensFresh() {
        long[] now = {0};
        // The writer lambda ignores every path and byte array it is given.
        CosmeticProtocol protocol = new CosmeticProtocol(CosmeticStore.open(Path.of("unused"), (path, bytes) -> {}),
                new CosmeticProtocol.RateLimiter(() -> now[0], 5, 10));
        UUID sender = UUID.randomUUID();
        for (int i = 0; i < 5; i++) {
            assertEquals(CosmeticStore.Status.ACCEPTED, protocol.handleSet(sender, "ninja_m", "male").status());
        }
        now[0] = 9;
        assertEquals(CosmeticStore.Status.RATE_LIMITED, protocol.handleSet(sender, "ninja_m", "male").status());
        now[0] = 10;
        assertEquals(CosmeticStore.Status.ACCEPTED, protocol.handleSet(sender, "ninja_m", "male").status());
    }
}
