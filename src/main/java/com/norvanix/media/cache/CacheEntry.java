package com.norvanix.media.cache;

/**
 * An entry of an {@link EntryCache}, named by its key.
 */
public class CacheEntry {

    private final String id;

    CacheEntry(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
