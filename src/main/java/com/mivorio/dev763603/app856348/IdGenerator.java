package com.mivorio.dev763603.app856348;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no other PendingIntent of the app uses.
 */
public final class IdGenerator {
    /**
     * Counts from 1 afresh in each process, so ids are unique only within one run.
     */
    private static final AtomicInteger next = new AtomicInteger(1);

    public static int nextId() {
        return next.getAndIncrement();
    }
}
