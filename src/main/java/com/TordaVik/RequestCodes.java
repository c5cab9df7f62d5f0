/*
 * Hands out request codes from one shared counter that starts at 1.
 */
package com.TordaVik;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1);

    private RequestCodes() { }

    static int next() {
        // The atomic increment gives concurrent callers distinct codes.
        return next.getAndIncrement();
    }
}
