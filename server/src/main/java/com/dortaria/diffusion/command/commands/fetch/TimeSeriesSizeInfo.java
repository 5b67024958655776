package com.dortaria.diffusion.command.commands.fetch;

import net.jcip.annotations.Immutable;

/**
 * The sizes of the events of a time series topic.
 */
@Immutable
public final class TimeSeriesSizeInfo implements FetchTopicSizeInfo {

    private final int lastEventSize;
    private final int eventCount;
    private final long totalSize;

    /**
     * Constructor.
     *
     * @param lastEventSize the size in bytes of the last event
     * @param eventCount the number of events
     * @param totalSize the size in bytes of all the events
     */
    public TimeSeriesSizeInfo(int lastEventSize, int eventCount, long totalSize) {
        this.lastEventSize = lastEventSize;
        this.eventCount = eventCount;
        this.totalSize = totalSize;
    }

    @Override
    public int valueSize() {
        return lastEventSize;
    }

    @Override
    public int valueCount() {
        return eventCount;
    }

    @Override
    public long valueTotalSize() {
        return totalSize;
    }

    @Override
    public String toString() {
        return "TimeSeriesSizeInfo[" + lastEventSize + ", " + eventCount + ", " + totalSize + ']';
    }
}
