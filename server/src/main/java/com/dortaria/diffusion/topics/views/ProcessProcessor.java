/*
 * Runs a topic view process over the JSON cursor of a source value and passes the result cursor on
 * to the next node. The result goes in through withNewCursor, with VALUE_FROM_CURSOR as the value
 * argument. Values that are null JSON, cursors of scalar type and process results of null stop the
 * event. The code reads getCursors() without a null check, so it relies on a JSON source, which
 * ProcessTransformation requires. Update works out each side's result separately, then sends an
 * add, an update or a remove. Old results reach the next node as bytes from readValueShared.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex.Cursor;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.process.TopicViewProcess;

/**
 * Implementation of {@link ChainNode} to evaluate a process and pass on the
 * result.
 *
 */
final class ProcessProcessor extends AbstractChainNode {

    /**
     * Process taken from the transformation; it is the only state used in hashing, equality and
     * toString.
     */
    private final TopicViewProcess theProcess;

    ProcessProcessor(ChainNode nextNode, ProcessTransformation transformation) {
        super(nextNode);
        theProcess = transformation.getProcess();
    }

    @Override
    public void add(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes value) {
        // A null JSON value or a scalar node is never given to the process.
        if (!TopicViewUtils.isNullJSONValue(value)) {
            Cursor cursor = evaluationContext.getCursors().getNewCursor();
            if (cursor.type() != Cursor.NodeType.SCALAR) {
                Cursor resultCursor = theProcess.execute(cursor);
                if (resultCursor != null) {
                    // The result cursor stands in for the source cursor in the context handed on,
                    // and the value argument is VALUE_FROM_CURSOR rather than the original bytes.
                    evaluationContext
                        .withNewCursor(resultCursor)
                        .add(
                            next(),
                            viewContext,
                            path,
                            VALUE_FROM_CURSOR);
                }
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
        // Each side is null when its value is null JSON, when its node is a scalar, or when the
        // process returns null.
        Cursor oldCursor = null;
        if (!TopicViewUtils.isNullJSONValue(oldValue)) {
            Cursor cursor = evaluationContext.getCursors().getOldCursor();
            if (cursor.type() != Cursor.NodeType.SCALAR) {
                oldCursor = theProcess.execute(cursor);
            }
        }
        Cursor newCursor = null;
        if (!TopicViewUtils.isNullJSONValue(newValue)) {
            Cursor cursor = evaluationContext.getCursors().getNewCursor();
            if (cursor.type() != Cursor.NodeType.SCALAR) {
                newCursor = theProcess.execute(cursor);
            }
        }
        // With no old result there is nothing to update or remove, so only a new result produces
        // an add.
        if (oldCursor == null) {
            if (newCursor != null) {
                evaluationContext
                    .withNewCursor(newCursor)
                    .add(
                        next(),
                        viewContext,
                        path,
                        VALUE_FROM_CURSOR);
            }
        } else {
            if (newCursor != null) {
                // The old side is sent as bytes read from the old result cursor, the new side
                // through the replaced cursor, and the delta as null.
                evaluationContext
                    .withNewCursor(newCursor)
                    .update(
                        next(),
                        viewContext,
                        path,
                        oldCursor.readValueShared(),
                        VALUE_FROM_CURSOR,
                        null);
            } else {
                // The old result existed but the new one does not, so the next node removes it.
                evaluationContext.remove(next(), viewContext, path, oldCursor.readValueShared());
            }
        }
    }

    @Override
    public void remove(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue) {
        // Only the process result of a non-null old value is passed on for removal.
        if (!TopicViewUtils.isNullJSONValue(oldValue)) {
            // The old cursor must be present here, as getCursors() is dereferenced directly.
            Cursor cursor = evaluationContext.getCursors().getOldCursor();
            if (cursor.type() != Cursor.NodeType.SCALAR) {
                Cursor oldCursor = theProcess.execute(cursor);
                if (oldCursor != null) {
                    evaluationContext.remove(next(), viewContext, path, oldCursor.readValueShared());
                }
            }
        }
    }

    @Override
    int nodeHashCode() {
        return theProcess.hashCode();
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (obj instanceof ProcessProcessor) {
            ProcessProcessor other = (ProcessProcessor) obj;
            // Nodes are equal when their processes are equal, whatever their next nodes.
            return theProcess.equals(other.theProcess);
        }
        return false;
    }

    @Override
    public String toString() {
        return theProcess.toString();
    }

}
