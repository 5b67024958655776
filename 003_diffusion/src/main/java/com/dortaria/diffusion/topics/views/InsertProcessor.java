/*
 * Rewrites JSON values in a topic-view chain by inserting a value read from another topic, or from
 * the source topic itself, at a fixed pointer. add and update first build a topic path from the
 * path mappings (resolvePath). They then fetch the value under theSourceKey at that path, or fall
 * back to the default (getInsertionValue), and build and apply a binary delta to the current CBOR
 * value (insertIntoValue). The result replaces the new value in a derived evaluation context and
 * goes to the next node as a whole value, not as a delta. When any step yields null, processing
 * continues with the unmodified value; remove only passes on.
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

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Inserts a value into a JSON structure at a specified path reference.
 *
 */
@Immutable
final class InsertProcessor extends AbstractChainNode {
    private static final Logger LOG = I18nLogger.getLogger(InsertProcessor.class);

    /**
     * The serialized binary delta type of the JSON data type; applyDelta uses it to parse and
     * apply the deltas built by JsonPatchFunctions.
     */
    private static final JSONDataType JSON_DATA_TYPE = new JSONDataTypeImpl();
    private static final DeltaType<Bytes, BinaryDelta> DELTA_TYPE = JSON_DATA_TYPE.serializedBinaryDeltaType();

    /**
     * Pieces that resolvePath joins in list order to form the topic path the insertion value is
     * read from; each is a constant, a part of the source path, or a scalar read from the current
     * value.
     */
    private final List<PathMapping> thePathMappings;
    private final JSONPointer theSourceKey;
    /**
     * Target pointer in the current value; if nothing exists there, its parent must exist for the
     * value to be added.
     */
    private final JSONPointer theInsertionKey;
    /**
     * Used when the path can't be resolved or holds no value; may be null, and then nothing is
     * inserted and the value passes through unchanged.
     */
    private final IBytes theDefault;

    InsertProcessor(ChainNode node, InsertTransformation specification) {
        super(node);
        thePathMappings = specification.getPathSpecification();
        theSourceKey = specification.getSourceKey();
        theInsertionKey = specification.getInsertionKey();
        theDefault = specification.getDefault();
    }

    @Override
    public void add(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
            IBytes newValue) {
        // A JSON null can't take an insertion, so it goes straight to the fallback at the end of
        // the method.
        if (!TopicViewUtils.isNullJSONValue(newValue)) {
            CborIndex.Cursor cursor = evaluationContext.getCursors().getNewCursor();
            // Only non-scalar values are changed; a scalar falls through to the fallback.
            if (cursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
                // We have an object. Assume that is what insert was working on.
                IBytes insertion = getInsertionValue(evaluationContext, viewContext, newValue);
                if (insertion != null) {
                    // Insert the insertion value into the new value.
                    IBytes updateValue = insertIntoValue(evaluationContext, viewContext, insertion);
                    if (updateValue != null) {
                        try {
                            // Propagate the new value to all dependants. Insert is not processed as a delta.
                            evaluationContext.withNewValue(updateValue).add(next(), viewContext, path, VALUE_FROM_CURSOR);
                            return;
                        } catch (IOException ex) {
                            LOG.error("Invalid JSON value", ex);
                        }
                    }
                }
            }
        }
        // The default behaviour, of just continuing processing, if we can't update the value
        evaluationContext.add(next(), viewContext, path, newValue);
    }

    @Override
    public void update(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
            IBytes oldValue, IBytes newValue, IBytes value) {
        CborIndex.Cursor cursor = evaluationContext.getCursors().getNewCursor();
        if (cursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
            // We have an object. Assume that is what insert was working on.
            IBytes insertion = getInsertionValue(evaluationContext, viewContext, newValue);
            if (insertion != null) {
                // Insert the insertion value into the new value.
                IBytes updateValue = insertIntoValue(evaluationContext, viewContext, insertion);
                if (updateValue != null) {
                    try {
                        // Propagate the new value to all dependants. Insert is not processed as a delta.
                        evaluationContext.withNewValue(updateValue).update(next(), viewContext, path, oldValue,
                                VALUE_FROM_CURSOR, null);
                        return;
                    } catch (IOException ex) {
                        LOG.error("Invalid JSON value", ex);
                    }
                }
            }
        }
        // The default behaviour, of just continuing processing, if we can't update the value
        evaluationContext.update(next(), viewContext, path, oldValue, VALUE_FROM_CURSOR, value);
    }

