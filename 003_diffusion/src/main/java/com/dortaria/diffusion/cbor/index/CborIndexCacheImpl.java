package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * An LRU cache of {@link CborIndex} instances, keyed by
 * {@link IBytes} instances.
 *
 */
@ThreadSafe
public final class CborIndexCacheImpl implements CborIndexCache {

  /**
   * Can be overridden with the system property diffusion.cbor.index.cache.size; the default is
   * 100.
   */
  private static final int DEFAULT_CACHE_SIZE =
      Integer.getInteger("diffusion.cbor.index.cache.size", 100);

  private final int theCacheLimit;
  /**
   * Keys are matched by reference, so two IBytes instances with equal content are cached as
   * separate entries.
   */
  @GuardedBy("this")
  private final Map<IBytes, CacheEntry> theMap;
  @GuardedBy("this")
  private CacheEntry theHead;
  @GuardedBy("this")
  private CacheEntry theTail;

  /**
   * Constructor. Uses a cache of default size.
   *
   */
  public CborIndexCacheImpl() {
    this(DEFAULT_CACHE_SIZE);
  }

  /**
   * Constructor with a specified cache size.
   *
   * @param cacheSize The size of the cache
   */
  CborIndexCacheImpl(int cacheSize) {
    theCacheLimit = cacheSize;
    theMap = new IdentityHashMap<>(DEFAULT_CACHE_SIZE + 1);
  }

  /**
   * Returns (possibly from the cache) a {@link CborIndex} representing the
   * candidate {@link IBytes}.
   *
   * @param value The candidate {@link IBytes}
   * @return The {@link CborIndex} representing the supplied value
   * @throws IOException if there's a problem parsing the candidate
   */
  @Override
  public CborIndex get(IBytes value) throws IOException {
    // The entries form a doubly linked list kept in recency order: the head is the most recently
    // used and the tail is the next to be evicted.
    synchronized(this) {
      final CacheEntry entry = theMap.get(value);
      if (entry != null) {
        if (entry != theHead) {
          // not already at the head
          entry.previous.next = entry.next;
          if (entry.next != null) {
            // not the tail
            entry.next.previous = entry.previous;
          } else {
            // move the tail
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

    // Parsing happens outside the lock so other threads are not blocked. If another thread caches
    // the same key first, that thread's entry stays cached and this freshly built index is
    // returned instead.
    final CborIndex index = CborIndex.buildIndex(value);
    putIfAbsent(value, index);
    return index;
  }

  /**
   * Returns a {@link CborIndex} representing the candidate
   * {@link IBytes}. The returned instance is definitely not from the
   * cache.
   *
   * @param value The candidate {@link IBytes}
   * @return A new {@link CborIndex} representing the supplied value
   * @throws IOException if there's a problem parsing the candidate
   */
  @Override
  public CborIndex getClone(IBytes value) throws IOException {
    final CacheEntry entry;
    synchronized(this) {
      entry = theMap.get(value);
    }
    if (entry == null) {
      return CborIndex.buildIndex(value);
    }
    // A copy is returned so the cached instance is never handed out.
    return CborIndex.cloneIndex(entry.index);
  }

  /**
   * If the old key is in the cache, maps the {@link CborIndex} associated
   * with the old key to the newly associated key. The new index is returned.
   * If the old key is not in the cache, the mapping function is not called
   * and the method returns <code>null</code>. If the new key is already in
   * the cache, the mapping function is not called and the method returns the
   * index associated with the new key.
   *
   * @param oldValue The old unmapped value
   * @param newValue The new mapped value
   * @param mappingFunction The mapping function
   * @return The mapped index for the new key (or <code>null</code>)
   */
  @Override
  public CborIndex computeIfPresent(
      IBytes oldValue,
      IBytes newValue,
      UnaryOperator<CborIndex> mappingFunction) {
    final CacheEntry oldEntry;
    synchronized(this) {
      oldEntry = theMap.get(oldValue);
      if (oldEntry == null) {
        // old key absent
        return null;
      }
      // check to see if the new key is already present
      final CacheEntry newEntry = theMap.get(newValue);
      if (newEntry != null) {
        return newEntry.index;
      }
    }

    // apply the mapping function
    final CborIndex newIndex = mappingFunction.apply(oldEntry.index);
    // The mapping function runs outside the lock. A null result caches nothing.
    if (newIndex == null) {
      return null;
    }

    putIfAbsent(newValue, newIndex);

    return newIndex;
  }

  /**
   * Puts the {@link CborIndex} representing a candidate
   * {@link IBytes} into the cache, if it isn't already cached, and
   * otherwise returns the previously cached value. The compatator uses
   * identity and not equality so that the put doesn't give up early if the
   * keys/indices are equal.

   *
   * @param value The candidate {@link IBytes}
   * @param index A {@link CborIndex} representing the specified value
   * @return The cached {@link CborIndex} (or <code>null</code>)
   */
  @Override
  public synchronized CborIndex putIfAbsent(
      IBytes value,
      CborIndex index) {
    // The entry points at the current head; it is only linked in if the insert succeeds.
    final CacheEntry newEntry = new CacheEntry(value, index, theHead);
    // An existing entry is left where it is, not moved to the head.
    final CacheEntry currentEntry = theMap.putIfAbsent(value, newEntry);
    if (currentEntry == null) {
      // successfully put
      if (theHead != null) {
        // not an empty cache
        theHead.previous = newEntry;
      }
      theHead = newEntry;
      if (theTail == null) {
        // is the first entry in the cache
        theTail = newEntry;
      }
      // Each put adds at most one entry, so evicting one tail entry restores the limit. With a
      // limit of 100, the 101st distinct key evicts the least recently used entry.
      if (theMap.size() > theCacheLimit) {
        // pop the tail
        theMap.remove(theTail.value);
        theTail = theTail.previous;
        theTail.next = null;
      }
      return null;
    }
    return currentEntry.index;
  }

  private static final class CacheEntry
  {
    private final IBytes value;

    private final CborIndex index;

    private CacheEntry previous;

    private CacheEntry next;

    /**
     * Constructor for a new entry.
     *
     * @param value The keys used in the cache
     * @param index The associated index
     * @param next The next entry in the list
     */
    private CacheEntry(
        IBytes value,
        CborIndex index,
        CacheEntry next) {
      this.value = value;
      this.index = index;
      previous = null;
      this.next = next;
    }
  }
}
