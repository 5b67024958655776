/*
 * Reads one scalar from the source value at a fixed JSON pointer, pushes it onto the path stack
 * and passes the event on to the next node through the evaluation context. A source value is read
 * as JSON through the context's cursors when it has them. When it has none, the value is read as a
 * time series event, and the event's value is indexed on the spot. Every push is matched by a pop,
 * so each call leaves the path stack as it found it. Update compares the old and new scalars to
 * decide whether the next node sees an add, a remove, an update, or a remove followed by an add.
 */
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
 *<p>
 * {@link ChainNode} extracting a scalar from the source value and
 * pushing it onto the path.
 * </p>
 *<p>
 * If no scalar can be read from the value, the next node is not called.
 * </p>
 *
 */
@Immutable
final class ScalarProcessor extends AbstractChainNode {

    /**
     * Pointer to the scalar used as the next path part; nodeHashCode and nodeEquals use only this
     * field.
     */
    private final JSONPointer thePointer;

    /**
     * @param nextNode next node in chain
     * @param pathMapping used to generate node
     */
    ScalarProcessor(ChainNode nextNode, ScalarPathMapping pathMapping) {
        super(nextNode);
        // Only the pointer is kept from the mapping; its path index is not used by this node.
        thePointer = pathMapping.getPointer();
    }

    @Override
    public void add(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes newValue) {
        CborScalar newScalar;
        TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

        // Non-null cursors mean the source is JSON and is already indexed. Null means a time
        // series source, whose event bytes are decoded and indexed by readTimeSeriesScalar.
        if (cursors != null) {
            // JSON source value
            newScalar = readJSONScalar(cursors.getNewCursor(), newValue, viewContext);
        } else {
            // Time Series source value
            newScalar = readTimeSeriesScalar(newValue, viewContext);
        }

        // A value with no scalar at the pointer ends the chain here, so the next node never hears
        // of it.
        if (newScalar != null) {
            path.push(newScalar);
            evaluationContext.add(next(), viewContext, path, newValue);
            path.pop();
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
        CborScalar oldScalar;
        CborScalar newScalar;
        TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

        if (cursors != null) {
            // JSON source value
            oldScalar = readJSONScalar(cursors.getOldCursor(), oldValue, viewContext);
            newScalar = readJSONScalar(cursors.getNewCursor(), newValue, viewContext);
        } else {
            // Time Series source value
            oldScalar = readTimeSeriesScalar(oldValue, viewContext);
            newScalar = readTimeSeriesScalar(newValue, viewContext);
        }

        ChainNode next = next();

        // Old and new scalars are read separately and either may be missing. For example, an old
        // "a" and a new "b" give a remove under "a" and then an add under "b".
        if (oldScalar == null) {
            if (newScalar != null) {
                path.push(newScalar);
                evaluationContext.add(next, viewContext, path, newValue);
                path.pop();
            }
        } else {
            if (newScalar == null) {
                path.push(oldScalar);
                evaluationContext.remove(next, viewContext, path, oldValue);
                path.pop();
            } else {
                // If the scalar is unchanged, the view path is the same, so one update reaches the
                // next node.
                if (newScalar.equals(oldScalar)) {
                    path.push(oldScalar);
                    evaluationContext.update(next, viewContext, path, oldValue, newValue, delta);
                    path.pop();
                } else {
                    path.push(oldScalar);
                    evaluationContext.remove(next, viewContext, path, oldValue);
                    // The top part is swapped in place rather than popped and pushed, so one pop
                    // still restores the stack's entry depth.
                    path.replaceLastPart(newScalar);
                    evaluationContext.add(next, viewContext, path, newValue);
                    path.pop();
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
        CborScalar oldScalar;
        TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

        if (cursors != null) {
            // JSON source value
            oldScalar = readJSONScalar(cursors.getOldCursor(), oldValue, viewContext);
        } else {
            // Time Series source value
            oldScalar = readTimeSeriesScalar(oldValue, viewContext);
        }

        if (oldScalar != null) {
            path.push(oldScalar);
            evaluationContext.remove(next(), viewContext, path, oldValue);
            path.pop();
        }
    }

    /**
     * Returns null for a null JSON value or when the cursor throws InvalidCborException, meaning
     * there is no scalar at the pointer. A scalar that is found is passed through
     * viewContext.replaceSeparator before it is returned.
     */
    private CborScalar readJSONScalar(CborIndex.Cursor cursor, IBytes newValue, TopicViewContext viewContext) {
        if (TopicViewUtils.isNullJSONValue(newValue)) {
            return null;
        }

        try {
            return viewContext.replaceSeparator(cursor.readScalar(thePointer));
        } catch (InvalidCborException e) {
            // no scalar found
        }
        return null;
    }

    /**
     * Returns null for null bytes or when building the index or reading the scalar fails. No null
     * JSON check is made here, unlike readJSONScalar.
     */
    private CborScalar readTimeSeriesScalar(IBytes sourceEventBytes, TopicViewContext viewContext) {
        if (sourceEventBytes != null) {
            TimeSeries.Event<IBytes> sourceEvent = TimeSeriesValueMapping.IBYTES_EVENT_DATA_TYPE.readValue(sourceEventBytes);
            IBytes sourceValue = sourceEvent.value();
            try {
                return viewContext.replaceSeparator(CborIndex.buildIndex(sourceValue).createCursor(sourceValue).readScalar(thePointer));
            } catch (IOException | InvalidCborException ex) {
                // no scalar found
            }
        }
        return null;
    }

    JSONPointer getPointer() {
        return thePointer;
    }

    @Override
    int nodeHashCode() {
        // Hashes only the pointer, which keeps it consistent with nodeEquals.
        return Objects.hash(thePointer);
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (!(obj instanceof ScalarProcessor)) {
            return false;
        }
        ScalarProcessor other = (ScalarProcessor) obj;
        return thePointer.equals(other.thePointer);
    }
}
