package app.cache.lru;

import java.util.concurrent.atomic.AtomicReference;

/** Cache node: holds its {@link CacheValue} atomically and links to its neighbours in the access order. */
public final class LinkedCacheNode extends AtomicReference implements LinkedNode {
    /** The key. */
    public final Object key;

    /** Neighbours in the access-order deque. */
    public LinkedCacheNode prev, next;

    /**
     * The CacheValue is held as the AtomicReference's own value, so it can be swapped atomically.
     * prev and next are plain fields.
     */
    public LinkedCacheNode(Object key, CacheValue value) {
        super(value);
        this.key = key;
    }

    /** Returns the value held by the current {@link CacheValue}. */
    public final Object getValue() {
        // Each call reads the current CacheValue, so two calls can see different values if it is
        // replaced in between.
        return ((CacheValue) get()).value;
    }
}
