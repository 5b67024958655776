/*
 * Turns a fetch result into bytes and back. Topics carry an int index into the shared property
 * list rather than their own property bytes, so one encoded property blob can serve many topics.
 * Each topic is written by writeResult and read by readResult, and these must take fields in
 * exactly the same order. readUnchecked reads the more-results flag last and passes everything to
 * the server factory.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link FetchQueryResult}: the encoded properties, the topics, then
 * whether there are more. Each topic is its path, type, optional value, properties index and
 * sizes; the sizes are a kind byte (0 none, 1 one value, 2 time series) and its figures.
 */
@Immutable
@CommandSerialiser(spec = "fetch-query-result", valueType = FetchQueryResult.class)
public final class FetchQueryResultSerialiser extends AbstractSerialiser<FetchQueryResult> {

    /**
     * The enum's constants, cached so that decoding a type byte indexes an array. The byte written
     * is the ordinal, so the enum's order must be the same wherever the bytes are read.
     */
    private static final TopicType[] TYPES = TopicType.values();

    @Override
    public void write(OutputStream out, FetchQueryResult value) throws IOException {
        EncodedDataCodec.writeCollection(out, FetchQueryResultSerialiser::writeBytes, value.getProperties());
        EncodedDataCodec.writeCollection(out, FetchQueryResultSerialiser::writeResult, value.getResults());
        EncodedDataCodec.writeBoolean(out, value.hasMore());
    }

    @Override
    protected FetchQueryResult readUnchecked(InputStream in) throws IOException {
        final List<IBytes> properties = EncodedDataCodec.readList(in, FetchQueryResultSerialiser::readBytes);
        final List<FetchTopicResult> results = EncodedDataCodec.readList(in, FetchQueryResultSerialiser::readResult);
        return FetchQueryResult.createServerResult(properties, results, EncodedDataCodec.readBoolean(in));
    }

    private static void writeBytes(OutputStream out, IBytes bytes) throws IOException {
        EncodedDataCodec.writeByteArray(out, bytes.toByteArray());
    }

    private static IBytes readBytes(InputStream in) throws IOException {
        return IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
    }

    private static void writeResult(OutputStream out, FetchTopicResult result) throws IOException {
        EncodedDataCodec.writeString(out, result.getPath());
        EncodedDataCodec.writeByte(out, (byte) result.getType().ordinal());
        // A presence flag comes before the value, so a null value costs one boolean and reads back
        // as null.
        EncodedDataCodec.writeBoolean(out, result.getValue() != null);
        if (result.getValue() != null) {
            writeBytes(out, result.getValue());
        }
        EncodedDataCodec.writeInt32(out, result.getPropertiesIndex());
        final FetchTopicSizeInfo sizes = result.getSizeInfo();
        // Compared by identity, so only the shared constant is written as kind 0. Any other
        // SimpleTopicSizeInfo, even one of size 0, goes out as kind 1. Reading kind 0 returns that
        // same constant, so identity checks still hold after a round trip.
        if (sizes == FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else if (sizes instanceof TimeSeriesSizeInfo) {
            // Time series sizes carry three figures. For example, 12, 5 and 60 mean a last event
            // of 12 bytes among 5 events totalling 60 bytes.
            EncodedDataCodec.writeByte(out, (byte) 2);
            EncodedDataCodec.writeInt32(out, sizes.valueSize());
            EncodedDataCodec.writeInt32(out, sizes.valueCount());
            EncodedDataCodec.writeInt64(out, sizes.valueTotalSize());
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeInt32(out, sizes.valueSize());
        }
    }

    private static FetchTopicResult readResult(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicType type = TYPES[EncodedDataCodec.readByte(in)];
        final IBytes value = EncodedDataCodec.readBoolean(in) ? readBytes(in) : null;
        final int propertiesIndex = EncodedDataCodec.readInt32(in);
        final FetchTopicSizeInfo sizes;
        switch (EncodedDataCodec.readByte(in)) {
        case 0:
            sizes = FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO;
            break;
        case 2:
            // Java evaluates the arguments left to right, so the two int32s and the int64 are
            // taken in the order they were written: last event size, count, total.
            sizes = new TimeSeriesSizeInfo(
                EncodedDataCodec.readInt32(in), EncodedDataCodec.readInt32(in), EncodedDataCodec.readInt64(in));
            break;
        // Any kind byte other than 0 or 2 is read as a single value size.
        default:
            sizes = new SimpleTopicSizeInfo(EncodedDataCodec.readInt32(in));
            break;
        }
        return new FetchTopicResult(path, type, value, propertiesIndex, sizes);
    }
}
