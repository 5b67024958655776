/*
 * Caches CborIndex values built from IBytes, keyed by object identity and bounded by a limit,
 * evicting the least recently used entry. An IdentityHashMap gives lookup, while a doubly linked
 * list of CacheEntry nodes keeps order from theHead (most recent) to theTail (least recent). Both
 * are touched only under this object's monitor. get moves a hit to the head. Misses in get and
 * computeIfPresent build or compute the index outside the lock, then store it through putIfAbsent,
 * which does all insertion and eviction.
 */
package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Default implementation of a {@link CborIndexCache}.
 *
 */
@ThreadSafe
public final class CborIndexCacheImpl implements CborIndexCache {

    private static final int DEFAULT_CACHE_SIZE = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.cbor.index.cache.size",
        100);

    /**
     * Maximum number of entries kept; once putIfAbsent pushes the map above it, the tail entry is
     * evicted, so a limit of 0 leaves nothing cached.
     */
    private final int theCacheLimit;
    @GuardedBy("this") private final Map<IBytes, CacheEntry> theMap;
    @GuardedBy("this") private CacheEntry theHead;
    @GuardedBy("this") private CacheEntry theTail;

    /**
     * Constructor.
     */
    public CborIndexCacheImpl() {
        this(DEFAULT_CACHE_SIZE);
    }

    /**
     * Constructor.
     *
     * @param cacheSize the cache size.
     */
    CborIndexCacheImpl(int cacheSize) {

        theCacheLimit = cacheSize;
        // Keys are compared by identity, so two distinct IBytes instances with equal content are
        // separate entries and only the same instance gives a hit.
        theMap = new IdentityHashMap<>(DEFAULT_CACHE_SIZE + 1);
    }

    @Override
    public CborIndex get(IBytes value) throws IOException {
        synchronized (this) {
            final CacheEntry entry = theMap.get(value);
            if (entry != null) {
                // Unlinks a non-head hit and relinks it at the head; entry.previous is non-null
                // here because only the head has no predecessor.
                if (entry != theHead) {
                    entry.previous.next = entry.next;

                    if (entry.next != null) {
                        entry.next.previous = entry.previous;
                    }
                    else {
                        theTail = entry.previous;
                    }

                    entry.previous = null;
                    entry.next = theHead;

                    theHead.previous = entry;
                    theHead = entry;
                }

                return entry.index;
            }
        }

        // Built outside the lock; if another thread caches the same key meanwhile, putIfAbsent
        // keeps theirs, but this freshly built index is still returned.
        final CborIndex index = CborIndex.buildIndex(value);
        putIfAbsent(value, index);
        return index;
    }

    @Override
    public CborIndex getClone(IBytes value) throws IOException {
        final CacheEntry entry;
        synchronized (this) {
            entry = theMap.get(value);
        }

        // A hit here leaves the list order unchanged, and a miss is built but not cached.
        if (entry == null) {
            return CborIndex.buildIndex(value);
        }

        return entry.index.cloneIndex();
    }

    @Override
    public CborIndex computeIfPresent(
        IBytes oldValue,
        IBytes newValue,
        UnaryOperator<CborIndex> mappingFunction) {

        final CacheEntry entry;
        synchronized (this) {
            entry = theMap.get(oldValue);
            if (entry == null) {
                return null;
            }

            // If newValue is already cached, its index is returned and mappingFunction is never
            // called.
            final CacheEntry newEntry = theMap.get(newValue);
            if (newEntry != null) {
                return newEntry.index;
            }
        }

        final CborIndex newIndex = mappingFunction.apply(entry.index);

        if (newIndex != null) {
            putIfAbsent(newValue, newIndex);
            return newIndex;
        }

        return null;
    }

    @Override
    public synchronized CborIndex putIfAbsent(IBytes value, CborIndex index) {

        // The node is created before the presence check and is simply discarded if the key already
        // has an entry, whose position is left unchanged.
        final CacheEntry newEntry = new CacheEntry(value, index, theHead);
        final CacheEntry currentEntry = theMap.putIfAbsent(value, newEntry);
        if (currentEntry == null) {
            if (theHead != null) {
                theHead.previous = newEntry;
            }
            theHead = newEntry;

            if (theTail == null) {
                theTail = newEntry;
            }

            // Evicts the least recent entry; e.g. with limit 2, inserting A, B then C gives the
            // list C, B, A, so A is removed and B becomes the tail.
            if (theMap.size() > theCacheLimit) {
                theMap.remove(theTail.value);
                theTail = theTail.previous;
                if (theTail != null) {
                    theTail.next = null;
                }
                else {
                    theHead = null;
                }
            }

            return null;
        }

        return currentEntry.index;
    }

    /**
     * A Doubly-linked list-node for the cache. The cache is an {@link IdentityHashMap} with handling of bounds,
     * order and eviction dealt with by this doubly-linked list.
     *
     */
    private static final class CacheEntry {
        private final IBytes value;
        private final CborIndex index;
        private CacheEntry previous;
        private CacheEntry next;

        private CacheEntry(IBytes value, CborIndex index, CacheEntry next) {
            this.value = value;
            this.index = index;
            this.previous = null;
            this.next = next;
        }
    }
}
