/*
 * Returns 1, 2, 3 and so on from one process-wide atomic counter, so concurrent callers each get a
 * distinct value.
 */
package com.mivorio.dev665279.app896739;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ within a run of the app.
 */
public class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    public static int next() {
        return LAST.incrementAndGet();
    }
}
