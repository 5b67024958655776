/*
 * Builds each JSON value passed down a topic view chain by placing a second value inside it at a
 * fixed JSON pointer, then forwards the result to the next node. The value to place is looked up
 * from a topic whose path is assembled from constants, parts of the source path and scalars read
 * from the value, falling back to a configured default. Placement builds a binary delta, which
 * either replaces an existing node or appends to an array or object parent, and then applies it.
 * Each inserted value is recorded, keyed by evaluation context and path, so that update can
 * rebuild both its old and new outputs. onTopicRemoved discards the records for a removed topic.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.index.JsonPatchFunctions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A transformation processor which inserts a sub-value into a JSON object.
 */
@Immutable
final class InsertProcessor extends AbstractChainNode {

  private static final Logger LOG =
      I18nLogger.getLogger(InsertProcessor.class);
  private static final JSONDataType JSON_DATA_TYPE = new JSONDataTypeImpl();
  /**
   * Used by applyDelta to decode and apply the generated deltas to serialized JSON bytes.
   */
  private static final DeltaType<Bytes, BinaryDelta> DELTA_TYPE =
      JSON_DATA_TYPE.serializedBinaryDeltaType();

  /**
   * Ordered parts that resolvePath concatenates into the path of the topic supplying the insertion
   * value.
   */
  private final List<PathMapping> thePathMappings;
  /**
   * Passed with the resolved path to the evaluation context to select the value to insert.
   */
  private final JSONPointer theSourceKey;
  /**
   * Where the value is placed in the output; if nothing exists there, its parent must be an
   * object, or an array that accepts an append.
   */
  private final JSONPointer theInsertionKey;
  /**
   * Used when no path resolves or the lookup yields nothing; when this is also null, add forwards
   * the value unchanged.
   */
  private final IBytes theDefault;
  /**
   * Mutable record of (previous, latest) insertion values keyed by evaluation context and path; it
   * takes no part in nodeEquals or nodeHashCode.
   */
  private final InsertionValues theInsertionValues = new InsertionValues();

  InsertProcessor(
      ChainNode nextNode,
      InsertTransformation specification) {
    super(nextNode);
    thePathMappings = specification.getPathSpecification();
    theSourceKey = specification.getSourceKey();
    theInsertionKey = specification.getInsertionKey();
    theDefault = specification.getDefault();
  }

  /**
   * Null JSON values and scalars have nowhere to receive an insertion. They are forwarded
   * unchanged at the end of the method, as is any value for which no insertion value is found or
   * the delta cannot be built or applied.
   */
  @Override
  public void add(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes value) {
    final CborIndex.Cursor cursor =
        evaluationContext.getCursors().getNewCursor();
    if (!TopicViewUtils.isNullJSONValue(value) &&
        cursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
      final IBytes valueToInsert =
          getValueToInsert(evaluationContext, viewContext, value, cursor);
      if (valueToInsert != null) {
        final IBytes newValue = insertIntoValue(
            viewContext, valueToInsert, cursor);
        if (newValue != null) {
          // The insertion value is saved as the new half of the pair so that a later update can
          // use it as the old insertion value.
          try {
            theInsertionValues.save(
                InsertionValues.insertionValueKey(evaluationContext, path),
                null,
                valueToInsert);
            // The rebuilt value replaces the context's new value and is read downstream through
            // the cursor; the early return stops the unchanged value from also being forwarded.
            evaluationContext
                .withNewValue(newValue)
                .add(next(), viewContext, path, VALUE_FROM_CURSOR);
            return;
          }
          catch (IOException ex) {
            // On failure the method falls through and forwards the original value.
            LOG.error("TOPIC_VIEW_INVALID_JSON", path, ex);
          }
        }
      }
    }
    evaluationContext.add(next(), viewContext, path, value);
  }

