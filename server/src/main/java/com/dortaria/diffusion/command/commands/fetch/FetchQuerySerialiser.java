/*
 * Encodes a fetch query as its selector, path range, topic types, four flags and four int32
 * limits, and decodes it in the same sequence. Nothing on the wire names a field, so write and
 * readUnchecked must keep an identical order. The range is written as two optional limits, each
 * one a presence flag followed by a path and an include flag.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link FetchQuery}.
 */
@Immutable
@CommandSerialiser(spec = "fetch-query", valueType = FetchQuery.class)
public final class FetchQuerySerialiser extends AbstractSerialiser<FetchQuery> {

    @Override
    public void write(OutputStream out, FetchQuery value) throws IOException {
        EncodedDataCodec.writeString(out, value.getSelector());
        writeRange(out, value.getRange());
        // Each topic type goes out as one byte, its ordinal, so the enum's order must match
        // wherever the bytes are read.
        EncodedDataCodec.writeCollection(out, (o, t) -> EncodedDataCodec.writeByte(o, (byte) t.ordinal()), value.getTopicTypes());
        EncodedDataCodec.writeBoolean(out, value.isWithValues());
        EncodedDataCodec.writeBoolean(out, value.isWithProperties());
        EncodedDataCodec.writeBoolean(out, value.isWithSizes());
        EncodedDataCodec.writeBoolean(out, value.isWithUnpublishedDelayedTopics());
        EncodedDataCodec.writeInt32(out, value.getLimit());
        EncodedDataCodec.writeInt32(out, value.getMaximumResultSize());
        EncodedDataCodec.writeInt32(out, value.getDeepBranchDepth());
        EncodedDataCodec.writeInt32(out, value.getDeepBranchLimit());
    }

    @Override
    protected FetchQuery readUnchecked(InputStream in) throws IOException {
        final String selector = EncodedDataCodec.readString(in);
        final FetchRange range = readRange(in);
        // The types are collected into an EnumSet, so duplicates collapse and iteration follows
        // the enum's order whatever order the types arrived in.
        final Set<TopicType> topicTypes = EncodedDataCodec.readCollection(in, n -> EnumSet.noneOf(TopicType.class), i -> TopicType.values()[EncodedDataCodec.readByte(i)]);
        final boolean withValues = EncodedDataCodec.readBoolean(in);
        final boolean withProperties = EncodedDataCodec.readBoolean(in);
        final boolean withSizes = EncodedDataCodec.readBoolean(in);
        final boolean withUnpublishedDelayedTopics = EncodedDataCodec.readBoolean(in);
        final int limit = EncodedDataCodec.readInt32(in);
        final int maximumResultSize = EncodedDataCodec.readInt32(in);
        final int deepBranchDepth = EncodedDataCodec.readInt32(in);
        final int deepBranchLimit = EncodedDataCodec.readInt32(in);
        return new FetchQuery(selector, range, topicTypes, withValues, withProperties, withSizes, withUnpublishedDelayedTopics, limit, maximumResultSize, deepBranchDepth, deepBranchLimit);
    }

    private static void writeRange(OutputStream out, FetchRange range) throws IOException {
        writeLimit(out, range.from());
        writeLimit(out, range.to());
    }

    private static void writeLimit(OutputStream out, FetchRange.Limit limit) throws IOException {
        // A null limit, which leaves the range open on that side, is written as a single false
        // flag with no path.
        EncodedDataCodec.writeBoolean(out, limit != null);
        if (limit != null) {
            EncodedDataCodec.writeString(out, limit.path());
            EncodedDataCodec.writeBoolean(out, limit.includesPath());
        }
    }

    private static FetchRange readRange(InputStream in) throws IOException {
        final FetchRange.Limit from = readLimit(in);
        final FetchRange.Limit to = readLimit(in);
        // When neither side is bounded, the shared UNBOUNDED constant is returned instead of a
        // fresh equal range. A range with only one limit keeps the other side as null.
        return from == null && to == null ? FetchRange.UNBOUNDED : new FetchRange(from, to);
    }

    private static FetchRange.Limit readLimit(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the path is read before its include flag,
        // matching writeLimit.
        return EncodedDataCodec.readBoolean(in) ?
            new FetchRange.Limit(EncodedDataCodec.readString(in), EncodedDataCodec.readBoolean(in)) : null;
    }
}
