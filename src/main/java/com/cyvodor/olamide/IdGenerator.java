package com.cyvodor.olamide;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ints that are unique within the process, e.g. as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
