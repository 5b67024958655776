package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;

/**
 * An evaluation context for a topic view
 *
 */
public interface TopicViewEvaluationContext {

  /**
   * Gets the source for the context.
   *
   * @return the source for this evaluation context
   */
  ReferenceSource getSource();

  /**
   * @return the cursor wrapper
   */
  Cursors getCursors();

  /**
   * Continue the chain of traversal with a new value (and during initial
   * traversal, a new delta)
   *
   * @param next the next node in the chain
   * @param viewContext the top level view context
   * @param path the path query
   * @param oldValue the old value
   * @param newValue the new value
   * @param delta the delta between the old and new value
   */
  void update(
      ChainNode next,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta);

  /**
   * Continue traversing the chain with an add operation for a new value
   *
   * @param next the next node in the chain
   * @param viewContext the top level view context
   * @param path the path
   * @param newValue the new value
   */
  void add(
      ChainNode next,
      TopicViewContext viewContext,
      PathStack path,
      IBytes newValue);

  /**
   * Continue traversing the chain with a remove operation with the new value
   *
   * @param next the next node in the chain
   * @param viewContext the top level view context
   * @param path the path
   * @param oldValue the old value to remove
   */
  void remove(
      ChainNode next,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue);

  /**
   * Convenience method to wrap this context with a new value
   *
   * @param newValue the new value to assign
   * @return the new view context
   * @throws IOException if an I/O error occurred constructing the cursor
   */
  TopicViewEvaluationContext withNewValue(IBytes newValue) throws IOException;

  /**
   * Return a new TopicViewEvaluationContext that has a new cursor
   *
   * @param newCursor the new cursor
   * @return a new evaluation context for the new cursor
   */
  TopicViewEvaluationContext withNewCursor(CborIndex.Cursor newCursor);

  /**
   * Return a new TopicViewEvaluationContext that has new old and new cursors.
   *
   * @param oldCursor the new old cursor
   * @param newCursor the new new cursor
   * @return a new evaluation context for the cursors
   */
  TopicViewEvaluationContext withNewCursors(CborIndex.Cursor oldCursor, CborIndex.Cursor newCursor);

  /**
   * Use a JSON pointer to filter a new value topic (or time series topic value)
   *
   * @param newValue the new value
   * @param jsonPointer the JSON pointer
   * @param viewContext the view context
   * @return the value at the pointer
   */
  CborScalar readNewScalarValue(
      IBytes newValue,
      JSONPointer jsonPointer,
      TopicViewContext viewContext);

  /**
   * Sets the foreign scalar pseudo-filter values at an add operation
   *
   * @param scalars an array of scalar values
   */
  void setForeignScalars(CborScalar[] scalars);

  /**
   * Obtain a scalar at the provided index. If the index of the foreign scalar
   * has not been populated, the creation of a scalar may be delayed until
   * needed and then cached. If the existing or cached foreign scalars are not
   * used, they may be stored in the pseudo-filter registry for re-use if their
   * reference is not removed.
   *
   * @param foreignScalarIndex the index of the foreign scalar
   * @return a scalar for the provided index
   */
  CborScalar getForeignScalar(int foreignScalarIndex);

  /**
   * Read a value of an element from the source
   *
   * @param encoding the JSON pointer used to locate the scalar
   * @return the bytes of the scalar
   */
  IBytes getInsertionValueFromSource(JSONPointer encoding);

  /**
   * Read a value of an element from a reference topic
   *
   * @param topicName the topic from which the value will be read
   * @param encoding the JSON pointer used to locate the scalar
   * @param viewContext the view context
   * @return the bytes of the scalar
   */
  IBytes getInsertionValue(
      String topicName,
      JSONPointer encoding,
      TopicViewContext viewContext);

  /**
   * Wraps new and old cursors used during evaluation
   *
   */
  public interface Cursors {

    /**
     * @return the old cursor
     */
    CborIndex.Cursor getOldCursor();

    /**
     * @return the new cursor
     */
    CborIndex.Cursor getNewCursor();
  }
}
