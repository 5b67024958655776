/*
 * Holds elements in a circular array whose length is a power of two. head is the first slot in use
 * and tail is the next slot to write. A removal from the middle only nulls a slot, so the range
 * head..tail may contain holes, size counts only the non-null elements, and poll and peek step
 * over holes at the front. Cursors are raw array slots, and the scans test each slot with a
 * filter, either non-null or same partition. When an add fills the array, the queue is compacted
 * if holes exist and doubled otherwise; both move elements, so cursors obtained earlier lose their
 * meaning. Subclasses hook in through doAdd, postClear, doubleCapacity and checkReplacement.
 */
package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.AbstractQueue;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

/**
 * Array-backed FIFO queue with additional operations restricted to
 * elements in the same partition.
 * <p>
 * An instance can be used by multiple threads but is not multi-thread safe.
 *
 * @param <E> type of elements contained in the queue.
 */
@NotThreadSafe
class SimplePartitionedQueue<E> extends AbstractQueue<E> implements PartitionedQueue<E> {

    /**
     * First slot of the live range, which may be a hole. After an add it never stays equal to
     * tail, because the array is grown or compacted as soon as they meet.
     */
    private int head;
    private int tail;
    /**
     * Count of non-null elements, which is lower than mask(tail - head) when removals have left
     * holes.
     */
    private int size;
    private E[] elements;
    private final PartitionClassifier<E> classifier;

    SimplePartitionedQueue(PartitionClassifier<E> classifier, int numElements) {
        this.classifier = classifier;
        // mask needs a power-of-two array length; the minimum is 8.
        int initialCapacity = Math.max(DiffusionMath.findNextPowerOfTwo(numElements), 8);
        @SuppressWarnings("unchecked")
        final E[] e = (E[]) (new Object[initialCapacity]);
        this.elements = e;
    }

    @Override
    public final boolean add(E e) {
        // Nulls mark removed slots, so null elements are refused.
        doAdd(Objects.requireNonNull(e));
        // When tail meets head right after a write, every slot is taken, so the array must be
        // compacted or grown before the next add.
        if (tail == head) {
            handleFull();
        }
        // Nothing bounds the queue, so add and offer always accept.
        return true;
    }

    protected void doAdd(E e) {
        int t = tail;
        elements[t] = e;
        tail = mask(t + 1);
        size++;
    }

    @Override
    public E poll() {
        int h, t;
        E result;
        // Holes at the front are skipped by moving head past them. Only the returned element's
        // slot is cleared and counted off, because holes were already subtracted from size.
        // Returns null once head reaches tail.
        do {
            h = head;
            t = tail;
            if (h == t) {
                return null;
            }
            result = elements[h];
            head = mask(h + 1);
        } while (result == null);

        elements[h] = null;
        size--;

        return result;
    }

    @Override
    public final void clear() {
        int h = head;
        int t = tail;
        int c = capacity();
        // With a do-while, an empty queue, where head equals tail, has every slot visited once.
        do {
            elements[h] = null;
            h = mask(h + 1, c);
        } while (h != t);
        // Both ends reset to slot 0; postClear then resets size and any subclass state.
        head = tail = 0;

        postClear();
    }

    protected void postClear() {
        size = 0;
    }

    @Override
    public E peek() {
        // Like poll, this moves head past leading holes, so a peek can change head and make open
        // iterators throw ConcurrentModificationException.
        while (head != tail) {
            E result = elements[head];
            if (result != null) {
                return result;
            }
            head = mask(head + 1);
        }
        return null;
    }

    @Override
    public final boolean offer(E e) {
        return add(e);
    }

    @Override
    public int size() {
        // Counts live elements, not the slots in the range.
        return size;
    }

    @Override
    public final PartitionedQueueIterator<E> iterator() {
        return ascendingIterator(this::skipNulls);
    }

    @Override
    public final PartitionedQueueIterator<E> descendingIterator() {
        return descendingIterator(this::skipNulls);
    }

    @Override
    public final PartitionedQueueIterator<E> partitionIterator(int partitionKey) {
        return ascendingIterator(partitionFilter(partitionKey));
    }

