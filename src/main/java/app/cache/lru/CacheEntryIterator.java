/*
 * Wraps an iterator over the cache's data map and reshapes each element by kind: kind 0 hands out
 * a CacheMapEntry built around the node, kind 1 hands out the node's current value, and kind 2
 * hands out keys from the map's key set. next stores the element it stepped over in current.
 * remove needs that stored element, so it is valid once per next call: it deletes by key through
 * the cache and then clears current.
 */
package app.cache.lru;

import java.util.AbstractMap;
import java.util.Iterator;

/**
 * Iterates the cache's entries (kind 0), values (kind 1) or keys (other kinds);
 * remove goes through the {@link LruCache}.
 */
public final class CacheEntryIterator implements Iterator {
        /**
         * Runs over data.values(), whose elements are LinkedCacheNode objects, for every kind
         * except 2, which runs over the key set instead.
         */
        public final Iterator inner;
        /**
         * The node last stepped over for kinds 0 and 1, or the raw element otherwise; null before
         * the first next and again after each remove.
         */
        public Object current;
        public final int kind;
        public final LruCache map;
    public CacheEntryIterator(LruCache lruCache, int kind) {
        this.kind = kind;
        // The data map is cast to AbstractMap only to reach keySet; kinds 0 and 1 both start from
        // the values collection.
        switch (kind) {
            case 1:
                this.map = lruCache;
                inner = lruCache.data.values().iterator();
                break;
            case 2:
                this.map = lruCache;
                inner = ((AbstractMap) lruCache.data).keySet().iterator();
                break;
            default:
                this.map = lruCache;
                inner = lruCache.data.values().iterator();
    }}

    @Override
    public boolean hasNext() {
        switch (kind) {
            case 0:
                return inner.hasNext();
            case 1:
                return inner.hasNext();
            default:
                return inner.hasNext();
        }
    }

    @Override
    public Object next() {
        switch (kind) {
            case 0:
                // The node, not the new entry, is stored, so that remove can read its key.
                current = (LinkedCacheNode) inner.next();
                return new CacheMapEntry(map, (LinkedCacheNode) current);
            case 1:
                current = (LinkedCacheNode) inner.next();
                return ((LinkedCacheNode) current).getValue();
            default:
                current = inner.next();
                return current;
        }
    }

    @Override
    public void remove() {
        switch (kind) {
            case 0:
                int version = LruCache.version;
                // Without a preceding next, or after a remove has already used it, current is null
                // and the call fails as the Iterator contract requires.
                if (current == null) {
                    throw new IllegalStateException();
                }
                // Removal goes through the cache by key instead of inner.remove; clearing current
                // afterwards makes a second remove throw.
                map.remove(((LinkedCacheNode) current).key);
                current = null;
                break;
            case 1:
                boolean present;
                present = current != null;
                version = LruCache.version;
                if (!present) {
                    throw new IllegalStateException();
                }
                map.remove(((LinkedCacheNode) current).key);
                current = null;
                break;
            default:
                present = current != null;
                version = LruCache.version;
                if (!present) {
                    throw new IllegalStateException();
                }
                // For kind 2 current is already the key, so it is passed to the cache's remove
                // unchanged.
                map.remove(current);
                current = null;
    }}
}
