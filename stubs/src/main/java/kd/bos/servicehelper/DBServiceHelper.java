/*
 * Stand-in for the platform's id generator: ids that grow from the start time, unique in a run.
 */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
