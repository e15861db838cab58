package com.raldelor.cosmetics;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Decision logic for the select packet, kept apart from the network plumbing. The subject of a
 * request is always the sender's own UUID; requests are rate limited per sender before any
 * validation, then validated and persisted by the {@link CosmeticStore}.
 */
public final class CosmeticProtocol {
    /** Hard ceiling on a wire string so a hostile client cannot force large allocations. */
    public static final int MAX_WIRE_STRING = 32;

    /** Fixed-window limiter keyed by sender UUID. */
    public static final class RateLimiter {
        /** Hard bound on how many distinct senders are tracked at once; idle entries are evicted. */
        private static final int MAX_TRACKED = 4096;

        private final LongSupplier nanos;
        private final int max;
        private final long windowNanos;
        /**
         * Each value is {window start in nanos, requests counted in that window}.
         */
        private final Map<UUID, long[]> windows = new HashMap<>();

        public RateLimiter(LongSupplier nanos, int maxPerWindow, long windowSizeNanos) {
            if (maxPerWindow < 1 || windowSizeNanos < 1) {
                throw new IllegalArgumentException("bad limit");
            }
            this.nanos = Objects.requireNonNull(nanos);
            this.max = maxPerWindow;
            this.windowNanos = windowSizeNanos;
        }

        /** True if this sender may proceed now; consumes from their window. */
        public synchronized boolean tryAcquire(UUID sender) {
            long now = nanos.getAsLong();
            if (windows.size() >= MAX_TRACKED) {
                // Opportunistic eviction of expired windows keeps memory bounded under sender churn.
                windows.values().removeIf(window -> now - window[0] >= windowNanos);
            }
            long[] window = windows.get(sender);
            // Elapsed time is taken as a difference, which stays correct if nanoTime wraps. With
            // the defaults, the sixth select inside 10 s is refused, and the first one after 10 s
            // opens a fresh window with count 1.
            if (window == null || now - window[0] >= windowNanos) {
                // A known sender whose window expired is reset in place even when the map is full;
                // only unknown senders are turned away.
                if (window == null && windows.size() >= MAX_TRACKED) {
                    // Full of live windows: refuse the newcomer rather than grow without bound.
                    return false;
                }
                windows.put(sender, new long[] { now, 1 });
                return true;
            }
            if (window[1] >= max) {
                return false;
            }
            window[1]++;
            return true;
        }

        public synchronized void forget(UUID sender) {
            windows.remove(sender);
        }
    }

    private final CosmeticStore store;
    private final RateLimiter limiter;

    public CosmeticProtocol(CosmeticStore store, RateLimiter limiter) {
        this.store = Objects.requireNonNull(store);
        this.limiter = Objects.requireNonNull(limiter);
    }

    public static CosmeticProtocol withDefaults(CosmeticStore store) {
        // 5 selects per 10 seconds per player.
        return new CosmeticProtocol(store, new RateLimiter(System::nanoTime, 5, 10_000_000_000L));
    }

    /** Handle one select packet. {@code sender} is the authenticated player; the subject is always it. */
    public CosmeticStore.Result handleSet(UUID sender, String styleWireId, String presentation) {
        Objects.requireNonNull(sender);
        // Limiting comes before validation, so malformed packets also spend the sender's quota.
        if (!limiter.tryAcquire(sender)) {
            return new CosmeticStore.Result(CosmeticStore.Status.RATE_LIMITED, store.effective(sender));
        }
        // Null or overlong strings are refused without touching the store's data; the reply still
        // carries the current effective choice.
        if (styleWireId == null || presentation == null
                || styleWireId.length() > MAX_WIRE_STRING || presentation.length() > MAX_WIRE_STRING) {
            return new CosmeticStore.Result(CosmeticStore.Status.INVALID, store.effective(sender));
        }
        return store.set(sender, styleWireId, presentation);
    }

    /** The effective choice to send to a joining player. */
    public CosmeticChoice onJoin(UUID player) {
        return store.effective(player);
    }

    /** Drops the sender's limiter window so the map does not keep an entry per player ever seen. */
    public void onLeave(UUID player) {
        limiter.forget(player);
    }
}
