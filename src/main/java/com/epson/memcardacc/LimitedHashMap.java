package com.epson.memcardacc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most MAX_ENTRIES entries and drops the least recently used one beyond that
 * (see DirectoryCache).
 */
public class LimitedHashMap<K, V> extends LinkedHashMap<K, V> {
    static final int MAX_ENTRIES = 20;

    public LimitedHashMap() {
        super(16, 0.75f, true);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > MAX_ENTRIES;
    }
}