  /**
   * Returns null, meaning there is no topic to read from, as soon as any part cannot be produced:
   * extractSubPath yields null, the value is null JSON, or no scalar can be read at the mapping's
   * pointer.
   */
  private String resolvePath(
      String sourcePath,
      IBytes value,
      CborIndex.Cursor cursor,
      TopicViewContext context) {
    final StringBuilder sb = new StringBuilder();
    for (final PathMapping pathMapping : thePathMappings) {
      if (pathMapping instanceof ConstantPathMapping constantMapping) {
        sb.append(constantMapping.getConstant());
      }
      else if (pathMapping instanceof SourcePathMapping sourceMapping) {
        final String pathPart = SourcePathProcessor.extractSubPath(
            sourcePath,
            sourceMapping.getStart(),
            sourceMapping.getLength());
        if (pathPart == null) {
          return null;
        }
        sb.append(pathPart);
      }
      else if (pathMapping instanceof ScalarPathMapping scalarMapping) {
        if (TopicViewUtils.isNullJSONValue(value)) {
          return null;
        }
        try {
          final CborScalar scalar =
              cursor.readScalar(scalarMapping.getPointer());
          sb.append(context.replaceSeparator(scalar));
        }
        catch (final InvalidCborException e) {
          return null;
        }
      }
      else {
        // Any mapping kind other than these three throws, so new kinds must be handled here.
        throw new UnsupportedOperationException(pathMapping + " not supported");
      }
    }
    return sb.toString();
  }

  private IBytes getValueToInsert(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      IBytes currentValue,
      CborIndex.Cursor cursor) {
    final String sourcePath = evaluationContext.getSource().getPath();
    final String insertionPath =
        resolvePath(sourcePath, currentValue, cursor, viewContext);
    if (insertionPath != null) {
      final IBytes value;
      // Example: for source path a/b, mappings resolving to a/b read from the source being
      // processed, while mappings resolving to c/b look the value up under path c/b.
      if (sourcePath.equals(insertionPath)) {
        value = evaluationContext.getInsertionValueFromSource(theSourceKey);
      }
      else {
        value = evaluationContext.getInsertionValue(
            insertionPath, theSourceKey, viewContext);
      }
      if (value != null) {
        return value;
      }
    }
    // Reached when the path does not resolve or the lookup yields null.
    return theDefault;
  }

  /**
   * Returns the rebuilt bytes, or null when the insertion key and its parent are both missing, the
   * parent cannot take the value, or the delta fails to apply.
   */
  private IBytes insertIntoValue(
      TopicViewContext viewContext,
      IBytes insertionValue,
      CborIndex.Cursor valueCursor) {
    // Seek the cursor within the active value
    final IBytes currentValue = valueCursor.readValueShared();
    // Indexes the shared bytes of the current node so that offsets and lengths are relative to
    // currentValue, which the delta functions are given.
    final CborIndex.Cursor cursor =
        valueCursor.currentNode().createCursor(currentValue);

    final InternalBinaryDelta delta;
    // An existing node at the insertion key is replaced; otherwise the value is added to its
    // parent.
    if (cursor.find(theInsertionKey)) {
      // The replacement covers the existing node's whole span within currentValue, starting at its
      // offset and running for its length.
      delta = JsonPatchFunctions.generateInsertDelta(
          currentValue,
          insertionValue.toByteArrayInternal(),
          cursor.offset(),
          cursor.currentNode().length()
      );
    }
    // Otherwise attempt to add the value to the parent
    else {
      delta = createAddDelta(viewContext, currentValue, cursor, insertionValue);
    }

    // If we have an insert or an add delta, apply it and generate the output
    return delta != null
        ? applyDelta(currentValue, delta)
        : null;
  }

  /**
   * The cursor is searched again for the insertion key's parent; the last segment of the key then
   * names the new member or array position.
   */
  private InternalBinaryDelta createAddDelta(
      TopicViewContext viewContext,
      IBytes currentValue,
      CborIndex.Cursor cursor,
      IBytes insertionValue) {
    final JSONPointer parentPointer = theInsertionKey.parent();
    if (cursor.find(parentPointer)) {
      return createAddDeltaInsertIntoParent(
          viewContext,
          currentValue,
          cursor,
          insertionValue);
    }
    else {
      LOG.warn(
          "TOPIC_VIEW_INSERT_PARENT_NOT_FOUND", viewContext, theInsertionKey);
      return null;
    }
  }

