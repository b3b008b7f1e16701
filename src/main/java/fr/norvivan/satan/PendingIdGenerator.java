/*
 * A process-wide atomic counter. next() answers 1, 2, 3 and so on, with no repeats across threads
 * until the int wraps.
 */
package fr.norvivan.satan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives distinct request codes, so PendingIntents made for different requests stay apart.
 */
public final class PendingIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private PendingIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
