package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * A processor for removing a server from every path.
 *
 */
@ThreadSafe
public final class DeregisterPathScopeHandlersForServer
    implements EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> {

    private static final long serialVersionUID = 621865771111738610L;

    private final String serverUuid;
    /**
     * Null until process has run against an entry that holds an index.
     */
    private PathHandlerBackupProcessor backup;

    /**
     * Constructor.
     *
     * @param serverUuid id of the server to remove
     */
    public DeregisterPathScopeHandlersForServer(String serverUuid) {
        this.serverUuid = serverUuid;
    }

    /**
     * Process method
     *
     * @param entry the entry to be processed
     * @return processing result
     */
    @Override
    public Void process(Map.Entry<Integer, StringSetHierarchyIndexWrapper> entry) {
        StringSetHierarchyIndexWrapper value = entry.getValue();

        // An absent index is left absent, with no write and no backup.
        if (value == null) {
            return null;
        }

        HierarchyIndex<Set<String>> hierarchyIndex = value.getHierarchyIndex();

        // Removes the server from every path's set. Sets left empty map to null. Example: removing
        // s1 from {a=[s1, s2], b=[s1]} leaves a with [s2] and maps b's set to null.
        hierarchyIndex.recompute(set -> {
            set.remove(serverUuid);
            return set.isEmpty() ? null : set;
        });

        // When an index exists, the entry is always rewritten and a backup produced, even if the
        // server was on no path.
        StringSetHierarchyIndexWrapper update = new StringSetHierarchyIndexWrapper(hierarchyIndex);
        entry.setValue(update);

        backup = new PathHandlerBackupProcessor(update);

        return null;
    }

    /**
     * The backup entry processor.
     *
     * @return null if the processor has not been applied yet; otherwise
     * a processor to replicate applied mutation
     */
    @Override
    public EntryProcessor<Integer, StringSetHierarchyIndexWrapper, Void> getBackupProcessor() {
        return backup;
    }

    public String getServerUuid() {
        return serverUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeregisterPathScopeHandlersForServer that = (DeregisterPathScopeHandlersForServer) o;
        return Objects.equals(serverUuid, that.serverUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverUuid);
    }

    @Override
    public String toString() {
        return "DeregisterPathScopeHandlerForServer" +
            "{" +
            "serverUuid='" + serverUuid + '\'' +
            '}';
    }
}
