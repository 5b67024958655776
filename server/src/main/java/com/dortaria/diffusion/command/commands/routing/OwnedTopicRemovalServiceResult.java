package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * A cluster member's answer to a request to remove the topics it owns: how many it removed, and
 * for how many partitions.
 */
@Immutable
public final class OwnedTopicRemovalServiceResult extends AbstractBroadcastToAllPartitionsResult {

    private final int removals;

    /**
     * Constructor.
     *
     * @param partitions the number of partitions the member handled the request for
     * @param removals the number of topics removed
     */
    public OwnedTopicRemovalServiceResult(int partitions, int removals) {
        super(partitions);
        this.removals = removals;
    }

    /**
     * @return the number of topics removed
     */
    public int getRemovals() {
        return removals;
    }

    @Override
    public String toString() {
        return "OwnedTopicRemovalServiceResult[removals=" + removals + ", partitions=" + getPartitions() + ']';
    }
}