    @Override
    public PartitionedQueueIterator<E> descendingPartitionIterator(int partitionKey) {
        return descendingIterator(partitionFilter(partitionKey));
    }

    @Override
    public int headCursor() {
        return headCursor(this::skipNulls);
    }

    @Override
    public final int tailCursor() {
        return tailCursor(this::skipNulls);
    }

    @Override
    public int nextCursor(int last) {
        return nextCursor(last, this::skipNulls);
    }

    @Override
    public final int previousCursor(int last) {
        return previousCursor(last, this::skipNulls);
    }

    @Override
    public int headPartitionCursor(int partitionKey) {
        return headCursor(partitionFilter(partitionKey));
    }

    @Override
    public int tailPartitionCursor(int partitionKey) {
        return tailCursor(partitionFilter(partitionKey));
    }

    @Override
    public int nextPartitionCursor(int last, int partitionKey) {
        return nextCursor(last, partitionFilter(partitionKey));
    }

    @Override
    public int previousPartitionCursor(int last, int partitionKey) {
        return previousCursor(last, partitionFilter(partitionKey));
    }

    private int headCursor(ElementFilter<E> filter) {
        return iterate(head, filter, SimplePartitionedQueue::ascend);
    }

    private int tailCursor(ElementFilter<E> filter) {
        // Starts at the slot before tail; on an empty queue that slot fails isValid at once, so
        // the result is NO_ELEMENT.
        return iterate(mask(tail - 1), filter, SimplePartitionedQueue::descend);
    }

    private int nextCursor(int last, ElementFilter<E> filter) {
        // last may be stale or removed; the search starts one step past it.
        return iterate(ascend(this, last), filter, SimplePartitionedQueue::ascend);
    }

    private int previousCursor(int last, ElementFilter<E> filter) {
        return iterate(descend(this, last), filter, SimplePartitionedQueue::descend);
    }

    /**
     * Scans from first in the advancer's direction until isValid fails, and returns the first
     * accepted slot or NO_ELEMENT. Partition lookups here therefore scan linearly through the live
     * range.
     */
    private int iterate(int first, ElementFilter<E> filter, Advancer advancer) {
        for (int c = first;
             isValid(c);
             c = advancer.advance(this, c)) {
            E e = elements[c];
            if (filter.accept(e)) {
                return c;
            }
        }
        return NO_ELEMENT;
    }

    @Override
    public final E getAtCursor(int cursor) {
        // No range check: a stale cursor returns whatever now occupies the slot, and a hole
        // returns null.
        return elements[cursor];
    }

    @Override
    public final void setAtCursor(int cursor, E e) {
        elements[cursor] = checkReplacement(elements[cursor], e);
    }

    @Override
    public E removeAtCursor(int cursor) {
        // size drops only for a real element, so removing an emptied slot again changes nothing
        // and returns null.
        E e = elements[cursor];
        if (e != null) {
            elements[cursor] = null;
            size--;
        }
        return e;
    }

    @Override
    public final void removeBefore(int newHead, Consumer<E> consumer) {
        // Adapts the consumer to the reducing form, passing null along as the accumulator.
        removeBefore(newHead, null, (e, x) -> {
            consumer.accept(e);
            return null;
        });
    }

    @Override
    public <T> T removeBefore(int cursor, T initial, BiFunction<E, T, T> reducer) {
        // The partition comes from the element at cursor, which itself is kept. The walk goes
        // backwards, so the reducer sees the nearest older element first.
        ElementFilter<E> filter = partitionFilter(partitionFor(getAtCursor(cursor)));

        T result = initial;
        for (int c = previousCursor(cursor, filter);
             c != NO_ELEMENT;
             c = previousCursor(c, filter)) {
            result = reducer.apply(elements[c], result);
            elements[c] = null;
            size--;
        }
        return result;
    }

    @Override
    public void removePartition(int partitionKey, Consumer<E> consumer) {
        ElementFilter<E> filter = partitionFilter(partitionKey);
        // Walks from head, so the consumer gets the partition's elements oldest first.
        for (int c = head;
             isValid(c);
             c = ascend(this, c)) {
            E e = elements[c];
            if (filter.accept(e)) {
                consumer.accept(e);
                elements[c] = null;
                size--;
            }
        }
    }

