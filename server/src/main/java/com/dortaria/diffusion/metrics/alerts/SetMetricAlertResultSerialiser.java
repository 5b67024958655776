/*
 * Encodes a set-metric-alert result by wrapping its error list in an ErrorReportList and handing
 * it to the injected list serialiser; decoding reverses this. All the wire detail lives in that
 * delegate, so this class adds no bytes of its own.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SetMetricAlertResult}: the errors.
 */
@Immutable
@CommandSerialiser(spec = "set-metric-alert-result", valueType = SetMetricAlertResult.class)
public final class SetMetricAlertResultSerialiser extends AbstractSerialiser<SetMetricAlertResult> {

    private final ErrorReportListSerialiser errorsSerialiser;

    /**
     * Constructor.
     *
     * @param errorsSerialiser the serialiser it delegates to
     */
    public SetMetricAlertResultSerialiser(ErrorReportListSerialiser errorsSerialiser) {
        this.errorsSerialiser = errorsSerialiser;
    }

    @Override
    public void write(OutputStream out, SetMetricAlertResult value) throws IOException {
        // The list is wrapped only to fit the delegate's value type; an empty list, meaning the
        // alert was set, is written the same way.
        errorsSerialiser.write(out, new ErrorReportList(value.getErrors()));
    }

    @Override
    protected SetMetricAlertResult readUnchecked(InputStream in) throws IOException {
        // Unwraps the decoded ErrorReportList so callers see a plain list, matching what write
        // took in.
        return new SetMetricAlertResult(errorsSerialiser.read(in).getErrors());
    }
}
