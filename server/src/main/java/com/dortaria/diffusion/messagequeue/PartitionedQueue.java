package com.dortaria.diffusion.messagequeue;

import java.util.Iterator;
import java.util.Queue;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * A collection designed for holding elements prior to processing. Besides
 * basic queue operations, it supports partitioned operations.
 * <p>
 * This interface mirrors {@link Queue}, adding methods which operate on a
 * partition of the queue for key elements, methods which return the head
 * or tail of the queue or a partition of the queue, and methods which
 * traverse the next and/or previous elements to that selected from a
 * cursor.
 *
 * @param <E> type of elements contained in the queue.
 */
public interface PartitionedQueue<E> extends Queue<E> {
    /**
     * Value returned by methods that return a cursor, when there is no
     * matching element.
     */
    int NO_ELEMENT = -1;

    /**
     * Not thread safe.
     * {@inheritDoc}
     */
    @Override
    PartitionedQueueIterator<E> iterator();

    /**
     * Not thread safe.
     * Return an iterator over elements from the tail of the queue to the
     * head.
     *
     * @return iterator over elements descending.
     */
    PartitionedQueueIterator<E> descendingIterator();

    /**
     * Not thread safe.
     * Return an iterator over elements of a given partition from
     * head to tail of the queue.
     *
     * @param partitionKey partition key to iterate over
     * @return iterator over elements of partitionKey
     */
    PartitionedQueueIterator<E> partitionIterator(int partitionKey);

    /**
     * Not thread safe.
     * Return an iterator over elements of a given partition from
     * tail to head of the queue.
     *
     * @param partitionKey partition key to iterate over
     * @return iterator over elements of partitionKey
     */
    PartitionedQueueIterator<E> descendingPartitionIterator(int partitionKey);

    /**
     * Not thread safe. Retrieve cursor to head of queue. It can be used with
     * {@link #nextCursor(int)}. It should be checked against
     * {@link #NO_ELEMENT} after retrieval.
     *
     * @return cursor to head of queue.
     */
    int headCursor();

    /**
     * Not thread safe. Retrieve cursor to tail of queue. It can be used with
     * {@link #previousCursor(int)}. It should be checked against
     * {@link #NO_ELEMENT} after retrieval.
     *
     * @return cursor to tail of queue.
     */
    int tailCursor();

    /**
     * Not thread safe. Retrieve cursor to element following element. The
     * returned cursor should be checked against {@link #NO_ELEMENT} after
     * retrieval.
     *
     * @param last current cursor position
     * @return cursor to following element
     */
    int nextCursor(int last);

    /**
     * Not thread safe. Retrieve cursor to element preceding element. The
     * returned cursor should be checked against {@link #NO_ELEMENT} after
     * retrieval.
     *
     * @param last current cursor position
     * @return cursor to preceding element
     */
    int previousCursor(int last);

    /**
     * Not thread safe. Retrieve cursor to head of queue partition.
     *
     * @param partitionKey partition key
     * @return cursor to head of partition.
     */
    int headPartitionCursor(int partitionKey);

    /**
     * Not thread safe. Retrieve cursor to tail of queue partition.
     *
     * @param partitionKey partition key
     * @return cursor to tail of partition.
     */
    int tailPartitionCursor(int partitionKey);

    /**
     * Not thread safe. Retrieve cursor to element following element. The
     * returned cursor should be checked against {@link #NO_ELEMENT} after
     * retrieval.  The element over which the cursor is being advanced should
     * belong to the same partition as the cursor and the cursor itself.
     *
     * @param last current cursor position
     * @param partitionKey key of partition over which to traverse
     * @return cursor to following element
     */
    int nextPartitionCursor(int last, int partitionKey);

    /**
     * Not thread safe. Retrieve cursor to element preceding element. The
     * returned cursor should be checked against {@link #NO_ELEMENT} after
     * retrieval.
     *
     * @param last current cursor position
     * @param partitionKey key of partition over which cursor is advancing
     * @return cursor to preceding element
     */
    int previousPartitionCursor(int last, int partitionKey);

    /**
     * Not thread safe. Retrieve element at cursor, which may be null. Cursor
     * may be stale. Callers should check for cursor validity before using
     * value.
     *
     * @param cursor cursor
     * @return element at cursor.
     */
    E getAtCursor(int cursor);

    /**
     * Not thread safe. Set value at given cursor, which should be a current
     * cursor. Partition key of new element must match existing
     * element at cursor. {@link IllegalArgumentException} may be thrown if
     * this condition is not met.
     *
     * @param cursor position to set
     * @param element new value of element in queue.
     */
    void setAtCursor(int cursor, E element);

    /**
     * Not thread safe. Remove element at given cursor, which may be stale.
     *
     * @param cursor position to remove
     * @return old element at position, if any
     */
    E removeAtCursor(int cursor);

    /**
     * Not thread safe. Remove and process elements of the cursor's partition
     * preceding element at given cursor.
     *
     * @param cursor position on which to operate
     * @param consumer element consumer
     */
    void removeBefore(int cursor, Consumer<E> consumer);

    /**
     * Not thread safe. Reduce and remove elements of the cursor's partition
     * preceding element at given cursor. Elements of other partitions are
     * not passed to reducer, and are not removed.
     *
     * @param cursor position on which to operate
     * @param reducer reduction operator
     * @param initial initial value for reduction
     * @param <T> type of reduced value
     * @return result of reduction
     */
    <T> T removeBefore(int cursor, T initial, BiFunction<E, T, T> reducer);

    /**
     * Not thread safe. Remove and process all elements in given partition.
     *
     * @param partitionKey partition on which to operate
     * @param consumer element consumer
     */
    void removePartition(int partitionKey, Consumer<E> consumer);

    /**
     * Not thread safe.
     * <p>
     * Performs the given consumer once for each partition with an element in
     * it, passing the partition key, the cursor to the tail of the partition
     * and its element. The partitions are given in an arbitrary order.
     * Consumer exceptions are propagated to the caller.
     *
     * @param consumer where to execute per-partition code
     */
    void forEachPartition(PartitionConsumer<E> consumer);

    /**
     * Classifier to assign partition keys to elements in the queue. A well-behaved
     * implementation will always return the same key for the same element.
     *
     * @param <E> type of elements contained in the queue.
     */
    @FunctionalInterface
    interface PartitionClassifier<E> {

        /**
         * Determine partition key for element.
         *
         * @param element element under consideration
         * @return partition key
         */
        int partitionFor(E element);
    }

    /**
     * An operation on an element and its partition, which is used by
     * {@link #forEachPartition(PartitionConsumer)}.
     *
     * @param <E> the type of element
     */
    @FunctionalInterface
    interface PartitionConsumer<E> {

        /**
         * partition is the classifier's key, cursor is that partition's tail slot, and element is
         * the element held there.
         */
        void accept(int partition, int cursor, E element);
    }

    /**
     * Iterator over an instance of {@link PartitionedQueue}. {@link #set(Object)} extends the
     * {@link Iterator} to allow setting (replacing) the element at the queue location last accessed
     * by {@link #next()}.
     *
     * @param <E>   element type
     */
    interface PartitionedQueueIterator<E> extends Iterator<E> {

        /**
         * Not thread safe. Sets the value of the element for the last element
         * accessed by {@link #next()}. Not all implementations support this
         * method.
         *
         * @param element new value for the element, may be null if allowed by
         *                implementation, but not if null elements are forbidden
         * @throws IllegalStateException if {@link #next()} has not been called
         *                               after the last call to {@link #remove()}
         */
        void set(E element);
    }
}
