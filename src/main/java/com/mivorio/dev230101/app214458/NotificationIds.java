/*
 * Process-wide counter starting at 1000; AtomicInteger makes concurrent next() calls return
 * distinct values, the first being 1001.
 */
package com.mivorio.dev230101.app214458;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct notification and request ids.
 */
final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