  private InternalBinaryDelta createAddDeltaInsertIntoParent(
      TopicViewContext viewContext,
      IBytes currentValue,
      CborIndex.Cursor cursor,
      IBytes insertionValue) {
    // The parent's span within currentValue is the region each append delta below is built
    // against.
    final int parentOffset = cursor.offset();
    final int parentLength = cursor.currentNode().length();
    final JSONPointer.Segment lastSegment = theInsertionKey.lastSegment();
    // Array insertion
    if (cursor.type() == CborIndex.Cursor.NodeType.ARRAY) {
      // An array parent accepts the value only when shouldAppendArray accepts the last segment
      // against the array node; any other index is logged and the insertion is dropped.
      if (JsonPatchFunctions.shouldAppendArray(
          lastSegment, cursor.currentNode())) {
        return JsonPatchFunctions.generateStructureAppendDelta(
            currentValue,
            insertionValue.toByteArrayInternal(),
            parentOffset,
            parentLength);
      }
      else {
        LOG.warn(
            "TOPIC_VIEW_INSERT_ARRAY_INDEX_INVALID",
            viewContext,
            theInsertionKey
        );
        return null;
      }
    }
    // A scalar parent cannot hold the value
    else if (cursor.type() == CborIndex.Cursor.NodeType.SCALAR) {
      LOG.warn(
          "TOPIC_VIEW_INSERT_PARENT_NOT_FOUND", viewContext, theInsertionKey);
      return null;
    }
    // Map insertion
    else {
      // For an object parent, the last segment's key and the value are encoded together as one
      // member and appended to the parent's span.
      return JsonPatchFunctions.generateStructureAppendDelta(
          currentValue,
          JsonPatchFunctions.createKeyValuePair(
              lastSegment.key(),
              insertionValue.toByteArrayInternal()),
          parentOffset,
          parentLength);
    }
  }

