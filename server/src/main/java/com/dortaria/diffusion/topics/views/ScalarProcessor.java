package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Node that processes part of a JSON object to produce a scalar value.
 */
@Immutable
final class ScalarProcessor extends AbstractChainNode {
  /**
   * JSON Pointer indicating the node to process.
   */
  private final JSONPointer thePointer;

  /**
   * Create the node.
   *
   * @param nextNode the node that receives scalar events calculated by this node
   * @param pathMapping the path mapping for the node
   */
  ScalarProcessor(ChainNode nextNode, ScalarPathMapping pathMapping) {
    // Only the pointer is kept from the mapping, so two processors built from mappings with the
    // same pointer compare equal.
    super(nextNode);

    this.thePointer = pathMapping.getPointer();
  }

  @Override
  public void add(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes newValue) {

    TopicViewEvaluationContext.Cursors cursors =
        evaluationContext.getCursors();
    // Cursors are present only for JSON sources; without them the value is decoded as a time
    // series event and indexed afresh.
    final CborScalar newScalar;

    if (cursors != null) {
      newScalar = readJSONScalar(cursors.getNewCursor(), newValue, viewContext);
    }
    else {
      newScalar = readTimeSeriesScalar(newValue, viewContext);
    }

    // A missing or unreadable scalar sends nothing downstream, so the next node never sees an add
    // for this value.
    if (newScalar != null) {
      path.push(newScalar);
      // The shared path stack must be restored even if a downstream node throws, hence the pop in
      // finally.
      try {
        evaluationContext.add(next(), viewContext, path, newValue);
      }
      finally {
        path.pop();
      }
    }
  }

  @Override
  public void update(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta) {

    TopicViewEvaluationContext.Cursors cursors =
        evaluationContext.getCursors();
    final CborScalar oldScalar;
    final CborScalar newScalar;

    if (cursors != null) {
      oldScalar = readJSONScalar(cursors.getOldCursor(), oldValue, viewContext);
      newScalar = readJSONScalar(cursors.getNewCursor(), newValue, viewContext);
    }
    else {
      oldScalar = readTimeSeriesScalar(oldValue, viewContext);
      newScalar = readTimeSeriesScalar(newValue, viewContext);
    }

    ChainNode next = next();

    // Old and new scalars are compared to choose the event: absent to present is an add, present
    // to absent a remove, same scalar an update, different scalar a remove then an add.
    if (oldScalar == null) {
      if (newScalar != null) {
        path.push(newScalar);
        try {
          evaluationContext.add(next, viewContext, path, newValue);
        }
        finally {
          path.pop();
        }
      }
    }
    else {
      if (newScalar == null) {
        path.push(oldScalar);
        try {
          evaluationContext.remove(next, viewContext, path, oldValue);
        }
        finally {
          path.pop();
        }
      }
      else {
        // An update is passed on only when the scalar is unchanged, because downstream paths
        // include the scalar value.
        if (newScalar.equals(oldScalar)) {
          path.push(oldScalar);
          try {
            evaluationContext.update(next, viewContext, path, oldValue,
                newValue, delta);
          }
          finally {
            path.pop();
          }
        }
        else {
          path.push(oldScalar);
          try {
            evaluationContext.remove(next, viewContext, path, oldValue);
            // Swapping the last part instead of pop and push keeps one push matched by the single
            // pop in finally. If the remove throws, the add is skipped but the stack is still
            // popped.
            path.replaceLastPart(newScalar);
            evaluationContext.add(next, viewContext, path, newValue);
          }
          finally {
            path.pop();
          }
        }
      }
    }
  }

  @Override
  public void remove(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue) {

    TopicViewEvaluationContext.Cursors cursors =
        evaluationContext.getCursors();
    final CborScalar oldScalar;

    if (cursors != null) {
      oldScalar = readJSONScalar(cursors.getOldCursor(), oldValue, viewContext);
    }
    else {
      oldScalar = readTimeSeriesScalar(oldValue, viewContext);
    }

    if (oldScalar != null) {
      path.push(oldScalar);
      try {
        evaluationContext.remove(next(), viewContext, path, oldValue);
      }
      finally {
        path.pop();
      }
    }
  }

  /**
   * Read a JSON value.
   * @param cursor the cursor to read from
   * @param newValue the value the cursor reads; a JSON null yields {@code null}
   * @param viewContext the context for the view
   * @return the read value, or {@code null} if the value does not exist
   */
  private CborScalar readJSONScalar(
      CborIndex.Cursor cursor,
      IBytes newValue,
      TopicViewContext viewContext) {

    // A JSON null value yields no scalar, so it behaves like a missing value.
    if (TopicViewUtils.isNullJSONValue(newValue)) {
      return null;
    }
    try {
      return viewContext.replaceSeparator(
          cursor.readScalar(thePointer));
    }
    catch (InvalidCborException e) {
      return null;
    }
  }

  /**
   * Read a scalar from a time series event.
   *
   * @param sourceEventBytes the time series event to read from
   * @param viewContext the context for the view
   * @return the read value, or {@code null} if the value cannot be read
   */
  private CborScalar readTimeSeriesScalar(
      IBytes sourceEventBytes, TopicViewContext viewContext) {

    // A null event, such as no previous value, yields no scalar.
    if (sourceEventBytes != null) {
      TimeSeries.Event<IBytes> sourceEvent =
          TimeSeriesValueMapping.IBYTES_EVENT_DATA_TYPE.readValue(
              sourceEventBytes);

      IBytes sourceValue = sourceEvent.value();

      try {
        return viewContext.replaceSeparator(
            CborIndex.buildIndex(sourceValue)
                .createCursor(sourceValue)
                .readScalar(thePointer));
      }
      catch (IOException | InvalidCborException ex) {
        return null;
      }
    }
    return null;
  }

  /**
   * @return the JSON Pointer giving the path to the scalar read by this node
   */
  JSONPointer getPointer() {
    return thePointer;
  }

  @Override
  int nodeHashCode() {
    // Hashes only the pointer, matching nodeEquals.
    return Objects.hash(thePointer);
  }

  @Override
  boolean nodeEquals(AbstractChainNode node) {
    if ((node instanceof ScalarProcessor)) {
      ScalarProcessor other = (ScalarProcessor)node;

      return this.thePointer.equals(other.thePointer);
    }
    return false;
  }
}
