/*
 * Holds one named queue definition: maximum depth and bytes, a conflation flag, and lower and
 * upper thresholds. Every setter calls failIfLocked first and checks its number with checkRange.
 * The name comes from the constructor and is fixed. QueuesConfigImpl builds these and locks them
 * along with itself.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.QueueConfig;

/**
 * Implementation of {@link QueueConfig}.
 */
public final class QueueConfigImpl extends ConfigImpl implements QueueConfig {

    private final String name;

    /**
     * Default 1000. The setter's lower bound is 1, so the depth can't be set to zero.
     */
    private int maximumDepth = 1000;

    /**
     * Starts at Long.MAX_VALUE. The setter accepts 1 up to that value.
     */
    private long maximumBytes = Long.MAX_VALUE;

    /**
     * Off by default.
     */
    private boolean conflates = false;

    /**
     * Both thresholds default to 0, and each setter accepts 0 to 100.
     */
    private int lowerThreshold = 0;

    private int upperThreshold = 0;

    /**
     * Constructor.
     *
     * @param name the queue definition name
     * @throws ConfigException if the name is blank
     */
    QueueConfigImpl(String name) throws ConfigException {
        this.name = checkAndTrim("Queue name", name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMaximumDepth() {
        return maximumDepth;
    }

    @Override
    public void setMaximumDepth(int maximumDepth) throws ConfigException {
        failIfLocked();
        this.maximumDepth = checkRange("Maximum queue depth", maximumDepth, 1, Integer.MAX_VALUE);
    }

    @Override
    public long getMaximumBytes() {
        return maximumBytes;
    }

    @Override
    public void setMaximumBytes(long maximumBytes) throws ConfigException {
        failIfLocked();
        this.maximumBytes = checkRange("Maximum queue bytes", maximumBytes, 1, Long.MAX_VALUE);
    }

    @Override
    public boolean isConflates() {
        return conflates;
    }

    @Override
    public void setConflates(boolean conflates) throws ConfigException {
        failIfLocked();
        this.conflates = conflates;
    }

    @Override
    public int getLowerThreshold() {
        return lowerThreshold;
    }

    @Override
    public void setLowerThreshold(int lowerThreshold) throws ConfigException {
        failIfLocked();
        // The lower threshold is checked on its own range, without reference to upperThreshold.
        this.lowerThreshold = checkRange("Queue lower threshold", lowerThreshold, 0, 100);
    }

    @Override
    public int getUpperThreshold() {
        return upperThreshold;
    }

    @Override
    public void setUpperThreshold(int upperThreshold) throws ConfigException {
        failIfLocked();
        // Example: 100 is accepted, while 101 and -1 are outside the bounds passed to checkRange.
        this.upperThreshold = checkRange("Queue upper threshold", upperThreshold, 0, 100);
    }
}
