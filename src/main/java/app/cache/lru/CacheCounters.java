/*
 * Groups two mutable int fields, count and size, with a long stamp and no methods.
 */
package app.cache.lru;

public final class CacheCounters {
    public int count, size;
    public long stamp;
}
