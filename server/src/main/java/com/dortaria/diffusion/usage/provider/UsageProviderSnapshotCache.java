package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.ArrayDeque;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The UsageProviderSnapshotCache is used to cache snapshots in memory.
 */
@ThreadSafe
final class UsageProviderSnapshotCache {

    private static final Logger LOG = I18nLogger.getLogger(UsageProviderSnapshotCache.class);

    private static final String CACHE_SIZE_PROPERTY = "diffusion.usage.provider.snapshot.cache.size";
    private static final int DEFAULT_CACHE_SIZE = 50;
    /**
     * Read once at class load; if the system property is absent or not an integer, the limit is
     * 50.
     */
    private static final int MAXIMUM_QUEUE_SIZE = Integer.getInteger(CACHE_SIZE_PROPERTY, DEFAULT_CACHE_SIZE);

    private final ArrayDeque<UsageSnapshot> theQueue;
    private final int theQueueSize;

    //Cache a captured start up snapshot. This is always returned ahead of the queued snapshots
    @GuardedBy("this")
    private UsageSnapshot theStartUpSnapshot = null;

    /**
     * Create snapshot cache with default size limit
     */
    UsageProviderSnapshotCache() {
        this(MAXIMUM_QUEUE_SIZE);
    }

    /**
     * Create snapshot cache with custom size limit
     */
    UsageProviderSnapshotCache(int queueSize) {
        // This is only the starting capacity. add evicts before it appends, so the queue never
        // holds more than queueSize periodic snapshots.
        theQueue = new ArrayDeque<>(queueSize + 1);
        theQueueSize = queueSize;
    }

    /**
     * Add UsageSnapshot to the end of the Collection
     *
     * @return The Head of the Collection. This may be same object or newer snapshot
     * @throws IllegalStateException if provided snapshot type is not supported by this cache
     */
    synchronized UsageSnapshot add(UsageSnapshot newSnapshot) {
        switch (newSnapshot.getSampleSnapshot().getSampleSnapshotType()) {
            case SNAPSHOT_PERIODIC:
                //Prevent duplicate snapshots from being added to the queue
                if (!theQueue.contains(newSnapshot)) {
                    // When the queue is full the oldest entry is dropped. For example, with a
                    // limit of 50 and 50 queued, the head goes and the new snapshot becomes the
                    // 50th.
                    if (theQueue.size() >= theQueueSize) {
                        LOG.warn("USAGE_PROVIDER_SNAPSHOT_CACHE_FULL");
                        theQueue.removeFirst();
                    }
                    theQueue.addLast(newSnapshot); //Add to end of snapshot queue
                }
                // If a start-up snapshot is held, it is returned here rather than the periodic
                // head.
                return getNext();
            case SNAPSHOT_START_UP:
                // The start-up snapshot sits outside the queue and its limit. A second one
                // replaces the first.
                theStartUpSnapshot = newSnapshot;
                return newSnapshot;
            default:
                throw new IllegalStateException("Invalid snapshot type");
        }
    }

    /**
     * Get the next snapshot currently to be collected without any changes to the state
     * of the collection
     *
     * @return The Head of the Collection. This may be null if empty
     */
    synchronized UsageSnapshot next() {
        return getNext();
    }

    /**
     * Removes provided snapshot from collection. If this snapshot type is not supported
     * then deque is in an invalid state
     *
     * @param snapshot Snapshot to remove from collection
     * @return The New Head of the Collection. This may be null if empty
     * @throws IllegalStateException if provided snapshot type is not supported by this cache
     */
    synchronized UsageSnapshot remove(UsageSnapshot snapshot) {
        switch (snapshot.getSampleSnapshot().getSampleSnapshotType()) {
            case SNAPSHOT_PERIODIC:
                // Only the first equal entry is removed. A snapshot that is not queued leaves the
                // queue unchanged.
                theQueue.removeFirstOccurrence(snapshot);
                return getNext();
            case SNAPSHOT_START_UP:
                // The held start-up snapshot is cleared even if it is not the one passed in.
                theStartUpSnapshot = null;
                return getNext();
            default:
                throw new IllegalStateException("Invalid snapshot type");
        }
    }

    /**
     * @return Size of Collection
     */
    synchronized int size() {
        // The start-up snapshot counts as one entry on top of the queue length.
        int size = theStartUpSnapshot == null ? 0 : 1;
        size += theQueue.size();
        return size;
    }

    /**
     * Get the next snapshot to be collected, which is the start up snapshot if present,
     * otherwise the start of the queue
     *
     * @return Head of the Collection
     */
    @GuardedBy("caller")
    private UsageSnapshot getNext() {
        if (theStartUpSnapshot != null) {
            return theStartUpSnapshot;
        }
        return theQueue.peekFirst();
    }
}
