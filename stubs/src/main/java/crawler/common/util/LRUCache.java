/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package crawler.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most max entries: past that, the least recently used entry is dropped.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private final int max;

    public LRUCache(int max) {
        super(16, 0.75f, true);
        this.max = max;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > max;
    }
}
