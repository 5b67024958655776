/*
 * Encodes a set-metric-alert request as two strings, the name and then the specification, and
 * decodes it by reading them back in the same order.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SetMetricAlertRequest}: name and specification.
 */
@Immutable
@CommandSerialiser(spec = "set-metric-alert-request", valueType = SetMetricAlertRequest.class)
public final class SetMetricAlertRequestSerialiser extends AbstractSerialiser<SetMetricAlertRequest> {

    @Override
    public void write(OutputStream out, SetMetricAlertRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
    }

    @Override
    protected SetMetricAlertRequest readUnchecked(InputStream in) throws IOException {
        // The name is read first because write puts it first; swapping these reads would swap the
        // two fields of every decoded request.
        final String name = EncodedDataCodec.readString(in);
        return new SetMetricAlertRequest(name, EncodedDataCodec.readString(in));
    }
}
