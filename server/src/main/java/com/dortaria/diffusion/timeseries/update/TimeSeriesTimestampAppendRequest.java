package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to append a value with a given timestamp to a time series topic.
 */
@Immutable
public final class TimeSeriesTimestampAppendRequest {

    private final String theTopicPath;
    private final DataType<?> theDataType;
    private final IBytes theValue;
    private final long theTimestamp;

    /**
     * Constructor.
     *
     * @param topicPath the path of the time series topic
     * @param dataType the data type of the value
     * @param value the serialised value
     * @param timestamp the timestamp of the new event, in milliseconds since the epoch
     */
    public TimeSeriesTimestampAppendRequest(
        String topicPath,
        DataType<?> dataType,
        IBytes value,
        long timestamp) {
        theTopicPath = topicPath;
        theDataType = dataType;
        theValue = value;
        theTimestamp = timestamp;
    }

    /**
     * @return the path of the time series topic
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the data type of the value
     */
    public DataType<?> getDataType() {
        return theDataType;
    }

    /**
     * @return the serialised value
     */
    public IBytes getValue() {
        return theValue;
    }

    /**
     * @return the timestamp of the new event, in milliseconds since the epoch
     */
    public long getTimestamp() {
        return theTimestamp;
    }
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TimeSeriesTimestampAppendRequest)) {
            return false;
        }
        final TimeSeriesTimestampAppendRequest other = (TimeSeriesTimestampAppendRequest) obj;
        return theTopicPath.equals(other.theTopicPath) &&
            theDataType.equals(other.theDataType) &&
            theValue.equalBytes(other.theValue) &&
            other.theTimestamp == theTimestamp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theTopicPath, theDataType, theValue.length());
    }

    @Override
    public String toString() {
        return theTopicPath + " " + theDataType + " " + theValue.length() + " bytes" + " " + theTimestamp;
    }
}
