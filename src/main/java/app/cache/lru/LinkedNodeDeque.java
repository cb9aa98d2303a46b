/*
 * Keeps cache nodes in order as an intrusive doubly linked chain. The deque stores only the head
 * and tail, and each LinkedCacheNode carries its own prev and next links, so linking, unlinking
 * and the membership test take constant time while size walks the whole chain. Whether a node is
 * in the deque is read from those links, which is why every removal path nulls them and why
 * linkFirst and linkLast refuse a node that is already linked. Apart from clear, the adding and
 * removing methods reduce to linkFirst, linkLast, pollFirst, pollLast and remove, and elements
 * must be LinkedCacheNode objects because the links are reached through casts.
 */
package app.cache.lru;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Deque of cache nodes, linked through the nodes' own prev and next fields. */
public final class LinkedNodeDeque extends AbstractCollection
        implements Deque {
    /**
     * Head and tail of the chain, both null when the deque is empty; isEmpty checks first alone.
     */
    public LinkedNode first;
    public LinkedNode last;

    /** Ensures that the deque is not empty. */
    public void requireNonEmpty() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean add(Object e) {
        // Unlike addLast, an already linked node makes this return false rather than throw.
        return linkLast((LinkedNode) e);
    }

    /** {@inheritDoc} */
    @Override
    public void addFirst(Object e) {
        // linkFirst reports false for a node that is already linked, and this turns that into
        // IllegalArgumentException.
        if (!linkFirst((LinkedNode) e)) {
            throw new IllegalArgumentException();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addLast(Object e) {
        if (!linkLast((LinkedNode) e)) {
            throw new IllegalArgumentException();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        // Each node's links are nulled, not only the ends dropped, so isLinked reads false for
        // every former element and each can be linked again.
        for (LinkedNode node = first; node != null;) {
            LinkedCacheNode n = (LinkedCacheNode) node;
            LinkedCacheNode nextNode = n.next;
            n.prev = n.next = null;
            node = nextNode;
        }
        first = last = null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean contains(Object o) {
        // A constant-time link test rather than a walk of the chain.
        return (o instanceof LinkedNode) && isLinked((LinkedNode) o);
    }

    /** {@inheritDoc} */
    @Override
    public Iterator descendingIterator() {
        // Starts at the tail; iterator kind 1 follows prev links toward the head.
        return new LinkedNodeIterator(last, 1);
    }

    /**
     * Retrieves, but does not remove, the first element of this deque; throws if empty.
     *
     */
    public Object element() {
        return getFirst();
    }

    /** {@inheritDoc} */
    @Override
    public Object getFirst() {
        requireNonEmpty();
        // The node itself is returned, since elements and links are the same objects.
        return first;
    }

    /** {@inheritDoc} */
    @Override
    public Object getLast() {
        requireNonEmpty();
        return last;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        return (first == null);
    }

    /**
     * Tests if the link is active.
     *
     * @param node the link
     */
    public boolean isLinked(LinkedNode node) {
        // A node with either neighbour is linked, and the head check covers a single-element deque
        // where both links are null. Example: in [A], A has no links but equals first; after
        // pollFirst, first is null and A reads as unlinked.
        LinkedCacheNode n = (LinkedCacheNode) node;
        return (n.prev != null) || (n.next != null) || (node == first);
    }

    /** {@inheritDoc} */
    @Override
    public Iterator iterator() {
        return new LinkedNodeIterator(first, 0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean offer(Object e) {
        return offerLast(e);
    }

    /** {@inheritDoc} */
    @Override
    public boolean offerFirst(Object e) {
        return linkFirst((LinkedNode) e);
    }

    /** {@inheritDoc} */
    @Override
    public boolean offerLast(Object e) {
        return linkLast((LinkedNode) e);
    }

    /** {@inheritDoc} */
    @Override
    public Object peek() {
        return peekFirst();
    }

    /** {@inheritDoc} */
    @Override
    public Object peekFirst() {
        return first;
    }

    /** {@inheritDoc} */
    @Override
    public Object peekLast() {
        return last;
    }

    /** {@inheritDoc} */
    @Override
    public Object poll() {
        return pollFirst();
    }

    /** {@inheritDoc} */
    @Override
    public LinkedNode pollFirst() {
        if (first == null) {
            return null;
        }
        // The head has no prev, so only its next link is cleared, and the new head's prev is reset
        // so it stops pointing at the removed node. Example: polling [A, B] sets first to B,
        // B.prev to null and A.next to null.
        LinkedNode node = first;
        LinkedCacheNode n = (LinkedCacheNode) node;
        LinkedCacheNode nextNode = n.next;
        n.next = null;
        first = nextNode;
        if (nextNode == null) {
            last = null;
        } else {
            nextNode.prev = null;
        }
        return node;
    }

    /** {@inheritDoc} */
    @Override
    public Object pollLast() {
        // Mirror of pollFirst, working from the tail through prev links; taking the only element
        // nulls both first and last.
        if (isEmpty()) {
            return null;
        }
        LinkedNode node = last;
        LinkedCacheNode n = (LinkedCacheNode) node;
        LinkedCacheNode nextNode = n.prev;
        n.prev = null;
        last = nextNode;
        if (nextNode == null) {
            first = null;
        } else {
            nextNode.next = null;
        }
        return node;
    }

    /** {@inheritDoc} */
    @Override
    public Object pop() {
        // Through removeFirst, an empty deque throws NoSuchElementException, unlike poll, which
        // returns null.
        return removeFirst();
    }

    /** {@inheritDoc} */
    @Override
    public void push(Object e) {
        addFirst(e);
    }

    /** {@inheritDoc} */
    @Override
    public boolean remove(Object o) {
        if (o instanceof LinkedNode) {
            LinkedNode node = (LinkedNode) o;
            // Unlinking joins the node's neighbours; a missing neighbour means the node sat at
            // that end, so first or last moves instead. The node's own links are nulled only where
            // they were set, which keeps isLinked false afterwards. Example: removing B from [A,
            // B, C] sets A.next to C and C.prev to A, then clears B.prev and B.next.
            if (isLinked(node)) {
                LinkedCacheNode n = (LinkedCacheNode) node;
                LinkedCacheNode prev = n.prev;
                LinkedCacheNode next = n.next;
                if (prev == null) {
                    first = next;
                } else {
                    prev.next = next;
                    n.prev = null;
                }
                if (next == null) {
                    last = prev;
                } else {
                    next.prev = prev;
                    n.next = null;
                }
                return true;
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeAll(Collection c) {
        // Calls remove once per element of c, so a repeated node is harmless: the second call
        // finds it unlinked and returns false.
        boolean modified = false;
        for (Object o : c) {
            modified |= remove(o);
        }
        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public Object remove() {
        return removeFirst();
    }

    /** {@inheritDoc} */
    @Override
    public Object removeFirst() {
        requireNonEmpty();
        return pollFirst();
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeFirstOccurrence(Object o) {
        // Linking refuses nodes that are already linked, so a node appears at most once; its first
        // and last occurrence are the same, and both reduce to remove.
        return remove(o);
    }

    /** {@inheritDoc} */
    @Override
    public Object removeLast() {
        requireNonEmpty();
        return pollLast();
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeLastOccurrence(Object o) {
        return remove(o);
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        // Walks the chain on every call, so the cost grows with the number of nodes.
        int size = 0;
        for (LinkedNode n = first; n != null; n = ((LinkedCacheNode) n).next) {
            size++;
        }
        return size;
    }

    /**
     * Links the node to the deque as the first element.
     *
     * @param e the link
     * @return {@code true} if successful
     */
    public boolean linkFirst(LinkedNode e) {
        // Refusing a linked node keeps it from appearing twice or closing a cycle in the chain.
        if (isLinked(e)) {
            return false;
        }

        // On an empty deque the node becomes both ends; otherwise it is wired in front of the old
        // head.
        LinkedNode f = first;
        first = e;
        if (f == null) {
            last = e;
        } else {
            LinkedCacheNode n = (LinkedCacheNode) e;
            LinkedCacheNode nextNode = (LinkedCacheNode) f;
            nextNode.prev = n;
            n.next = nextNode;
        }
        return true;
    }

    /**
     * Links the node to the deque as the last element.
     *
     * @param e the link
     * @return {@code true} if successful
     */
    public boolean linkLast(LinkedNode e) {
        if (isLinked(e)) {
            return false;
        }

        // Example: linking C onto [A, B] sets last to C, B.next to C and C.prev to B; on an empty
        // deque C becomes both first and last.
        LinkedNode l = last;
        last = e;
        if (l == null) {
            first = e;
        } else {
            LinkedCacheNode n = (LinkedCacheNode) e;
            LinkedCacheNode prev = (LinkedCacheNode) l;
            prev.next = n;
            n.prev = prev;
        }
        return true;
    }
}
