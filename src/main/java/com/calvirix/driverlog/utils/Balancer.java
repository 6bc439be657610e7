/*
 * Throttles work per key using one static map from key to last timestamp in milliseconds.
 * gateWaiting turns away repeat calls within 60 seconds of the last accepted one. isBlockSync and
 * removeBlockSync act as a lock that lapses after 120 seconds unless it is removed. Both use the
 * same map, so the same key affects both.
 */
package com.calvirix.driverlog.utils;

import java.util.HashMap;
import java.util.Map;

public class Balancer {

    private static final int BALANCE = 60;
    private static Map<String, Long> balacer = new HashMap<>();

    public static boolean gateWaiting(String key) {
        if (balacer.containsKey(key)) {
            long sec = diffSec(balacer.get(key));

            if (sec < BALANCE)
                return true;

            balacer.put(key, System.currentTimeMillis());
            return false;
        }
        balacer.put(key, System.currentTimeMillis());
        return false;
    }

    public synchronized static boolean isBlockSync(String key) {
        if (!balacer.containsKey(key)) {
            balacer.put(key, System.currentTimeMillis());
            return false;
        }
        long sec = diffSec(balacer.get(key));
        // Elapsed time must be strictly over 120 whole seconds before the lock is taken over
        // again.
        if (sec > 2 * BALANCE) { // timeout for syncing 2 minutes
            balacer.put(key, System.currentTimeMillis());
            return false;
        }
        return true;
    }

    public synchronized static void removeBlockSync(String key) {
        if (!balacer.containsKey(key))
            return;
        balacer.remove(key);
    }

    /**
     * Truncates to whole seconds; for example, 59,999 ms gives 59.
     */
    private static int diffSec(long millies) {
        long d = System.currentTimeMillis() - millies;
        return (int) (d / 1000);
    }
}
