/*
 * Narrows a topic value to the sub-value at a JSON pointer before passing it down the chain, and
 * leaves the path unchanged. When the context has cursors, the pointer is looked up in the old or
 * new cursor. A found value is forwarded as VALUE_FROM_CURSOR and a missing one as CBOR_NULL.
 * Without cursors, time series values are mapped through the view context instead.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Immutable processor for AS VALUE mappings.
 *
 */
@Immutable
final class AsValueProcessor extends AbstractChainNode {

  private final JSONPointer thePointer;

  AsValueProcessor(ChainNode nextNode, JSONPointer pointer) {
    super(nextNode);
    thePointer = pointer;
  }

  @Override
  public void add(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
      IBytes newValue) {

    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

    final IBytes initialValue;

    // A missing value or a context without cursors forwards null as the initial value.
    if (newValue == null || cursors == null) {
      initialValue = null;
    }
    else {
      final CborIndex.Cursor cursor = cursors.getNewCursor();

      // Positions the new cursor at the pointer. A found value is signalled with VALUE_FROM_CURSOR
      // and a missing one becomes CBOR_NULL, so the next node always receives a value here.
      if (cursor.find(thePointer)) {
        initialValue = VALUE_FROM_CURSOR;
      }
      else {
        initialValue = TopicViewUtils.CBOR_NULL;
      }
    }

    evaluationContext.add(next(), viewContext, path, initialValue);
  }

  @Override
  public void update(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
      IBytes oldValue, IBytes newValue, IBytes delta) {

    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

    final IBytes oldMappedValue;
    final IBytes newMappedValue;

    if (cursors != null) {
      // A JSON null value has nothing to point into, so it is passed through as it is rather than
      // searched.
      if (TopicViewUtils.isNullJSONValue(oldValue)) {
        oldMappedValue = oldValue;
      }
      else {
        final CborIndex.Cursor oldCursor = cursors.getOldCursor();

        if (oldCursor.find(thePointer)) {
          oldMappedValue = VALUE_FROM_CURSOR;
        }
        else {
          oldMappedValue = TopicViewUtils.CBOR_NULL;
        }
      }

      if (TopicViewUtils.isNullJSONValue(newValue)) {
        newMappedValue = newValue;
      }
      else {
        final CborIndex.Cursor newCursor = cursors.getNewCursor();

        if (newCursor.find(thePointer)) {
          newMappedValue = VALUE_FROM_CURSOR;
        }
        else {
          newMappedValue = TopicViewUtils.CBOR_NULL;
        }
      }
    }
    else {
      // Time series events are mapped by the view context instead of through cursors.
      oldMappedValue = viewContext.mapTimeSeriesValue(oldValue);
      newMappedValue = viewContext.mapTimeSeriesValue(newValue);
    }

    // Null is passed for the delta, so downstream nodes work from the mapped values alone.
    evaluationContext.update(next(), viewContext, path, oldMappedValue, newMappedValue, null);
  }

  @Override
  public void remove(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
      IBytes oldValue) {

    // A null old value ends the call without notifying the next node.
    if (oldValue == null) {
      // Nothing to do
      //
      return;
    }

    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

    final IBytes oldMappedValue;

    if (cursors != null) {
      if (oldValue == TopicViewUtils.CBOR_NULL) {
        oldMappedValue = oldValue;
      }
      else {
        final CborIndex.Cursor oldCursor = cursors.getOldCursor();

        if (oldCursor.find(thePointer)) {
          oldMappedValue = VALUE_FROM_CURSOR;
        }
        else {
          oldMappedValue = TopicViewUtils.CBOR_NULL;
        }
      }
    }
    else {
      oldMappedValue = viewContext.mapTimeSeriesValue(oldValue);
    }

    evaluationContext.remove(next(), viewContext, path, oldMappedValue);
  }

  JSONPointer getPointer() {
    return thePointer;
  }

  @Override
  int nodeHashCode() {
    return thePointer.hashCode();
  }

  @Override
  boolean nodeEquals(AbstractChainNode obj) {
    if (!(obj instanceof AsValueProcessor)) {
      return false;
    }

    final AsValueProcessor other = (AsValueProcessor) obj;

    return thePointer.equals(other.thePointer);
  }

}
