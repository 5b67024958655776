/*
 * Enables topic replication on a fresh server config with the given included and excluded paths,
 * builds EnabledReplicationPaths from that config, and filters a fixed path list through
 * isReplicated. The tests show that an included path wins over an excluded one below it, and that
 * an exclusion removes a whole branch when nothing is included.
 */
package com.dortaria.diffusion.replication.topic.paths;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.config.TopicReplicationConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The topics that a server with topic replication replicates, as configured.
 */
class EnabledReplicationPathsTest {

    /**
     * "a/bc" and "ab" share characters with "a/b" and "a" without lying under them, so any match
     * has to respect path segments. The stream keeps this order, and the expected lists follow it.
     */
    private static final List<String> PATHS = List.of("a", "a/b", "a/b/c", "a/bc", "b", "ab");

    @Test
    void includedPathsWinOverExcludedOnes() throws Exception {
        // Nothing outside the included branch is replicated, so "a", "b" and the others drop out.
        assertEquals(List.of("a/b", "a/b/c"), replicated(Set.of("a/b"), Set.of("a/b/c")));
    }

    @Test
    void withoutIncludedPathsAllButTheExcludedBranchesAreReplicated() throws Exception {
        // Excluding "a/b" removes "a/b" and "a/b/c" only. An excluded path that names no listed
        // topic, such as "x", changes nothing.
        assertEquals(List.of("a", "a/bc", "b", "ab"), replicated(Set.of(), Set.of("a/b", "x")));
        assertEquals(PATHS, replicated(Set.of(), Set.of()));
    }

    /**
     * Each call builds a new config, so settings never carry over between calls.
     */
    private static List<String> replicated(Set<String> included, Set<String> excluded) throws Exception {
        final ServerConfigImpl config = new ServerConfigImpl();
        final TopicReplicationConfig topicReplication = config.getReplication().getTopicReplication();
        topicReplication.setEnabled(true);
        topicReplication.setIncludedPaths(included);
        topicReplication.setExcludedPaths(excluded);
        final ReplicationPaths paths = new EnabledReplicationPaths(config);
        return PATHS.stream().filter(paths::isReplicated).collect(Collectors.toList());
    }
}
