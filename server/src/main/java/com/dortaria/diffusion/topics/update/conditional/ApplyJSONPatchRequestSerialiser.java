/*
 * Converts an ApplyJSONPatchRequest to and from a byte stream as the path string, then the patch
 * string, then the update constraint, whose encoding is left to the injected
 * UpdateConstraintSerialiser. No field names or tags are written, so readUnchecked must consume
 * the fields in exactly the order write emits them.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ApplyJSONPatchRequest}.
 */
@Immutable
@CommandSerialiser(spec = "apply-json-patch-request", valueType = ApplyJSONPatchRequest.class)
public final class ApplyJSONPatchRequestSerialiser extends AbstractSerialiser<ApplyJSONPatchRequest> {

    /**
     * Used in both directions, so a change to the constraint encoding changes this request's wire
     * form.
     */
    private final UpdateConstraintSerialiser updateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the serialiser it delegates to
     */
    public ApplyJSONPatchRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public void write(OutputStream out, ApplyJSONPatchRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeString(out, value.getPatch());
        updateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected ApplyJSONPatchRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final String patch = EncodedDataCodec.readString(in);
        // The constraint sits after both strings on the stream, so it is read last, once path and
        // patch are in locals.
        return new ApplyJSONPatchRequest(path, patch, updateConstraintSerialiser.read(in));
    }
}
