/*
 * Serialises range query requests field by field with the shared encoded data codec. Enums go as
 * one byte holding their ordinal and numbers go as 64-bit values. write and readUnchecked must
 * visit the fields in the same order, and readRange and readPoint mirror writeRange.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Point;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.PointType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Range;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link RangeQueryRequest}: the topic path, then the query type, the view
 * range, the edit range (each as anchor and span points, a point as its type and value) and the
 * limit.
 */
@Immutable
@CommandSerialiser(spec = "range-query-request", valueType = RangeQueryRequest.class)
public final class RangeQueryRequestSerialiser extends AbstractSerialiser<RangeQueryRequest> {

    @Override
    public void write(OutputStream out, RangeQueryRequest value) throws IOException {
        final RangeQueryParameters parameters = value.getParameters();
        EncodedDataCodec.writeString(out, value.getTopicPath());
        // The ordinal is the wire value, so reordering or inserting QueryType constants changes
        // the encoding of every request.
        EncodedDataCodec.writeByte(out, (byte) parameters.getQueryType().ordinal());
        writeRange(out, parameters.getViewRange());
        writeRange(out, parameters.getEditRange());
        EncodedDataCodec.writeInt64(out, parameters.getLimit());
    }

    private static void writeRange(OutputStream out, Range range) throws IOException {
        // The anchor is always written before the span, and readRange relies on this order.
        for (Point point : new Point[] {range.getAnchor(), range.getSpan()}) {
            EncodedDataCodec.writeByte(out, (byte) point.getType().ordinal());
            EncodedDataCodec.writeInt64(out, point.getValue());
        }
    }

    @Override
    protected RangeQueryRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        // A byte with no matching constant, including a negative one, throws
        // ArrayIndexOutOfBoundsException rather than IOException.
        final QueryType queryType = QueryType.values()[EncodedDataCodec.readByte(in)];
        final Range viewRange = readRange(in);
        final Range editRange = readRange(in);
        // The limit is read last, inside the constructor call, which matches its position after
        // both ranges in write.
        return new RangeQueryRequest(
            topicPath, new RangeQueryParameters(queryType, viewRange, editRange, EncodedDataCodec.readInt64(in)));
    }

    private static Range readRange(InputStream in) throws IOException {
        // The anchor comes first on the wire, as writeRange emits it.
        final Point anchor = readPoint(in);
        return new Range(anchor, readPoint(in));
    }

    private static Point readPoint(InputStream in) throws IOException {
        // PointType is decoded by ordinal like QueryType; for example, byte 4 yields OFFSET_TIME.
        final PointType type = PointType.values()[EncodedDataCodec.readByte(in)];
        return new Point(type, EncodedDataCodec.readInt64(in));
    }
}
