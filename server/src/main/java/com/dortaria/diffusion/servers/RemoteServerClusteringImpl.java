package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.replication.partitions.PartitionOwners;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Decides mastership of the primary initiators by the ownership of
 * partition 0.
 */
@ThreadSafe
public final class RemoteServerClusteringImpl implements RemoteServerClustering {

    private final PartitionOwners partitionOwners;

    @GuardedBy("this")
    private Delegate delegate;

    /**
     * Constructor.
     *
     * @param partitionOwners the partition owners of the cluster
     */
    public RemoteServerClusteringImpl(PartitionOwners partitionOwners) {
        this.partitionOwners = partitionOwners;
    }

    @Override
    public synchronized boolean setDelegate(Delegate newDelegate) {
        delegate = newDelegate;
        return partitionOwners.getPartitionGeneration(0) != null;
    }

    /**
     * Tells the delegate of a change of ownership of partition 0.
     *
     * @param owned whether this server now owns partition 0
     */
    public synchronized void onPartition0OwnershipChanged(boolean owned) {
        if (delegate == null) {
            return;
        }
        if (owned) {
            delegate.partition0Gained();
        }
        else {
            delegate.partition0Lost();
        }
    }
}
