package com.dortaria.diffusion.command.commands.fetch;

/**
 * The sizes of a topic's value that a fetch reports.
 */
public interface FetchTopicSizeInfo {

    /**
     * The size information of a topic whose sizes were not asked for.
     */
    FetchTopicSizeInfo NO_TOPIC_SIZE_INFO = new SimpleTopicSizeInfo(0) {
        @Override
        public String toString() {
            return "NO_TOPIC_SIZE_INFO";
        }
    };

    /**
     * @return the size in bytes of the value, or of the last event of a time series
     */
    int valueSize();

    /**
     * @return the number of values: the number of events of a time series, otherwise 1
     */
    int valueCount();

    /**
     * @return the size in bytes of all the values
     */
    long valueTotalSize();
}
