/*
 * Encodes a range query processor so it can be sent to the member holding the partition log, and
 * decodes it there. write and readUnchecked walk the same sequence of fields, using writeRange and
 * readRange, and writePoint and readPoint, as matched pairs. Any change to one side must be made
 * on the other.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Point;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.PointType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Range;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RangeQueryProcessor}: the path, then the query type,
 * the view and edit ranges, and the limit. A range is its anchor and span
 * points; a point is a presence flag, its type and its value.
 */
@Immutable
public final class RangeQueryProcessorSerialiser extends AbstractSerialiser<RangeQueryProcessor> {

    /**
     * These are cached once because values() builds a new array on each call. Ordinals written as
     * bytes index into these arrays, so the declaration order of QueryType and PointType is part
     * of the wire format.
     */
    private static final QueryType[] QUERY_TYPES = QueryType.values();
    private static final PointType[] POINT_TYPES = PointType.values();

    @Override
    public void write(OutputStream out, RangeQueryProcessor value) throws IOException {
        final RangeQueryParameters parameters = value.getParameters();
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeByte(out, (byte) parameters.getQueryType().ordinal());
        // The view range goes before the edit range, and readUnchecked reads them back in that
        // order.
        writeRange(out, parameters.getViewRange());
        writeRange(out, parameters.getEditRange());
        EncodedDataCodec.writeInt64(out, parameters.getLimit());
    }

    @Override
    protected RangeQueryProcessor readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final QueryType queryType = QUERY_TYPES[EncodedDataCodec.readByte(in)];
        final Range viewRange = readRange(in);
        final Range editRange = readRange(in);
        final long limit = EncodedDataCodec.readInt64(in);
        return new RangeQueryProcessor(path, new RangeQueryParameters(queryType, viewRange, editRange, limit));
    }

    private static void writeRange(OutputStream out, Range range) throws IOException {
        writePoint(out, range.getAnchor());
        writePoint(out, range.getSpan());
    }

    private static Range readRange(InputStream in) throws IOException {
        // The anchor is read before the span because Java evaluates constructor arguments left to
        // right, matching writeRange.
        return new Range(readPoint(in), readPoint(in));
    }

    private static void writePoint(OutputStream out, Point point) throws IOException {
        // A point may be null, and this flag records whether it is present, so an absent point
        // costs one boolean and no type or value. For example, a range with an anchor but no span
        // writes true, type, value, then false.
        EncodedDataCodec.writeBoolean(out, point != null);
        if (point != null) {
            EncodedDataCodec.writeByte(out, (byte) point.getType().ordinal());
            EncodedDataCodec.writeInt64(out, point.getValue());
        }
    }

    private static Point readPoint(InputStream in) throws IOException {
        // A false flag means nothing else was written for this point, so no type or value is read.
        if (!EncodedDataCodec.readBoolean(in)) {
            return null;
        }
        final PointType type = POINT_TYPES[EncodedDataCodec.readByte(in)];
        return new Point(type, EncodedDataCodec.readInt64(in));
    }
}
