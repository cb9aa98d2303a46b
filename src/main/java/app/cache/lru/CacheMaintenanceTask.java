package app.cache.lru;

/** Deferred maintenance of the cache's access order for one node. */
public final class CacheMaintenanceTask implements Runnable {
    public final LruCache owner;
    public final LinkedCacheNode node;
    public final int kind;

    public CacheMaintenanceTask(LruCache owner, LinkedCacheNode node, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.node = node;
    }

    /** Kind 0 counts a read and re-links a live node; other kinds unlink the node and evict it. */
    @Override
    public void run() {
        switch (kind) {
            case 0:
                owner.readCount.lazySet(1 + owner.readCount.get());
                // Only live values are moved to the back; linkLast refuses a node that is still
                // linked, so it is unlinked first.
                if (((CacheValue) node.get()).isAlive()) {
                    owner.accessOrder.remove(node);
                    owner.accessOrder.linkLast(node);
                    owner.drain();
                }
                break;
            default:
                LinkedNodeDeque order = owner.accessOrder;
                // This unlinks the same way LinkedNodeDeque.remove does. The eviction runs even
                // when the node was not linked.
                if (order.isLinked(node)) {
                    LinkedCacheNode prev = node.prev;
                    LinkedCacheNode next = node.next;
                    if (prev == null) {
                        order.first = next;
                    } else {
                        prev.next = next;
                        node.prev = null;
                    }
                    if (next == null) {
                        order.last = prev;
                    } else {
                        next.prev = prev;
                        node.next = null;
                    }
                }
                owner.evictNode(node);
        }
    }
}
