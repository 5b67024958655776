/*
 * Persists a metric alert with only its specification in the stream; its name and its principal
 * travel in the serialised object as the name and the creator. read rebuilds the alert from those
 * three parts.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.metrics.alerts.MetricAlertImpl;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Persists metric alerts as their specification, with the principal that
 * created them as the creator.
 */
@Immutable
public final class MetricAlertPersistenceSerialiser extends AbstractPersistenceSerialiser<InternalMetricAlert> {

    /**
     * Constructor.
     */
    public MetricAlertPersistenceSerialiser() {
        super(SerialisedKey.Type.METRIC_ALERT);
    }

    @Override
    String nameOf(InternalMetricAlert alert) {
        return alert.getName();
    }

    @Override
    String creatorOf(InternalMetricAlert alert) {
        // The principal is encoded into the creator field, and read reverses this with
        // decodeCreator, so the two calls must stay paired.
        return ServerPropertyUtils.encodeCreator(alert.getPrincipal());
    }

    @Override
    void write(OutputStream out, InternalMetricAlert alert) throws IOException {
        EncodedDataCodec.writeString(out, alert.getSpecification());
    }

    @Override
    InternalMetricAlert read(InputStream in, SerialisedObject serialised) throws IOException {
        // Name and creator come from the serialised object rather than the stream, and only the
        // one specification string is read.
        return new MetricAlertImpl(
            serialised.getName(),
            EncodedDataCodec.readString(in),
            ServerPropertyUtils.decodeCreator(serialised.getCreator()));
    }
}
