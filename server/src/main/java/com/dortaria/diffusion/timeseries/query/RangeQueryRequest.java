package com.dortaria.diffusion.timeseries.query;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to query a range of a time series topic.
 */
@Immutable
public final class RangeQueryRequest {

    private final String theTopicPath;
    private final RangeQueryParameters theParameters;

    /**
     * Constructor.
     *
     * @param topicPath the topic path
     * @param parameters the query parameters
     */
    public RangeQueryRequest(String topicPath, RangeQueryParameters parameters) {
        theTopicPath = topicPath;
        theParameters = parameters;
    }

    /**
     * @return the topic path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the query parameters
     */
    public RangeQueryParameters getParameters() {
        return theParameters;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RangeQueryRequest &&
            ((RangeQueryRequest) obj).theTopicPath.equals(theTopicPath) &&
            ((RangeQueryRequest) obj).theParameters.equals(theParameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theTopicPath, theParameters);
    }

    @Override
    public String toString() {
        return theTopicPath + " " + theParameters;
    }
}
