package com.evvivex.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache whose entries are gone once their seconds have passed.
 */
public final class CacheManager {

    private record Entry(Object value, long expiresAt) {
    }

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    /**
     * The live value under the key, or null when there is none or it has expired.
     */
    public static Object get(String key) {
        Entry entry = ENTRIES.get(key);
        if (entry == null || System.currentTimeMillis() >= entry.expiresAt()) {
            return null;
        }
        return entry.value();
    }

    public static void put(String key, Object value, int seconds) {
        ENTRIES.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }
}
