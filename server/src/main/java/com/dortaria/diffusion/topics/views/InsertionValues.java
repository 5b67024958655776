/*
 * Keeps the latest old and new byte values for each source topic id and path string. Every method
 * that touches the map is synchronized on the instance; save stores or clears a pair, get reads
 * it, and topicRemoved drops all entries for one topic.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Retains the old and new insertion values used by the insert processor,
 * keyed by source topic and path.
 */
final class InsertionValues {
  record InsertionValueKey(
      int sourceTopicId,
      String path) {
  }

  /**
   * One shared pair of two nulls, returned by get for an absent key so callers never receive a
   * null pair.
   */
  private static final Pair<IBytes, IBytes> NULL_PAIR = Pair.of(null, null);

  private final Map<InsertionValueKey, Pair<IBytes, IBytes>> theValues =
      new HashMap<>();

  synchronized void save(
      InsertionValueKey key,
      IBytes oldValue,
      IBytes newValue) {
    // With both values null there is nothing to keep, so the entry is removed instead. A later get
    // then returns NULL_PAIR, which reads the same as a stored pair of nulls.
    if (oldValue == null && newValue == null) {
      theValues.remove(key);
    }
    else {
      theValues.put(key, Pair.of(oldValue, newValue));
    }
  }

  synchronized Pair<IBytes, IBytes> get(
      InsertionValueKey key) {
    return theValues.getOrDefault(key, NULL_PAIR);
  }

  synchronized void topicRemoved(int topicId) {
    theValues.entrySet()
        .removeIf(entry -> entry.getKey().sourceTopicId == topicId);
  }

  /**
   * Two PathStack instances whose toString results are equal map to the same entry.
   */
  static InsertionValueKey insertionValueKey(
      TopicViewEvaluationContext ctx,
      PathStack path) {
    return new InsertionValueKey(ctx.getSource().getTopicId(), path.toString());
  }
}
