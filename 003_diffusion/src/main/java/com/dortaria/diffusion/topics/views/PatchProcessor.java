/*
 * Applies a fixed list of JSON patch operations to each non-null, non-scalar value in the chain
 * and passes only the patched results to the next node. patchValue hands the work to the view
 * context and turns a JSONPatchException into null, so a value the patch can't apply to is dropped
 * rather than forwarded. update patches old and new values separately and maps the outcomes onto
 * an add, update or remove at the next node. remove patches the old value again so that the remove
 * carries the patched form.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Patch a JSON structure with a list of {@link PatchOperation}.
 *
 */
@Immutable
final class PatchProcessor extends AbstractChainNode {
    private static final Logger LOG = I18nLogger.getLogger(PatchProcessor.class);
    private final PatchOperation[] thePatchOperations;

    PatchProcessor(ChainNode node, PatchTransformation specification) {
        super(node);
        thePatchOperations = specification.getPatchOperations();
    }

    @Override
    public void add(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext,
        PathStack path, IBytes value) {
        // Null, scalar and unpatchable values stop here: the next node gets no add for them.
        if (!TopicViewUtils.isNullJSONValue(value)) {
            CborIndex.Cursor cursor = evaluationContext.getCursors().getNewCursor();
            if (cursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
                // We have an object. Assume that it can be patched
                IBytes updateValue = patchValue(cursor.readValueShared(), evaluationContext, viewContext);
                if (updateValue != null) {
                    try {
                        // Propagate the new value to all dependants. Patch is not processed as a delta.
                        evaluationContext.withNewValue(updateValue).add(next(), viewContext, path, VALUE_FROM_CURSOR);
                    } catch (IOException ex) {
                        LOG.error("Invalid JSON value", ex);
                    }
                }
            }
        }
    }

    @Override
    public void update(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext,
        PathStack path, IBytes oldValue, IBytes newValue, IBytes value) {
        // We ignore the update value and have to process the old and new values independently, as the
        // update may not be applicable.
        IBytes oldUpdateValue = null;
        if (!TopicViewUtils.isNullJSONValue(oldValue)) {
            CborIndex.Cursor oldCursor = evaluationContext.getCursors().getOldCursor();
            if (oldCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
                // We have an object. Assume that it can be patched
                oldUpdateValue = patchValue(oldCursor.readValueShared(), evaluationContext, viewContext);
            }
        }
        IBytes newUpdateValue = null;
        if (!TopicViewUtils.isNullJSONValue(newValue)) {
            CborIndex.Cursor newCursor = evaluationContext.getCursors().getNewCursor();
            if (newCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
                // We have an object. Assume that it can be patched
                newUpdateValue = patchValue(newCursor.readValueShared(), evaluationContext, viewContext);
            }
        }
        // Outcomes: old failed and new patched gives an add; both patched give an update without a
        // delta; old patched and new failed give a remove of the patched old value; if both fail,
        // nothing is sent.
        if (oldUpdateValue == null) {
            if (newUpdateValue != null) {
                try {
                    // Propagate the new value to all dependants. Patch is not processed as a delta.
                    evaluationContext.withNewValue(newUpdateValue)
                            .add(next(), viewContext, path, VALUE_FROM_CURSOR);
                } catch (IOException ex) {
                    LOG.error("Invalid JSON value", ex);
                }
            }
        } else {
            if (newUpdateValue != null) {
                try {
                    // Propagate the new value to all dependants. Patch is not processed as a delta.
                    evaluationContext.withNewValue(newUpdateValue)
                            .update(next(), viewContext, path, oldUpdateValue, VALUE_FROM_CURSOR, null);
                } catch (IOException ex) {
                    LOG.error("Invalid JSON value", ex);
                }
            } else {
                evaluationContext.remove(next(), viewContext, path, oldUpdateValue);
            }
        }
    }

    @Override
    public void remove(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext,
        PathStack path, IBytes oldValue) {
            if (!TopicViewUtils.isNullJSONValue(oldValue)) {
                CborIndex.Cursor oldCursor = evaluationContext.getCursors().getOldCursor();
                if (oldCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
                    // The old value is patched again so the remove carries the patched form; if
                    // the patch fails, no remove is sent.
                    IBytes oldUpdateValue = patchValue(oldCursor.readValueShared(), evaluationContext, viewContext);
                    if (oldUpdateValue != null) {
                        evaluationContext.remove(next(), viewContext, path, oldUpdateValue);
                    }
                }
            }
    }

    /**
     * Returns the patched bytes or null. A failed patch is logged only at trace level (with the
     * exception) or debug level (message only) and is otherwise ignored; the null return makes
     * each caller skip the value.
     */
    private IBytes patchValue(IBytes oldValue, TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext) {
        try {
            return viewContext.patchJSONValue(oldValue, thePatchOperations);
        } catch (JSONPatchException ex) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("JSON patch {} failed processing topic view {} for topic {}",
                    thePatchOperations, viewContext, evaluationContext.getSource().getPath(), ex);
            } else if (LOG.isDebugEnabled()) {
               LOG.debug("JSON patch {} failed processing topic view {} for topic {} with {}",
                   thePatchOperations, viewContext, evaluationContext.getSource().getPath(), ex.getMessage());
            }
        }
        return null;
    }

    PatchOperation[] getPatchOperations() {
        return thePatchOperations;
    }

    /**
     * Arrays.deepHashCode and Arrays.equals compare the operations element by element, so nodes
     * with equal operations in the same order are equal.
     */
    @Override
    int nodeHashCode() {
        return Arrays.deepHashCode(thePatchOperations);
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (obj instanceof PatchProcessor) {
            PatchProcessor other = (PatchProcessor) obj;
            return Arrays.equals(thePatchOperations, other.thePatchOperations);
        }
        return false;
    }
}
