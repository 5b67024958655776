package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to edit an event of a time series topic.
 */
@Immutable
public final class TimeSeriesEditRequest {

    private final String theTopicPath;
    private final DataType<?> theDataType;
    private final IBytes theValue;
    private final long theOriginalSequence;

    /**
     * Constructor.
     *
     * @param topicPath the path of the time series topic
     * @param dataType the data type of the value
     * @param value the serialised value
     * @param originalSequence the sequence of the original event to edit
     */
    public TimeSeriesEditRequest(
        String topicPath,
        DataType<?> dataType,
        IBytes value,
        long originalSequence) {
        theTopicPath = topicPath;
        theDataType = dataType;
        theValue = value;
        theOriginalSequence = originalSequence;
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
     * @return the sequence of the original event to edit
     */
    public long getOriginalSequence() {
        return theOriginalSequence;
    }
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TimeSeriesEditRequest)) {
            return false;
        }
        final TimeSeriesEditRequest other = (TimeSeriesEditRequest) obj;
        return theTopicPath.equals(other.theTopicPath) &&
            theDataType.equals(other.theDataType) &&
            theValue.equalBytes(other.theValue) &&
            other.theOriginalSequence == theOriginalSequence;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theTopicPath, theDataType, theValue.length());
    }

    @Override
    public String toString() {
        return theTopicPath + " " + theDataType + " " + theValue.length() + " bytes" + " " + theOriginalSequence;
    }
}
