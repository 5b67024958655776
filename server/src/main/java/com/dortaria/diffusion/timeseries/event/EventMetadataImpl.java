package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The metadata of a time series event.
 */
@Immutable
public final class EventMetadataImpl implements EventMetadata {

    private final long theSequence;
    private final long theTimestamp;
    private final String theAuthor;

    /**
     * Constructor.
     *
     * @param sequence the position of the event in the series
     * @param timestamp when the event was made, in milliseconds since the epoch
     * @param author the principal that made the event
     */
    public EventMetadataImpl(long sequence, long timestamp, String author) {
        theSequence = sequence;
        theTimestamp = timestamp;
        theAuthor = author;
    }

    @Override
    public long sequence() {
        return theSequence;
    }

    @Override
    public long timestamp() {
        return theTimestamp;
    }

    @Override
    public String author() {
        return theAuthor;
    }

    /**
     * Writes metadata: sequence, timestamp and author.
     *
     * @param out the stream
     * @param metadata the metadata
     * @throws IOException if the stream fails
     */
    public static void writeMetadata(OutputStream out, EventMetadata metadata) throws IOException {
        EncodedDataCodec.writeInt64(out, metadata.sequence());
        EncodedDataCodec.writeInt64(out, metadata.timestamp());
        EncodedDataCodec.writeString(out, metadata.author());
    }

    /**
     * Reads metadata written by {@link #writeMetadata}.
     *
     * @param in the stream
     * @return the metadata
     * @throws IOException if the stream fails or is malformed
     */
    public static EventMetadataImpl readMetadata(InputStream in) throws IOException {
        final long sequence = EncodedDataCodec.readInt64(in);
        final long timestamp = EncodedDataCodec.readInt64(in);
        return new EventMetadataImpl(sequence, timestamp, EncodedDataCodec.readString(in));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EventMetadataImpl)) {
            return false;
        }
        final EventMetadataImpl other = (EventMetadataImpl) obj;
        return theSequence == other.theSequence &&
            theTimestamp == other.theTimestamp &&
            theAuthor.equals(other.theAuthor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSequence, theTimestamp, theAuthor);
    }

    @Override
    public String toString() {
        return "[" + theSequence + ", " + theTimestamp + ", " + theAuthor + "]";
    }
}
