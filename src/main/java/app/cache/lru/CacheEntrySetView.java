/*
 * Gives the cache a Set face whose size and membership come straight from the data map, while
 * clearing and removal are routed to the owning cache and iteration to CacheEntryIterator. Kind 0
 * treats elements as map entries, and every other kind treats them as keys. owner and map are set
 * to the same cache, so the two fields are interchangeable.
 */
package app.cache.lru;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/** A view of the cache's entry set (kind 0) or key set (other kinds). */
public final class CacheEntrySetView extends AbstractSet {
    public final int kind;
    public final LruCache owner;
    public final LruCache map;
    public CacheEntrySetView(LruCache lruCache, int kind) {
        super();
        this.kind = kind;
        this.map = lruCache;
        this.owner = lruCache;
    }

    /**
     * Both branches refuse. Kind 0 throws UnsupportedOperationException with a message, and other
     * kinds reach the add inherited from AbstractCollection, which throws the same exception
     * without one.
     */
    @Override
    public boolean add(Object obj) {
        switch (kind) {
        case 0:
            throw new UnsupportedOperationException("ConcurrentLinkedHashMap does not allow add to be called on entrySet()");
        default:
            return super.add(obj);
        }
    }

    @Override
    public final void clear() {
        switch (kind) {
        case 0:
            owner.clear();
            break;
        default:
            owner.clear();
    }
    }

    /**
     * An entry counts as present only when its key maps to a node whose current value equals the
     * entry's value; a non-entry argument gives false. The key branch is a plain containsKey on
     * the data map.
     */
    @Override
    public final boolean contains(Object obj) {
        switch (kind) {
        case 0:
            boolean contains = false;
            if (obj instanceof Map.Entry) {
                Map.Entry entry = (Map.Entry) obj;
                Object key = entry.getKey();
                Object value = entry.getValue();
                LinkedCacheNode v = (LinkedCacheNode) owner.data.get(key);
                if (v != null && v.getValue().equals(value)) {
                    contains = true;
                }}
            return contains;
        default:
            return map.data.containsKey(obj);
    }}

    /**
     * Every kind except 0 asks for iterator kind 2, the only iterator kind that yields keys, so a
     * view built with kind 1 still iterates keys.
     */
    @Override
    public final Iterator iterator() {
        switch (kind) {
        case 0:
            return (Iterator) new CacheEntryIterator(map, 0);
        default:
            return (Iterator) new CacheEntryIterator(map, 2);
    }}

    /**
     * The entry branch calls the cache's two-argument remove, so an entry whose value has changed
     * stays in place. The key branch reports true only when the cache's remove returns non-null.
     */
    @Override
    public final boolean remove(Object obj) {
        switch (kind) {
            case 0:
                boolean contains = false;
                if (obj instanceof  Map.Entry) {
                    Map.Entry entry = (Map.Entry) obj;
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    contains = owner.remove(key, value);
                }
                return contains;
            default:
                return owner.remove(obj) != null;
        }
    }

    /**
     * Both kinds read the data map's size directly rather than counting through the iterator.
     */
    @Override
    public final int size() {
        switch (kind) {
        case 0:
            return owner.data.size();
        default:
            return owner.data.size();
    }}

    /**
     * Kind 1 copies the data map's key set directly. Other kinds use the inherited copy, which
     * walks iterator() and so yields entries for kind 0 and keys otherwise.
     */
    @Override
    public Object[] toArray() {
        switch (kind) {
            case 1:
            return ((AbstractMap) owner.data).keySet().toArray();
            default:
            return super.toArray();
        }
    }

    @Override
    public Object[] toArray(Object[] array) {
        switch (kind) {
            case 1:
            return ((AbstractMap) owner.data).keySet().toArray(array);
            default:
            return super.toArray(array);
    }}
}
