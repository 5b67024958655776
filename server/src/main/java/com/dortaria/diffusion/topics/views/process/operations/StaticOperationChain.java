/*
 * Applies a fixed list of JSON patch operations to any number of documents. The constructor
 * collects each operation's prebuilt patch text, joins the parts into one JSON array and compiles
 * it once. process then applies that compiled patch leniently to each input's value and indexes
 * the result into a new cursor. It returns null when patching or indexing fails.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.util.Arrays;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link OperationChain} that pre-prepares the JSON patch for
 * processing any number of inputs.
 */
@ThreadSafe
final class StaticOperationChain extends AbstractOperationChain {

    private static final Logger LOG = I18nLogger.getLogger(StaticOperationChain.class);

    private final JSONPatcher thePatcher;
    private final PatchOperation[] thePatchOperations;

    /**
     * Construct OperationChain.
     *
     * @param patcher the patcher instance.
     * @param operations the operations.
     */
    StaticOperationChain(JSONPatcher patcher, Operation[] operations) {
        super(operations);
        thePatcher = patcher;

        // Convert the set of operations into a patch
        String[] patchOperations = new String[operations.length];
        for (int i = 0; i < operations.length; ++i) {
            // Every operation must be a StaticOperation; any other kind makes this cast throw
            // ClassCastException.
            patchOperations[i] = ((StaticOperation) operations[i]).getPatchOperation();
        }

        String patch = '[' + String.join(",", patchOperations) + ']';
        try {
            thePatchOperations = patcher.compilePatch(patch);
        } catch (JSONPatchException ex) {
            // A patch that will not compile is rejected at construction, so process only ever
            // works with a compiled patch.
            throw new IllegalArgumentException("Invalid patch : " + patch, ex);
        }
    }

    @Override
    public CborIndex.Cursor process(CborIndex.Cursor cursor) {
        // Patch the current value and index the result
        IBytes value = cursor.readValueShared();
        try {
            IBytes newValue = thePatcher.patchLenient(value, thePatchOperations);
            CborIndex index = CborIndex.buildIndex(newValue);
            return index.createCursor(newValue);
        } catch (JSONPatchException | IOException ex) {
            if (LOG.isDebugEnabled()) {
                // The compiled operations are logged, since the joined patch text is not kept
                // after construction.
                LOG.debug("Static chain processing of {} failed : {}", Arrays.toString(thePatchOperations), ex.getMessage());
            }
            // Null tells the caller that this input produced no result.
            return null;
        }
    }

}
