package com.dortaria.diffusion.json;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;

import java.io.IOException;

/**
 * Compiles JSON patches (RFC 6902) and applies them to JSON values held as CBOR.
 */
public interface JSONPatcher {

    /**
     * @param patch the patch: a JSON array of operations
     * @return the compiled operations
     * @throws JSONPatchException if the patch is not valid
     */
    PatchOperation[] compilePatch(String patch) throws JSONPatchException;

    /**
     * Computes the binary delta that applies operations to a value, in order. The index is
     * updated to describe the patched value.
     *
     * @param value the value
     * @param index the index of the value
     * @param operations the operations
     * @return the serialised binary delta
     * @throws JSONPatchException if an operation fails; it gives the operation's index
     */
    IBytes calculateDelta(IBytes value, CborIndex index, PatchOperation[] operations) throws JSONPatchException;

    /**
     * Applies operations to a value, in order.
     *
     * @param value the value
     * @param operations the operations
     * @return the patched value
     * @throws JSONPatchException if the value is not valid CBOR or an operation fails
     */
    IBytes patch(IBytes value, PatchOperation[] operations) throws JSONPatchException;

    /**
     * Applies operations to a value, in order, leaving out those that can't be applied to it.
     *
     * @param value the value
     * @param operations the operations
     * @return the patched value
     * @throws JSONPatchException if an operation is itself invalid
     * @throws IOException if the value is not valid CBOR
     */
    IBytes patchLenient(IBytes value, PatchOperation[] operations) throws JSONPatchException, IOException;
}
