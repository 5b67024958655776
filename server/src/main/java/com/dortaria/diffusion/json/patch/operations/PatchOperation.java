package com.dortaria.diffusion.json.patch.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A compiled JSON patch operation.
 */
public interface PatchOperation {

    /**
     * Computes the delta that applies this operation to a value, and updates the index to
     * describe the result.
     *
     * @param value the value
     * @param index the index of the value
     * @return the delta
     * @throws TopicUpdate.FailedPatchException if the operation can't be applied to the value
     */
    InternalBinaryDelta computeDelta(IBytes value, CborIndex index) throws TopicUpdate.FailedPatchException;
}
