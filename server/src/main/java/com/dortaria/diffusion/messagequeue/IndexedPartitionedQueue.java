/*
 * Speeds up per-partition operations on the circular queue by threading a backward linked list
 * through each partition. For each array slot, partitionPrevious holds the slot of the previous
 * element in the same partition, and partitionTail maps each non-empty partition, offset by two,
 * to its newest slot. doAdd links each new element, and poll, removeAtCursor and the remove
 * operations update the map so that it does not point at a removed element. Links that point at
 * polled or removed slots are left in place; isPartitionEnd and null checks let walks stop at them
 * or step over them. Base-class compaction re-adds elements through doAdd, which rebuilds the
 * links, and doubleCapacity relocates them.
 */
package com.dortaria.diffusion.messagequeue;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link SimplePartitionedQueue partitioned queue} that maintains an index of the tail of each partition
 * and a link from each element to the previous element of its partition.
 *
 * <P>An instance can be used by multiple threads but is not multi-thread safe.
 *
 * @param <E> type of elements contained in the queue.
 */
@NotThreadSafe
class IndexedPartitionedQueue<E> extends SimplePartitionedQueue<E> {

    // added to a partition key to form the key used in the tail map
    private static final int PARTITION_TAIL_KEY_OFFSET = 2;

    /**
     * Read once when the class loads; a value that Float.parseFloat cannot parse makes class
     * initialisation fail.
     */
    private static final float LOAD_FACTOR = Float.parseFloat(System
        .getProperty("diffusion.indexed_partitioned_queue.load_factor", "0.75"));

    /**
     * Indexed by array slot and kept the same length as the element array; entries for slots
     * outside the live range are never followed.
     */
    private int[] partitionPrevious;
    private final TailMap partitionTail = new TailMap(4, LOAD_FACTOR);

    IndexedPartitionedQueue(PartitionClassifier<E> classifier, int numElements) {
        super(classifier, numElements);
        partitionPrevious = new int[capacity()];
    }

    /**
     * Marker link meaning there is no previous element. It is the slot just before head, which
     * isValid always rejects, so an iterator that steps to it stops.
     */
    private int invalid() {
        return mask(head() - 1);
    }

    /**
     * True when referee does not lie strictly between head and referent, counting forwards from
     * head, so the link points at referent itself, points forward, or points before head. Capacity
     * 16, head 3: referent 7 with referee 5 gives 4 <= 2, false, keep walking; referee 1 gives 4
     * <= 14, true, stop.
     */
    private boolean isPartitionEnd(int referent, int referee) {
        int head = head();
        return mask(referent - head) <= mask(referee - head);
    }

    @Override
    protected void doAdd(E e) {
        // Read tail before super.doAdd advances it; t becomes the new element's slot and the
        // partition's new tail.
        int t = tail();
        int partitionTailKey = partitionTailKey(partitionFor(e));
        int index = partitionTail.indexOf(partitionTailKey);
        if (index < 0) {
            // A partition with no entry starts its chain here, with no earlier element.
            partitionTail.indexInsert(index, partitionTailKey, t);
            partitionPrevious[t] = invalid();
        } else {
            // Otherwise the new slot links back to the value indexReplace returns for the entry it
            // replaces.
            partitionPrevious[t] = partitionTail.indexReplace(index, t);
        }
        super.doAdd(e);
    }

    @Override
    public E poll() {
        E result = super.poll();
        if (result != null) {
            updatePartitionTailAfterPoll(result);
        }
        return result;
    }

    protected void updatePartitionTailAfterPoll(E result) {
        int partitionTailKey = partitionTailKey(partitionFor(result));
        int index = partitionTail.indexOf(partitionTailKey);
        // After poll, head sits one past the polled slot, so mask(head - 1) is that slot. If it
        // was its partition's tail, the partition is now empty and loses its map entry.
        if (partitionTail.indexGet(index) == mask(head() - 1)) {
            partitionTail.indexRemove(index);
        }
    }

    @Override
    protected void postClear() {
        // partitionPrevious is left as it is, because every doAdd writes its slot's link before
        // that slot is used again.
        super.postClear();
        partitionTail.clear();
        assert partitionPrevious.length == capacity();
    }

    @Override
    public PartitionedQueueIterator<E> descendingPartitionIterator(int partitionKey) {
        int index = partitionTail.indexOf(partitionTailKey(partitionKey));
        if (index < 0) {
            return emptyPartitionedQueueIterator();
        }
        // Walks the partition from its tail by following back links. Returning invalid() ends the
        // walk, and the partition filter skips slots whose element was removed.
        return new IteratorImpl(partitionTail.indexGet(index), (queue, cursor) -> {
            int p = partitionPrevious[cursor];
            return isPartitionEnd(cursor, p) ? invalid() : p;
        }, partitionFilter(partitionKey));
    }

    @Override
    public int tailPartitionCursor(int partitionKey) {
        int index = partitionTail.indexOf(partitionTailKey(partitionKey));
        // -1 equals NO_ELEMENT when the partition has no entry.
        return index >= 0 ? partitionTail.indexGet(index) : -1;
    }

