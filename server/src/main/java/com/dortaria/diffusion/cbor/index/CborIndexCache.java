package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;
import java.util.function.UnaryOperator;

/**
 * An LRU cache of {@link CborIndex} instances, keyed by
 * {@link IBytes} instances.
 *
 */
public interface CborIndexCache {

  /**
   * Returns (possibly from the cache) a {@link CborIndex} representing the
   * candidate {@link IBytes}.
   *
   * @param value The candidate {@link IBytes}
   * @return The {@link CborIndex} representing the supplied value
   * @throws IOException if there's a problem parsing the candidate
   */
  CborIndex get(IBytes value) throws IOException;

  /**
   * Returns a {@link CborIndex} representing the candidate
   * {@link IBytes}. The returned instance is definitely not from the
   * cache.
   *
   * @param value The candidate {@link IBytes}
   * @return A new {@link CborIndex} representing the supplied value
   * @throws IOException if there's a problem parsing the candidate
   */
  CborIndex getClone(IBytes value) throws IOException;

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
  CborIndex computeIfPresent(
      IBytes oldValue,
      IBytes newValue,
      UnaryOperator<CborIndex> mappingFunction);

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
  CborIndex putIfAbsent(IBytes value, CborIndex index);
}
