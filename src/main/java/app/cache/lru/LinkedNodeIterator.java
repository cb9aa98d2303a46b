/*
 * Hands out nodes one at a time from a starting node until a null link is reached; LinkedNodeDeque
 * starts kind 0 at first and kind 1 at last.
 */
package app.cache.lru;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks linked nodes forward (kind 0) or backward (other kinds). */
public final class LinkedNodeIterator implements Iterator {
    public final int kind;

    public LinkedNode current;

    public LinkedNodeIterator(LinkedNode first, int kind) {
        this.kind = kind;
        this.current = first;
    }

    public boolean hasNext() {
        return (current != null);
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        LinkedNode node = current;
        // The successor is read before the node is returned, so unlinking the returned node does
        // not cut the walk short; removal through the iterator is not supported.
        current = (kind == 0) ? ((LinkedCacheNode) current).next
                            : ((LinkedCacheNode) current).prev;
        return node;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
