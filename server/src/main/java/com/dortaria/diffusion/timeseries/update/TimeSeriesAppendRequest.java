package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to append a value to a time series topic.
 */
@Immutable
public final class TimeSeriesAppendRequest {

    private final String theTopicPath;
    private final DataType<?> theDataType;
    private final IBytes theValue;

    /**
     * Constructor.
     *
     * @param topicPath the path of the time series topic
     * @param dataType the data type of the value
     * @param value the serialised value
     */
    public TimeSeriesAppendRequest(
        String topicPath,
        DataType<?> dataType,
        IBytes value) {
        theTopicPath = topicPath;
        theDataType = dataType;
        theValue = value;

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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TimeSeriesAppendRequest)) {
            return false;
        }
        final TimeSeriesAppendRequest other = (TimeSeriesAppendRequest) obj;
        return theTopicPath.equals(other.theTopicPath) &&
            theDataType.equals(other.theDataType) &&
            theValue.equalBytes(other.theValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theTopicPath, theDataType, theValue.length());
    }

    @Override
    public String toString() {
        return theTopicPath + " " + theDataType + " " + theValue.length() + " bytes";
    }
}
