package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * A cluster member's answer to a request sent to all partitions: it tells how many partitions
 * the member handled the request for.
 */
@Immutable
public abstract class AbstractBroadcastToAllPartitionsResult {

    private final int partitions;

    /**
     * Constructor.
     *
     * @param partitions the number of partitions the member handled the request for
     */
    protected AbstractBroadcastToAllPartitionsResult(int partitions) {
        this.partitions = partitions;
    }

    /**
     * @return the number of partitions the member handled the request for
     */
    public final int getPartitions() {
        return partitions;
    }
}