    @Override
    public void forEachPartition(PartitionConsumer<E> consumer) {
        // walking from the tail, the first element seen in each partition is its tail element
        Map<Integer, E> used = new HashMap<>();
        descendingIterator().forEachRemaining(e -> used.computeIfAbsent(classifier.partitionFor(e), k -> e));
        // tailPartitionCursor rescans the queue for each partition, because this class keeps no
        // index.
        used.forEach((k, v) -> consumer.accept(k, tailPartitionCursor(k), v));
    }

    protected final int capacity() {
        return elements.length;
    }

    protected final int head() {
        return head;
    }

    protected final int tail() {
        return tail;
    }

    protected final int partitionFor(E e) {
        return classifier.partitionFor(e);
    }

    protected final int mask(int p) {
        // Wraps any int, negatives included, into the array: with capacity 16, mask(-1) is 15 and
        // mask(17) is 1.
        return mask(p, capacity());
    }

    private static int mask(int p, int capacity) {
        return p & (capacity - 1);
    }

    private boolean isValid(int i) {
        // True for slots in the circular range from head inclusive to tail exclusive. Capacity 16,
        // head 14, tail 2: slot 0 gives 2 < 4, valid; slot 5 gives 7 < 4, invalid. The slot before
        // head gives capacity - 1 and is never valid.
        return mask(i - head) < mask(tail - head);
    }

    private void handleFull() {
        assert head == tail;
        // Every slot is in the range here. If some slots are holes, compacting frees room;
        // otherwise the capacity doubles.
        if (size < capacity()) {
            drainNulls();
        } else {
            doubleCapacity();
        }
    }

    private void drainNulls() {
        // if the queue is full and has null items, fill from head up to tail, reusing nulls
        int h = head;
        // Rewrites the queue from the old head by re-adding each live element through doAdd, after
        // postClear has reset size and subclass state, so subclasses rebuild their indexes. The
        // write slot never passes the read slot, so reading and writing the same array loses
        // nothing.
        tail = h;
        postClear();
        E[] es = elements;
        int l = capacity();
        for (int i = h; i < l; i++) {
            E e = es[i];
            if (e != null) {
                doAdd(e);
            }
        }
        for (int i = 0; i < h; i++) {
            E e = es[i];
            if (e != null) {
                doAdd(e);
            }
        }
        // Slots from the new tail up to head still hold copies of moved elements and are cleared.
        // Capacity 8 with head 0 and two holes: six elements land in slots 0..5, and slots 6 and 7
        // are cleared.
        for (int i = tail; i != head; i = mask(i + 1)) {
            es[i] = null;
        }
    }

    protected void doubleCapacity() {
        int n = capacity();
        int newCapacity = n << 1;
        // n << 1 overflows to a negative value once n reaches 2^30.
        if (newCapacity < 0) {
            throw new IllegalStateException("Sorry, queue too big");
        }
        // Only called when full, so the live range is the whole array starting at head.
        int p = head;
        int r = n - p; // number of elements to the right of p

        Object[] a = new Object[newCapacity];
        // Unwraps the ring: slots head..n-1 keep their positions and slots 0..head-1 follow them,
        // so head stays the same and tail becomes head + n. Old capacity 8, head 3: slots 3..7
        // stay, 0..2 move to 8..10, and tail becomes 11.
        System.arraycopy(elements, p, a, p, r);
        System.arraycopy(elements, 0, a, p + r, p);
        @SuppressWarnings("unchecked")
        E[] t = (E[]) a;
        elements = t;
        tail = p + n;
    }

    protected E checkReplacement(E p, E e) {
        // A null would read as a hole, so a replacement must be non-null; subclasses add further
        // checks.
        return Objects.requireNonNull(e);
    }

    /**
     * It never yields or stores an element, so one shared instance is cast to any element type.
     */
    private static class EmptyPartitionedQueueIterator<E> implements PartitionedQueueIterator<E> {

        static final EmptyPartitionedQueueIterator<Object> EMPTY_ITERATOR =
                new EmptyPartitionedQueueIterator<>();

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public E next() {
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            // Throws as an ordinary iterator does before next() has returned anything.
            throw new IllegalStateException();
        }

