package com.norvanix.media.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A thread-safe cache of entries by key, in the order they were added.
 */
public class EntryCache {

    private final Map<String, CacheEntry> entries = new LinkedHashMap<>();

    public static EntryCache create() {
        return new EntryCache();
    }

    /**
     * Adds an entry for the key, unless it has one.
     *
     * @return null when the entry is new, else the entry the key already had
     */
    public synchronized CacheEntry add(String key) {
        return entries.putIfAbsent(key, new CacheEntry(key));
    }

    public synchronized CacheEntry get(String key) {
        return entries.get(key);
    }

    public synchronized CacheEntry remove(String key) {
        return entries.remove(key);
    }

    public synchronized int size() {
        return entries.size();
    }

    /**
     * A copy of the entries, oldest first.
     */
    public synchronized List<CacheEntry> list() {
        return new ArrayList<>(entries.values());
    }
}
