/*
 * Applies a list of JSON patch operations to a document when some of their values depend on that
 * document. For each input, static operations contribute fixed patch text and dynamic ones compute
 * theirs from the cursor. The parts are joined into a JSON array, compiled, applied leniently to
 * the current value, and the result is indexed into a new cursor. Any failure along the way yields
 * null.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link OperationChain} that dynamically calculates its
 * value before processing the patch.
 */
@ThreadSafe
final class DynamicOperationChain extends AbstractOperationChain {

    private static final Logger LOG = I18nLogger.getLogger(DynamicOperationChain.class);

    private final JSONPatcher thePatcher;
    private final Operation[] theOperations;

    /**
     * Construct OperationChain.
     *
     * @param patcher the patcher.
     * @param operations the operations.
     */
    DynamicOperationChain(JSONPatcher patcher, Operation[] operations) {
        super(operations);
        thePatcher = patcher;
        theOperations = operations;
    }

    @Override
    public CborIndex.Cursor process(CborIndex.Cursor cursor) {
        // Convert the set of operations into a patch
        String[] patchParts = new String[theOperations.length];
        // Patch parts keep the operations' order, so the compiled patch applies them in the order
        // given.
        for (int i = 0; i < theOperations.length; ++i) {
            Operation operation = theOperations[i];
            if (operation instanceof StaticOperation) {
                patchParts[i] = ((StaticOperation) operation).getPatchOperation();
            } else {
                try {
                    patchParts[i] = ((DynamicOperation) operation).calculatePatchOperation(cursor);
                } catch (OperationException ex) {
                    LOG.debug("Calculation failed", ex);
                    // A failed calculation abandons the whole chain for this input; no partial
                    // patch is applied.
                    return null;
                }
            }
        }

        // The patch is compiled on every call, since the dynamic parts can differ from one input
        // to the next.
        String patch = '[' + String.join(",", patchParts) + ']';
        PatchOperation[] patchOperations;
        try {
            patchOperations = thePatcher.compilePatch(patch);
        } catch (JSONPatchException ex) {
            LOG.debug("Invalid patch : {}", patch, ex);
            return null;
        }

        // Patch the current value and index the result
        IBytes value = cursor.readValueShared();
        try {
            IBytes newValue = thePatcher.patchLenient(value, patchOperations);
            // The patched bytes need their own index before a cursor can read them.
            CborIndex index = CborIndex.buildIndex(newValue);
            return index.createCursor(newValue);
        } catch (JSONPatchException | IOException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Dynamic chain processing of {} failed : {}", patch, ex.getMessage());
            }
            // Null signals that this input could not be processed; callers must check for it.
            return null;
        }
    }

}