    @Override
    public void remove(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
            IBytes oldValue) {
        // A null old value means there is nothing to remove, so the next node is not called.
        if (oldValue != null) {
            evaluationContext.remove(next(), viewContext, path, oldValue);
        }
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

    /**
     * Hash and equality cover all four configuration fields, so nodes built from equal
     * specifications compare equal; theDefault may be null, hence Objects.equals.
     */
    @Override
    int nodeHashCode() {
        return Objects.hash(thePathMappings, theSourceKey, theInsertionKey, theDefault);
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (obj instanceof InsertProcessor) {
            InsertProcessor other = (InsertProcessor) obj;
            return thePathMappings.equals(other.thePathMappings)
                    && theSourceKey.equals(other.theSourceKey)
                    && theInsertionKey.equals(other.theInsertionKey)
                    && Objects.equals(theDefault, other.theDefault);
        }
        return false;
    }

    /**
     * Returns the value under theSourceKey in the topic named by the resolved path, or theDefault
     * when the path is null or the lookup finds nothing.
     */
    private IBytes getInsertionValue(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext,
            IBytes currentValue) {
        // Resolve the location
        String path = evaluationContext.getSource().getPath();
        String insertionPath = resolvePath(path, currentValue, evaluationContext.getCursors().getNewCursor(),
                viewContext);
        IBytes value = null;
        if (insertionPath != null) {
            if (path.equals(insertionPath)) {
                // The source and destination are the same, so the value is taken from the source itself.
                value = evaluationContext.getInsertionValueFromSource(theSourceKey);
            } else {
                value = evaluationContext.getInsertionValue(insertionPath, theSourceKey, viewContext);
            }
            if (value != null) {
                // We found a configured value to insert
                return value;
            }
        }
        // Use the default value
        return theDefault;
    }

    /**
     * Appends one piece per mapping in list order and returns the joined string; an empty mapping
     * list gives the empty string. A null return means some piece was unavailable, and the caller
     * then uses the default; a mapping type not handled here throws.
     */
    private String resolvePath(String path, IBytes value, CborIndex.Cursor cursor, TopicViewContext viewContext) {
        StringBuilder builder = new StringBuilder();
        for (PathMapping pathMapping : thePathMappings) {
            if (pathMapping instanceof ConstantPathMapping) {
                builder.append(((ConstantPathMapping)pathMapping).getConstant());
            } else if (pathMapping instanceof SourcePathMapping) {
                SourcePathMapping mapping = (SourcePathMapping)pathMapping;
                String pathPart = SourcePathProcessor.extractSubPath(path, mapping.getStart(), mapping.getLength());
                if (pathPart == null) {
                    // This can never match
                    return null;
                }
                builder.append(pathPart);
            } else if (pathMapping instanceof ScalarPathMapping) {
                if (TopicViewUtils.isNullJSONValue(value)) {
                    // Cannot map values onto a null JSON value
                    return null;
                }
                try {
                    // The scalar is read from the current value's cursor at the mapping's pointer,
                    // and the view context then adjusts its separators before it is appended.
                    CborScalar scalar = cursor.readScalar(((ScalarPathMapping) pathMapping).getPointer());
                    // Each element is processed as a sub-path, which may contain the separator
                    builder.append(viewContext.replaceSeparator(scalar));
                } catch (InvalidCborException e) {
                    // Interpret as a missing value, and try the default
                    return null;
                }
            } else {
                throw new UnsupportedOperationException(pathMapping + " not supported");
            }
        }
        return builder.toString();
    }

    /**
     * Builds a new index and cursor over the current value and looks up the target pointer. If it
     * exists, its bytes are replaced; otherwise the value is added to the parent. Returns the
     * patched bytes, or null if indexing, delta building or delta application fails.
     */
    private IBytes insertIntoValue(TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext, IBytes value) {
        IBytes currentValue = evaluationContext.getCursors().getNewCursor().readValueShared();
        CborIndex.Cursor cursor;
        try {
            cursor = CborIndex.buildIndex(currentValue).createCursor(currentValue);

        } catch (IOException e) {
            LOG.error("Failed to build index for value ", e);
            return null;
        }
        InternalBinaryDelta delta;
        if (cursor.find(theInsertionKey)) {
            // The insertion target already exists. We are basically going to replace its value
            delta = JsonPatchFunctions.generateInsertDelta(
                    currentValue, value.toByteArrayInternal(), cursor.offset(), cursor.currentNode().length());
        } else {
            // The value does not already exist
            delta = createAddDelta(viewContext, currentValue, cursor, value);
        }
        return delta != null ? applyDelta(currentValue, delta) : null;
    }

    private InternalBinaryDelta createAddDelta(TopicViewContext viewContext, IBytes currentValue,
            CborIndex.Cursor cursor, IBytes value) {
        // Only the immediate parent is looked up; if it is missing, a warning is logged and null
        // is returned, so the value passes through unchanged.
        JSONPointer parentPointer = theInsertionKey.parent();
        if (cursor.find(parentPointer)) {
            // The parent value exists, so that is where we need to add the value
            return createAddDeltaInsertIntoParent(viewContext, currentValue, cursor, value);
        } else {
            LOG.warn("TOPIC_VIEW_INSERT_PARENT_NOT_FOUND", viewContext, theInsertionKey);
            return null;
        }
    }

    /**
     * The cursor sits on the parent here, so offset and length cover the whole parent structure
     * that the new entry is appended to.
     */
    private InternalBinaryDelta createAddDeltaInsertIntoParent(TopicViewContext viewContext, IBytes currentValue,
            CborIndex.Cursor cursor, IBytes value) {
        int offset = cursor.offset();
        int length = cursor.currentNode().length();
        JSONPointer.Segment lastSegment = theInsertionKey.lastSegment();
        if (cursor.type() == CborIndex.Cursor.NodeType.ARRAY) {
            // For an array, shouldAppendArray decides from the last pointer segment and the array
            // node whether the insertion counts as an append; any other index logs a warning and
            // gives no delta.
            if (JsonPatchFunctions.shouldAppendArray(lastSegment, cursor.currentNode())) {
                return JsonPatchFunctions.generateStructureAppendDelta(
                        currentValue, value.toByteArrayInternal(), offset, length);
            } else {
                LOG.warn("TOPIC_VIEW_INSERT_ARRAY_INDEX_INVALID", viewContext, theInsertionKey);
                return null;
            }
        } else {
            // Needs to be appended to an object
            return JsonPatchFunctions.generateStructureAppendDelta(
                    currentValue,
                    JsonPatchFunctions.createKeyValuePair(lastSegment.key(), value.toByteArrayInternal()),
                    offset, length);
        }


    }

    /**
     * Parses the delta bytes into a BinaryDelta and applies it to oldValue; invalid data is logged
     * and gives null, which makes the callers forward the unmodified value.
     */
    private static IBytes applyDelta(IBytes oldValue, InternalBinaryDelta deltaBytes) {
        try {
            BinaryDelta delta = DELTA_TYPE.readDelta(deltaBytes.toIBytes());
            return IBytes.toIBytes(DELTA_TYPE.apply(oldValue, delta));
        } catch (InvalidDataException ex) {
            LOG.warn("Topic View Insert : Unable to insert value into data - invalid data", ex);
            return null;
        }
    }
}