  /**
   * Passes the internal delta through its byte form so that the JSON binary delta type can apply
   * it; invalid data is logged and yields null, which callers treat as no insertion.
   */
  private static IBytes applyDelta(
      IBytes value,
      InternalBinaryDelta delta) {
    try {
      return IBytes.toIBytes(DELTA_TYPE.apply(
          value,
          DELTA_TYPE.readDelta(delta.toIBytes())
      ));
    }
    catch (InvalidDataException ex) {
      LOG.warn("TOPIC_VIEW_INSERT_INVALID_DATA", ex);
      return null;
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
    final TopicViewEvaluationContext.Cursors cursors =
        evaluationContext.getCursors();
    final CborIndex.Cursor oldCursor = cursors.getOldCursor();
    final CborIndex.Cursor newCursor = cursors.getNewCursor();

    final InsertionValues.InsertionValueKey insertionValueKey
        = InsertionValues.insertionValueKey(evaluationContext, path);

    // The old and new values of the value to be inserted,
    // null values indicate there is nothing to insert
    final IBytes oldValueToInsert;
    final IBytes newValueToInsert;

    // If the new value cursor is not a scalar i.e. it might have an object
    // We compute the new insertion value from the event if it is an update
    // from the source, Otherwise we take the retained saved value
    if (newCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
      final Pair<IBytes, IBytes> savedValues =
          getSavedValues(insertionValueKey);
      if (evaluationContext instanceof TopicViewEvaluationContextUpdate) {
        // Example: after add saved (null, V1), a source update that now resolves V2 gives old V1
        // and new V2, and the save below records (V1, V2).
        oldValueToInsert = savedValues.getSecond();
        newValueToInsert =
            getValueToInsert(
                evaluationContext, viewContext, newValue, newCursor);
      }
      else {
        oldValueToInsert = savedValues.getFirst();
        newValueToInsert = savedValues.getSecond();
      }
    }
    // Otherwise the new value is a scalar, so there is nothing to insert
    // into it; the old insertion value is taken from the saved values
    else {
      final Pair<IBytes, IBytes> savedValues =
          getSavedValues(insertionValueKey);
      if (evaluationContext instanceof TopicViewEvaluationContextUpdate) {
        oldValueToInsert = savedValues.getSecond();
      }
      else {
        oldValueToInsert = savedValues.getFirst();
      }
      newValueToInsert = null;
    }

    // doInsert returns the very same cursor object when nothing was inserted, and the identity
    // check below relies on that.
    final CborIndex.Cursor newValueCursor =
        doInsert(viewContext, newCursor, newValueToInsert);
    final CborIndex.Cursor oldValueCursor =
        doInsert(viewContext, oldCursor, oldValueToInsert);

    // Save the insertion values only for updates from the source
    if (evaluationContext instanceof TopicViewEvaluationContextUpdate) {
      // Recording (old, new) lets the next source update take this new value as its old one.
      theInsertionValues.save(
          insertionValueKey, oldValueToInsert, newValueToInsert);
    }

    // A rebuilt side makes the incoming delta invalid, so both sides are sent through cursors with
    // no delta; a missing old cursor is sent as a null old value.
    if (newValueCursor != newCursor || oldValueCursor != oldCursor) {
      evaluationContext
          .withNewCursors(oldValueCursor, newValueCursor)
          .update(
              next(),
              viewContext,
              path,
              oldValueCursor == null ? null : VALUE_FROM_CURSOR,
              VALUE_FROM_CURSOR,
              // We cannot generate a valid delta
              null);
    }
    else {
      // Pass through the delta
      evaluationContext.update(
          next(), viewContext, path, oldValue, newValue, delta);
    }
  }

  /**
   * This node leaves saved insertion values in place; onTopicRemoved is what discards them.
   */
  @Override
  public void remove(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue) {
    // Pass through remove if we have an old value
    if (oldValue != null) {
      evaluationContext.remove(next(), viewContext, path, oldValue);
    }
  }

  /**
   * Returns a cursor over a freshly indexed rebuilt value. It returns the given cursor itself when
   * that cursor is null, there is nothing to insert, the insertion fails or the result cannot be
   * indexed.
   */
  private CborIndex.Cursor doInsert(
      TopicViewContext viewContext,
      CborIndex.Cursor cursor,
      IBytes insertionValue) {
    if (cursor != null && insertionValue != null) {
      final IBytes transformedValue =
          insertIntoValue(viewContext, insertionValue, cursor);
      if (transformedValue != null) {
        try {
          return CborIndex
              .buildIndex(transformedValue)
              .createCursor(transformedValue);
        }
        catch (IOException ex) {
          LOG.error("TOPIC_VIEW_INVALID_JSON", "transformed value", ex);
          return cursor;
        }
      }
    }
    return cursor;
  }

  List<PathMapping> getPathMappings() {
    return thePathMappings;
  }

  JSONPointer getSourceKey() {
    return theSourceKey;
  }

  JSONPointer getInsertionKey() {
    return theInsertionKey;
  }

  IBytes getDefault() {
    return theDefault;
  }

  Pair<IBytes, IBytes> getSavedValues(InsertionValues.InsertionValueKey key) {
    return theInsertionValues.get(key);
  }

  /**
   * Drops the saved insertion values recorded for the given topic id.
   */
  void onTopicRemoved(int topicId) {
    theInsertionValues.topicRemoved(topicId);
  }

  @Override
  int nodeHashCode() {
    // Hash and equality use only the configuration, so nodes built from equal transformations
    // compare equal whatever values they have saved.
    return Objects.hash(
        thePathMappings, theSourceKey, theInsertionKey, theDefault);
  }

  @Override
  boolean nodeEquals(AbstractChainNode obj) {
    if (obj instanceof InsertProcessor) {
      final InsertProcessor other = (InsertProcessor) obj;
      return thePathMappings.equals(other.thePathMappings)
          && theSourceKey.equals(other.theSourceKey)
          && theInsertionKey.equals(other.theInsertionKey)
          && Objects.equals(theDefault, other.theDefault);
    }
    return false;
  }

}