        @Override
        public void set(E e) {
            throw new IllegalStateException();
        }
    }

    @SuppressWarnings("unchecked")
    protected static final <T> PartitionedQueueIterator<T> emptyPartitionedQueueIterator() {
        return (PartitionedQueueIterator<T>) EmptyPartitionedQueueIterator.EMPTY_ITERATOR;
    }

    private boolean skipNulls(E e) {
        return e != null;
    }

    protected final ElementFilter<E> partitionFilter(int partitionKey) {
        // The null test makes holes match no partition and keeps null away from the classifier.
        return e -> e != null && partitionKey == partitionFor(e);
    }

    private PartitionedQueueIterator<E> ascendingIterator(ElementFilter<E> filter) {
        return new IteratorImpl(head, SimplePartitionedQueue::ascend, filter);
    }

    private PartitionedQueueIterator<E> descendingIterator(ElementFilter<E> filter) {
        return new IteratorImpl(mask(tail - 1), SimplePartitionedQueue::descend, filter);
    }

    private static int ascend(SimplePartitionedQueue<?> queue, int cursor) {
        // Capacity is read at each step rather than captured.
        return mask(cursor + 1, queue.capacity());
    }

    private static int descend(SimplePartitionedQueue<?> queue, int cursor) {
        return mask(cursor - 1, queue.capacity());
    }

    protected final class IteratorImpl implements PartitionedQueueIterator<E> {

        /**
         * Snapshot of head and tail. Adds, polls, clears and head moves by peek all make the next
         * check throw ConcurrentModificationException. Removals and sets at cursors move neither
         * end, so they are allowed during iteration.
         */
        private final int originalTail = tail;
        private final int originalHead = head;
        private final Advancer advancer;
        private final ElementFilter<E> filter;
        private int cursor;
        private int lastRet = NO_ELEMENT;

        IteratorImpl(final int initialCursor, final Advancer advancer, final ElementFilter<E> filter) {
            assert initialCursor >= 0;
            this.cursor = initialCursor;
            this.advancer = advancer;
            this.filter = filter;
        }

        private boolean cursorValid() {
            if (originalTail != tail || head != originalHead) {
                throw new ConcurrentModificationException();
            }
            return isValid(cursor);
        }

        @Override
        public boolean hasNext() {
            // Moves cursor past rejected slots, so repeated hasNext calls do no extra work and
            // next starts from an accepted slot.
            while (cursorValid()) {
                if (filter.accept(elements[cursor])) {
                    return true;
                }
                cursor = advancer.advance(SimplePartitionedQueue.this, cursor);
            }
            return false;
        }

        @Override
        public E next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // lastRet records the slot handed out so that remove and set act on it.
            lastRet = cursor;
            cursor = advancer.advance(SimplePartitionedQueue.this, cursor);
            return getAtCursor(lastRet);
        }

        private void checkCanChange() {
            if (lastRet == NO_ELEMENT) {
                throw new IllegalStateException("next() not called");
            }
            // A null at lastRet means the element is already gone, whether it was removed through
            // this iterator or through a cursor.
            if (elements[lastRet] == null) {
                throw new IllegalStateException("remove() already called");
            }
        }

        @Override
        public void remove() {
            checkCanChange();
            // Goes through the overridable removeAtCursor, so subclass bookkeeping runs.
            removeAtCursor(lastRet);
        }

        @Override
        public void set(E e) {
            checkCanChange();
            setAtCursor(lastRet, e);
        }
    }

    Object[] getElements() {
        // Returns the backing array itself, so writes through it bypass size and subclass indexes.
        return elements;
    }

    /**
     * Advance cursor. The current cursor may have been removed from the queue.
     */
    @FunctionalInterface
    protected interface Advancer {

        /**
         * May return any slot; returning one outside the live range ends iteration, which is how a
         * subclass can stop a walk early.
         */
        int advance(SimplePartitionedQueue<?> queue, int cursor);

    }

    @FunctionalInterface
    protected interface ElementFilter<E> {

        /**
         * Receives null for holes, so implementations must handle null.
         */
        boolean accept(E e);

    }

}
