/*
 * Encodes and decodes the outcome of a filter-based request as a boolean tag followed by one of
 * two bodies. write uses hasErrors to choose the body, and readUnchecked reads the tag to pick the
 * matching constructor. For example, a count of 3 goes out as false followed by the 32-bit value
 * 3, while a parse failure goes out as true followed by the error list.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link CountOrParserErrors}: a flag that tells whether there are errors,
 * then the errors or the count.
 */
@Immutable
@CommandSerialiser(spec = "count-or-parser-errors", valueType = CountOrParserErrors.class)
public final class CountOrParserErrorsSerialiser extends AbstractSerialiser<CountOrParserErrors> {

    /**
     * Writes and reads the error list, wrapped in an ErrorReportList on write and unwrapped with
     * getErrors on read.
     */
    private final ErrorReportListSerialiser errorsSerialiser;

    /**
     * Constructor.
     *
     * @param errorsSerialiser the serialiser of the errors
     */
    public CountOrParserErrorsSerialiser(ErrorReportListSerialiser errorsSerialiser) {
        this.errorsSerialiser = errorsSerialiser;
    }

    @Override
    public void write(OutputStream out, CountOrParserErrors value) throws IOException {
        EncodedDataCodec.writeBoolean(out, value.hasErrors());
        if (value.hasErrors()) {
            errorsSerialiser.write(out, new ErrorReportList(value.getErrors()));
        }
        else {
            // A value built from an empty error list fails hasErrors, so it lands here and
            // round-trips as a count of 0.
            EncodedDataCodec.writeInt32(out, value.getCount());
        }
    }

    @Override
    protected CountOrParserErrors readUnchecked(InputStream in) throws IOException {
        if (EncodedDataCodec.readBoolean(in)) {
            return new CountOrParserErrors(errorsSerialiser.read(in).getErrors());
        }
        return new CountOrParserErrors(EncodedDataCodec.readInt32(in));
    }
}