    @Override
    public int previousPartitionCursor(int last, int partitionKey) {
        // partitionKey is not used, because the chain from last already stays within one
        // partition. Removed slots stay in the chain as nulls and are stepped over; the walk stops
        // at the partition end.
        int cursor = last;
        for (int p = partitionPrevious[cursor];
            !isPartitionEnd(cursor, p);
            p = partitionPrevious[cursor]) {
            cursor = p;
            if (getAtCursor(cursor) != null) {
                return cursor;
            }
        }
        return NO_ELEMENT;
    }

    private int previousPartitionCursor(int cursor) {
        // The override ignores the key argument, so NO_ELEMENT fills that position only.
        return previousPartitionCursor(cursor, NO_ELEMENT);
    }

    @Override
    public E removeAtCursor(int cursor) {
        E e = super.removeAtCursor(cursor);
        if (e != null) {
            int partitionTailKey = partitionTailKey(partitionFor(e));
            int index = partitionTail.indexOf(partitionTailKey);
            int pt = partitionTail.indexGet(index);
            // When the removed element was the partition's tail, the map entry moves back to the
            // newest remaining element, or is dropped if none remain.
            if (pt == cursor) {
                int ptNext = previousPartitionCursor(cursor);
                if (ptNext == NO_ELEMENT) {
                    partitionTail.indexRemove(index);
                } else {
                    partitionTail.indexReplace(index, ptNext);
                }
            }
        }
        return e;
    }

    @Override
    public <T> T removeBefore(int cursor, T initial, BiFunction<E, T, T> reducer) {
        T result = initial;
        for (int c = previousPartitionCursor(cursor);
             c != NO_ELEMENT;
             c = previousPartitionCursor(c)) {
            // Calls the base removal directly: every element reached here is older than cursor, so
            // none is the partition tail and the map needs no change.
            result = reducer.apply(super.removeAtCursor(c), result);
        }
        // Cut the chain so that later walks from cursor stop here instead of stepping through the
        // emptied slots.
        partitionPrevious[cursor] = invalid();
        return result;
    }

    @Override
    public void removePartition(int partitionKey, Consumer<E> consumer) {
        int partitionTailKey = partitionTailKey(partitionKey);
        int index = partitionTail.indexOf(partitionTailKey);
        if (index >= 0) {
            int tail = partitionTail.indexGet(index);
            // The entry is removed first, so the base removals below need no tail bookkeeping.
            // Elements reach the consumer newest first.
            partitionTail.indexRemove(index);
            consumer.accept(super.removeAtCursor(tail));
            for (int c = previousPartitionCursor(tail);
                 c != NO_ELEMENT;
                 c = previousPartitionCursor(c)) {
                consumer.accept(super.removeAtCursor(c));
            }
        }
    }

    @Override
    protected void doubleCapacity() {
        // The base class keeps slots head..n-1 in place and moves slots 0..head-1 up by n. The
        // links are copied the same way in two passes, and offsetValues receives the same head and
        // old capacity for the tail map's cursors.
        int n = capacity();
        super.doubleCapacity();
        int p = head();
        int[] pp = new int[n << 1];
        reindex(partitionPrevious, pp, p, n, p, n, 0);
        reindex(partitionPrevious, pp, p, n, 0, p, n);
        partitionPrevious = pp;
        partitionTail.offsetValues(p, n);
    }

    private void reindex(
            final int[] oldPartitionNext,
            final int[] newPartitionNext,
            final int head,
            final int oldLimit,
            final int start,
            final int end,
            final int offset) {

        for (int i = start; i < end; i++) {
            int nextIndex = oldPartitionNext[i];
            final int v;
            // mask here uses the doubled capacity, and a link is stale when it reaches further
            // back than head. Old capacity 8, head 5: slot 2 linking to slot 1 moves to slot 10
            // and its link becomes 9; slot 6 linking to the old invalid slot 4 gives 2 > 1 and
            // gets the new invalid().
            if (mask(i - nextIndex) > mask(i - head)) {
                // linked entry lies before the head, so is no longer in the queue
                v = invalid();
            } else if (nextIndex < head) {
                // linked entry was wrapped and has moved up by the old capacity
                v = nextIndex + oldLimit;
            } else {
                v = nextIndex;
            }
            newPartitionNext[i + offset] = v;
        }
    }

    @Override
    public void forEachPartition(PartitionConsumer<E> consumer) {
        // Subtracting the offset recovers the partition key, and the cursor passed is the
        // partition's tail slot.
        partitionTail.forEachSafe((k, v) -> consumer.accept(
                k - PARTITION_TAIL_KEY_OFFSET,
                v,
                getAtCursor(v)));
    }

    @Override
    protected E checkReplacement(E p, E e) {
        // Links and the tail map are kept per partition, so a replacement must classify the same;
        // requireNonNull rejects null.
        int oldPartition = partitionFor(p);
        int newPartition = partitionFor(Objects.requireNonNull(e));
        if (newPartition != oldPartition) {
            throw new IllegalArgumentException("Cannot change partition from "
                    + oldPartition
                    + " to "
                    + newPartition);
        }
        return e;
    }

    private static int partitionTailKey(int partition) {
        // For example, partition -1 maps to key 1.
        return partition + PARTITION_TAIL_KEY_OFFSET;
    }
}
