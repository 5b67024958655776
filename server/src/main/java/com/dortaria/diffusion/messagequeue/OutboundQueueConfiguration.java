package com.dortaria.diffusion.messagequeue;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The limits and behaviour of a session's outbound message queue.
 */
@Immutable
public final class OutboundQueueConfiguration {

    private final int theMaximumQueueSize;
    private final long theMaximumQueuedBytes;
    private final boolean isConflationEnabled;
    private final int theLowerThreshold;
    private final int theUpperThreshold;

    /**
     * Constructor.
     *
     * @param maximumQueueSize the most messages the queue may hold
     * @param maximumQueuedBytes the most bytes the queue may hold, or 0 for no limit
     * @param conflationEnabled whether queued messages may be conflated
     * @param lowerThreshold the percentage of the maximum size below which the session is told the
     *        queue has drained, or 0 for none
     * @param upperThreshold the percentage of the maximum size above which the session is told
     *        the queue is filling, or 0 for none
     */
    public OutboundQueueConfiguration(
        int maximumQueueSize,
        long maximumQueuedBytes,
        boolean conflationEnabled,
        int lowerThreshold,
        int upperThreshold) {
        theMaximumQueueSize = maximumQueueSize;
        theMaximumQueuedBytes = maximumQueuedBytes;
        isConflationEnabled = conflationEnabled;
        theLowerThreshold = lowerThreshold;
        theUpperThreshold = upperThreshold;
    }

    /**
     * @return the most messages the queue may hold
     */
    public int getMaximumQueueSize() {
        return theMaximumQueueSize;
    }

    /**
     * @return the most bytes the queue may hold, or 0 for no limit
     */
    public long getMaximumQueuedBytes() {
        return theMaximumQueuedBytes;
    }

    /**
     * @return whether queued messages may be conflated
     */
    public boolean isConflationEnabled() {
        return isConflationEnabled;
    }

    /**
     * @return the lower notification threshold, as a percentage of the maximum size
     */
    public int getLowerThreshold() {
        return theLowerThreshold;
    }

    /**
     * @return the upper notification threshold, as a percentage of the maximum size
     */
    public int getUpperThreshold() {
        return theUpperThreshold;
    }

    /**
     * @param conflationEnabled whether queued messages may be conflated
     * @return this configuration with conflation set
     */
    public OutboundQueueConfiguration withConflation(boolean conflationEnabled) {
        return new OutboundQueueConfiguration(
            theMaximumQueueSize, theMaximumQueuedBytes, conflationEnabled, theLowerThreshold, theUpperThreshold);
    }

    /**
     * @param lowerThreshold the lower notification threshold, as a percentage
     * @param upperThreshold the upper notification threshold, as a percentage
     * @return this configuration with the thresholds set
     */
    public OutboundQueueConfiguration withThresholds(int lowerThreshold, int upperThreshold) {
        return new OutboundQueueConfiguration(
            theMaximumQueueSize, theMaximumQueuedBytes, isConflationEnabled, lowerThreshold, upperThreshold);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OutboundQueueConfiguration)) {
            return false;
        }
        final OutboundQueueConfiguration other = (OutboundQueueConfiguration) obj;
        return theMaximumQueueSize == other.theMaximumQueueSize &&
            theMaximumQueuedBytes == other.theMaximumQueuedBytes &&
            isConflationEnabled == other.isConflationEnabled &&
            theLowerThreshold == other.theLowerThreshold &&
            theUpperThreshold == other.theUpperThreshold;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            theMaximumQueueSize, theMaximumQueuedBytes, isConflationEnabled, theLowerThreshold, theUpperThreshold);
    }

    @Override
    public String toString() {
        return "OutboundQueueConfiguration[maximum " + theMaximumQueueSize + " messages, " +
            theMaximumQueuedBytes + " bytes, conflation " + isConflationEnabled + ", thresholds " +
            theLowerThreshold + "%-" + theUpperThreshold + "%]";
    }
}
