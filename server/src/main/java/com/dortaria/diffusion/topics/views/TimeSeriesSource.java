package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.stream.Stream;

/**
 * A topic that holds a series of time series events.
 */
public interface TimeSeriesSource {

    /**
     * @return the serialised events of the series, oldest first
     */
    Stream<IBytes> allEvents();
}
