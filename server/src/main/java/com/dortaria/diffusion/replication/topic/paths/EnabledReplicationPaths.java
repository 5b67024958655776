package com.dortaria.diffusion.replication.topic.paths;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The {@link ReplicationPaths} of a server with topic replication. If paths
 * are included, only topics at or below them are replicated; otherwise all
 * topics are, except those at or below an excluded path.
 */
@Immutable
public final class EnabledReplicationPaths implements ReplicationPaths {

    private final Set<String> includedPaths;
    private final Set<String> excludedPaths;

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration
     */
    public EnabledReplicationPaths(ServerConfig serverConfig) {
        final TopicReplicationConfig config = serverConfig.getReplication().getTopicReplication();
        includedPaths = Set.copyOf(config.getIncludedPaths());
        excludedPaths = Set.copyOf(config.getExcludedPaths());
    }

    @Override
    public boolean isReplicated(String path) {
        if (!includedPaths.isEmpty()) {
            return isAtOrBelowAny(path, includedPaths);
        }
        return !isAtOrBelowAny(path, excludedPaths);
    }

    private static boolean isAtOrBelowAny(String path, Set<String> branches) {
        for (String branch : branches) {
            if (path.equals(branch) || path.startsWith(branch + "/")) {
                return true;
            }
        }
        return false;
    }
}
