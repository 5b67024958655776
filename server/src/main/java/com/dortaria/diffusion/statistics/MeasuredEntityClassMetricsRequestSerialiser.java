/*
 * Encodes a metrics request as two strings, the measured entity class then the server name, and
 * decodes them in the same order.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link MeasuredEntityClassMetricsRequest}: the measured entity class and
 * the server name.
 */
@Immutable
@CommandSerialiser(spec = "measured-entity-class-metrics-request", valueType = MeasuredEntityClassMetricsRequest.class)
public final class MeasuredEntityClassMetricsRequestSerialiser extends AbstractSerialiser<MeasuredEntityClassMetricsRequest> {

    @Override
    public void write(OutputStream out, MeasuredEntityClassMetricsRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getMeasuredEntityClass());
        // The reader relies on this order, so swapping these two writes without changing
        // readUnchecked swaps class and server on the other side.
        EncodedDataCodec.writeString(out, value.getServerName());
    }

    @Override
    protected MeasuredEntityClassMetricsRequest readUnchecked(InputStream in) throws IOException {
        // Read into a local first so the two reads visibly keep the written order.
        final String measuredEntityClass = EncodedDataCodec.readString(in);
        return new MeasuredEntityClassMetricsRequest(measuredEntityClass, EncodedDataCodec.readString(in));
    }
}
