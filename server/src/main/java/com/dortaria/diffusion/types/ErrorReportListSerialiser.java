/*
 * Writes an error list as an encoded collection of reports, each a message string followed by line
 * and column as 32-bit integers, and reads it back field by field into ErrorReportImpl objects,
 * whatever ErrorReport type was written.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ErrorReportList}: a collection of errors, each its message, line and
 * column.
 */
@Immutable
public final class ErrorReportListSerialiser extends AbstractSerialiser<ErrorReportList> {

    @Override
    public void write(OutputStream out, ErrorReportList value) throws IOException {
        EncodedDataCodec.writeCollection(out, ErrorReportListSerialiser::writeReport, value.getErrors());
    }

    @Override
    protected ErrorReportList readUnchecked(InputStream in) throws IOException {
        // The list that is read is copied again by the ErrorReportList constructor.
        return new ErrorReportList(EncodedDataCodec.readList(in, ErrorReportListSerialiser::readReport));
    }

    /**
     * The field order here must match readReport, because the stream carries no field names.
     */
    private static void writeReport(OutputStream out, ErrorReport report) throws IOException {
        EncodedDataCodec.writeString(out, report.getMessage());
        EncodedDataCodec.writeInt32(out, report.getLine());
        EncodedDataCodec.writeInt32(out, report.getColumn());
    }

    private static ErrorReport readReport(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so message, line and column are read in the
        // order writeReport wrote them.
        return new ErrorReportImpl(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readInt32(in),
            EncodedDataCodec.readInt32(in));
    }
}
