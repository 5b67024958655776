package com.dortaria.diffusion.replication.topic.paths;

import net.jcip.annotations.Immutable;

/**
 * The {@link ReplicationPaths} of a server without topic replication: no
 * path is replicated.
 */
@Immutable
public final class DisabledReplicationPaths implements ReplicationPaths {

    @Override
    public boolean isReplicated(String path) {
        return false;
    }
}
