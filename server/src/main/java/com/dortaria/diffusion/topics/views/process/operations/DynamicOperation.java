package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;

/**
 * An operation whose JSON patch operation depends on the value processed.
 */
public interface DynamicOperation extends Operation {

    /**
     * @param cursor a cursor over the value
     * @return the JSON patch operation for the value
     * @throws OperationException if the operation cannot be applied to the value
     */
    String calculatePatchOperation(CborIndex.Cursor cursor) throws OperationException;
}
